/*
 * Models a scheduled appointment whose snake_case fields are filled from JSON, with accessors that
 * pick among several optional people and time fields in a fixed order. Parceling writes the whole
 * object as one JSON string through the shared Gson from RequestFacade and reads it back the same
 * way, so every field Gson serializes survives being passed in an Intent or Bundle.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.RequestFacade;
import app.util.DateTimeUtils;
import app.util.Logger;

import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.text.ParseException;
import java.util.List;

/**
 * A scheduled appointment.
 */
public class Appointment implements Parcelable {

    public static final String ITEM_TYPE_REQUEST = "Request";

    public static final String STATE_CALL_BACK_REQUEST = "call_back_requested";

    public static final String TYPE_ONLINE = "online";

    public static final String TYPE_OFFLINE = "offline";

    public static final int CAN_CALL_AFTER = 30;

    public static final int CAN_CALL_BEFORE = -60;

    public static final String TYPE_INSTANT = "open_instant";
    public static final String TYPE_FUTURE = "open_future";
    public static final String TYPE_CLINIC = "clinic";

    /**
     * State name compared against the literal "finished" in isFinished.
     */
    private String aasm_state;

    private Patient caller;

    private PracticeAddress address;

    private User user;

    private String type;

    private String request_type;

    private String time;

    private long duration;

    private Request request;

    private long request_id;

    private long id;

    private int duration_in_minutes;

    private List<Speciality> specialties;

    private String session_progress;

    private Patient patient;

    private Provider receiver;

    private Provider doctor;

    private String accepted_call_time;

    private long video_call_id;

    private String session_type;

    private long appointment_id;

    private boolean can_send_message;

    /**
     * Create a new Appointment with the request_type
     */
    public Appointment(String requestType) {

        // Only the request type is set; every other field keeps its Java default until a setter
        // assigns it.
        this.request_type = requestType;
    }

    /**
     * Return the accepted time of call, falling back to the scheduled time.
     */
    public String getAcceptedCallTime() {

        return accepted_call_time != null ? accepted_call_time : time;
    }

    public PracticeAddress getAddress() {

        return address;
    }

    public long getAppointmentId() {

        return appointment_id;
    }

    /**
     * Checks patient, then caller, then user, and returns null only when all three are null. The
     * user field is also a fallback in getReceiver, so the same user can come back from both
     * methods.
     */
    public User getCaller() {

        if (patient != null) {
            return patient;
        } else if (caller != null) {
            return caller;
        } else {
            return user;
        }
    }

    public long getId() {

        return id;
    }

    /**
     * The first specialty with level 1 wins; with none at that level the first entry is returned,
     * and a null or empty list gives null. For levels [2, 1, 1] the second entry is returned.
     */
    public Speciality getPrimarySpecialty() {

        if (specialties == null || specialties.isEmpty()) {
            return null;
        }
        for (Speciality speciality : specialties) {
            if (speciality.getLevel() == 1) {
                return speciality;
            }
        }

        return specialties.get(0);
    }

    /**
     * Checks doctor, receiver, user, then the linked request's receiver, returning null when all
     * are missing.
     */
    public User getReceiver() {

        if (doctor != null) {
            return doctor;
        } else if (receiver != null) {
            return receiver;
        } else if (user != null) {
            return user;
        } else if (request != null) {
            return request.getReceiver();
        }

        return null;
    }

    public Request getRequest() {

        return request;
    }

    public long getRequestId() {

        return request_id;
    }

    public String getRequestType() {

        return request_type;
    }

    public String getSessionProgress() {

        return session_progress;
    }

    public String getSessionType() {

        return session_type;
    }

    public String getState() {

        return aasm_state;
    }

    public String getType() {

        return type;
    }

    /**
     * Only a recorded accepted time counts here, not the scheduled-time fallback used by
     * getAcceptedCallTime. A string that fails to parse as ISO date-time is logged at debug level
     * and treated as not past.
     */
    public boolean isAcceptedInPastTime() {

        if (accepted_call_time == null) {
            return false;
        }
        try {
            return DateTimeUtils.isPast(DateTimeUtils.getIsoDateTimeFormat().parse(accepted_call_time));
        } catch (ParseException e) {
            Logger.logDebug("Appointment", e.getMessage());
        }

        return false;
    }

    public boolean isFinished() {

        // A null state gives false because the comparison starts from the literal.
        return "finished".equals(aasm_state);
    }

    public void setAcceptedCallTime(String acceptedCallTime) {

        accepted_call_time = acceptedCallTime;
    }

    public void setAddress(PracticeAddress address) {

        this.address = address;
    }

    public void setId(long id) {

        this.id = id;
    }

    public void setRequestId(long requestId) {

        request_id = requestId;
    }

    public void setSessionProgress(String sessionProgress) {

        session_progress = sessionProgress;
    }

    public void setSessionType(String sessionType) {

        session_type = sessionType;
    }

    public void setType(String type) {

        this.type = type;
    }

    /// Parcelable

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Flags are ignored; the object becomes one JSON string, which createFromParcel must read
        // back as exactly one string.
        dest.writeString(RequestFacade.getGson().toJson(this));
    }

    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {

        @Override
        public Appointment createFromParcel(Parcel source) {

            String json = source.readString();
            // Fields missing from the JSON stay null, zero or false in the rebuilt instance.
            return RequestFacade.getGson().fromJson(json, Appointment.class);
        }

        @Override
        public Appointment[] newArray(int size) {

            return new Appointment[size];
        }
    };

}
