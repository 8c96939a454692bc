// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which is not served here.
// Plain: no messages arrive by themselves; a subclass gets them when onMessageReceived is called with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
