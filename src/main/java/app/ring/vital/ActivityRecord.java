/*
 * Holds one activity sample (steps, distance, calories, heart rate, energy and a time value) and
 * lets Android pass it between components as a Parcelable. Some fields are reached under second
 * names: timeOfDay through the start-time accessors and distance through the temperature
 * accessors, so setting one name changes the other. Energy can be set directly or computed by the
 * static energyForSteps helper.
 */
package app.ring.vital;

import android.os.Parcel;
import android.os.Parcelable;

/** Container for steps, distance, calories, heart rate and energy at a time of day. */
public class ActivityRecord implements Parcelable {
    private int timeOfDay;
    /**
     * These four fields are package-private so SampleHistory can read steps, distance and calories
     * directly in hasData.
     */
    int steps;
    float distance;
    int calories;
    int heartRate;
    private float energy;

    public ActivityRecord() {
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setTimeOfDay(int timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public int getSteps() {
        return steps;
    }

    public float getEnergy() {
        return energy;
    }

    public int getTimeOfDay() {
        return timeOfDay;
    }

    public int getRoundedTimeOfDay() {
        // round to the nearest multiple of 900, exact halves round down
        int timeRemainder = timeOfDay % 900;
        // Worked example: 1400 leaves remainder 500 and rounds up to 1800, and 1000 leaves 100 and
        // rounds down to 900. For a negative value the Java remainder is zero or negative, so the
        // result is the multiple of 900 at or above it.
        if (timeRemainder > 450) {
            return timeOfDay - timeRemainder + 900;
        } else {
            return timeOfDay - timeRemainder;
        }
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /** The temperature is kept in distance, where the band's records carry it. */
    public float getTemperature() {
        return distance;
    }

    public void setTemperature(float temperature) {
        this.distance = temperature;
    }

    /** Start of the record, in epoch seconds. */
    public int getStartTime() {
        return timeOfDay;
    }

    public void setStartTime(int startTime) {
        this.timeOfDay = startTime;
    }

    public int getCalories() {
        return calories;
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; reordering either side shifts every later value.
        dest.writeInt(steps);
        dest.writeFloat(distance);
        dest.writeInt(calories);
        dest.writeInt(heartRate);
        dest.writeInt(timeOfDay);
        dest.writeFloat(energy);
    }

    protected ActivityRecord(Parcel in) {
        steps = in.readInt();
        distance = in.readFloat();
        calories = in.readInt();
        heartRate = in.readInt();
        timeOfDay = in.readInt();
        energy = in.readFloat();
    }

    public static final Parcelable.Creator<ActivityRecord> CREATOR = new Parcelable.Creator<ActivityRecord>() {
        @Override
        public ActivityRecord createFromParcel(Parcel in) {
            return new ActivityRecord(in);
        }

        @Override
        public ActivityRecord[] newArray(int size) {
            return new ActivityRecord[size];
        }
    };

    /**
     * Estimates energy from the given distance and this record's calories value.
     */
    public float estimateEnergy(float distMeters) {
        return ActivityRecord.energyForSteps(distMeters, calories);
    }

    public void setEnergy(float energy) {
        this.energy = energy;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /** A distance of 0 is replaced by 0.00165 before multiplying. */
    public static float energyForSteps(float distMeters, int steps) {
        if (distMeters == 0) {
            distMeters = 0.00165f;
        }
        // Worked example: 2 meters and 100 steps give 2 * 0.414 * 100 = 82.8, and zero steps
        // always give 0.
        return distMeters * 0.414f * steps;
    }
}
