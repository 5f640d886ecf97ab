// Stand-in for the app's backend: consultation requests between a patient and a doctor, the
// appointments a doctor schedules for them, rejections, feedback and their lists by status, and
// the doctors' free time slots.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A request goes requested → accepted (once an appointment is scheduled; an online one opens its
 * video call) → finished (its clinic visit or video call completed), or to rejected by its doctor.
 * Each party reads it as the app's Request model: "user" is the other party, and "request" nests
 * the request itself, as appointment rows carry their request.
 */
public class Appointments {

    static class Req {
        long id;
        Accounts.Account patient;
        Accounts.Account doctor;
        String reason;
        String state = "requested";
        String created;
        String rejectReason;
        Integer rating;
        String review;
        /** The doctor's report (Reports): diagnosis, summary_note, prescription, medical_certificate. */
        final JsonObject report = new JsonObject();
        Long orderId;
        final List<Appt> appts = new ArrayList<>();
    }

    static class Appt {
        long id;
        Req req;
        String type;
        String time;
        JsonObject address;
        /** The video call an online appointment opens, which its parties join. */
        long videoCallId;
    }

    private final Backend backend;
    private final Map<Long, Req> requests = new LinkedHashMap<>();
    private final Map<Long, Appt> appts = new LinkedHashMap<>();
    private long nextId = 1;

    Appointments(Backend backend) {
        this.backend = backend;
    }

    /** The patients who asked the provider for a consultation, each once, first asked first. */
    java.util.Collection<Accounts.Account> patientsOf(Accounts.Account provider) {
        java.util.Set<Accounts.Account> patients = new java.util.LinkedHashSet<>();
        for (Req req : requests.values()) {
            if (req.doctor == provider) {
                patients.add(req.patient);
            }
        }
        return patients;
    }

    void register() {
        backend.route("POST", "/api/v5/patient/requests.json", call -> {
            Accounts.Account me = call.user();
            if (!"patient".equals(me.role)) {
                throw new Backend.ApiError(401, "You are not authorized to access this page.");
            }
            JsonObject in = Accounts.object(call.body, "request");
            Accounts.Account doctor = in.has("receiver_id") ? backend.accounts.byId(in.get("receiver_id").getAsLong()) : null;
            if (doctor == null || !"doctor".equals(doctor.role) || !doctor.approved) {
                throw new Backend.ApiError(422, "Receiver is invalid");
            }
            Req req = new Req();
            req.id = nextId++;
            req.patient = me;
            req.doctor = doctor;
            req.reason = Accounts.string(in, "reason");
            req.created = iso(new Date());
            req.orderId = backend.payments.consultationOrder(me, doctor, plain(req, me));
            if (req.orderId != null) {
                // a priced consultation reaches the doctor once its order is paid
                req.state = "pending_payment";
            }
            requests.put(req.id, req);
            return view(req, me);
        });
        backend.route("GET", "/api/v5/{role}/requests/single_patient_unfinished.json", call -> {
            Accounts.Account me = call.user();
            long patientId = Long.parseLong(call.query("patient_id"));
            JsonArray list = new JsonArray();
            for (Req req : requests.values()) {
                if (req.doctor == me && req.patient.id == patientId
                        && ("requested".equals(req.state) || "accepted".equals(req.state))) {
                    list.add(view(req, me));
                }
            }
            return list;
        });
        // one place in the path holds either an id or a status filter
        backend.route("GET", "/api/v5/{role}/requests/{key}.json", call -> readOrList(call));
        backend.route("GET", "/api/v5/{role}/appointments/{key}.json", call -> readOrList(call));
        backend.route("POST", "/api/v5/{role}/requests/{id}/reject.json", call -> {
            Accounts.Account me = call.user();
            Req req = find(call.pathId("id"), me);
            String reason = Accounts.string(Accounts.object(call.body, "request"), "reject_reason");
            if (req.doctor != me) {
                throw new Backend.ApiError(401, "You are not authorized to access this page.");
            }
            if (reason == null || reason.trim().isEmpty()) {
                throw new Backend.ApiError(422, "Reject reason can't be blank");
            }
            if (!"requested".equals(req.state) && !"accepted".equals(req.state)) {
                throw new Backend.ApiError(422, "The request can no longer be rejected");
            }
            req.state = "rejected";
            req.rejectReason = reason.trim();
            return view(req, me);
        });
        backend.route("PUT", "/api/v5/{role}/requests/{id}/feedback/update_request.json", call -> {
            Accounts.Account me = call.user();
            Req req = find(call.pathId("id"), me);
            JsonObject in = Accounts.object(call.body, "feedback");
            if (req.patient != me || !"finished".equals(req.state)) {
                throw new Backend.ApiError(422, "Feedback is only for your completed consultations");
            }
            if (in.has("rating")) {
                int rating = in.get("rating").getAsInt();
                if (rating < 0 || rating > 10) {
                    throw new Backend.ApiError(422, "Rating is invalid");
                }
                req.rating = rating;
            }
            if (in.has("review")) {
                req.review = in.get("review").getAsString();
            }
            return view(req, me);
        });
        backend.route("POST", "/api/v5/{role}/assigned_appointments.json", call -> schedule(call, null, "assigned_appointment"));
        backend.route("POST", "/api/v5/{role}/offline_appointments.json", call -> schedule(call, null, "offline_appointment"));
        backend.route("PUT", "/api/v5/{role}/assigned_appointments/{id}.json", call -> schedule(call, call.pathId("id"), "assigned_appointment"));
        backend.route("PUT", "/api/v5/{role}/offline_appointments/{id}.json", call -> schedule(call, call.pathId("id"), "offline_appointment"));
        backend.route("POST", "/api/v5/{role}/offline_appointments/{id}/complete.json", call -> {
            Accounts.Account me = call.user();
            Appt appt = appts.get(call.pathId("id"));
            if (appt == null || appt.req.doctor != me) {
                throw new Backend.ApiError(404, "Appointment not found");
            }
            appt.req.state = "finished";
            return apptView(appt);
        });
        backend.route("GET", "/api/v5/{role}/doctor_profiles/{id}/suggested_dates_with_slots.json", call -> {
            call.user();
            Accounts.Account doctor = bookable(call.pathId("id"));
            java.time.ZoneId zone = zone(call.query("time_zone"));
            JsonArray dates = new JsonArray();
            java.time.LocalDate day = java.time.LocalDate.now(zone);
            for (int i = 0; i <= BOOKING_DAYS_AHEAD && dates.size() < 3; i++, day = day.plusDays(1)) {
                JsonArray slots = freeSlots(doctor, day, zone);
                if (slots.size() > 0) {
                    JsonArray first = new JsonArray();
                    for (int j = 0; j < 3 && j < slots.size(); j++) {
                        first.add(slots.get(j));
                    }
                    JsonObject date = new JsonObject();
                    date.addProperty("date", day.toString());
                    date.add("suggested_slots", first);
                    dates.add(date);
                }
            }
            return dates;
        });
        backend.route("GET", "/api/v5/{role}/doctor_profiles/{id}/available_slots.json", call -> {
            call.user();
            Accounts.Account doctor = bookable(call.pathId("id"));
            java.time.ZoneId zone = zone(call.query("time_zone"));
            try {
                return freeSlots(doctor, java.time.OffsetDateTime.parse(call.query("date")).atZoneSameInstant(zone).toLocalDate(), zone);
            } catch (RuntimeException e) {
                throw new Backend.ApiError(422, "Date is invalid");
            }
        });
        backend.route("POST", "/api/v5/{role}/sns/subscribe.json", call -> backend.accounts.subscribe(call));
    }

    private Object readOrList(Backend.Call call) {
        Accounts.Account me = call.user();
        String key = call.path.get("key");
        if (key.matches("\\d+")) {
            long id = Long.parseLong(key);
            boolean byAppointment = call.exchange.getRequestURI().getPath().contains("/appointments/");
            Appt appt = byAppointment ? appts.get(id) : null;
            Req req = requests.get(id);
            // an instant or clinic-visit request (Calls, Scheduling) where this list holds none of the id
            JsonObject other = appt != null && visible(appt.req, me) || req != null && visible(req, me) ? null
                    : backend.scheduling.held(id, byAppointment, me);
            return other != null ? other : view(appt != null && visible(appt.req, me) ? appt.req : find(id, me), me);
        }
        if (key.equals("search")) {
            return search(call, me);
        }
        List<String> states;
        switch (key) {
            case "pending":
                states = List.of("requested");
                break;
            case "upcoming":
                // and the instant requests booked on a slot (Scheduling)
                states = List.of("requested", "accepted", "scheduled");
                break;
            case "upcoming_without_pending":
                states = List.of("accepted");
                break;
            case "finished":
            case "finished_consultation":
                states = List.of("finished");
                break;
            default:
                throw new Backend.ApiError(404, "Not found");
        }
        int page = call.queryInt("page", 1);
        int perPage = call.queryInt("per_page", 20);
        if (page < 1 || perPage < 1) {
            throw new Backend.ApiError(400, "Bad request");
        }
        List<JsonObject> all = new ArrayList<>();
        for (Req req : requests.values()) {
            if (visible(req, me) && states.contains(req.state)) {
                all.add(view(req, me));
            }
        }
        all.addAll(backend.scheduling.booked(me, states));
        JsonArray list = new JsonArray();
        all.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(list::add);
        return list;
    }

    /**
     * The requests of the period (start_time to end_time): requests/search lists them by when they
     * were made ("unscheduled": those not scheduled yet), appointments/search the scheduled ones by
     * their appointment's time (appointment_type: "online" or "offline").
     */
    private JsonArray search(Backend.Call call, Accounts.Account me) {
        long from, to;
        try {
            java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            from = java.time.ZonedDateTime.parse(call.query("start_time"), format).toInstant().toEpochMilli();
            to = java.time.ZonedDateTime.parse(call.query("end_time"), format).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new Backend.ApiError(422, "Start and end time are required");
        }
        boolean appointments = call.exchange.getRequestURI().getPath().contains("/appointments/");
        String type = call.query(appointments ? "appointment_type" : "request_type");
        JsonArray list = new JsonArray();
        for (Req req : requests.values()) {
            if (!visible(req, me) || "rejected".equals(req.state)) {
                continue;
            }
            String time = appointments ? (req.appts.isEmpty() ? null : req.appts.get(0).time) : req.created;
            boolean typed = type == null || (appointments ? type.equals(plain(req, me).get("session_type").getAsString())
                    : type.equals("unscheduled") && "requested".equals(req.state));
            try {
                long at = time == null ? -1 : isoFormat().parse(time).getTime();
                if (typed && at >= from && at <= to) {
                    list.add(view(req, me));
                }
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** POST (id null) schedules an appointment for a request; PUT moves an existing one. */
    private Object schedule(Backend.Call call, Long id, String key) {
        Accounts.Account me = call.user();
        JsonObject in = Accounts.object(call.body, key);
        Appt appt;
        if (id == null) {
            Req req = find(in.has("request_id") ? in.get("request_id").getAsLong() : -1, me);
            if (req.doctor != me) {
                throw new Backend.ApiError(401, "You are not authorized to access this page.");
            }
            appt = new Appt();
            appt.req = req;
            appt.type = key.equals("offline_appointment") ? "OfflineAppointment" : "AssignedAppointment";
        } else {
            appt = appts.get(id);
            if (appt == null || appt.req.doctor != me) {
                throw new Backend.ApiError(404, "Appointment not found");
            }
        }
        if (!"requested".equals(appt.req.state) && !"accepted".equals(appt.req.state)) {
            throw new Backend.ApiError(422, "The request can no longer be scheduled");
        }
        String time = Accounts.string(in, "accepted_call_time");
        if (time == null && appt.time == null) {
            throw new Backend.ApiError(422, "Accepted call time can't be blank");
        }
        if (time != null) {
            try {
                time = iso(isoFormat().parse(time));
            } catch (ParseException e) {
                throw new Backend.ApiError(422, "Accepted call time is invalid");
            }
        }
        String type = in.has("type") ? in.get("type").getAsString() : appt.type;
        JsonObject address = appt.address;
        if ("OfflineAppointment".equals(type)) {
            if (in.has("address_id")) {
                address = null;
                JsonElement addresses = me.profile.get("practice_addresses");
                for (JsonElement a : addresses == null ? new JsonArray() : addresses.getAsJsonArray()) {
                    if (a.getAsJsonObject().get("id").getAsLong() == in.get("address_id").getAsLong()) {
                        address = a.getAsJsonObject().deepCopy();
                    }
                }
            }
            if (address == null) {
                throw new Backend.ApiError(422, "Address is invalid");
            }
        } else {
            address = null;
        }
        // all checked: apply
        if (appt.id == 0) {
            appt.id = nextId++;
            appts.put(appt.id, appt);
            appt.req.appts.add(appt);
        }
        appt.type = type;
        appt.address = address;
        if (time != null) {
            appt.time = time;
        }
        appt.req.state = "accepted";
        if ("AssignedAppointment".equals(type) && appt.videoCallId == 0) {
            appt.videoCallId = backend.videoCalls.open(appt.req.patient, appt.req.doctor, appt.req.id);
        }
        return apptView(appt);
    }

    /** Opening hours of every doctor, in the caller's time zone; the days ahead as the server configs say. */
    static final int OPENS = 9, CLOSES = 17, SLOT_MINUTES = 15, BOOKING_DAYS_AHEAD = 14;

    private Accounts.Account bookable(long id) {
        Accounts.Account doctor = backend.accounts.byId(id);
        if (doctor == null || !"doctor".equals(doctor.role) || !doctor.approved) {
            throw new Backend.ApiError(404, "Doctor not found");
        }
        return doctor;
    }

    private static java.time.ZoneId zone(String id) {
        try {
            return java.time.ZoneId.of(id == null ? "UTC" : id);
        } catch (RuntimeException e) {
            throw new Backend.ApiError(422, "Time zone is invalid");
        }
    }

    /** The doctor's slots of the day that are still ahead and that no appointment of theirs takes. */
    private JsonArray freeSlots(Accounts.Account doctor, java.time.LocalDate day, java.time.ZoneId zone) {
        List<Long> taken = new ArrayList<>();
        for (Appt appt : appts.values()) {
            if (appt.req.doctor == doctor && appt.time != null && !"rejected".equals(appt.req.state)) {
                try {
                    taken.add(isoFormat().parse(appt.time).getTime());
                } catch (ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        JsonArray slots = new JsonArray();
        long now = System.currentTimeMillis();
        for (java.time.ZonedDateTime t = day.atTime(OPENS, 0).atZone(zone); t.getHour() < CLOSES; t = t.plusMinutes(SLOT_MINUTES)) {
            long start = t.toInstant().toEpochMilli();
            if (start > now && !taken.contains(start)) {
                JsonObject slot = new JsonObject();
                slot.addProperty("start_time", iso(new Date(start)));
                slots.add(slot);
            }
        }
        return slots;
    }

    private boolean visible(Req req, Accounts.Account me) {
        return req.patient == me || req.doctor == me;
    }

    Req find(long id, Accounts.Account me) {
        Req req = requests.get(id);
        if (req == null || !visible(req, me)) {
            throw new Backend.ApiError(404, "Request not found");
        }
        return req;
    }

    /** The video call of an online appointment was completed: its consultation is finished. */
    void callCompleted(long videoCallId) {
        for (Appt appt : appts.values()) {
            if (appt.videoCallId == videoCallId) {
                appt.req.state = "finished";
            }
        }
    }

    /** The order of a consultation was paid: the request goes on to its doctor. */
    void paid(long orderId) {
        for (Req req : requests.values()) {
            if (req.orderId != null && req.orderId == orderId) {
                req.state = "requested";
            }
        }
    }

    /** The request as its party reads it. */
    JsonObject view(Req req, Accounts.Account me) {
        JsonObject json = plain(req, me);
        json.add("request", plain(req, me));
        return json;
    }

    private JsonObject plain(Req req, Accounts.Account me) {
        JsonObject json = new JsonObject();
        json.addProperty("id", req.id);
        json.addProperty("type", "VideoRequest");
        json.addProperty("reason", req.reason);
        json.addProperty("aasm_state", req.state);
        json.addProperty("purchased_on", req.created);
        json.add("user", backend.accounts.view(req.patient == me ? req.doctor : req.patient));
        json.add("patient", backend.accounts.view(req.patient));
        json.add("doctor", backend.accounts.view(req.doctor));
        if (req.rejectReason != null) {
            json.addProperty("reject_reason", req.rejectReason);
        }
        if (req.rating != null) {
            json.addProperty("rating", req.rating);
        }
        for (Map.Entry<String, JsonElement> entry : req.report.entrySet()) {
            json.add(entry.getKey(), entry.getValue().deepCopy());
        }
        if (req.orderId != null) {
            json.add("order", backend.payments.orderView(req.orderId));
        }
        JsonArray list = new JsonArray();
        for (Appt appt : req.appts) {
            list.add(apptView(appt));
        }
        json.add("assigned_appointments", list);
        if (!req.appts.isEmpty()) {
            Appt first = req.appts.get(0);
            json.addProperty("appointment_id", first.id);
            json.addProperty("accepted_call_time", first.time);
            json.addProperty("session_type", "OfflineAppointment".equals(first.type) ? "offline" : "online");
            if (first.address != null) {
                json.add("address", first.address);
            }
            if (first.videoCallId > 0) {
                json.addProperty("video_call_id", first.videoCallId);
            }
        }
        return json;
    }

    private JsonObject apptView(Appt appt) {
        JsonObject json = new JsonObject();
        json.addProperty("id", appt.id);
        json.addProperty("request_id", appt.req.id);
        json.addProperty("type", appt.type);
        json.addProperty("aasm_state", "finished".equals(appt.req.state) ? "finished" : "accepted");
        json.addProperty("accepted_call_time", appt.time);
        json.addProperty("session_type", "OfflineAppointment".equals(appt.type) ? "offline" : "online");
        if (appt.address != null) {
            json.add("address", appt.address);
        }
        return json;
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String iso(Date date) {
        return isoFormat().format(date);
    }
}
