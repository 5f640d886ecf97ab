/*
 * Holds one hour of activity as up to four records, one per 15-minute slot, and serves as the leaf
 * cell of the day grid. The base addDataPoint passes only records whose rounded time lies in
 * [minTime, maxTime), and addDataPointImpl then files each record by its exact slot time. Totals
 * and averages come from whichever slots are filled. The cell has no children, so its detail list
 * is empty and getDataAt returns the cell itself.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import app.ring.vital.ActivityRecord;

/**
 * Class with data hour transformed from 15 minutes data points
 */
class HealthHourData extends HealthDurationData {

    // Data points collected at each quarter of the hour
    private ActivityRecord healthData0, healthData15, healthData30, healthData45;

    /**
     * Instantiates a new Health hour data.
     *
     * @param timeInSeconds timestamp
     */
    HealthHourData(int timeInSeconds) {
        // minTime equals startTime and maxTime is one hour later, which is the window the base
        // range check uses.
        super(timeInSeconds);
        this.minTime = timeInSeconds;
        maxTime = timeInSeconds + ONE_HOUR;
    }

    @Override
    void addDataPointImpl(final ActivityRecord activityRecord) {
        // Only exact quarter boundaries match: with minTime 36000, a record at 36900 lands in
        // healthData15 and one at 36300 is dropped. A second record for the same slot replaces the
        // first.
        int roundedTimeOfDay = activityRecord.getRoundedTimeOfDay();
        if (roundedTimeOfDay == minTime) {
            healthData0 = activityRecord;
        } else if (roundedTimeOfDay == minTime + FIFTEEN_MINUTES) {
            healthData15 = activityRecord;
        } else if (roundedTimeOfDay == minTime + 2 * FIFTEEN_MINUTES) {
            healthData30 = activityRecord;
        } else if (roundedTimeOfDay == minTime + 3 * FIFTEEN_MINUTES) {
            healthData45 = activityRecord;
        }
    }

    @Override
    public float calculateAverageDistance() {
        return ActivityRecord.energyForSteps(getHeight(), getAverageSteps());
    }

    @Override
    public float calculateTotalDistance() {
        return ActivityRecord.energyForSteps(getHeight(), getTotalSteps());
    }

    @Override
    public int getAverageHeartRate() {
        int sum = 0, count = 0;
        if (healthData0 != null && healthData0.getSteps() > 0) {
            sum += healthData0.getSteps();
            count++;
        }
        if (healthData15 != null && healthData15.getSteps() > 0) {
            sum += healthData15.getSteps();
            count++;
        }
        if (healthData30 != null && healthData30.getSteps() > 0) {
            sum += healthData30.getSteps();
            count++;
        }
        if (healthData45 != null && healthData45.getSteps() > 0) {
            sum += healthData45.getSteps();
            count++;
        }
        // Only positive values are added, so a positive sum means count is at least one.
        return sum > 0 ? (sum / count) : 0;
    }

    @Override
    public int getAverageSteps() {
        // Always divides by four slots, filled or not, using integer division, so a total of 10
        // gives 2.
        return getTotalSteps() / 4;
    }

    @Override
    public float getAverageTemperature() {
        float sum = 0.0f;
        int count = 0;
        if (healthData0 != null && healthData0.getTemperature() > 0) {
            sum += healthData0.getTemperature();
            count++;
        }
        if (healthData15 != null && healthData15.getTemperature() > 0) {
            sum += healthData15.getTemperature();
            count++;
        }
        if (healthData30 != null && healthData30.getTemperature() > 0) {
            sum += healthData30.getTemperature();
            count++;
        }
        if (healthData45 != null && healthData45.getTemperature() > 0) {
            sum += healthData45.getTemperature();
            count++;
        }
        // A positive sum implies count is at least one; slots without a positive temperature are
        // left out of the average.
        return sum > 0 ? (sum / count) : 0.0f;
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return new HealthDurationData[0];
    }

    @Override
    public HealthDurationData getDataAt(int i) {
        return this;
    }

    @Override
    public int getEndTime() {
        return startTime + ONE_HOUR;
    }

    @Override
    public int getFirstDataTime() {
        // Reports the hour start once any slot holds a record, even a record whose values are all
        // zero.
        if (healthData0 != null
                || healthData15 != null
                || healthData30 != null
                || healthData45 != null
        ) {
            return startTime;
        }
        return 0;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public int getTotalSteps() {
        int sum = 0;
        if (healthData0 != null)
            sum += healthData0.getCalories();
        if (healthData15 != null)
            sum += healthData15.getCalories();
        if (healthData30 != null)
            sum += healthData30.getCalories();
        if (healthData45 != null)
            sum += healthData45.getCalories();
        return sum;
    }

    /**
     * Never simple, so a parent day keeps this cell when a record arrives instead of replacing it.
     */
    @Override
    public boolean isSimpleData() {
        return false;
    }

    /**
     * A leaf cell has no units to replace, so this does nothing.
     */
    @Override
    public void setDataUnits(HealthDurationData[] healthHourDataList) {}
}
