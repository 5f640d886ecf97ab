/*
 * Checks DateTimeUtils' duration and last-active labels against exact strings, using the
 * Robolectric application context for resources.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void durationDropsSmallUnitsUnlessAccurate() {
        // 90061 seconds is 86400 + 3600 + 60 + 1, so one of each unit; without accuracy, only the
        // two largest units, day and hour, are expected to remain.
        assertEquals("1 day 1 hour 1 minute 1 second", DateTimeUtils.formatDuration(context, 90061, true));
        assertEquals("1 day 1 hour", DateTimeUtils.formatDuration(context, 90061, false));
        // 7385 seconds is 2 hours, 3 minutes and 5 seconds, and the 5 seconds are dropped.
        assertEquals("2 hours 3 minutes", DateTimeUtils.formatDuration(context, 2 * 3600 + 180 + 5, false));
        assertEquals("less than 1 min", DateTimeUtils.formatDuration(context, 0, true));
    }

    @Test
    public void lastActiveLabelByDays() {
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        assertEquals("Recently", DateTimeUtils.getLastActiveLabel(context, now - 2 * day - 1000));
        assertEquals("Within a week", DateTimeUtils.getLastActiveLabel(context, now - 7 * day));
        assertEquals("Over a month ago", DateTimeUtils.getLastActiveLabel(context, now - 31 * day));
    }
}
