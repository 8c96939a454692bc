/*
 * Turns system connectivity broadcasts into app-local ones: on a connectivity change it asks
 * DeviceHelper whether the device is online and sends either "connectivity_online" or
 * "connectivity_offline" through LocalBroadcastManager, which delivers only to receivers
 * registered with it inside this process.
 */
package com.elbedor.android.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action reaching this receiver is ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (DeviceHelper.isOnline(context)) {
                Logger.d("NetworkStateReceiver.onReceive", "Network connectivity change: is online");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connectivity_online"));
            } else {
                Logger.d("NetworkStateReceiver.onReceive", "Network connectivity change: is offline");
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connectivity_offline"));
            }
        }
    }
}
