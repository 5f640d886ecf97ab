/*
 * Stand-in for FirebaseInstanceIdService (com.google.firebase.iid), which firebase-iid 20 no longer
 * has: a service whose onTokenRefresh() subclasses override. firebase-messaging 20 reports new
 * tokens through FirebaseMessagingService.onNewToken instead (the app's passes them on to its
 * onTokenRefresh()).
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
