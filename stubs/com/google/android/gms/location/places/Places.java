// Stand-in for the legacy Google Places API (com.google.android.gms:play-services-places, GeoDataApi), which is not
// served. Plain: the Places client never connects and every address search finds nothing, at once.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Places {

    private static final Api.ClientKey<PlacesClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlacesClient buildClient(Context context, Looper looper, ClientSettings clientSettings, Api.ApiOptions.NoOptions options,
                                                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    return new PlacesClient();
                }
            }, CLIENT_KEY);

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public com.google.android.gms.common.api.PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, com.google.android.gms.maps.model.LatLngBounds bounds, AutocompleteFilter filter) {
            return new ImmediatePendingResult<>(new AutocompletePredictionBuffer(PlacesClient.NOT_CONNECTED));
        }

        @Override
        public com.google.android.gms.common.api.PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return new ImmediatePendingResult<>(new PlaceBuffer(PlacesClient.NOT_CONNECTED));
        }
    };

    private Places() {
    }

    /**
     * A client that reports at once that the Places service is unavailable.
     */
    static final class PlacesClient implements Api.Client {

        static final com.google.android.gms.common.api.Status NOT_CONNECTED =
                new com.google.android.gms.common.api.Status(com.google.android.gms.common.api.CommonStatusCodes.API_NOT_CONNECTED, "Places API not available");

        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // the GoogleApiClient takes the report on its own (main) looper
            new android.os.Handler(Looper.getMainLooper()).post(() ->
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE)));
        }
        @Override public void disconnect() { }
        @Override public void disconnect(String reason) { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) { }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
