/*
 * Keeps one NTP reading and the elapsed-realtime stamp it belongs to; getTimeNow adds the
 * monotonic time passed since then.
 */
package com.velnevio.ringmd.datamodel.model.datetime;

import android.os.SystemClock;

/**
 * The current time. Until an NTP answer is applied it is the device clock; after that it is the
 * NTP time carried forward by the monotonic clock, so later changes to the device clock don't
 * move it.
 */
public class ReliableTime {
    private boolean fromNtp;
    /** NTP time in ms, taken at {@link #ntpElapsed} (SystemClock.elapsedRealtime). */
    private long ntpTime;
    private long ntpElapsed;

    public ReliableTime() {
    }

    /**
     * Copies the reading, so later updates to either object don't affect the other.
     */
    public ReliableTime(ReliableTime other) {
        fromNtp = other.fromNtp;
        ntpTime = other.ntpTime;
        ntpElapsed = other.ntpElapsed;
    }

    public long getTimeNow() {
        if (!fromNtp) {
            return System.currentTimeMillis();
        }
        // For example, ntpTime 1,000,000 taken at elapsed 5,000 and read at elapsed 8,000 gives
        // 1,003,000.
        return ntpTime + SystemClock.elapsedRealtime() - ntpElapsed;
    }

    public boolean isFromNtp() {
        return fromNtp;
    }

    /**
     * Takes the time of the client's last successful request.
     */
    public void updateTime(SntpClient client) {
        // Call only after client.requestTime has returned true; otherwise its getters hold 0 or an
        // earlier answer.
        ntpTime = client.getNtpTime();
        ntpElapsed = client.getNtpTimeReference();
        fromNtp = true;
    }
}
