/*
 * Models one seven-day span of wearable activity as a row of HealthDayData children, one per day
 * from minTime. The constructor sets the span, clips it at the current time and rounds it up to
 * whole days. Records go to the day children in order, and the week's totals and averages are
 * built from the children whose span lies fully inside a given range. Distance and step averages
 * begin at the later of minTime and firstDataTime; firstDataTime stays 0 until getFirstDataTime
 * fills it, so until then they begin at minTime.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import app.ring.vital.ActivityRecord;

class HealthWeekData extends HealthDurationData {

    /**
     * Zero means not yet known; getFirstDataTime fills it from the first day that reports a
     * positive time.
     */
    private int firstDataTime;
    private HealthDurationData[] healthDayDataList;

    HealthWeekData(int startTime) {
        super(startTime);

        this.minTime = startTime;
        this.maxTime = startTime + 604800;

        // A week that has already started is cut at now, then padded to a whole day: start 0, now
        // 216000 gives 216000, remainder 43200, maxTime 259200 and three days. A week that starts
        // in the future keeps all seven days.
        if (this.minTime < reliableTime.getTimeNow() / 1000) {
            maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow() / 1000);

            int reminder = (maxTime - minTime) % 86400;
            if (reminder > 0) {
                maxTime = maxTime + (86400 - reminder);
            }
        }

        int length = (maxTime - minTime) / 86400;
        healthDayDataList = new HealthDurationData[length];

        for (int i = 0; i < length; i++) {
            healthDayDataList[i] = new HealthDayData(minTime + i * 86400);
        }
    }

    @Override
    void addDataPointImpl(ActivityRecord activityRecord) {
        // Once a day has taken the record, the first later day that refuses ends the scan, so the
        // days after the run that took it are not asked.
        boolean isFind = false;
        for (HealthDurationData healthDurationData : healthDayDataList) {
            boolean isAdded = healthDurationData.addDataPoint(activityRecord);

            if (isAdded) {
                isFind = true;
            } else if (isFind) {
                break;
            }
        }
    }

    @Override
    public float calculateAverageDistance() {
        // With firstDataTime still 0, Math.max leaves minTime, so the average covers every day
        // child.
        return calculateAverageDistance(Math.max(minTime, firstDataTime), maxTime);
    }

    @Override
    public float calculateTotalDistance() {
        return calculateTotalDistance(Math.max(minTime, firstDataTime), maxTime);
    }

    @Override
    public int getAverageHeartRate() {
        return getAverageHeartRate(minTime, maxTime);
    }

    @Override
    public int getAverageSteps() {
        return getAverageSteps(Math.max(minTime, firstDataTime), maxTime);
    }

    @Override
    public float getAverageTemperature() {
        return getAverageTemperature(minTime, maxTime);
    }

    @Override
    public HealthDurationData getDataAt(int i) {
        if (i < healthDayDataList.length) {
            return healthDayDataList[i];
        } else {
            return null;
        }
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return healthDayDataList;
    }

    @Override
    public int getEndTime() {
        // Always seven days from startTime, even when the constructor cut maxTime at the current
        // time.
        int endTime = startTime + 604800;

        return endTime;
    }

    @Override
    public int getFirstDataTime() {
        // The loop assigns each child's value in turn, so if no child reports a positive time the
        // field ends with the last child's value, and the search runs again on the next call.
        if (firstDataTime == 0) {
            for (HealthDurationData healthDurationData : healthDayDataList) {
                firstDataTime = healthDurationData.getFirstDataTime();
                if (firstDataTime > 0) {
                    break;
                }
            }
        }

        return firstDataTime;
    }

    @Override
    public int getLength() {
        return healthDayDataList.length;
    }

    @Override
    public int getTotalSteps() {
        return getTotalSteps(minTime, maxTime);
    }

    /**
     * True as soon as any one day child reports simple data.
     */
    @Override
    public boolean isSimpleData() {
        for (HealthDurationData healthDurationData : healthDayDataList) {
            boolean isSimpleData = healthDurationData.isSimpleData();
            if (isSimpleData) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setDataUnits(HealthDurationData[] healthDayDataList) {
        // Each given unit replaces the first day child with the same start time. A unit with no
        // match is dropped, and the array length never changes.
        int length = this.healthDayDataList.length;
        for (HealthDurationData healthDurationData : healthDayDataList) {
            for (int i = 0; i < length; i++) {
                if (this.healthDayDataList[i].getStartTime() == healthDurationData.getStartTime()){
                    this.healthDayDataList[i] = healthDurationData;
                    break;
                }
            }
        }
    }

    private float calculateAverageDistance(int startTime, int endTime) {
        float avgDistance = 0;

        if (healthDayDataList != null && healthDayDataList.length != 0) {
            float sum = 0;
            int n = 0;

            for (HealthDurationData healthDayData : healthDayDataList) {
                // Only days that lie fully inside the range count, and a day with zero distance
                // still adds to n, so it lowers the average.
                if (healthDayData.minTime >= startTime && healthDayData.maxTime <= endTime) {
                    sum = sum + healthDayData.calculateTotalDistance();
                    n++;
                }
            }

            if (n > 0) {
                avgDistance = sum / n;
            }
        }

        return avgDistance;
    }

    private int getAverageSteps(int startTime, int endTime) {
        int avgSteps = 0;

        if (healthDayDataList != null && healthDayDataList.length != 0) {
            int sum = 0;
            int n = 0;

            for (HealthDurationData healthDayData : healthDayDataList) {
                if (healthDayData.minTime >= startTime && healthDayData.maxTime <= endTime) {
                    sum = sum + healthDayData.getTotalSteps();
                    n++;
                }
            }

            if (n > 0) {
                // Integer division: 10 steps over 3 days gives 3.
                avgSteps = sum / n;
            }
        }

        return avgSteps;
    }

    float calculateTotalDistance(int startTime, int endTime) {
        float distance = 0;

        for (HealthDurationData healthDayData : healthDayDataList) {
            if (healthDayData.minTime >= startTime && healthDayData.maxTime <= endTime) {
                distance += healthDayData.calculateTotalDistance();
            }
        }

        return distance;
    }

    int getAverageHeartRate(int startTime, int endTime) {
        int avgHeart = 0;

        int sum = 0;
        int n = 0;

        for (HealthDurationData healthDayData : healthDayDataList) {
            // Days whose average heart rate is 0 or less are skipped, so 60, 0 and 70 average to
            // 65.
            if (healthDayData.minTime >= startTime && healthDayData.maxTime <= endTime) {
                int heart = healthDayData.getAverageHeartRate();

                if (heart > 0) {
                    sum = sum + heart;
                    n++;
                }
            }
        }

        if (n > 0) {
            avgHeart = sum / n;
        }

        return avgHeart;
    }

    float getAverageTemperature(int startTime, int endTime) {
        float avgTemper = 0;

        float sum = 0;
        int n = 0;

        for (HealthDurationData healthDayData : healthDayDataList) {
            if (healthDayData.minTime >= startTime && healthDayData.maxTime <= endTime) {
                float temper = healthDayData.getAverageTemperature();

                // As with heart rate, days with no positive temperature neither add to the sum nor
                // to the count.
                if (temper > 0) {
                    sum = sum + temper;
                    n++;
                }
            }
        }

        if (n > 0) {
            avgTemper = sum / n;
        }

        return avgTemper;
    }

    int getTotalSteps(int startTime, int endTime) {
        int n = 0;

        for (HealthDurationData healthDayData : healthDayDataList) {
            if (healthDayData.minTime >= startTime && healthDayData.maxTime <= endTime) {
                n += healthDayData.getTotalSteps();
            }
        }

        return n;
    }

}
