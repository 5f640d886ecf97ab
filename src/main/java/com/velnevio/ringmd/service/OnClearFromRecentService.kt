/*
 * Runs an unbound service that does nothing but stop itself when the app's task is removed from
 * recents.
 */
package com.velnevio.ringmd.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class OnClearFromRecentService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        stopSelf()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }
}
