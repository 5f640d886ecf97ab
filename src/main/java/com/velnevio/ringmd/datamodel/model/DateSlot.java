/*
 * Groups a date with its list of suggested start times. Only the nested SuggestedSlot is
 * Parcelable; it parcels just its start time string and orders slots by comparing those strings.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DateSlot {

    /**
     * Static nested, so a slot can exist and be parceled without any DateSlot.
     */
    public static class SuggestedSlot implements Comparable<SuggestedSlot>, Parcelable {

        /** A slot start time. */
        private String start_time;

        public SuggestedSlot() {

        }

        public String getStartTime() {

            return start_time;
        }

        public void setStartTime(String startTime) {

            start_time = startTime;
        }

        @Override
        public int describeContents() {

            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The only field written; the parcel constructor reads back that same single string.
            dest.writeString(start_time);
        }

        SuggestedSlot(Parcel source) {

            start_time = source.readString();
        }

        /**
         * Plain lexicographic String order, which follows time order only when strings share a
         * fixed-width format: "09:00" sorts before "10:30", but "9:00" sorts after it. Both start
         * times must be non-null.
         */
        @Override
        public int compareTo(SuggestedSlot suggestedSlot) {

            return start_time.compareTo(suggestedSlot.start_time);
        }

        public static final Parcelable.Creator<SuggestedSlot> CREATOR = new Parcelable.Creator<SuggestedSlot>() {

            @Override
            public SuggestedSlot createFromParcel(Parcel source) {

                return new SuggestedSlot(source);
            }

            @Override
            public SuggestedSlot[] newArray(int size) {

                return new SuggestedSlot[size];
            }
        };
    }

    /** The date of the suggested slots. */
    private String date;

    private List<SuggestedSlot> suggested_slots;

    public String getDate() {

        return date;
    }

    public List<SuggestedSlot> getSuggestedSlots() {

        return suggested_slots;
    }

    public void setDate(String date) {

        this.date = date;
    }

    public void setSuggestedSlots(List<SuggestedSlot> suggestedSlots) {

        suggested_slots = suggestedSlots;
    }

}
