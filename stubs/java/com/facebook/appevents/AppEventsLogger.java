/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (an ad/analytics
 * service): it sends nothing anywhere and only writes the events to the Android log, so that
 * AnalyticsTracker runs. Only the members AnalyticsTracker calls.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static String userId;

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void updateUserProperties(Bundle userProperties, Object callback) {
        Log.d("AppEventsLogger", "user " + userId + " properties " + userProperties);
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void clearUserID() {
        userId = null;
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d("AppEventsLogger", "user " + userId + " event " + eventName + " " + parameters);
    }
}
