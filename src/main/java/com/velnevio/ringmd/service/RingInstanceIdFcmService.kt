package com.velnevio.ringmd.service

import app.api.NotificationService
import com.google.firebase.iid.FirebaseInstanceIdService
import com.velnevio.ringmd.application.SessionManager

class RingInstanceIdFcmService : FirebaseInstanceIdService() {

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
