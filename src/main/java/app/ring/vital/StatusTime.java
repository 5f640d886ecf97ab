/*
 * Describes a sleep-state segment that Android can pass as a Parcelable, readable two ways: as
 * state with hours and minutes, or as type with a start time in epoch seconds and a duration in
 * minutes. Both views are stored in the same three fields. A comparator orders segments by state
 * and then by total minutes.
 */
package app.ring.vital;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class StatusTime implements Parcelable {
    private int state;
    private int minutes;
    /**
     * Defaults to -1, so a new instance reports total minutes of minutes - 60 until hours is set.
     */
    private int hours = -1;

    /** Orders by state, then by total minutes. */
    public static class StatusTimeComparator implements Comparator<StatusTime> {

        @Override
        public int compare(StatusTime o1, StatusTime o2) {
            int k1;
            int k2;
            if (o1.state == o2.state) {
                k1 = o1.getTotalMinutes();
                k2 = o2.getTotalMinutes();
            } else {
                k1 = o1.state;
                k2 = o2.state;
            }
            // Example: two state-1 entries of 2h10m and 1h50m give 130 - 110 = 20, so the first
            // sorts after the second.
            return k1 - k2;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the reads in the Parcel constructor.
        dest.writeInt(state);
        dest.writeInt(minutes);
        dest.writeInt(hours);
    }

    protected StatusTime(Parcel in) {
        state = in.readInt();
        minutes = in.readInt();
        hours = in.readInt();
    }

    public static final Parcelable.Creator<StatusTime> CREATOR = new Parcelable.Creator<StatusTime>() {
        @Override
        public StatusTime createFromParcel(Parcel in) {
            return new StatusTime(in);
        }

        @Override
        public StatusTime[] newArray(int size) {
            return new StatusTime[size];
        }
    };

    public StatusTime() {

    }

    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "STARTING_UP";
            case 1:
                return "SLEEP";
            case 2:
                return "AWAKE";
            case 3:
                return "WAKE";
            default:
                // Unknown states fall back to their number as text.
                return String.valueOf(state);
        }
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTotalMinutes() {
        return minutes + 60 * hours;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getState() {
        return state;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    /** A sleep segment keeps its start, in epoch seconds, in hours and its length in minutes. */
    public int getStartTime() {
        return hours;
    }

    public void setStartTime(int startTime) {
        this.hours = startTime;
    }

    public int getEndTime() {
        // Example: a start of 1000 and a duration of 30 minutes end at 1000 + 1800 = 2800 seconds.
        return hours + minutes * 60;
    }

    public int getDurationMinutes() {
        return minutes;
    }

    public int getType() {
        return state;
    }

    public void setType(int type) {
        this.state = type;
    }
}
