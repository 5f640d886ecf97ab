/*
 * Turns one notification JSON object into a flat model through fromJSON, which maps the server
 * object type to a notification type with validateType and then fills ids, title and content
 * according to that type. After the type-specific step, shared fallbacks fill unread, content,
 * title and time from generic keys only where that step left them unset. Getters then expose the
 * parsed values; getUser substitutes a placeholder user, and markRead and the plain setters are
 * the only changes after parsing.
 */
package com.velnevio.ringmd.datamodel.model;

import android.content.Context;

import app.api.RequestFacade;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;

import java.text.ParseException;

/**
 * Model class representing a single notification.
 */
public class RingNotification {
    /**
     * Notification types after validateType mapping; several are server object types passed
     * through unchanged.
     */
    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_INSTANT_REQUEST = "new_instant_call";
    public static final String TYPE_DIRECT_REQUEST_FROM_PATIENT = "targeted_call_request_started";
    public static final String TYPE_DIRECT_REQUEST_FROM_DOCTOR = "doctor_targeted_call_request_started";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_READ_ALL_CONVERSATION = "conversation_read_all";
    public static final String TYPE_READ_CONVERSATION = "conversation_read";
    public static final String TYPE_VIDEO_CALL = "video_call";
    public static final String TYPE_REFERRAL = "referral";
    public static final String TYPE_READ_ALL_NOTIFICATION = "notification_read_all";
    public static final String TYPE_READ_NOTIFICATION = "notification_read";
    public static final String TYPE_ORDER_BALANCE_CREDIT = "OrderBalanceCredit";
    public static final String TYPE_LINE_ITEM_BALANCE_CREDIT = "LineItemBalanceCredit";
    public static final String TYPE_COMMON = "notification";
    public static final String TYPE_DOCTOR_STATE = "doctor_profile_changed";
    public static final String TYPE_UPDATE_PROFILE = "user_changed";
    public static final String TYPE_NEWS = "news";

    /**
     * Subtypes set by fromJSON; the profile ones double as the JSON keys tested for, in the order
     * language, name, balance.
     */
    public static final String SUB_TYPE_BALANCE = "balance";
    public static final String SUB_TYPE_LANGUAGE = "current_language";
    public static final String SUB_TYPE_NAME = "full_name";
    public static final String SUB_TYPE_STATE = "aasm_state";
    public static final String EVENT_USER_JOIN_CALL = "user_join_call";
    public static final String CATEGORY_PREFIX = "com.velnevio.ringmd.request.CATEGORY_";
    private long id;
    private String type;
    private String event;
    private long objectId;
    /**
     * Stays -1 unless a message or video call notification supplies a second id.
     */
    private long subObjectId = -1;
    private String subType;
    private String content;
    private String title;
    private long time;
    private User user;
    private boolean unread;
    private String url;

    /**
     * These ids stay 0 when the payload's meta data does not carry them.
     */
    private long appointmentId;
    private long referralId;
    private long prescriptionId;
    private long mcId;

    /**
     * Requires object_type and, for most types, action_object_id; messages also need a user object
     * and video calls need meta_data with video_request_id, and a missing required key causes an
     * exception.
     */
    public static RingNotification fromJSON(Context context, JsonObject jsonObject) {
        RingNotification notification = new RingNotification();

        // A user-join-call event returns at once with only event set; id, type and all other
        // fields keep their defaults.
        if (jsonObject.has("event")) {
            String event = jsonObject.get("event").getAsString();
            if (RingNotification.EVENT_USER_JOIN_CALL.equalsIgnoreCase(event)) {
                notification.event = event;
                return notification;
            }
        }

        if (jsonObject.has("id")) {
            notification.id = jsonObject.get("id").getAsLong();
        }

        String type = jsonObject.get("object_type").getAsString();
        notification.type = validateType(type);
        if (jsonObject.has("user")) {
            notification.user = RequestFacade.getGson().fromJson(jsonObject.get("user"), User.class);
        }

        // The switch runs on the mapped type, so an unknown server type reaches the default branch
        // and must carry action_object_id.
        switch (notification.type) {
            case TYPE_MESSAGE: {
                // The sender's id and name become objectId and title, while action_object_id
                // becomes subObjectId.
                notification.objectId = notification.user.getId();
                notification.title = notification.user.getName();
                notification.subObjectId = jsonObject.get("action_object_id").getAsLong();
                break;
            }
            case TYPE_VIDEO_CALL: {
                JsonObject meta = jsonObject.getAsJsonObject("meta_data");
                notification.objectId = jsonObject.get("action_object_id").getAsLong();
                notification.subObjectId = meta.get("video_request_id").getAsLong();
                if (meta.has("appointment_id")) {
                    notification.appointmentId = meta.get("appointment_id").getAsLong();
                }
                if (meta.has("session_type")) {
                    notification.subType = meta.get("session_type").getAsString();
                }
                break;
            }
            case TYPE_REQUEST: {
                JsonObject meta = jsonObject.getAsJsonObject("meta_data");
                notification.objectId = jsonObject.get("action_object_id").getAsLong();
                if (meta.has("appointment_id")) {
                    notification.appointmentId = meta.get("appointment_id").getAsLong();
                }
                if (meta.has("session_type")) {
                    notification.subType = meta.get("session_type").getAsString();
                }
                if (meta.has("medical_certificate_id")) {
                    notification.mcId = meta.get("medical_certificate_id").getAsLong();
                }
                if (meta.has("prescription_id")) {
                    notification.prescriptionId = meta.get("prescription_id").getAsLong();
                }
                if (meta.has("referral_id")) {
                    notification.referralId = meta.get("referral_id").getAsLong();
                }
                break;
            }
            case TYPE_INSTANT_REQUEST: {
                // Instant and targeted call types take the receive time, so the created_at parse
                // below is skipped for them.
                notification.time = System.currentTimeMillis();
                notification.title = context.getString(R.string.drawer_instant_ring);
                break;
            }
            case TYPE_DIRECT_REQUEST_FROM_PATIENT:
            case TYPE_DIRECT_REQUEST_FROM_DOCTOR: {
                notification.time = System.currentTimeMillis();
                notification.objectId = jsonObject.get("action_object_id").getAsLong();
                break;
            }
            case TYPE_UPDATE_PROFILE: {
                // Only the first present key of language, name and balance is used; balance
                // content joins a localized prefix and the new value with a space.
                if (jsonObject.has(SUB_TYPE_LANGUAGE)) {
                    notification.subType = SUB_TYPE_LANGUAGE;
                    notification.content = jsonObject.get(SUB_TYPE_LANGUAGE).getAsString();
                } else if (jsonObject.has(SUB_TYPE_NAME)) {
                    notification.subType = SUB_TYPE_NAME;
                    notification.content = jsonObject.get(SUB_TYPE_NAME).getAsString();
                } else if (jsonObject.has(SUB_TYPE_BALANCE)) {
                    notification.subType = SUB_TYPE_BALANCE;
                    notification.content = context.getString(R.string.balance_changed_notify)
                            + " " + jsonObject.get("balance").getAsString();
                }
                break;
            }
            case TYPE_DOCTOR_STATE: {
                if (jsonObject.has(SUB_TYPE_STATE)) {
                    notification.subType = SUB_TYPE_STATE;
                    notification.content = jsonObject.get(SUB_TYPE_STATE).getAsString();
                }
                break;
            }
            case TYPE_NEWS: {
                // News sets content from the raw message, so the HTML conversion below does not
                // run for it.
                notification.title = jsonObject.get("title").getAsString();
                notification.content = jsonObject.get("message").getAsString();
                notification.url = jsonObject.get("url").getAsString();
                break;
            }
            default: {
                notification.objectId = jsonObject.get("action_object_id").getAsLong();
            }
        }

        if (jsonObject.has("unread")) {
            notification.unread = jsonObject.get("unread").getAsBoolean();
        }

        // Message HTML is reduced to its plain text only when the type step gave no content.
        if (notification.content == null && jsonObject.get("message") != null) {
            notification.content = HtmlUtils.htmlToSpanned(jsonObject.get("message").getAsString()).toString();
        }

        if (notification.title == null) {
            JsonElement element = jsonObject.get("title");
            if (element != null) {
                notification.title = element.getAsString();
            }
        }

        // Time comes from created_at in ISO format; a parse failure falls back to now, while a
        // missing key leaves time at 0.
        if (notification.time == 0 && jsonObject.has("created_at")) {
            String time = jsonObject.get("created_at").getAsString();
            try {
                notification.time = DateTimeUtils.getIsoDateTimeFormat().parse(time).getTime();
            } catch (ParseException e) {
                notification.time = System.currentTimeMillis();
            }
        }
        return notification;
    }

    // Maps server object types to notification types
    private static String validateType(String type) {
        if ("VideoRequest".equals(type) || "Request".equals(type) || "PackageRequest".equals(type)) {
            return TYPE_REQUEST;
        } else if ("VideoCall".equals(type)) {
            return TYPE_VIDEO_CALL;
        } else if ("Message".equals(type)) {
            return TYPE_MESSAGE;
        } else if ("News".equalsIgnoreCase(type)) {
            return TYPE_NEWS;
        } else if ("Referral".equals(type)) {
            return TYPE_REFERRAL;
        }
        return type;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public String getContent() {
        return content;
    }

    public String getEvent() {
        return event;
    }

    public long getId() {
        return id;
    }

    public long getMcId() {
        return mcId;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getPrescriptionId() {
        return prescriptionId;
    }

    public long getReferralId() {
        return referralId;
    }

    public long getSubObjectId() {
        return subObjectId;
    }

    public String getSubType() {
        return subType;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public User getUser() {
        // Builds and caches a placeholder with an empty name and role temp, so callers never get
        // null.
        if (user == null) {
            user = new User();
            user.setName("");
            user.setRole("temp");
        }
        return user;
    }

    public boolean isUnread() {
        return unread;
    }

    public void markRead() {
        unread = false;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
