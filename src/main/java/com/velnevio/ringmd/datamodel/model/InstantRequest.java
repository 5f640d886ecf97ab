package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;

import com.velnevio.ringmd.datamodel.model.user.Provider;

/**
 * InstantRequest model
 */
public class InstantRequest extends Request {

    /**
     * Doctor preferences (of Requester)
     */
    private Preferences preferences;

    /**
     * Time left (seconds) until expired
     */
    private float time_left = -1f;

    /**
     * Local time (milliseconds) when this request was created, used to calculate the time passed
     */
    private long localTime = System.currentTimeMillis();

    InstantRequest() {
        type = "InstantRequest";
    }

    /**
     * @return Array of preferred language IDs (of Requester)
     */
    public int[] getLanguageIds() {
        // Null rather than an empty array when there are no preferences.
        return preferences != null ? preferences.language_ids : null;
    }

    /**
     * @return Array of preferred Specialty IDs (of Requester)
     */
    public int[] getSpecialtyIds() {
        return preferences != null ? preferences.specialty_ids : null;
    }

    /**
     * @return Time left (seconds) until expired
     */
    public int getTimeLeft() {
        // Counts down from the stored value using time measured on this device, e.g. time_left 120
        // and 45 s passed gives 75. If time_left was never set it stays -1, so the result is
        // negative.
        return (int) time_left - getTimePassed();
    }

    public int getTimePassed() {
        // Whole seconds since this object was built, since localTime is set at construction.
        return (int) (System.currentTimeMillis() - localTime) / 1000;
    }

    /**
     * @return TRUE if this instant request was send between 2 doctors
     */
    public boolean isBetweenDoctors() {
        // The null checks run first, so a missing caller or receiver gives false instead of
        // reaching isDoctor.
        return getCaller() != null && Provider.isDoctor(getCaller())
                && getReceiver() != null && Provider.isDoctor(getReceiver());
    }

    /**
     * @return TRUE if the caller is a doctor
     */
    public boolean isFree() {
        return Provider.isDoctor(getCaller());
    }

    public static final Parcelable.Creator<InstantRequest> CREATOR = new Parcelable.Creator<InstantRequest>() {
        public InstantRequest createFromParcel(Parcel in) {
            String json = in.readString();
            // The whole object travels as one JSON string, so this must read exactly the one
            // string that writeToParcel writes.
            return RequestFacade.getGson().fromJson(json, InstantRequest.class);
        }

        public InstantRequest[] newArray(int size) {
            return new InstantRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String json = RequestFacade.getGson().toJson(this);
        dest.writeString(json);
    }

    /**
     * Model for REQ preferences, preferred Doctor info
     */
    private class Preferences {

        private int[] language_ids;

        private int[] specialty_ids;
    }
}
