package com.velnevio.ringmd.application;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.SearchRecentSuggestions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.AppCache;
import app.listener.RealtimeEventManager;
import app.api.NotificationService;
import app.api.RequestManager;
import app.util.AnalyticsTracker;

import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;
import com.velnevio.ringmd.screens.base.BaseActivity;

/**
 * Process-wide holder of the current user and of the activity registered last. The single lock
 * guards creation of the instance and every use of the sync manager.
 */
public class SessionManager {
    private String activityName;
    private static SessionManager instance;
    private static final Object lock = new Object(); // Used for synchronization

    private RealtimeEventManager syncManager;
    private AppCache userStore;
    private User user;
    private Object activityExtra;

    private SessionManager(Context context) {
        // Only the application context is handed to the cache, so the caller's Activity is not
        // passed on through it.
        this.userStore = AppCache.getInstance(context.getApplicationContext());
    }

    /**
     * The context is used on the first call only; later calls return the same instance whatever
     * context they pass.
     */
    public static SessionManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new SessionManager(context);
            }
            return instance;
        }
    }

    public void setUser(User user) {
        this.user = user;
        // A null user, or one without a country, leaves the previously pushed call country
        // unchanged.
        if (this.user != null && this.user.getCountry() != null) {
            BaseActivity.updateInstantCallCountry(this.user.getCountry().getCode());
        }
    }

    public String getActivityName() {
        return activityName;
    }

    public Object getActivityExtra() {
        return activityExtra;
    }

    public User getUser() {
        // A missing or "public" user is re-read from the cache on every call, so a user stored
        // there later replaces the public placeholder.
        if (this.user == null || "public".equals(this.user.getRole())) {
            User cachedUser = userStore.getCurrentUser();

            if (cachedUser != null) {
                this.user = cachedUser;
            } else if (this.user == null) {
                this.user = User.getPublicUser();
            }
        }

        return this.user;
    }

    public User getCurrentUser() {
        return getUser();
    }

    /**
     * True while an activity is registered, i.e. between its resume and its pause.
     */
    public boolean isInForeground() {
        return activityName != null;
    }

    /**
     * Checks whether the user logged in or not.
     *
     * @return <code>true</code> if the user already logged in, <code>false</code> otherwise.
     */
    public boolean isLoggedIn() {
        User user = getUser();
        if (user == null) {
            return false;
        }

        String role = user.getRole();
        // Needs a token, no pending update and a role. Patients pass without a full profile; every
        // other role also needs isFullProfile().
        return !this.user.isNeedToUpdate() &&
                (this.user.getAuthToken() != null) &&
                (role != null) && ("patient".equals(role) || this.user.isFullProfile());
    }

    /**
     * Checks whether the sync manager of this application instance is connected or not.
     *
     * @return <code>true</code> if there is an active session, <code>false</code> otherwise.
     */
    public boolean isSessionActive() {
        synchronized (lock) {
            if (syncManager == null) {
                return false;
            }

            // State 0 means not connected, matching the check in startSession.
            int state = syncManager.getConnectionState();
            return isLoggedIn() && (syncManager != null) && (state != 0);
        }
    }

    /**
     * Only one activity is tracked; registering replaces the previous name and extra.
     */
    public void registerActivity(Activity activity, Object activityExtra) {
        activityName = activity.getClass().getName();
        this.activityExtra = activityExtra;
    }

    public void unregisterActivity(Activity activity) {
        // Clears only when this class is the one registered last. An older screen finishing after
        // a newer one registered leaves the newer registration in place.
        if (activity.getClass().getName().equals(activityName)) {
            activityName = null;
            this.activityExtra = null;
        }
    }

    public String getAuthToken() {
        // getUser() is called for its loading side effect, after which this.user holds the same
        // value.
        return this.getUser() != null ? this.user.getAuthToken() : null;
    }

    public void startSession(Context context) {
        synchronized (lock) {
            // No realtime connection is opened for users who are not logged in.
            if (!isLoggedIn()) {
                return;
            }

            if (syncManager == null) {
                syncManager = RealtimeEventManager.getInstance(context);
            }

            // Connects only from state 0, so repeated calls do not reconnect an open connection.
            if (syncManager.getConnectionState() == 0) {
                syncManager.connect();
            }
        }
    }

    /**
     * Stops the connection of the sync manager.
     */
    void stopSession() {
        synchronized (lock) {
            if (syncManager != null) {
                syncManager.disconnect();
            }
        }
    }

    /**
     * Signs out the current user and moves user to select Role screen then.
     *
     * @param context the context to use.
     * @param data optional intent the select role screen intent is based on.
     */
    public void signOut(Context context, Intent data) {
        // Terminate the sync manager's connection
        stopSession();

        // Remove the current user
        user = null;

        // Reset tracking
        AnalyticsTracker.resetTracking();

        // Remove the paired device information
        WearableDeviceManager.getInstance(context).removePairedDevice();

        // Clear pending requests
        RequestManager.clearPendingRequests();

        // Clear search history
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, "com.velnevio.ringmd.provider.DoctorSuggestionsProvider", 1);
        suggestions.clearHistory();

        // Send signed out broadcast
        Intent intent = new Intent("com.velnevio.ringmd.ACTION_SIGNED_OUT");
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);

        // Back to role selection after sign out
        Intent roleSelectionIntent = data != null ? new Intent(data) : new Intent(context, SelectRoleActivity.class);
        // The component is forced even when data is given, so the role selection screen is always
        // started; the action and extras copied from data are kept.
        roleSelectionIntent.setClass(context, SelectRoleActivity.class);
        // These flags replace any copied from data. NEW_TASK is required because the context may
        // not be an Activity. CLEAR_TOP with SINGLE_TOP reuses an existing role selection screen
        // and drops everything above it.
        roleSelectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(roleSelectionIntent);

        // Clean up status bar
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only session related ones.
        manager.cancelAll();

        // Reset the registration guard
        NotificationService.resetRegistrationGuard();
    }
}
