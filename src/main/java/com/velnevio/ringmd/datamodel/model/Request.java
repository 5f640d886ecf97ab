/*
 * Holds one request or appointment record that Gson fills from JSON, and travels between Android
 * components as a single JSON string. Many getters resolve a value through a fallback chain: first
 * this object's own fields, then the parent PackageRequest in request, or the first entry of
 * appointments. The TYPE_, STATE_ and online/offline constants are the strings compared against
 * type, aasm_state and session_type. The lazily created lists and the fee and price getters
 * replace null with empty values, so those getters never return null.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.api.RequestFacade;
import app.util.DateTimeUtils;
import app.util.Logger;

import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.payment.Order;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Request implements Parcelable {
    /**
     * Values of type; isRequest accepts the package, instant and video names ignoring case, and
     * isPackageRequest accepts only the package name.
     */
    public static final String TYPE_DIRECT = "TargetedRequest";
    public static final String TYPE_INSTANT = "InstantRequest";
    public static final String TYPE_REQUEST_PACKAGE = "PackageRequest";
    public static final String TYPE_VIDEO = "VideoRequest";

    /**
     * Values compared against session_type; canMarkCompleted lets an offline session complete
     * without any time check.
     */
    public static final String TYPE_ONLINE = "online";
    public static final String TYPE_OFFLINE = "offline";

    /**
     * Values of aasm_state as returned by getState; isFinished and canMarkCompleted compare
     * against them.
     */
    public static final String STATE_REQUESTED = "requested";
    public static final String STATE_REJECTED = "rejected";
    public static final String STATE_FINISHED = "finished";
    public static final String STATE_UNSCHEDULED = "unscheduled";
    public static final String STATE_CONFIRMED = "confirmed";
    public static final String STATE_PENDING = "pending";
    public static final String STATE_PAID = "paid";
    public static final String STATE_ACCEPTED = "accepted";
    protected String diagnosis;
    protected long id;
    protected User user;
    protected String type;
    protected String reason;
    protected Order order;
    protected String price;
    protected String price_for_short;
    protected String price_for_medium;
    protected String price_for_long;
    private String session_progress;
    private String next_appointment_time;
    private String user_state_updated_at;
    private String purchased_on;
    private String patient_name;
    private String aasm_state;
    private String time;
    private String doctor_fee;
    private String token;
    private int duration_per_session;
    private String session_type;
    private int number_of_sessions;
    private int number_of_sessions_left;
    private int remain_of_sessions;
    private int duration_in_minutes; // in minute
    private Clinic clinic;
    private Patient caller;
    private Prescription prescription;
    private PracticeAddress address;
    private Provider doctor;
    private Patient patient;
    private Referral referral;
    private Referral from_referral;
    private MedicalCertificate medical_certificate;
    private String appointment_state;
    private List<Speciality> specialties;
    private String last_finished_time;
    private int offline_session_count;
    private long duration;
    /**
     * Parent package of this record; when set, several getters fall back to it for values this
     * object lacks, and getEstimateDuration assigns it to a Request variable, so it is a Request
     * subtype.
     */
    private PackageRequest request;
    private long video_call_id;
    private int finished_online_sessions;

    private long appointment_id;
    private String appointment_type;
    private int number_of_scheduled_sessions;
    private TimeSlot[] time_slots;
    /**
     * First choice of time: getCallTime, getDisplayTime and canMarkCompleted all check it before
     * anything else.
     */
    private String accepted_call_time;
    private Provider provider;
    private Provider receiver;
    /**
     * Child records; getReferral and getFromReferral read the first entry when this object has no
     * referral of its own.
     */
    private List<Request> appointments;
    private List<Appointment> assigned_appointments;
    private String summary_note;
    private boolean can_send_message;

    // Parcelled as a JSON string
    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        // Reads back the one JSON string written by writeToParcel; the result is always built as a
        // plain Request, whatever subclass was written.
        public Request createFromParcel(Parcel in) {
            String jsonData = in.readString();
            return RequestFacade.getGson().fromJson(jsonData, Request.class);
        }

        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    /**
     * Completion needs an accepted call time and a state that is neither finished (compared
     * exactly) nor rejected (compared ignoring case); offline sessions then pass at once, others
     * only once the accepted time lies in the past.
     */
    public boolean canMarkCompleted() {
        if (accepted_call_time == null
                || STATE_FINISHED.equals(getState())
                || STATE_REJECTED.equalsIgnoreCase(getState())) {
            return false;
        }

        if (Request.TYPE_OFFLINE.equals(getSessionType())) return true;

        return isAcceptedInPastTime();
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so two records with the same id are equal whatever their other
        // fields, and a subclass instance equals a Request with the same id.
        return (o instanceof Request) && (id == ((Request) o).id);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing the high half into the low half: for id
        // 4294967301 (high half 1, low half 5) the result is 5 XOR 1 = 4.
        return (int) (id ^ (id >>> 32));
    }

    public PracticeAddress getAddress() {
        return address;
    }

    public long getAppointmentId() {
        return appointment_id;
    }

    public String getAppointmentState() {
        return appointment_state;
    }

    public String getAppointmentType() {
        // A null or empty own value defers to the parent package's appointment type, and gives
        // null when there is no parent.
        if (!TextUtils.isEmpty(appointment_type)) {
            return appointment_type;
        }

        return request != null ? request.getAppointmentType() : null;
    }

    public List<Request> getAppointments() {
        // Created on first access and kept, so the returned list is never null and changes made to
        // it stay on this object.
        if (appointments == null) {
            appointments = new ArrayList<>();
        }
        return appointments;
    }

    public List<Appointment> getAssignedAppointments() {
        // Same lazy creation as getAppointments: never null, and the list is shared with the
        // caller.
        if (assigned_appointments == null) {
            assigned_appointments = new ArrayList<>();
        }
        return assigned_appointments;
    }

    /**
     * Takes the first available of: accepted call time, the first own time slot, the parent
     * package's first time slot, then time; only null is tested, so an empty accepted time still
     * wins.
     */
    public String getCallTime() {
        if (accepted_call_time != null) {
            return accepted_call_time;
        }
        if (time_slots != null && time_slots.length > 0) {
            return time_slots[0].getCallTime();
        }
        if (request != null && request.getTimeSlots() != null && request.getTimeSlots().length > 0) {
            return request.getTimeSlots()[0].getCallTime();
        }
        return time;
    }

    /**
     * Patient side of the record: patient, then caller, then user; user is also a fallback in
     * getReceiver, so the same object can come back from both.
     */
    public User getCaller() {
        if (patient != null) return patient;
        if (caller != null) return caller;

        return user;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    /**
     * Order differs from getLatestTime: accepted call time, time, purchase date, then last state
     * update, each tested for null only.
     */
    public String getDisplayTime() {
        if (accepted_call_time != null) return accepted_call_time;
        if (time != null) return time;
        if (purchased_on != null) return purchased_on;

        return user_state_updated_at;
    }

    public String getDoctorFee() {
        // Null is replaced by an empty string and stored, so later calls see the empty value.
        if (doctor_fee == null) doctor_fee = "";
        return doctor_fee;
    }

    public long getDuration() {
        return duration;
    }

    public int getDurationInMinutes() {
        return duration_in_minutes;
    }

    public int getDurationPerSession() {
        return duration_per_session;
    }

    public int getEstimateDuration() {
        // Uses this object when it is itself a request, else its parent; only a package request
        // supplies its per-session duration, and every other case gives 60, e.g. a video request
        // or a child with no parent.
        Request request = isRequest() ? this : getRequest();

        if (request != null && request.isPackageRequest()) {
            return request.getDurationPerSession();
        }
        return 60;
    }

    public int getFinishedOnlineSessions() {
        return finished_online_sessions;
    }

    public Referral getFromReferral() {
        // Own from_referral first, otherwise the first child's value, which recurses through that
        // child's own children; null when there are none.
        if (from_referral != null) return from_referral;
        List<Request> appointments = getAppointments();
        if (!appointments.isEmpty()) {
            return appointments.get(0).getFromReferral();
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public String getLastFinishedTime() {
        return last_finished_time;
    }

    public String getLatestTime() {
        // Prefers the last state update, then accepted call time, then time, skipping empty
        // strings as well as nulls, and finally returns purchased_on even when that is null.
        if (!TextUtils.isEmpty(user_state_updated_at)) {
            return user_state_updated_at;
        }
        if (!TextUtils.isEmpty(accepted_call_time)) {
            return accepted_call_time;
        }
        if (!TextUtils.isEmpty(time)) {
            return time;
        }
        return purchased_on;
    }

    public MedicalCertificate getMedicalCertificate() {
        return medical_certificate;
    }

    public Medication[] getMedications() {
        // Never null: without a prescription an empty array is returned.
        return prescription != null ? prescription.getMedications() : new Medication[0];
    }

    public String getNextAppointmentTime() {
        return next_appointment_time;
    }

    public int getNumberOfScheduledSessions() {
        return number_of_scheduled_sessions;
    }

    public int getNumberOfSessions() {
        return number_of_sessions;
    }

    public int getNumberOfSessionsLeft() {
        return number_of_sessions_left;
    }

    public int getOfflineSessionCount() {
        return offline_session_count;
    }

    public Order getOrder() {
        return order;
    }

    public String getPatientName() {
        return patient_name;
    }

    public Prescription getPrescription() {
        return prescription;
    }

    public String getPrice() {
        if (price == null) price = "";
        return price;
    }

    public Speciality getPrimarySpecialty() {
        // Null when there are no specialties; otherwise the first with level 1, or the first in
        // list order when none has that level.
        if (specialties == null || specialties.isEmpty()) return null;

        for (Speciality speciality : specialties) {
            if (speciality.getLevel() == 1) {
                return speciality;
            }
        }
        return specialties.get(0);
    }

    public String getPurchasedOn() {
        return purchased_on;
    }

    public String getReason() {
        return reason;
    }

    public User getReceiver() {
        // Provider side: doctor, provider, receiver, user, then the parent package's receiver;
        // setReceiver fills both doctor and provider, so its value wins here.
        if (doctor != null) return doctor;
        if (provider != null) return provider;
        if (receiver != null) return receiver;
        if (user != null) return user;

        return request != null ? request.getReceiver() : null;
    }

    public Referral getReferral() {
        if (referral != null) return referral;
        List<Request> appointments = getAppointments();
        if (!appointments.isEmpty()) {
            return appointments.get(0).getReferral();
        }
        return null;
    }

    public int getRemainOfSessions() {
        return remain_of_sessions;
    }

    public PackageRequest getRequest() {
        return request;
    }

    public long getRequestId() {
        // A child entry with a parent package reports the parent's id; a request type, or an entry
        // without a parent, reports its own id.
        return (!isRequest() && getRequest() != null) ? getRequest().getId() : getId();
    }

    public String getSessionProgress() {
        return session_progress;
    }

    public String getSessionType() {
        return session_type;
    }

    public List<Speciality> getSpecialties() {
        return specialties;
    }

    public String getState() {
        return aasm_state;
    }

    public String getSummaryNote() {
        return summary_note;
    }

    public String getTime() {
        return time;
    }

    public TimeSlot[] getTimeSlots() {
        return time_slots;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public String getUpdatedTime() {
        return user_state_updated_at;
    }

    public User getUser() {
        // Own user first, then the parent's user, else null.
        return user != null ? user : (request != null ? request.getUser() : null);
    }

    public long getVideoCallId() {
        return video_call_id;
    }

    public boolean isAcceptedInPastTime() {
        try {
            // Parses accepted_call_time with the ISO format from DateTimeUtils; a parse failure is
            // logged at debug level and counts as not past.
            return DateTimeUtils.isPast(DateTimeUtils.getIsoDateTimeFormat().parse(accepted_call_time));
        } catch (ParseException e) {
            Logger.logDebug("Appointment", e.getMessage());
        }
        return false;
    }

    public boolean isCanSendMessage() {
        return can_send_message;
    }

    public boolean isClinicVisit() {
        // Uses the resolved appointment type, parent fallback included, and matches clinic
        // ignoring case.
        return "clinic".equalsIgnoreCase(getAppointmentType());
    }

    public boolean isFinished() {
        return STATE_FINISHED.equals(aasm_state);
    }

    public boolean isInstantRequest() {
        // Checks the parent package's receiver when there is a parent, else this record's own
        // receiver, and asks whether that user is an instant doctor.
        Request request = this.request != null ? this.request : this;
        return request.getReceiver() != null && request.getReceiver().isInstantDoctor();
    }

    public boolean isPackageRequest() {
        return TYPE_REQUEST_PACKAGE.equalsIgnoreCase(type);
    }

    public boolean isReferralRequest() {
        return getFromReferral() != null;
    }

    public boolean isRequest() {
        // TYPE_DIRECT is not in this set, so targeted requests are treated as child entries by
        // getRequestId and getEstimateDuration.
        return TYPE_REQUEST_PACKAGE.equalsIgnoreCase(type)
                || TYPE_INSTANT.equalsIgnoreCase(type)
                || TYPE_VIDEO.equalsIgnoreCase(type);
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setReceiver(Provider doctor) {
        // Writes the same provider to both fields; doctor is checked first in getReceiver, so this
        // value wins over provider, receiver and user there.
        this.provider = this.doctor = doctor;
    }

    public void setSessionProgress(String session_progress) {
        this.session_progress = session_progress;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Serialises the whole object, nested records included, with the shared Gson instance;
        // CREATOR must read back exactly this one string.
        String jsonData = RequestFacade.getGson().toJson(this);
        parcel.writeString(jsonData);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
