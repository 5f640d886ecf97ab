/*
 * Represents a month of health data held as a single ActivityRecord, with a range snapped to whole
 * weeks. The start moves back to the Monday of its week. The end is one month later, clamped to
 * now, passed through roundToDay and then pushed forward to the next Monday. Aggregates all read
 * the one stored record, and the object serves as its own only element.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import java.util.Calendar;

import app.ring.vital.ActivityRecord;

class SimpleHealthMonthData extends HealthDurationData {
    /**
     * Only the last added record is kept.
     */
    private ActivityRecord healthData;

    SimpleHealthMonthData(int time) {
        super(time);
        // Calendar.getInstance uses the device's default time zone, so the weekday found depends
        // on it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000L);
        // Start on the Monday of the week containing the given time
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7, so Sunday steps back six days and other
        // days step back dayOfWeek minus 2 days. A Wednesday (4) moves back two days, and the
        // input's time of day is kept.
        if (dayOfWeek == Calendar.SUNDAY) {
            minTime = time - 86400 * 6;
        } else {
            minTime = time - (dayOfWeek - Calendar.MONDAY) * 86400;
        }

        // Adds the length of the month containing time, so a 30-day month adds 2,592,000 seconds.
        maxTime = time + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400;

        maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow() / 1000L);

        maxTime = roundToDay(maxTime);

        calendar.setTimeInMillis(maxTime * 1000L);

        // Extend the end to the following Monday
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Tuesday (3) through Saturday (7) add 9 minus dayOfWeek days, so Tuesday adds 6 to reach
        // the next Monday; Sunday adds one day and Monday is kept.
        if (dayOfWeek != Calendar.MONDAY) {
            if (dayOfWeek == Calendar.SUNDAY) {
                maxTime = maxTime + 86400;
            } else {
                maxTime = maxTime + 86400 * (9 - dayOfWeek);
            }
        }
    }

    @Override
    void addDataPointImpl(ActivityRecord activityRecord) {
        healthData = activityRecord;
    }

    @Override
    public float calculateAverageDistance() {
        return ActivityRecord.energyForSteps(height, getAverageSteps());
    }

    @Override
    public float calculateTotalDistance() {
        return ActivityRecord.energyForSteps(height, getTotalSteps());
    }

    @Override
    public int getAverageHeartRate() {
        return healthData.getHeartRate();
    }

    @Override
    public int getAverageSteps() {
        return healthData.getSteps();
    }

    @Override
    public float getAverageTemperature() {
        return healthData.getTemperature();
    }

    @Override
    public HealthDurationData getDataAt(int position) {
        return this;
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return new HealthDurationData[]{};
    }

    /**
     * Month length is read for the month containing startTime in the default time zone, giving 28
     * to 31 times ONE_DAY.
     */
    @Override
    public int getEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime * 1000L);
        return startTime + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * ONE_DAY;
    }

    @Override
    public int getFirstDataTime() {
        return startTime;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public int getTotalSteps() {
        return healthData.getSteps();
    }

    @Override
    public boolean isSimpleData() {
        return true;
    }

    @Override
    public void setDataUnits(HealthDurationData[] items) {
        // Invalid for this class.
    }
}
