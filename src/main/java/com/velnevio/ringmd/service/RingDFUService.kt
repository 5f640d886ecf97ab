/*
 * Runs firmware updates through the Nordic DFU service, with its notification pointing at
 * MainActivity.
 */
package com.velnevio.ringmd.service

import android.app.Activity
import com.velnevio.ringmd.screens.MainActivity
import no.nordicsemi.android.dfu.DfuBaseService

class RingDFUService : DfuBaseService() {

    override fun getNotificationTarget(): Class<out Activity>? {
        return MainActivity::class.java
    }
}
