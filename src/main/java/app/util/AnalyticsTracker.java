/*
 * Sends user identity, role and events to both Firebase Analytics and the Facebook app-events
 * logger, fetching the Firebase instance from RingApplication's app context for each Firebase
 * call. initFacebookLogger must run before logEventWithParams or the button-click helpers, because
 * those dereference the static facebookLogger. Button clicks funnel into logEventWithParams under
 * the fixed name "Clicks a button". setUserRole and resetTracking publish the role as a "Role"
 * user property on both services.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.facebook.appevents.AppEventsLogger;
import com.velnevio.ringmd.application.RingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {

    /**
     * Null until initFacebookLogger runs; while it is null, logEventWithParams throws
     * NullPointerException after the Firebase event has already been logged.
     */
    private static AppEventsLogger facebookLogger;

    private static List<String> eventNames = new ArrayList<>(10);
    private static List<Map<String, String>> eventParams = new ArrayList<>(10);
    /**
     * Starts at 0, so the first resetEventsIfStale call always finds it more than three minutes
     * old and clears both lists.
     */
    private static long lastResetTime;
    private static String userRole = "guest";



    public static void initFacebookLogger(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
    }

    public static HashMap<String, String> newParamMap() {
        return new HashMap<>();
    }

    public static void logClientPlatform(String name) {
        FirebaseAnalytics.getInstance(RingApplication.Companion.getAppContext()).setUserProperty("Client", "Android");
        Bundle bundle = new Bundle();
        bundle.putString("Client", "Android");
        AppEventsLogger.updateUserProperties(bundle, null);
    }

    /**
     * Records the given string as the user ID on Firebase and on the Facebook logger; no event is
     * logged.
     */
    public static void logEvent(String name) {
        FirebaseAnalytics.getInstance(RingApplication.Companion.getAppContext()).setUserId(name);
        AppEventsLogger.setUserID(name);
    }

    public static synchronized void resetEventsIfStale(boolean logAnyWithEvents) {
        int cnt = eventNames.size();

        // reset if requested while events are pending, if there are too many events, or if the last reset is over 3 minutes old
        if ((logAnyWithEvents && cnt > 0) || cnt >= 10 || (System.currentTimeMillis() - lastResetTime) > 3 * 60 * 1000) {
            eventNames.clear();
            eventParams.clear();
            lastResetTime = System.currentTimeMillis();
        }
    }

    /**
     * instantCare takes precedence over role; otherwise the match is case-sensitive, so "Doctor"
     * or null yields "Guest". Example: ("patient", false) publishes "Patient", while ("patient",
     * true) publishes "Instant call doctor".
     */
    public static void setUserRole(String role, boolean instantCare) {

        if (instantCare) {
            userRole = "Instant call doctor";
        } else if ("doctor".equals(role)) {
            userRole = "Doctor";
        } else if ("practitioner".equals(role)) {
            userRole = "Wellness expert";
        } else if ("patient".equals(role)) {
            userRole = "Patient";
        } else {
            userRole = "Guest";
        }

        // Publish the role as a user property
        FirebaseAnalytics.getInstance(RingApplication.Companion.getAppContext()).setUserProperty("Role", userRole);
        Bundle bundle = new Bundle();
        bundle.putString("Role", userRole);
        AppEventsLogger.updateUserProperties(bundle, null);
    }

    public static void resetTracking() {
        setUserRole(null, false);
        // Firebase gets the literal ID "0", while the Facebook ID is cleared outright.
        FirebaseAnalytics.getInstance(RingApplication.Companion.getAppContext()).setUserId("0");
        AppEventsLogger.clearUserID();
    }

    public static synchronized void logEventWithParams(String name, Map<String, String> params) {
        if (params == null)
            params = new HashMap<>();

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet())
            bundle.putString(entry.getKey(), entry.getValue());

        // Firebase receives the name passed through toKeyName, so "Clicks a button" becomes
        // "Clicks_a_button", while Facebook below gets the raw name with the same bundle.
        FirebaseAnalytics.getInstance(RingApplication.Companion.getAppContext()).logEvent(HtmlUtils.toKeyName(name), bundle);

        facebookLogger.logEvent(name, bundle);
    }

    public static void logButtonClick(String buttonName, String pageName) {
        logButtonClickWithParams(buttonName, pageName, null);
    }

    /**
     * Puts the button and page names into the caller's own map, skipping null or empty ones; a
     * null map is replaced by a fresh one.
     */
    public static void logButtonClickWithParams(String buttonName, String pageName, HashMap<String, String> params) {
        if (params == null)
            params = newParamMap();
        if (!TextUtils.isEmpty(buttonName))
            params.put("Button name", buttonName);
        if (!TextUtils.isEmpty(pageName))
            params.put("Page name", pageName);
        logEventWithParams("Clicks a button", params);
    }
}
