/*
 * Builds one day of health data as a fixed array of hour cells and computes aggregates over them.
 * The constructor sets the day's range and creates one HealthHourData per hour, ending at the
 * current hour for a day already under way. Records enter through the inherited addDataPoint,
 * which calls addDataPointImpl to route each one into its hour cell. Totals and averages are
 * computed on demand from the cells. setDataUnits can swap in units whose start time matches a
 * cell, and any simple unit among them makes isSimpleData true.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import app.ring.vital.ActivityRecord;

/**
 * Class used to collect all health data of a day
 */
class HealthDayData extends HealthDurationData {

    // Health data collected per hour
    private HealthDurationData[] healthHourDataList;

    /**
     * Instantiates a new Health day data.
     *
     * @param timeInSeconds timestamp
     */
    HealthDayData(int timeInSeconds) {
        // The super constructor fills the shared reliableTime if it is still null, and the range
        // check below needs it.
        super(timeInSeconds);
        this.minTime = timeInSeconds;

        maxTime = timeInSeconds + 24 * ONE_HOUR;
        // A day that has begun is cut at the current time in seconds, then rounded up to a whole
        // hour past minTime; minTime 0 and now 12000 give remainder 1200, so maxTime is 14400 and
        // there are four cells. A day not yet begun keeps all 24 cells.
        if (minTime < reliableTime.getTimeNow()/1000) {
            maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow()/1000);
            int mod = (maxTime - minTime) % 3600;
            if (mod > 0) {
                maxTime += 3600 - mod;
            }
        }

        int hoursOfDay = (maxTime - minTime) / 3600;
        healthHourDataList = new HealthDurationData[hoursOfDay];
        for (int i = 0; i < hoursOfDay; i++) {
            healthHourDataList[i] = new HealthHourData(minTime + i * 3600);
        }
    }

    @Override
    public float calculateAverageDistance() {
        // Divides by every cell, empty hours included, so totals 10, 0, 0 and 6 over four cells
        // average 4.0; a null or empty array yields 0.
        float sum = 0.0f;
        if (healthHourDataList != null && healthHourDataList.length != 0) {
            for (HealthDurationData healthWeekData : healthHourDataList) {
                sum += healthWeekData.calculateTotalDistance();
            }
            sum /= healthHourDataList.length;
        }
        return sum;
    }

    @Override
    public float calculateTotalDistance() {
        float sum = 0.0f;
        for (HealthDurationData healthWeekData : healthHourDataList) {
            sum += healthWeekData.calculateTotalDistance();
        }
        return sum;
    }

    @Override
    public int getAverageHeartRate() {
        // Only hours with a positive average count, so 70, 0 and 80 give 75 by integer division;
        // no data gives 0.
        int num = 0;
        int sum = 0;
        for (HealthDurationData healthHourData : healthHourDataList) {
            int avg = healthHourData.getAverageHeartRate();
            if (avg > 0) {
                sum += avg;
                num++;
            }
        }
        return num > 0 ? (sum / num) : 0;
    }

    @Override
    public int getAverageSteps() {
        if (healthHourDataList != null && healthHourDataList.length != 0) {
            int total = 0;
            for (HealthDurationData healthHourData : healthHourDataList) {
                total += healthHourData.getTotalSteps();
            }
            return total / healthHourDataList.length;
        } else {
            return 0;
        }
    }

    @Override
    public float getAverageTemperature() {
        float sum = 0.0f;
        int count = 0;
        for (HealthDurationData healthHourData : healthHourDataList) {
            float avg = healthHourData.getAverageTemperature();
            if (avg > 0) {
                sum += avg;
                count++;
            }
        }
        return count > 0 ? (sum / count) : 0.0f;
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return healthHourDataList;
    }

    @Override
    public HealthDurationData getDataAt(int i) {
        return i < healthHourDataList.length ? healthHourDataList[i] : null;
    }

    /**
     * Always one full day after start, even when the cells were cut at the current hour, so it can
     * differ from maxTime.
     */
    @Override
    public int getEndTime() {
        return startTime + ONE_DAY;
    }

    @Override
    public int getFirstDataTime() {
        // Returns the day start, not an hour time, once any hour has data; otherwise 0.
        for (HealthDurationData healthHourData : healthHourDataList) {
            if (healthHourData.getFirstDataTime() > 0) {
                return startTime;
            }
        }
        return 0;
    }

    @Override
    public int getLength() {
        return healthHourDataList.length;
    }

    @Override
    public int getTotalSteps() {
        int sum = 0;
        for (HealthDurationData healthHourData : healthHourDataList) {
            sum += healthHourData.getTotalSteps();
        }
        return sum;
    }

    @Override
    public boolean isSimpleData() {
        // One simple cell is enough for true, and then the base addDataPoint skips its range
        // check.
        for (HealthDurationData healthHourData : healthHourDataList) {
            if (healthHourData.isSimpleData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    void addDataPointImpl(final ActivityRecord activityRecord) {
        // Gives the hour cell index from the record's rounded time. Records before the day or at
        // or past the last cell are dropped by the bound check, which a simple day needs because
        // addDataPoint skips its range check.
        int pos = (activityRecord.getRoundedTimeOfDay() - minTime) / ONE_HOUR;
        if (activityRecord.getRoundedTimeOfDay() >= minTime && pos < healthHourDataList.length) {
            // A simple cell is swapped for a fresh hour cell at the same start before the record
            // is added, so whatever the simple cell held is dropped.
            if (healthHourDataList[pos].isSimpleData()) {
                healthHourDataList[pos] = new HealthHourData(minTime + pos * ONE_HOUR);
            }
            healthHourDataList[pos].addDataPoint(activityRecord);
        }
    }

    @Override
    public void setDataUnits(HealthDurationData[] dataUnits) {
        // Units with no matching start time are ignored, and when several share a start time the
        // last one wins.
        int len = healthHourDataList.length;
        // replaces each unit whose start time matches one of the given units
        for (HealthDurationData healthHourData : dataUnits) {
            for (int index = 0; index < len; index++) {
                if (healthHourDataList[index].getStartTime() == healthHourData.getStartTime()) {
                    healthHourDataList[index] = healthHourData;
                    break;
                }
            }
        }
    }
}
