/*
 * Supplies device locations from the Play Services fused location provider to the LocationSource
 * listener. The constructor turns the engine priority into request settings, checks that Play
 * Services is available and starts an asynchronous connection. onConnected caches the provider's
 * last known location, wakes any thread blocked in refreshLastLocation or getLastLocation, and
 * registers for updates if startLocation was called before the connection finished. startLocation
 * and stopLocation set isLocating and register or unregister only while connected. Suspension and
 * failure report onLocationLost and also wake waiting threads, which use this instance as the
 * monitor.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;

/**
 * Implementation of LocationSource using Google Play Services {@link com.google.android.gms.location.FusedLocationProviderApi}
 */
public class PlayServicesLocationSource extends LocationSource implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback {
	
	/**
	 * Request settings, fixed once in the constructor; the intervals are in milliseconds.
	 */
	private int priority;
	private int interval;
	private int fastestInterval;
	private GoogleApiClient googleApiClient;
	/**
	 * Most recent fix: read from the provider on connect or refresh, or pushed by
	 * onLocationChanged; it may be null.
	 */
	private Location lastLocation;
	/**
	 * Set by startLocation and cleared by stopLocation, so onConnected can complete a start that
	 * was requested while the client was still connecting.
	 */
	private boolean isLocating;
		
    /**
     * Creates a provider to handle all {@link Location} Stuff needed by the given context.
     * 
     * @param context the context that is requesting locations
     */
    PlayServicesLocationSource(Context context, LocationSource.LocationUpdateListener listener, LocationEngine.Priority mPriority) {
    	super(context, listener);
		Logger.v("PlayServicesLocationSource.ctor", "priority = " + mPriority);

		switch (mPriority) {
			case LOCATION_PRIORITY_PASSIVE_ONLY:
				priority = LocationRequest.PRIORITY_NO_POWER;
				// Passive mode: 1000 * 60 * 5 * 60 = 18,000,000 ms (five hours), with updates
				// accepted at most every 60,000 ms.
				interval = 1000 * 60 * 5 * 60;
				fastestInterval = 1000 * 60;
				break;
			default:
				// Every other priority asks for high accuracy, with a 1000 ms interval and updates
				// at most every 200 ms.
				priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
				interval = 1000;
				fastestInterval = 200;
				break;
		}

    	// Without Play Services the constructor throws, so no client is ever built and the caller
    	// must handle the exception.
    	if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
    		throw new LocationSource.InitializationException("Could not connect to Play Services");
    	} else {
    		googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

    		// The connection is asynchronous; its outcome arrives through onConnected or
    		// onConnectionFailed.
    		googleApiClient.connect();

    	}
	}

	private void registerForUpdates() {
		Logger.v("PlayServicesLocationSource.registerForUpdates()");

		// Without a connection or location permission this does nothing, and the listener is not
		// called either.
		if ( googleApiClient != null && googleApiClient.isConnected() && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
			// Batched updates may be held for up to three intervals, for example 3000 ms in the
			// default mode.
			LocationRequest locationRequest = new LocationRequest().setInterval(interval).setFastestInterval(fastestInterval).setPriority(priority).setMaxWaitTime(interval * 3);
	    		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, PlayServicesLocationSource.this);

	    		Logger.v("PlayServicesLocationSource.registerForUpdates", "locationRequest = " + locationRequest.toString());

	    		// Pushes the cached fix at once so the listener does not wait for the first
	    		// update; that value may still be null.
	    		if (listener != null)
	    			listener.onLocationUpdate(lastLocation);
	    }
	}
	
	@Override
	protected void finalize() throws Throwable {
		Logger.v("PlayServicesLocationSource.finalize()");
		
		// Releases the connection when the object is collected while still connecting or
		// connected.
		if (googleApiClient != null && ( googleApiClient.isConnecting() || googleApiClient.isConnected() ) ) {
			googleApiClient.disconnect();
		}

		super.finalize();
	}
	
	private void unregisterFromUpdates() {
		Logger.v("PlayServicesLocationSource.unregisterFromUpdates()");

    	if (googleApiClient != null && googleApiClient.isConnected()) {
    		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, PlayServicesLocationSource.this);
    		Logger.v("PlayServicesLocationSource.unregisterFromUpdates", "unregistered");
    	}
    	
		// onLocationLost is reported even when the client was not connected.
		if (listener != null)
			listener.onLocationLost();
    	
	}
	
	@Override
	boolean startLocation() {
		Logger.v("PlayServicesLocationSource.startLocation()");
		boolean result = true;		
		// Set before the connection check, so a start made while connecting is finished later by
		// onConnected.
		isLocating = true;
		
		
		if (googleApiClient != null && googleApiClient.isConnected()) {
		    registerForUpdates();
		}
		
		// Returns false when there is no client or permission, or the client is neither connecting
		// nor connected; a client that is still connecting returns true, with registration still
		// pending.
		if (googleApiClient == null || !RuntimePermissionHelper.isLocationPermissionEnabled(ctx) || (!googleApiClient.isConnecting() && !googleApiClient.isConnected()))
			result = false;

		return result;
	}

	@Override	
	boolean stopLocation() {
		Logger.v("PlayServicesLocationSource.stopLocation()");
		boolean result = false;
		isLocating = false;
		
		if (googleApiClient != null && googleApiClient.isConnected()) {
    		unregisterFromUpdates();
		}
		
		// Returns true only with permission and a client that is connecting or connected.
		if (googleApiClient != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx) && (googleApiClient.isConnecting() || googleApiClient.isConnected()))
			result = true;
		
		return result;
	}

	@Override
	Location refreshLastLocation(boolean wait) {
		Logger.v("PlayServicesLocationSource.refreshLastLocation(wait=" + wait + ")");

		if (wait) {
			synchronized (this) {
    				// Blocks only while the client is still connecting; notifyAll in onConnected,
    				// onConnectionSuspended or onConnectionFailed wakes it, and an interrupt is
    				// ignored so the loop checks its condition again.
    				while (googleApiClient != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx) && googleApiClient.isConnecting() && !googleApiClient.isConnected()) { 
    					try { 
    						wait(); 
    					} catch (InterruptedException e) {};
    				}
			}
		}
		// Cleared first, so null is returned when there is no client, permission or connection.
		lastLocation = null;
    		if (googleApiClient != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx) && googleApiClient.isConnected()) {
    			lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    			Logger.v("PlayServicesLocationSource.refreshLastLocation", "refreshed lastLocation = " + lastLocation);
    		}
    	return lastLocation;
	}

	@Override
	Location getLastLocation(boolean wait) {
		Logger.v("PlayServicesLocationSource.getLastLocation(wait=" + wait + ")");

		// Waits only when nothing is cached; unlike refreshLastLocation it does not check
		// permission, never asks the provider and returns only the cached value.
		if (lastLocation == null && wait) {
			synchronized (this) {
				while (googleApiClient != null && googleApiClient.isConnecting() && !googleApiClient.isConnected()) { 
					try { 
						wait(); 
					} catch (InterruptedException e) {};
				}
			}
		}

		return lastLocation;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Logger.v("PlayServicesLocationSource.onConnected", "cause = " + FrameworkHelper.bundle2string(connectionHint));

		// Locks monitor on this instance.
		synchronized (this) {
    			// Reads the fix under the monitor, before notifyAll, so woken waiters already see
    			// it.
    			if (googleApiClient != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
    				lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    				Logger.v("PlayServicesLocationSource.onConnected", "refreshed lastLocation = " + lastLocation);
    			}
    			notifyAll(); 
		}
		
		// Registration happens outside the lock; it uses the isLocating flag set by startLocation.
		if (isLocating)
			registerForUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Logger.v("PlayServicesLocationSource.onConnectionSuspended", "cause = " + cause);

		// Wakes waiting threads so they check the connection state again instead of blocking.
		synchronized (this) {
    			if (listener != null)
    				listener.onLocationLost();
   			notifyAll();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.v("PlayServicesLocationSource.onConnectionFailed", "connectionResult = " + connectionResult);
                synchronized (this) {
                    if (listener != null)
                        listener.onLocationLost();

                    notifyAll();
                }
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each update replaces the cached fix before it is passed to the listener.
		lastLocation = location;
		Logger.v("PlayServicesLocationSource.onLocationChanged", "new location = " + lastLocation);

		if (listener != null)
			listener.onLocationUpdate(lastLocation);
	}

	@Override
	public void onResult(Result result) {
		// Only logs the status.
		Logger.d("PlayServicesLocationSource.onResult", result.getStatus().toString());
	}


}
