// Stand-in for the app's backend: the schedulable resources (the instant-call consultation and the
// clinic visit) with their free slots, and the instant requests a patient books on one of them
// instead of calling now (TimePickerActivity).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each resource has slots of SLOT_MINUTES from OPENS to CLOSES (UTC) on each of the days ahead the
 * server configs allow; a slot is free while it is ahead and no booking takes it. Booking moves the
 * patient's waiting instant request to "scheduled" at the slot's start, and tells the doctors it
 * was offered to that it is no longer waiting.
 */
public class Scheduling {

    static final String INSTANT = "SG_INSTANT_CALL_CONSULTATION", CLINIC = "SG_OFFLINE_CLINIC_VISIT";
    static final int OPENS = 9, CLOSES = 17, SLOT_MINUTES = 30;
    /** The clinic where the clinic visits take place. */
    public static final String CLINIC_NAME = "Central GP Clinic", CLINIC_ADDRESS = "10 Anson Road, Singapore 079903";

    private final Backend backend;
    private final Map<String, Set<String>> taken = new HashMap<>();
    private final Map<Long, JsonObject> booked = new java.util.LinkedHashMap<>();
    private long nextAppointmentId = 1;

    Scheduling(Backend backend) {
        this.backend = backend;
        taken.put(INSTANT, new HashSet<>());
        taken.put(CLINIC, new HashSet<>());
    }

    void register() {
        backend.route("GET", "/api/v5.2/{role}/schedulable_resources/{key}/next_available_dates.json", call -> {
            call.user();
            String key = resource(call);
            JsonArray dates = new JsonArray();
            LocalDate day = LocalDate.now(ZoneOffset.UTC);
            for (int i = 0; i <= Appointments.BOOKING_DAYS_AHEAD; i++, day = day.plusDays(1)) {
                if (freeSlots(key, day).size() > 0) {
                    dates.add(day.toString());
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("available_dates", dates);
            return answer;
        });
        backend.route("GET", "/api/v5.2/{role}/schedulable_resources/{key}/available_slots.json", call -> {
            call.user();
            String key = resource(call);
            try {
                return freeSlots(key, LocalDate.parse(call.query("date")));
            } catch (RuntimeException e) {
                throw new Backend.ApiError(422, "Date is invalid");
            }
        });
        backend.route("POST", "/api/v5.2/patient/instant_requests/{id}/request_call_back.json",
                call -> book(call, backend.calls.mine(call), INSTANT));
        backend.route("POST", "/api/v5.2/patient/schedulable_resources/SG_OFFLINE_CLINIC_VISIT/appointments.json", call -> {
            Calls.Instant req = backend.calls.byId(call.body.has("request_id") ? call.body.get("request_id").getAsLong() : -1);
            if (req == null || req.caller != call.user()) {
                throw new Backend.ApiError(404, "Not found");
            }
            return book(call, req, CLINIC);
        });
    }

    /** Books the slot at the body's call_time for the waiting request. */
    private JsonObject book(Backend.Call call, Calls.Instant req, String key) {
        if (!"requested".equals(req.state) && !"expired".equals(req.state) && !"pending_payment".equals(req.state)) {
            throw new Backend.ApiError(422, "The request can no longer be scheduled");
        }
        String time = call.body.has("call_time") ? call.body.get("call_time").getAsString() : null;
        String start = null;
        if (time != null) {
            try {
                start = Appointments.iso(parse(time));
            } catch (RuntimeException e) {
                throw new Backend.ApiError(422, "Call time is invalid");
            }
        }
        if (start == null || !contains(freeSlots(key, LocalDate.parse(start.substring(0, 10))), start)) {
            throw new Backend.ApiError(422, "The time slot is no longer available");
        }
        taken.get(key).add(start);
        if ("requested".equals(req.state)) {
            backend.calls.release(req);
        }
        req.state = "scheduled";
        JsonObject appointment = new JsonObject();
        appointment.addProperty("id", nextAppointmentId++);
        appointment.addProperty("request_id", req.id);
        appointment.addProperty("accepted_call_time", start);
        appointment.addProperty("session_type", CLINIC.equals(key) ? "offline" : "online");
        booked.put(req.id, appointment);
        return view(req);
    }

    /**
     * The request as Calls shows it, with the slot it was booked on: a clinic visit at its clinic,
     * a call for later with any doctor ("open_future").
     */
    JsonObject view(Calls.Instant req) {
        JsonObject json = backend.calls.view(req);
        JsonObject appointment = booked.get(req.id);
        if (appointment != null) {
            json.addProperty("accepted_call_time", appointment.get("accepted_call_time").getAsString());
            json.add("session_type", appointment.get("session_type"));
            boolean visit = "offline".equals(appointment.get("session_type").getAsString());
            json.addProperty("appointment_type", visit ? "clinic" : "open_future");
            if (visit) {
                JsonObject clinic = new JsonObject();
                clinic.addProperty("id", 1);
                clinic.addProperty("name", CLINIC_NAME);
                clinic.addProperty("address", CLINIC_ADDRESS);
                json.add("clinic", clinic);
            }
            JsonArray appointments = new JsonArray();
            appointments.add(appointment);
            json.add("appointments", appointments);
        }
        return json;
    }

    /**
     * The instant request of the id, or of the booked appointment of the id, that the user is a
     * party of, as requests/{id} and appointments/{id} answer it; null if there is none.
     */
    JsonObject held(long id, boolean byAppointment, Accounts.Account me) {
        Calls.Instant req = null;
        for (JsonObject appointment : booked.values()) {
            if (byAppointment && appointment.get("id").getAsLong() == id) {
                req = backend.calls.byId(appointment.get("request_id").getAsLong());
            }
        }
        req = req != null ? req : backend.calls.byId(id);
        return req != null && (req.caller == me || req.receiver == me) ? view(req) : null;
    }

    /** The user's booked requests in one of the states, first booked first, each nesting itself as "request" as the list's rows do. */
    List<JsonObject> booked(Accounts.Account me, List<String> states) {
        List<JsonObject> list = new ArrayList<>();
        for (long id : booked.keySet()) {
            Calls.Instant req = backend.calls.byId(id);
            if (req.caller == me && states.contains(req.state)) {
                JsonObject row = view(req);
                row.add("request", row.deepCopy());
                list.add(row);
            }
        }
        return list;
    }

    private String resource(Backend.Call call) {
        String key = call.path.get("key");
        if (!taken.containsKey(key)) {
            throw new Backend.ApiError(404, "Not found");
        }
        return key;
    }

    private JsonArray freeSlots(String key, LocalDate day) {
        JsonArray slots = new JsonArray();
        long now = System.currentTimeMillis();
        for (ZonedDateTime t = day.atTime(OPENS, 0).atZone(ZoneOffset.UTC); t.getHour() < CLOSES; t = t.plusMinutes(SLOT_MINUTES)) {
            String start = Appointments.iso(Date.from(t.toInstant()));
            if (t.toInstant().toEpochMilli() > now && !taken.get(key).contains(start)) {
                JsonObject slot = new JsonObject();
                slot.addProperty("start_time", start);
                slot.addProperty("end_time", Appointments.iso(Date.from(t.plusMinutes(SLOT_MINUTES).toInstant())));
                slots.add(slot);
            }
        }
        return slots;
    }

    private static boolean contains(JsonArray slots, String start) {
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).getAsJsonObject().get("start_time").getAsString().equals(start)) {
                return true;
            }
        }
        return false;
    }

    private static Date parse(String time) {
        return Date.from(java.time.OffsetDateTime.parse(time.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
    }
}
