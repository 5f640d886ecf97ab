package com.velnevio.ringmd.datamodel.model.wearable;

import app.api.SettingsRequests;

import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.ring.vital.ActivityRecord;

/**
 * Duration cell abstract class to be used for creating health information of each cell of calendar.
 */
public abstract class HealthDurationData {

    /**
     * Flag for appointing data for 1 day
     */
    public static final int DURATION_DAY    = 0;
    /**
     * Flag for appointing data for a week
     */
    public static final int DURATION_WEEK   = 1;
    /**
     * Flag for appointing data for a month
     */
    public static final int DURATION_MONTH  = 2;
    /**
     * Flag for appointing data for a year
     */
    public static final int DURATION_YEAR   = 3;

    public static final int ONE_DAY = 86400;
    static final int ONE_HOUR = 3600;
    static final int FIFTEEN_MINUTES = 900;
    /**
     * Static and shared by all units; the first constructor to run fills it in and later ones
     * reuse it.
     */
    static ReliableTime reliableTime;

    int startTime;
    // Indicates the begin moment of first data in the duration
    int firstDataTime;

    int minTime;
    int maxTime;

    // Movement step height used in measure activity history
    static float height;

    /**
     * Instantiates a new Health data unit.
     *
     * @param startTime start time
     */
    HealthDurationData(int startTime) {
        this.startTime = startTime;
        if (reliableTime == null) {
            reliableTime = SettingsRequests.getReliableTime();
        }

        // The default step height applies only while the shared value is still unset (0).
        if (height == 0.0f) {
            height = 0.00165f;
        }
    }

    /**
     * Gets end timestamp in seconds of duration.
     *
     * @param timeInSeconds timestamp in seconds
     * @param duration DURATION
     * @return end time
     */
    public static int getEndTimeOfDuration(int timeInSeconds, int duration) {
        int startOfDuration = getStartTimeOfDuration(timeInSeconds, duration);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDuration * 1000L);

        int endTime;
        switch (duration) {
            case DURATION_WEEK:
                endTime = 7 * ONE_DAY;
                break;
            case DURATION_MONTH:
                // Month and year lengths come from the calendar at the period start, so February
                // gives 28 or 29 days and a leap year gives 366. Each day is added as a fixed
                // 86400 seconds, so the result is not recomputed through the calendar.
                endTime = ONE_DAY * calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case DURATION_YEAR:
                endTime = ONE_DAY * calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                break;
            default:
                endTime = ONE_DAY;
                break;
        }
        return startOfDuration + endTime;
    }

    /**
     * Gets start timestamp in seconds of duration.
     *
     * @param timeInSeconds timestamp in seconds
     * @param duration DURATION
     * @return start time of duration
     */
    public static int getStartTimeOfDuration(int timeInSeconds, int duration) {
        Calendar calendar = Calendar.getInstance();
        // 1000L makes the product a long; in int arithmetic, current epoch seconds times 1000
        // would overflow.
        calendar.setTimeInMillis(timeInSeconds * 1000L);
        switch (duration) {
            case DURATION_WEEK:
                // Weeks start on Monday. Sunday (1) moves back 6 days; any other day moves back
                // weekDay - 2 days. Example: Wednesday (4) moves back 2 days.
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                if (weekDay == Calendar.SUNDAY) {
                    calendar.add(Calendar.DAY_OF_WEEK, -6);
                } else {
                    calendar.add(Calendar.DAY_OF_WEEK, 2 - weekDay);
                }
                break;
            case DURATION_MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case DURATION_YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
        }
        // Truncates to local midnight in the default time zone. Milliseconds are already zero
        // because the input was whole seconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
    }

    /**
     * Creates a new health data unit for selected duration
     *
     * @param duration DURATION
     * @param startTime start time of new data unit
     * @return Data unit
     */
    public static HealthDurationData newHealthDurationData(int duration, int startTime) {
        // Any unrecognised duration falls back to a day unit.
        switch (duration) {
            case DURATION_WEEK:
                return new HealthWeekData(startTime);
            case DURATION_MONTH:
                return new HealthMonthData(startTime, Calendar.getInstance());
            case DURATION_YEAR:
                return new HealthYearData(startTime);
            default:
            case DURATION_DAY:
                return new HealthDayData(startTime);
        }
    }

    /**
     * Creates a new simple data unit with DURATION type and add data point to it.
     *
     * @param duration DURATION
     * @param startTime start time of new data unit
     * @param healthData data point to be added to new data unit
     * @return data unit
     */
    public static HealthDurationData newSimpleDataUnit(
            int duration, int startTime, ActivityRecord healthData
    ) {
        HealthDurationData healthDurationData;
        // The simple unit is one level finer than the requested duration, for example an hour unit
        // for a day.
        switch (duration) {
            case DURATION_WEEK:
                healthDurationData = new SimpleHealthDayData(startTime);
                break;
            case DURATION_MONTH:
                healthDurationData = new SimpleHealthWeekData(startTime);
                break;
            case DURATION_YEAR:
                healthDurationData = new SimpleHealthMonthData(startTime);
                break;
            default:
            case DURATION_DAY:
                healthDurationData = new SimpleHealthHourData(startTime);
                break;
        }
        healthDurationData.addDataPoint(healthData);
        return healthDurationData;
    }

    int roundToDay(int dateInSecs) {
        // Moves forward to the next day boundary aligned to startTime. A value already on a
        // boundary moves a full day. Example: startTime 0 and 90000 give 172800; 86400 also gives
        // 172800.
        return dateInSecs + ONE_DAY - ((dateInSecs - startTime) % ONE_DAY);
    }

    abstract void addDataPointImpl(final ActivityRecord activityRecord);

    public static void setHeight(float height) {
        HealthDurationData.height = height;
    }

    public float getHeight() {
        return height;
    }

    public boolean addDataPoint(final ActivityRecord activityRecord) {
        // Simple units take any record with no range check. Other units take only records with
        // minTime <= time < maxTime. The return value tells the caller whether the record was
        // taken.
        if (isSimpleData()) {
            addDataPointImpl(activityRecord);
            return true;
        } else if (minTime <= activityRecord.getRoundedTimeOfDay() &&
                activityRecord.getRoundedTimeOfDay() < maxTime) {

            addDataPointImpl(activityRecord);
            return true;
        }
        return false;
    }

    public int getStartTime() {
        return startTime;
    }

    public abstract int getEndTime();

    public abstract HealthDurationData getDataAt(int i);

    public int getMinTime() {
        return minTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public abstract int getTotalSteps();

    public abstract int getAverageSteps();

    public abstract int getAverageHeartRate();

    public abstract float getAverageTemperature();

    public abstract float calculateTotalDistance();

    public abstract float calculateAverageDistance();

    void setFirstDataTime(int firstDataTime) {
        this.firstDataTime = firstDataTime;
    }

    public abstract int getFirstDataTime();

    public abstract int getLength();

    public abstract HealthDurationData[] getDetailDataList();

    public abstract boolean isSimpleData();

    public abstract void setDataUnits(HealthDurationData[] healthHourDataList);
}
