// Stand-in for Firebase Cloud Messaging, whose Google service cannot be reached here: a local token; topic subscriptions complete at once.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Messages reach it only when delivered to onMessageReceived directly: no push service sends any. */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
