/*
 * Represents a one-day health period backed by a single ActivityRecord rather than by sub-periods.
 * The constructor sets a range of up to one day that ends no later than now and is padded to whole
 * hours. Each aggregate returns the stored record's value, and the object reports a length of one
 * with itself as its only element.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import app.ring.vital.ActivityRecord;

class SimpleHealthDayData extends HealthDurationData {

    /**
     * Replaced by each addDataPointImpl call, so only the last record counts; the getters need one
     * to have been added.
     */
    private ActivityRecord healthData;

    SimpleHealthDayData(int time) {
        super(time);
        minTime = time;
        maxTime = time + 86400;
        // reliableTime gives milliseconds, so dividing by 1,000 clamps the end to the current time
        // in seconds.
        maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow() / 1000L);
        // Extend the end so the range covers whole hours
        int remainder = (maxTime - minTime) % 3600;
        // If now is 5,000 s after minTime, the remainder is 1,400 and maxTime grows by 2,200 to
        // minTime plus 7,200; a range that is already a multiple of 3,600 is left as is.
        if (remainder > 0) {
            maxTime = maxTime + (3600 - remainder);
        }
    }

    @Override
    void addDataPointImpl(ActivityRecord activityRecord) {
        healthData = activityRecord;
    }

    /**
     * Both distance values come from ActivityRecord.energyForSteps using the inherited height and
     * this record's steps; average and total use the same step count because there is one record.
     */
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

    @Override
    public int getEndTime() {
        // The end is one day after startTime, as for HealthDayData.
        return startTime + ONE_DAY;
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
