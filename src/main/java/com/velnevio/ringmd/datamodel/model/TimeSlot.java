/*
 * Period whose start and end times are kept as the server's strings, parcelled as one JSON string
 * through RequestFacade's Gson. equals and hashCode both use the two strings, so slots from
 * different responses with the same times match in sets and list lookups.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.api.RequestFacade;

/**
 * A bookable period; the call of a slot starts at its start time.
 */
public class TimeSlot implements Parcelable {
    private String start_time;
    private String end_time;

    public static final Parcelable.Creator<TimeSlot> CREATOR = new Parcelable.Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel in) {
            return RequestFacade.getGson().fromJson(in.readString(), TimeSlot.class);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };

    /**
     * Equal when both start and end times are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeSlot)) {
            return false;
        }
        TimeSlot other = (TimeSlot) o;
        // TextUtils.equals treats two nulls as equal, so two slots that lack both times are equal.
        return TextUtils.equals(start_time, other.start_time) && TextUtils.equals(end_time, other.end_time);
    }

    @Override
    public int hashCode() {
        // Null fields concatenate as "null". Equal slots always give equal strings, although "ab"
        // + "c" and "a" + "bc" collide, which hashing allows.
        return (start_time + end_time).hashCode();
    }

    /**
     * Returns the same value as getStartTime.
     */
    public String getCallTime() {
        return start_time;
    }

    public String getEndTime() {
        return end_time;
    }

    public String getStartTime() {
        return start_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(RequestFacade.getGson().toJson(this));
    }
}
