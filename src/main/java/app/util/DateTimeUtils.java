/*
 * Formats and parses dates, times and durations for display, built on shared SimpleDateFormat
 * instances fixed to Locale.US and exposed through getters. ISO 8601 strings are parsed through
 * IsoDateFormat, which also accepts a trailing Z, and reformatDate and formatInstant chain that
 * parse into a display format. The duration and relative-time helpers take seconds or epoch
 * milliseconds and pick localized labels from app resources. The day comparisons use Calendar in
 * the device's default time zone.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.velnevio.ringmd.evideodoc.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils {
    /**
     * Parses and formats with a numeric offset such as +0000; parsing also accepts a trailing Z
     * through IsoDateFormat.parse.
     */
    private static final SimpleDateFormat isoDateTimeFormat = new IsoDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final SimpleDateFormat isoDateTimeMillisFormat = new IsoDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat usDateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy h:mm a", Locale.US);
    private static final SimpleDateFormat dayMonthYearTimeFormat = new SimpleDateFormat("dd MMM yyyy, h:mm a", Locale.US);

    private static final SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    private static final SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm", Locale.US);
    private static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.US);
    /**
     * The quoted parts emit literal bold HTML tags around the time, so the output is meant for a
     * view that renders HTML rather than for plain display.
     */
    private static final SimpleDateFormat weekdayLongFormat = new SimpleDateFormat("EEEE, dd MMM yyyy 'at' <'b'>h:mm a</'b'>", Locale.US);

    /**
     * Each getter returns the shared static instance itself, so a caller that changes its time
     * zone or pattern changes it for every other user of that format; reformatDate, for example,
     * sets the zone on the format it is given.
     */
    public static SimpleDateFormat getWeekdayLongFormat() {
        return weekdayLongFormat;
    }

    public static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public static SimpleDateFormat getDayMonthYearFormat() {
        return dayMonthYearFormat;
    }

    public static SimpleDateFormat getIsoDateTimeFormat() {
        return isoDateTimeFormat;
    }

    public static SimpleDateFormat getIsoDateTimeMillisFormat() {
        return isoDateTimeMillisFormat;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public static SimpleDateFormat getDayMonthYearTimeFormat() {
        return dayMonthYearTimeFormat;
    }

    public static SimpleDateFormat getWeekdayFormat() {
        return weekdayFormat;
    }

    public static SimpleDateFormat getUsDateFormat() {
        return usDateFormat;
    }

    public static SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    public static SimpleDateFormat getTime24Format() {
        return time24Format;
    }

    /**
     * Takes time in seconds. Unless accurate is set, a non-zero day count hides minutes and
     * seconds, and a non-zero hour count hides seconds. Example: 90061 s is 1 day, 1 hour, 1
     * minute and 1 second, and with accurate false only the day and hour parts are appended; 3725
     * s gives the hour and 2 minutes. The singular labels are used for a count of exactly 1.
     */
    public static String formatDuration(Context context, long time, boolean accurate) {
        StringBuilder sb = new StringBuilder();
        int days = (int) (time / (24 * 3600));
        if (days > 0) {
            sb.append(days);
            sb.append(' ');
            if (days > 1) {
                sb.append(context.getString(R.string.prompt_days));
            } else {
                sb.append(context.getString(R.string.prompt_day));
            }
        }
        // Remainder after the whole days, later reduced to the seconds within the current hour.
        int rest = (int) (time % (24 * 3600));
        int hours = rest / 3600;
        if (hours > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(hours);
            sb.append(' ');
            if (hours > 1) {
                sb.append(context.getString(R.string.prompt_hours));
            } else {
                sb.append(context.getString(R.string.prompt_hour));
            }
        }
        rest = rest % 3600;
        // Minutes are shown only for an accurate result or when there are no whole days.
        if (accurate || days == 0) {
            int minutes = rest / 60;
            if (minutes > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(minutes);
                sb.append(' ');
                if (minutes > 1) {
                    sb.append(context.getString(R.string.prompt_minutes));
                } else {
                    sb.append(context.getString(R.string.prompt_minute));
                }
            }
            // Nested inside the minutes check, so seconds also need accurate or a zero hour count.
            if (accurate || hours == 0) {
                int seconds = rest % 60;
                if (seconds > 0) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(seconds);
                    sb.append(' ');
                    if (seconds > 1) {
                        sb.append(context.getString(R.string.prompt_seconds));
                    } else {
                        sb.append(context.getString(R.string.prompt_second));
                    }
                }
            }
        }
        // Zero or negative input appends nothing, because every part fails its greater-than-zero
        // check, and so falls through to the less-than-one-minute text.
        if (sb.length() > 0) {
            return sb.toString();
        }
        return String.format(context.getString(R.string.less_than), context.getString(R.string.prompt_1min));
    }

    /**
     * Compares year and day of year in the default time zone, so two instants on either side of
     * local midnight count as different days even when they are a second apart.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Compares against the wall clock at call time; a time equal to now is not past.
     */
    public static boolean isPast(Date time) {
        long currentTime = System.currentTimeMillis();
        return time.getTime() < currentTime;
    }

    /**
     * Takes seconds and leaves out the hour part when it is zero; minutes and seconds are always
     * two digits, but hours are not padded. Example with ':': 3725 gives 1:02:05 and 65 gives
     * 01:05.
     */
    public static String formatClock(int time, char delimiter) {
        StringBuilder sb = new StringBuilder();
        int hours = time / 3600;
        if (hours > 0) {
            sb.append(hours);
        }
        int rest = time % 3600;
        int minutes = rest / 60;
        if (hours > 0) {
            sb.append(delimiter);
        }
        final String minutesStr = String.format(Locale.US, "%02d", minutes);
        sb.append(minutesStr);
        rest = rest % 60;
        final String secondsStr = String.format(Locale.US, "%02d", rest);
        sb.append(delimiter);
        sb.append(secondsStr);
        return sb.toString();
    }

    public static String toIso8601String(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String time = format.format(cal.getTime());
        // The Z pattern ends the 19-character date and time with a five-character offset such as
        // +0530, so splitting at index 22 inserts a colon and gives +05:30.
        return time.substring(0, 22) + ":" + time.substring(22);
    }

    /**
     * Returns date1 minus date2 in whole minutes, negative when date1 is earlier; integer division
     * truncates toward zero, so 119 seconds gives 1 and -119 seconds gives -1.
     */
    public static int minutesBetween(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        long msec = cal1.getTimeInMillis() - cal2.getTimeInMillis();
        return (int) (msec / (60 * 1000));
    }

    /**
     * Parses origDate as ISO 8601 with a numeric offset or Z and returns the input unchanged if it
     * cannot be parsed. The target format's time zone is set to the device default first, so the
     * result shows local time.
     */
    public static String reformatDate(String origDate, DateFormat targetFormat) {
        targetFormat.setTimeZone(TimeZone.getDefault());
        try {
            Date date = isoDateTimeFormat.parse(origDate);
            return targetFormat.format(date);
        } catch (ParseException ex) {
            Log.e("DateTimeUtils", "changeDateFormat error " + ex.getMessage());
        }
        return origDate;
    }

    /**
     * lastActive is epoch milliseconds, and the Calendar's time zone does not affect
     * getTimeInMillis. Days are truncated, so 2.9 days counts as 2 and falls in the first bucket;
     * a future time gives a negative count and also lands in the first bucket.
     */
    public static String getLastActiveLabel(Context context, long lastActive) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        long nowMillis = now.getTimeInMillis();
        long lastActiveDaysAgo = (nowMillis - lastActive) / 1000 / 24 / 3600;
        Resources resources = context.getResources();
        if (lastActiveDaysAgo <= 2) { //not over 2 days
            return resources.getString(R.string.recently);
        }
        if (lastActiveDaysAgo <= 7) { //not more than a week (7 days)
            return resources.getString(R.string.within_a_week);
        }
        if (lastActiveDaysAgo <= 30) { //not more than a month (30 days)
            return resources.getString(R.string.within_a_month);
        }

        return resources.getString(R.string.less_active);
    }

    /**
     * time is epoch milliseconds. Under a minute, including any future time, this returns the now
     * label; under an hour it returns minutes; up to exactly 10800 seconds it returns whole hours,
     * so 10800 gives 3 hours. Older times get calendar-based labels, and use24Format chooses both
     * the minutes plural resource and the more detailed day-based branch.
     */
    public static String formatRelativeTime(final Context context, long time, boolean use24Format, boolean compact) {
        long nowTimeMillis = System.currentTimeMillis();
        long secondsAgo = (nowTimeMillis - time) / 1000;
        String result = "";
        Resources resources = context.getResources();
        if (secondsAgo < 60) {
            result = resources.getString(R.string.date_time_now);

        } else if (secondsAgo < 3600) {
            int min = (int) (secondsAgo / 60);
            result = use24Format ?
                    resources.getQuantityString(R.plurals.date_time_minutes_ago, min, min) :
                    resources.getQuantityString(R.plurals.date_time_mins_ago, min, min);

        } else if (secondsAgo <= 10800) {
            int hrs = (int) (secondsAgo / 3600);
            result = resources.getQuantityString(R.plurals.date_time_hours_ago, hrs, hrs);

        } else {
            Calendar calNow = Calendar.getInstance(TimeZone.getDefault());
            calNow.setTimeInMillis(nowTimeMillis);

            Calendar calTime = Calendar.getInstance(TimeZone.getDefault());
            calTime.setTimeInMillis(time);
            if (use24Format) {
                // Works on day of year: nowDay equal to msgDay + 1 means yesterday, and up to
                // three days back shows the short weekday, with the time unless compact is set.
                if (calNow.get(Calendar.YEAR) == calTime.get(Calendar.YEAR)) {
                    int nowDay = calNow.get(Calendar.DAY_OF_YEAR);
                    int msgDay = calTime.get(Calendar.DAY_OF_YEAR);
                    if (nowDay == msgDay) {
                        if (compact) {
                            result = resources.getString(R.string.today);
                        } else {
                            result = resources.getString(R.string.today) + " " + timeFormat.format(calTime.getTime());
                        }

                    } else if (nowDay == msgDay + 1) {
                        if (compact) {
                            result = resources.getString(R.string.prompt_yesterday);
                        } else {
                            result = resources.getString(R.string.prompt_yesterday) + " " + timeFormat.format(calTime.getTime());
                        }

                    } else if (nowDay <= msgDay + 3) {
                        // These patterns use hh, so the hour is zero padded here, unlike
                        // timeFormat used for today and yesterday.
                        SimpleDateFormat formatter = compact ? new SimpleDateFormat("ccc", Locale.US) :
                            new SimpleDateFormat("ccc hh:mm a", Locale.US);
                        result = formatter.format(calTime.getTime());

                    } else {
                        SimpleDateFormat formatter;
                        // More than three days back, the weekday is shown only if both times fall
                        // in the same week of year under the default Calendar's week rules;
                        // otherwise day and month without the year.
                        if (calNow.get(Calendar.WEEK_OF_YEAR) == calTime.get(Calendar.WEEK_OF_YEAR)) {
                            formatter = compact ? new SimpleDateFormat("ccc", Locale.US) :
                                new SimpleDateFormat("ccc hh:mm a", Locale.US);
                        } else {
                            formatter = new SimpleDateFormat("dd MMM", Locale.US);
                        }
                        result = formatter.format(calTime.getTime());
                    }
                } else if (secondsAgo < 604800) {
                    // Different year but within a week: compare both days at noon
                    Calendar calTimeNoon = Calendar.getInstance();
                    calTimeNoon.setTimeInMillis(time);
                    calTimeNoon.set(Calendar.HOUR_OF_DAY, 12);
                    calTimeNoon.set(Calendar.MINUTE, 0);
                    calTimeNoon.set(Calendar.SECOND, 0);
                    calTimeNoon.set(Calendar.MILLISECOND, 0);
                    calNow.set(Calendar.HOUR_OF_DAY, 12);
                    calNow.set(Calendar.MINUTE, 0);
                    calNow.set(Calendar.SECOND, 0);
                    calNow.set(Calendar.MILLISECOND, 0);
                    // Both calendars now sit at noon, so the difference counts whole days:
                    // 86400000 is one day and 259200000 is three.
                    long diffMillis = calNow.getTimeInMillis() - calTimeNoon.getTimeInMillis();
                    if (diffMillis <= 86400000L) {
                        result = resources.getString(R.string.prompt_yesterday) + " " + timeFormat.format(calTime.getTime());
                    } else {
                        // Past three days, the weekday is used only when the item's weekday is not
                        // Sunday and comes before today's in DAY_OF_WEEK order; otherwise the full
                        // date with the year is shown.
                        SimpleDateFormat formatter;
                        if (diffMillis <= 259200000L) {
                            formatter = new SimpleDateFormat("ccc hh:mm a", Locale.US);
                        } else if (calTimeNoon.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
                                && calNow.get(Calendar.DAY_OF_WEEK) > calTimeNoon.get(Calendar.DAY_OF_WEEK)) {
                            formatter = new SimpleDateFormat("ccc hh:mm a", Locale.US);
                        } else {
                            formatter = dayMonthYearFormat;
                        }
                        result = formatter.format(calTime.getTime());
                    }
                } else {
                    // A week or more back in a different year shows day, month and year.
                    result = dayMonthYearFormat.format(calTime.getTime());
                }
            } else {
                // Without use24Format, today shows only the time, other days of this year show day
                // and month, and earlier years show day, month and year.
                if (calNow.get(Calendar.YEAR) == calTime.get(Calendar.YEAR)) {
                    if (calNow.get(Calendar.DAY_OF_YEAR) == calTime.get(Calendar.DAY_OF_YEAR)) {
                        result = timeFormat.format(calTime.getTime());
                    } else {
                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM", Locale.US);
                        result = formatter.format(calTime.getTime());
                    }
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                    result = formatter.format(calTime.getTime());
                }
            }
        }
        return result;
    }

    /**
     * Same rule as isSameDay, but on epoch milliseconds.
     */
    public static boolean isSameDayMillis(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatInstantDate(Context context, String instantTime) {
        return formatInstant(context, instantTime, R.string.instant_date_format);
    }

    /**
     * Parses instantTime as ISO 8601 and fills the string resource with the date and then the time
     * as its two arguments. If parsing fails, both arguments stay empty and the stack trace is
     * printed, but the resource is still filled. A formatRes of zero or less falls back to the
     * default date-time resource.
     */
    public static String formatInstant(Context context, String instantTime, int formatRes) {
        String dateStr = "";
        String timeStr = "";
        SimpleDateFormat dateFormat = getIsoDateTimeFormat();
        SimpleDateFormat localDateFormat = getDayMonthYearFormat();
        SimpleDateFormat timeFormat = getTimeFormat();

        try {
            Date instantDate = dateFormat.parse(instantTime);
            dateStr = localDateFormat.format(instantDate);
            timeStr = timeFormat.format(instantDate);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (formatRes <= 0) {
            formatRes = R.string.date_time_format;
        }
        String result = context.getString(formatRes, dateStr, timeStr);
        return result;
    }

    // Accepts ISO 8601 dates ending with Z instead of a numeric time zone offset
    private static class IsoDateFormat extends SimpleDateFormat {
        IsoDateFormat(String template, Locale l) {
            super(template, l);
        }

        /**
         * Only this single-argument parse is overridden. The Z pattern letter expects a numeric
         * offset, so a trailing Z is rewritten to +0000 before delegating; formatting is not
         * affected.
         */
        @Override
        public Date parse(String dateStr) throws ParseException {
            return super.parse(dateStr.replaceAll("Z$", "+0000"));
        }
    }
}
