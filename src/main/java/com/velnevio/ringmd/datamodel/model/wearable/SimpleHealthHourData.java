/*
 * Represents a one-hour health period holding a single ActivityRecord. Its range runs exactly
 * 3,600 seconds from the given time, and each aggregate reads the stored record directly. It acts
 * as its own only element, with a length of one and no detail list.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import app.ring.vital.ActivityRecord;

class SimpleHealthHourData extends HealthDurationData {
    /**
     * Only the last added record is kept, and the getters need one to be present.
     */
    private ActivityRecord healthData;

    SimpleHealthHourData(int time) {
        super(time);
        minTime = time;
        // Unlike the day and month forms, this end is not clamped to the current time.
        maxTime = time + 3600;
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

    /**
     * Any position returns this object.
     */
    @Override
    public HealthDurationData getDataAt(int position) {
        return this;
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return new HealthDurationData[]{};
    }

    /**
     * Independent of maxTime and measured from the inherited startTime: a startTime of 7,200 gives
     * 10,800.
     */
    @Override
    public int getEndTime() {
        return startTime + 3600;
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
