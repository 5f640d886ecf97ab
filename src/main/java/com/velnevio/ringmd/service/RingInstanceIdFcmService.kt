package com.velnevio.ringmd.service

import android.content.Context
import app.api.NotificationService
import com.google.firebase.iid.FirebaseInstanceIdService
import com.velnevio.ringmd.application.SessionManager

class RingInstanceIdFcmService() : FirebaseInstanceIdService() {

    /** Runs within the messaging service, which now hears of new tokens, with its context. */
    constructor(base: Context) : this() { attachBaseContext(base) }

    /**
     * A refreshed token is registered only for a logged-in session; otherwise the refresh is
     * ignored here.
     */
    override fun onTokenRefresh() {
        val currentSession = SessionManager.getInstance(this)
        if (currentSession.isLoggedIn) {
            NotificationService.registerForNotifications(true, null)
        }
    }
}
