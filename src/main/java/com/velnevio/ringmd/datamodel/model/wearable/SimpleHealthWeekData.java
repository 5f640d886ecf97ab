/*
 * A one-week health summary built from a single record: the window starts at the given time and
 * runs up to seven days, and each average or total reads straight from the last ActivityRecord
 * given to addDataPointImpl.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import app.ring.vital.ActivityRecord;

class SimpleHealthWeekData extends HealthDurationData {

	private ActivityRecord healthData;

	SimpleHealthWeekData(int time) {
		super(time);
		minTime = time;
		maxTime = minTime + 7 * 24 * 3600;
		// Caps the week at the current time in seconds, then pads it to whole days from minTime;
		// e.g. minTime 0 and now 100000 s give over 13600, so maxTime becomes 172800.
		maxTime = (int) Math.min(maxTime, reliableTime.getTimeNow() / 1000);
		int over = (maxTime - minTime) % (24 * 3600);
		if (over > 0) {
			maxTime += (24 * 3600 - over);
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
	public HealthDurationData getDataAt(int i) {
		return this;
	}

	@Override
	public HealthDurationData[] getDetailDataList() {
		return new HealthDurationData[0];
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
	public int getEndTime() {
		return startTime + 7 * ONE_DAY;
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
	public void setDataUnits(HealthDurationData[] subNu) {
	}

	@Override
	public int getTotalSteps() {
		return healthData.getSteps();
	}

	@Override
	public boolean isSimpleData() {
		return true;
	}
}
