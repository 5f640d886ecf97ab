/*
 * Base type for call requests: shared JSON-mapped fields such as state, price, order, prescription
 * items and specialties with their accessors, while subclasses supply parceling and decide who
 * counts as caller and receiver. Identity is the numeric id alone: equals and hashCode both use
 * only it, so requests of different subclasses with the same id are equal and collapse in hash
 * sets.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcelable;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.payment.Order;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.util.List;

public abstract class CallRequest implements Parcelable {

    public static final String STATE_REJECTED = "rejected";

    public static final String STATE_ACCEPTED = "accepted";

    public static final String STATE_REQUESTED = "requested";

    public static final String STATE_FINISHED = "finished";

    public static final String TYPE_OFFLINE = "offline";
    public static final String TYPE_DIRECT = "TargetedRequest";
    public static final String TYPE_INSTANT = "InstantRequest";
    public static final String TYPE_ONLINE = "online";
    public static final String TYPE_VIDEO = "VideoRequest";

    /**
     * Package-private, so classes in this package can read and set it directly.
     */
    String aasm_state;

    protected String diagnosis;

    int duration_in_minutes;

    protected long id;

    private Order order;

    private Medication[] prescription_items;

    protected String price;

    protected String reason;

    /** Session type (online or offline) */
    private String session_type;

    /**
     * Specialties of this request.
     */
    private List<Speciality> specialties;

    private String summary_note;

    protected String type;

    protected User user;

    long appointment_id;

    long video_call_id;

    private boolean can_send_message;

    @Override
    public boolean equals(Object object) {

        boolean result = false;
        // isAssignableFrom accepts any subclass instance, so equality ignores the concrete type
        // and every field other than id.
        if (object != null && CallRequest.class.isAssignableFrom(object.getClass())) {
            final CallRequest otherCallRequest = (CallRequest) object;
            result = this.id == otherCallRequest.id;
        }

        return result;
    }

    @Override
    public int hashCode() {

        // Folds the high 32 bits into the low ones as Long.hashCode does, staying consistent with
        // equals; id 4294967301 (high word 1, low word 5) gives 5 ^ 1 = 4.
        return (int) (id ^ (id >>> 32));
    }

    public long getAppointmentId() {

        return appointment_id;
    }

    public String getDiagnosis() {

        return diagnosis;
    }

    /**
     * Session duration in minutes.
     */
    public int getDurationInMinutes() {

        return duration_in_minutes;
    }

    public long getId() {

        return id;
    }

    public Medication[] getMedications() {

        return prescription_items;
    }

    public Order getOrder() {

        return order;
    }

    /**
     * Returns the price, never null.
     */
    public String getPrice() {

        // A null price is replaced by "" and stored, so this and later calls return the empty
        // string and callers need no null check.
        if (price == null) {
            price = "";
        }

        return price;
    }

    /**
     * Return the primary specialty object of this call
     */
    public Speciality getPrimarySpecialty() {

        // A level-1 specialty wins, then the first entry; null or empty list gives null.
        if (specialties == null || specialties.isEmpty()) {
            return null;
        }
        for (Speciality speciality : specialties) {
            if (speciality.getLevel() == 1) {
                return speciality;
            }
        }

        return specialties.get(0);//by default, return first item
    }

    /**
     * Description of comments to request.
     */
    public String getReason() {

        return reason;
    }

    /**
     * Returns the session type online/offline
     */
    public String getSessionType() {

        return session_type;
    }

    /**
     * Get the specialty list of the call request.
     */
    public List<Speciality> getSpecialties() {

        return specialties;
    }

    public String getState() {

        return aasm_state;
    }

    public String getSummaryNote() {

        return summary_note;
    }

    public String getType() {

        return type;
    }

    public User getUser() {

        return user;
    }

    public long getVideoCallId() {

        return video_call_id;
    }

    public boolean isCanSendMessage() {

        return can_send_message;
    }

    public void setId(long id) {

        this.id = id;
    }

    public void setReason(String reason) {

        this.reason = reason;
    }

    public void setSessionType(String sessionType) {

        session_type = sessionType;
    }

    public void setType(String type) {

        this.type = type;
    }

    /**
     * Each subclass decides which of its fields stands for the caller and which for the receiver.
     */
    public abstract User getCaller();

    public abstract User getReceiver();
}
