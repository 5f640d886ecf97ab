/*
 * Builds a month of health data as week cells on a Monday-to-Monday grid that covers the month,
 * cut at the current week for a month under way. Records arrive through the inherited
 * addDataPoint, and addDataPointImpl offers them to the weeks in order. For HealthWeekData cells,
 * totals and averages use range overloads that clip the grid's extra days to the month.
 * firstDataTime is cached lazily by getFirstDataTime and pushed down to the weeks after each
 * accepted record.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import java.util.Calendar;

import app.ring.vital.ActivityRecord;

/**
 * Class used to collect all health data of a month
 */
class HealthMonthData extends HealthDurationData {

    // Data collected per week
    private HealthDurationData[] healthWeekDataList;
    /**
     * Month length in days, read in the constructor; startTime plus this many days is the month
     * end used for clipping and by getEndTime.
     */
    private int daysOfMonth;

    /**
     * Instantiates a new Health month data.
     *
     * @param timeInSeconds calendar timestamp in seconds
     * @param calendar calendar used for the date calculations
     */
    HealthMonthData(int timeInSeconds, Calendar calendar) {
        super(timeInSeconds);
        // The caller's calendar is moved here and again below, so the calendar passed in is
        // changed.
        calendar.setTimeInMillis(timeInSeconds * 1000L);

        // Set first seven days with monday beginning of week
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Steps back to the Monday on or before the month start: a Wednesday start (DAY_OF_WEEK 4)
        // gives a minTime two days earlier, and a Sunday start goes back six days.
        if (weekDay == Calendar.SUNDAY) {
            minTime = timeInSeconds - 6 * ONE_DAY;
        } else {
            minTime = timeInSeconds - (weekDay - Calendar.MONDAY) * ONE_DAY;
        }

        // Set last seven days with sunday ending of week
        daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        maxTime = timeInSeconds + daysOfMonth * ONE_DAY;

        // A grid that has begun is cut at the current time and moved to the next day boundary
        // after startTime. roundToDay adds a full day even on a boundary: with startTime 0, an end
        // of 129600 becomes 172800, and 172800 becomes 259200.
        if (minTime < reliableTime.getTimeNow()/1000) {
            maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow()/1000);
            maxTime = roundToDay(maxTime);
        }

        calendar.setTimeInMillis(maxTime * 1000L);
        int daysOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Extends the end to the next Monday so the last week is whole: Sunday adds one day,
        // Wednesday (4) adds 2 - 4 + 7 = 5 days, and Monday stays.
        if (daysOfWeek == Calendar.MONDAY) {
            // already at the start of a week, nothing to extend
        } else if (daysOfWeek == Calendar.SUNDAY) {
            maxTime += ONE_DAY;
        } else {
            maxTime += (Calendar.MONDAY - daysOfWeek + 7) * ONE_DAY;
        }

        int daysOfMonth = (maxTime - minTime) / ONE_DAY;
        // Rounds the day count up to whole weeks, so 35 days give 5 weeks and 36 give 6.
        int weeksOfMonth = daysOfMonth / 7 + ((daysOfMonth % 7 == 0) ? 0 : 1);
        healthWeekDataList = new HealthDurationData[weeksOfMonth];
        for (int i = 0; i < weeksOfMonth; i++) {
            healthWeekDataList[i] = new HealthWeekData(minTime + i * 7 * ONE_DAY);
        }
    }

    @Override
    public float calculateAverageDistance() {
        if (healthWeekDataList == null || healthWeekDataList.length == 0) {
            return 0.0f;
        }
        float total = calculateTotalDistance();
        // The divisor counts whole days from the later of minTime and firstDataTime to the earlier
        // of the month end and the day boundary after now. With no whole day, the result is 0.
        int currentDay = roundToDay((int) (reliableTime.getTimeNow() / 1000));
        int days = (Math.min(startTime + (daysOfMonth * ONE_DAY), currentDay) -
                Math.max(minTime, firstDataTime)) / ONE_DAY;
        return days > 0 ? total / days : 0.0f;
    }

    @Override
    public float calculateTotalDistance() {
        float sum = 0.0f;
        for (HealthDurationData healthWeekData : healthWeekDataList) {
            if (healthWeekData instanceof HealthWeekData) {
                // The range starts at firstDataTime when that is later than startTime, so while
                // firstDataTime is 0 the whole month counts. Units that are not HealthWeekData,
                // such as ones set through setDataUnits, add their full total.
                sum += ((HealthWeekData) healthWeekData).calculateTotalDistance(
                        Math.max(startTime, firstDataTime),
                        startTime + (daysOfMonth * ONE_DAY)
                );
            } else {
                sum += healthWeekData.calculateTotalDistance();
            }
        }
        return sum;
    }

    @Override
    public int getAverageHeartRate() {
        int num = 0;
        int sum = 0;
        for (HealthDurationData healthWeekData : healthWeekDataList) {
            int avg = 0;
            if (healthWeekData instanceof HealthWeekData) {
                // Here the range starts at startTime regardless of firstDataTime, and each week
                // with a positive average counts equally.
                avg = ((HealthWeekData) healthWeekData)
                        .getAverageHeartRate(
                                startTime,
                                startTime + (daysOfMonth * ONE_DAY))
                ;
            } else {
                avg = healthWeekData.getAverageHeartRate();
            }
            if (avg > 0) {
                sum += avg;
                num++;
            }
        }
        return num > 0 ? (sum / num) : 0;
    }

    @Override
    public int getAverageSteps() {
        if (healthWeekDataList == null || healthWeekDataList.length == 0) {
            return 0;
        }
        int total = getTotalSteps();
        int currentDay = roundToDay((int) (reliableTime.getTimeNow()/1000));
        int days = (Math.min(startTime + (daysOfMonth * ONE_DAY), currentDay) -
                Math.max(minTime, firstDataTime)) / ONE_DAY;
        return days > 0 ? total / days : 0;
    }

    @Override
    public float getAverageTemperature() {
        float sum = 0.0f;
        int count = 0;
        for (HealthDurationData healthWeekData : healthWeekDataList) {
            float avg = 0.0f;
            if (healthWeekData instanceof HealthWeekData) {
                avg = ((HealthWeekData) healthWeekData).getAverageTemperature(
                        startTime,
                        startTime + (daysOfMonth * ONE_DAY)
                );
            } else {
                avg = healthWeekData.getAverageTemperature();
            }
            if (avg > 0) {
                sum += avg;
                count++;
            }
        }
        return count > 0 ? (sum / count) : 0.0f;
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return healthWeekDataList;
    }

    @Override
    public HealthDurationData getDataAt(int i) {
        return i < healthWeekDataList.length ? healthWeekDataList[i] : null;
    }

    @Override
    public int getEndTime() {
        return startTime + (daysOfMonth * ONE_DAY);
    }

    @Override
    public int getFirstDataTime() {
        // Each week's value is assigned in turn, so with no data the cache stays 0 and the weeks
        // are scanned again on the next call.
        if (firstDataTime == 0) {
            for (HealthDurationData healthWeekData : healthWeekDataList) {
                firstDataTime = healthWeekData.getFirstDataTime();
                if (firstDataTime > 0) {
                    break;
                }
            }
        }
        return firstDataTime;
    }

    @Override
    public int getLength() {
        return healthWeekDataList.length;
    }

    @Override
    public int getTotalSteps() {
        int sum = 0;
        for (HealthDurationData healthWeekData : healthWeekDataList) {
            if (healthWeekData instanceof HealthWeekData) {
                sum += ((HealthWeekData) healthWeekData).getTotalSteps(
                        Math.max(startTime, firstDataTime),
                        startTime + (daysOfMonth * ONE_DAY)
                );
            } else {
                sum += healthWeekData.getTotalSteps();
            }
        }
        return sum;
    }

    @Override
    public boolean isSimpleData() {
        for (HealthDurationData healthWeekData : healthWeekDataList) {
            if (healthWeekData.isSimpleData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    void addDataPointImpl(final ActivityRecord activityRecord) {
        boolean isSet = false;
        // After the first week accepts the record, the loop stops at the next week that refuses
        // it.
        for (HealthDurationData healthWeekData : healthWeekDataList) {
            if (healthWeekData.addDataPoint(activityRecord)) {
                isSet = true;
            } else if (isSet) {
                break;
            }
        }
        if (isSet) {
            // Pushes the month's current firstDataTime, which may still be 0, down to every week.
            for (HealthDurationData healthWeekData : healthWeekDataList) {
                healthWeekData.setFirstDataTime(firstDataTime);
            }
        }
    }

    @Override
    public void setDataUnits(HealthDurationData[] dataUnits) {
        int len = healthWeekDataList.length;
        // replaces each unit whose start time matches one of the given units
        for (HealthDurationData newHealthDurationData : dataUnits) {
            for (int index = 0; index < len; index++) {
                if (healthWeekDataList[index].getStartTime() == newHealthDurationData.getStartTime()) {
                    healthWeekDataList[index] = newHealthDurationData;
                    break;
                }
            }
        }
    }
}
