/*
 * Models one calendar year of wearable activity as a row of HealthMonthData children, one per
 * month from January. The time span runs from the Monday on or before startTime to a Monday after
 * the year's end or after today, so the edges line up with whole weeks. Records are offered to the
 * months in order, and the earliest accepted time is pushed down to every month. Step and distance
 * averages divide the yearly totals by the number of days from the first data to today or the
 * year's end. Heart rate and temperature average the month values that are positive.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import java.util.Calendar;

import app.ring.vital.ActivityRecord;

public class HealthYearData extends HealthDurationData {

    private int firstDataTime;
    /**
     * Reused for several dates in the constructor. When the constructor ends it is set to a month
     * of startTime's year, and getEndTime relies on that.
     */
    private Calendar calendar = Calendar.getInstance();
    private int daysOfYear;
    private HealthDurationData[] healthMonthDataList;

    public HealthYearData(int startTime) {
        super(startTime);

        calendar.setTimeInMillis(startTime * 1000L); // seconds to milliseconds

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (dayOfWeek == Calendar.SUNDAY) {
            minTime = startTime - 518400; // 86400*6 // because week start from Monday;
        } else {
            // Moves back to Monday: a Wednesday (DAY_OF_WEEK 4) goes back 2 days.
            minTime = startTime - (dayOfWeek - Calendar.MONDAY) * 86400;
        }

        // Days in startTime's year in the default time zone, 365 or 366.
        daysOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        maxTime = startTime + daysOfYear * 86400;

        if (minTime < reliableTime.getTimeNow() / 1000) {
            maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow() / 1000);
            maxTime = roundToDay(maxTime);
        }

        calendar.setTimeInMillis(maxTime * 1000L); // seconds to milliseconds
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (dayOfWeek != Calendar.MONDAY) {
            if (dayOfWeek == Calendar.SUNDAY) {
                maxTime += 86400;
            } else {
                // Moves forward to the next Monday: a Wednesday (4) moves 9 - 4 = 5 days.
                maxTime = maxTime + (9 - dayOfWeek) * 86400;
            }
        }

        calendar.setTimeInMillis(startTime * 1000L); // seconds to milliseconds

        int startYear = calendar.get(Calendar.YEAR);
        // The current time is given in milliseconds here, unlike the other calls, which pass
        // seconds times 1000.
        calendar.setTimeInMillis(reliableTime.getTimeNow());
        int currentYear = calendar.get(Calendar.YEAR);

        int startMonth = 0;
        int endMonth = Calendar.DECEMBER;

        if (startYear < currentYear) {
            endMonth = Calendar.DECEMBER;
        } else {
            // MONTH counts from 0, so in March (2) the length is 3. A start year later than the
            // current year also takes this branch.
            endMonth = calendar.get(Calendar.MONTH);
        }

        int length = endMonth - startMonth + 1;

        // The calendar still holds the current time, so it is reset to startTime before the months
        // are built in startTime's year.
        calendar.setTimeInMillis(startTime * 1000L);
        healthMonthDataList = new HealthDurationData[length];

        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < length; i++) {
            calendar.set(Calendar.MONTH, startMonth + i);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Each month starts on day 1 at startTime's time of day. All the months share the one
            // cal instance.
            healthMonthDataList[i] = new HealthMonthData((int)(calendar.getTimeInMillis() / 1000), cal);
        }
    }

    @Override
    void addDataPointImpl(ActivityRecord activityRecord) {
        boolean isAdded;
        boolean isFind = false;

        for (HealthDurationData healthDuration : healthMonthDataList) {

            isAdded = healthDuration.addDataPoint(activityRecord);

            if (isAdded) {
                isFind = true;

                int timeOfDay = activityRecord.getRoundedTimeOfDay();

                // The stored value is one day before the rounded record time. Later records are
                // compared with that shifted value.
                if (firstDataTime == 0 || firstDataTime > timeOfDay) {
                    firstDataTime = roundToDay(timeOfDay) - 86400;
                }

            } else if (isFind){
                break;
            }
        }

        // Every month gets the same year-wide first time, so their own day counts begin from it.
        if (isFind) {
            for (HealthDurationData healthDuration : healthMonthDataList) {
                healthDuration.setFirstDataTime(firstDataTime);
            }
        }
    }

    @Override
    public float calculateAverageDistance() {
        float distance = 0;

        if (healthMonthDataList != null && healthMonthDataList.length != 0) {
            distance = calculateTotalDistance();

            int currentTime = roundToDay((int) (reliableTime.getTimeNow() / 1000L));

            // For example, a total of 50 with firstDataTime 10 days before today, and the year's
            // end after today, gives 5.0. Zero or negative spans give 0.
            int nDays = (Math.min(startTime + daysOfYear * 86400, currentTime)
                    - Math.max(minTime, firstDataTime)) / 86400;

            if (nDays > 0) {
                distance = distance / (float)nDays;
            } else {
                distance = 0;
            }
        }

        return distance;
    }

    @Override
    public float calculateTotalDistance() {
        float distance = 0;

        for (HealthDurationData healthDuration : healthMonthDataList) {
            distance += healthDuration.calculateTotalDistance();
        }

        return distance;
    }

    @Override
    public int getAverageHeartRate() {
        int avgHeart = 0;

        int sum = 0;
        int n = 0;

        for (HealthDurationData healthDuration : healthMonthDataList) {
            // Months are weighted equally whatever their length. Months with no positive rate are
            // skipped.
            int heart = healthDuration.getAverageHeartRate();

            if (heart > 0) {
                sum = sum + heart;
                n++;
            }
        }

        if (n > 0) {
            avgHeart = sum / n;
        }

        return avgHeart;
    }

    @Override
    public int getAverageSteps() {
        int avgSteps = 0;

        if (healthMonthDataList != null && healthMonthDataList.length != 0) {
            int numSteps = getTotalSteps();
            int currentTime = roundToDay((int) (reliableTime.getTimeNow() / 1000L));

            // Same day count as the distance average. Integer division truncates the result.
            int nDays = (Math.min(startTime + daysOfYear * 86400, currentTime)
                    - Math.max(minTime, firstDataTime)) / 86400;

            if (nDays > 0) {
                avgSteps = numSteps / nDays;
            }
        }

        return avgSteps;
    }

    @Override
    public float getAverageTemperature() {
        float avgTemper = 0;

        float sum = 0;
        int n = 0;

        for (HealthDurationData healthDuration : healthMonthDataList) {
            // Like heart rate, each month counts once, and a month with no positive value is left
            // out.
            float temper = healthDuration.getAverageTemperature();

            if (temper > 0) {
                sum = sum + temper;
                n++;
            }
        }

        if (n > 0) {
            avgTemper = sum / n;
        }

        return avgTemper;
    }

    @Override
    public HealthDurationData getDataAt(int i) {
        if (i < healthMonthDataList.length) {
            return healthMonthDataList[i];
        } else {
            return null ;
        }
    }

    @Override
    public HealthDurationData[] getDetailDataList() {
        return healthMonthDataList;
    }

    @Override
    public int getEndTime() {
        // The calendar is left in startTime's year, so this is startTime plus that year's day
        // count. It is not cut at now the way maxTime is.
        int endTime = startTime + calendar.getActualMaximum(Calendar.DAY_OF_YEAR) * 86400;

        return endTime;
    }

    @Override
    public int getFirstDataTime() {
        // The value comes from the first month that reports a positive time. If none does, it
        // keeps the last month's value and the search runs again on the next call.
        if (firstDataTime == 0) {
            for (HealthDurationData healthDuration : healthMonthDataList) {
                firstDataTime = healthDuration.getFirstDataTime();
                if (firstDataTime > 0) {
                    break;
                }
            }
        }

        return firstDataTime;
    }

    @Override
    public int getLength() {
        return healthMonthDataList.length;
    }

    @Override
    public int getTotalSteps() {
        int n = 0;

        for (HealthDurationData healthDuration : healthMonthDataList) {
            n += healthDuration.getTotalSteps();
        }

        return n;
    }

    @Override
    public boolean isSimpleData() {
        for (HealthDurationData healthDuration : healthMonthDataList) {
            boolean isSimpleData = healthDuration.isSimpleData();
            if (isSimpleData) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setDataUnits(HealthDurationData[] healthMonthDataList) {
        // Each given unit replaces the first month with the same start time. A unit with no match
        // is ignored.
        int length = this.healthMonthDataList.length;
        for (HealthDurationData healthDurationData : healthMonthDataList) {
            for (int i = 0; i < length; i++) {
                if (this.healthMonthDataList[i].getStartTime() == healthDurationData.getStartTime()){
                    this.healthMonthDataList[i] = healthDurationData;
                    break;
                }
            }
        }
    }
}
