// Stand-in for the app's backend: instant call requests (a patient's call to whichever doctor is
// available), targeted ones (a patient's or a doctor's call to one doctor), their states, and the
// realtime events that tell each side (app/listener/RealtimeEventManager).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An instant request at a price waits in pending_payment for its order to be paid; then it goes
 * requested → accepted (by the first available doctor who takes it), or to cancelled (its caller,
 * or the doctor after accepting, stops it) or expired (no doctor took it within the timeout). A
 * requested one is offered to every approved doctor who is available; when one takes it the
 * others are told it is released, and once its caller joins the video call the doctor is told
 * it is confirmed. A targeted request ("targeted_request"
 * from a patient, "doctor_request" from a doctor) rings its one doctor, who accepts or rejects it
 * over REST; its events carry the kind's prefix. An accepted request opens its video call.
 */
public class Calls {

    static class Instant {
        long id;
        Accounts.Account caller;
        Accounts.Account receiver;
        String reason;
        JsonObject subject;
        String state = "requested";
        /** null for an open instant request, else "targeted_request" or "doctor_request". */
        String kind;
        long videoCallId;
        Long orderId;
        long created;
        final List<Accounts.Account> offered = new ArrayList<>();
    }

    /** How long a request waits for a doctor before it expires. */
    public long timeoutMillis = 120_000;
    /** What an instant call costs, in the caller's currency. */
    public BigDecimal price = new BigDecimal("25");
    /** The hours (UTC) in which doctors take instant calls; outside them a caller schedules one. */
    public LocalTime opens = LocalTime.MIN, closes = LocalTime.MAX;

    private final Backend backend;
    private final Map<Long, Instant> requests = new LinkedHashMap<>();
    private final Timer timer = new Timer("instant-request-timeout", true);
    private long nextId = 1;

    Calls(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/v5.2/patient/instant_requests/in_working_hours.json", call -> {
            call.user();
            LocalTime now = LocalTime.now(ZoneOffset.UTC);
            JsonObject answer = new JsonObject();
            answer.addProperty("in_working_hours", !now.isBefore(opens) && now.isBefore(closes));
            return answer;
        });
        // the people other than themselves a caller has called for, kept from their requests
        backend.route("GET", "/api/v5/{role}/call_subjects.json", call -> {
            Accounts.Account me = call.user();
            Map<Long, JsonObject> subjects = new LinkedHashMap<>();
            for (Instant req : requests.values()) {
                if (req.caller == me && req.subject != null && req.subject.has("details")) {
                    subjects.put(req.subject.get("id").getAsLong(), req.subject);
                }
            }
            JsonArray list = new JsonArray();
            subjects.values().forEach(list::add);
            return list;
        });
        // the caller's request that still waits for its payment or a doctor, or an empty one
        backend.route("GET", "/api/v5.2/patient/requests/latest.json", call -> {
            Accounts.Account me = call.user();
            Instant open = open(me);
            return open == null ? new JsonObject() : view(open);
        });
        backend.route("POST", "/api/v5/patient/instant_requests.json", call -> {
            Accounts.Account me = call.user();
            if (!"patient".equals(me.role)) {
                throw new Backend.ApiError(401, "You are not authorized to access this page.");
            }
            JsonObject in = Accounts.object(call.body, "instant_request");
            String reason = Accounts.string(in, "reason");
            if (reason == null || reason.trim().isEmpty()) {
                throw new Backend.ApiError(422, "Reason can't be blank");
            }
            if (open(me) != null) {
                throw new Backend.ApiError(422, "You already have a call waiting for a doctor");
            }
            Instant req = new Instant();
            req.id = nextId++;
            req.caller = me;
            req.reason = reason;
            req.subject = in.has("subject") && in.get("subject").isJsonObject() ? in.getAsJsonObject("subject") : null;
            if (req.subject != null && req.subject.has("details") && !req.subject.has("id")) {
                req.subject.addProperty("id", nextId++);
            }
            requests.put(req.id, req);
            req.orderId = backend.payments.order(me, null, "Instant call", price, me.user.get("currency").getAsString(), view(req));
            req.state = "pending_payment";
            return view(req);
        });
        backend.route("GET", "/api/v5/patient/instant_requests/{id}.json", call -> view(mine(call)));
        backend.route("PUT", "/api/v5/patient/instant_requests/{id}/retry.json", call -> {
            Instant req = mine(call);
            if ("accepted".equals(req.state)) {
                throw new Backend.ApiError(422, "The call was already accepted");
            }
            if ("pending_payment".equals(req.state)) {
                throw new Backend.ApiError(422, "The call is not paid");
            }
            offer(req);
            return view(req);
        });
        backend.route("POST", "/api/v5/patient/instant_requests/{id}/cancel.json", call -> {
            Instant req = mine(call);
            stop(req, req.caller);
            return view(req);
        });

        // a call to one doctor, who must be available: a patient's or a doctor's
        backend.route("GET", "/api/v5/{role}/doctor_availabilities/{id}.json", call -> {
            call.user();
            JsonObject answer = new JsonObject();
            answer.addProperty("available", available(backend.accounts.byId(call.pathId("id"))));
            return answer;
        });
        for (String kind : new String[] {"targeted_request", "doctor_request"}) {
            String path = "/api/v5/{role}/" + kind + "s";
            backend.route("POST", path + ".json", call -> {
                Accounts.Account me = call.user();
                if ("doctor_request".equals(kind) != me.isProvider()) {
                    throw new Backend.ApiError(401, "You are not authorized to access this page.");
                }
                JsonObject in = Accounts.object(call.body, kind);
                Accounts.Account doctor = in.has("receiver_id") ? backend.accounts.byId(in.get("receiver_id").getAsLong()) : null;
                if (doctor == null || doctor == me || !available(doctor)) {
                    throw new Backend.ApiError(422, "The doctor is not available");
                }
                Instant req = new Instant();
                req.id = nextId++;
                req.kind = kind;
                req.caller = me;
                req.receiver = doctor;
                req.reason = Accounts.string(in, "reason");
                req.subject = in.has("subject") && in.get("subject").isJsonObject() ? in.getAsJsonObject("subject") : null;
                req.created = System.currentTimeMillis();
                requests.put(req.id, req);
                backend.realtime.emit(doctor.id, event(req, "started"), view(req));
                return view(req);
            });
            backend.route("POST", path + "/{id}/accept.json", call -> {
                Instant req = ringing(call, kind);
                req.state = "accepted";
                req.videoCallId = backend.videoCalls.open(req.caller, req.receiver, req.id);
                backend.realtime.emit(req.caller.id, event(req, "accepted"), view(req));
                return view(req);
            });
            backend.route("POST", path + "/{id}/reject.json", call -> {
                Instant req = ringing(call, kind);
                req.state = "rejected";
                backend.realtime.emit(req.caller.id, event(req, "cancelled"), idOf(req));
                return view(req);
            });
        }
        // the caller of a targeted request stops it: before it is taken, or the call it became
        for (String kind : new String[] {"targeted", "doctor_targeted"}) {
            backend.realtime.on(kind + "_call_cancel_request", (account, data) -> {
                for (Instant req : requests.values()) {
                    if (req.caller == account && req.kind != null && event(req, "").startsWith(kind + "_")
                            && ("requested".equals(req.state) || "accepted".equals(req.state))) {
                        backend.realtime.emit(req.receiver.id, event(req, "requested".equals(req.state) ? "released" : "cancelled"), idOf(req));
                        req.state = "cancelled";
                    }
                }
            });
        }

        backend.realtime.on("instant_call_request_status", (account, data) -> {
            Instant req = requests.get(((Number) data).longValue());
            if (req != null && (req.caller == account || req.receiver == account)) {
                backend.realtime.emit(account.id, "instant_call_request_status", req.state);
            }
        });
        backend.realtime.on("instant_call_accept_request", (account, data) -> {
            Instant req = requests.get(((Number) data).longValue());
            if (req == null || !req.offered.contains(account)) {
                return;
            }
            if (!"requested".equals(req.state)) {
                backend.realtime.emit(account.id, "instant_call_request_rejected", idOf(req));
                return;
            }
            req.state = "accepted";
            req.receiver = account;
            req.videoCallId = backend.videoCalls.open(req.caller, account, req.id);
            backend.payments.assign(req.orderId, account);
            for (Accounts.Account doctor : req.offered) {
                if (doctor != account) {
                    backend.realtime.emit(doctor.id, "instant_call_request_released", idOf(req));
                }
            }
            JsonObject view = view(req);
            backend.realtime.emit(req.caller.id, "instant_call_request_accepted", view);
            backend.realtime.emit(account.id, "instant_call_request_accepted", view);
        });
        // the caller, or the doctor who took it, stops the call they are in
        backend.realtime.on("instant_call_cancel_request", (account, data) -> {
            for (Instant req : requests.values()) {
                if (req.kind != null) {
                    continue;
                }
                if ((req.caller == account && "requested".equals(req.state))
                        || ((req.caller == account || req.receiver == account) && "accepted".equals(req.state))) {
                    stop(req, account);
                }
            }
        });
    }

    /** Offers the request to the available doctors, and lets it expire if none takes it. */
    private void offer(Instant req) {
        req.state = "requested";
        req.receiver = null;
        req.created = System.currentTimeMillis();
        req.offered.clear();
        for (Accounts.Account doctor : backend.accounts.approvedProviders()) {
            if ("doctor".equals(doctor.role) && doctor.online) {
                req.offered.add(doctor);
                backend.realtime.emit(doctor.id, "instant_call_request_started", view(req));
            }
        }
        long created = req.created;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (backend) {
                    if ("requested".equals(req.state) && req.created == created) {
                        req.state = "expired";
                        release(req);
                        backend.realtime.emit(req.caller.id, "instant_call_request_expired", idOf(req));
                    }
                }
            }
        }, timeoutMillis);
    }

    /** The order of an instant request was paid: the request is offered to the doctors. */
    void paid(long orderId) {
        for (Instant req : requests.values()) {
            if (req.orderId != null && req.orderId == orderId && "pending_payment".equals(req.state)) {
                offer(req);
            }
        }
    }

    /** The caller joined the video call an instant request opened: the doctor who took it goes on to it. */
    void joined(long videoCallId, Accounts.Account party) {
        for (Instant req : requests.values()) {
            if (req.kind == null && req.videoCallId == videoCallId && req.caller == party && "accepted".equals(req.state)) {
                backend.realtime.emit(req.receiver.id, "instant_call_request_confirmed", view(req));
            }
        }
    }

    private void stop(Instant req, Accounts.Account by) {
        if (!"requested".equals(req.state) && !"accepted".equals(req.state) && !"pending_payment".equals(req.state)) {
            throw new Backend.ApiError(422, "The call has already ended");
        }
        if ("requested".equals(req.state)) {
            release(req);
        } else if ("accepted".equals(req.state)) {
            Accounts.Account other = by == req.caller ? req.receiver : req.caller;
            backend.realtime.emit(other.id, "instant_call_request_cancelled", idOf(req));
        }
        req.state = "cancelled";
    }

    void release(Instant req) {
        for (Accounts.Account doctor : req.offered) {
            backend.realtime.emit(doctor.id, "instant_call_request_released", idOf(req));
        }
    }

    /** An approved doctor who has switched availability on. */
    private static boolean available(Accounts.Account doctor) {
        return doctor != null && "doctor".equals(doctor.role) && doctor.approved && doctor.online;
    }

    /** The targeted request of the kind that rings the signed-in doctor. */
    private Instant ringing(Backend.Call call, String kind) {
        Accounts.Account me = call.user();
        Instant req = requests.get(call.pathId("id"));
        if (req == null || !kind.equals(req.kind) || req.receiver != me) {
            throw new Backend.ApiError(404, "Not found");
        }
        if (!"requested".equals(req.state)) {
            throw new Backend.ApiError(422, "The call has already ended");
        }
        return req;
    }

    /** A targeted request's event: "targeted_call_request_…" or, between doctors, "doctor_targeted_call_request_…". */
    private static String event(Instant req, String what) {
        return ("doctor_request".equals(req.kind) ? "doctor_targeted" : "targeted") + "_call_request_" + what;
    }

    private Instant open(Accounts.Account caller) {
        for (Instant req : requests.values()) {
            if (req.caller == caller && req.kind == null && ("requested".equals(req.state) || "pending_payment".equals(req.state))) {
                return req;
            }
        }
        return null;
    }

    Instant byId(long id) {
        return requests.get(id);
    }

    Instant mine(Backend.Call call) {
        Accounts.Account me = call.user();
        Instant req = requests.get(call.pathId("id"));
        if (req == null || req.caller != me) {
            throw new Backend.ApiError(404, "Not found");
        }
        return req;
    }

    private static JsonObject idOf(Instant req) {
        JsonObject json = new JsonObject();
        json.addProperty("id", req.id);
        return json;
    }

    /** The request as the app's InstantRequest model reads it. */
    JsonObject view(Instant req) {
        JsonObject json = new JsonObject();
        json.addProperty("id", req.id);
        json.addProperty("type", req.kind == null ? "InstantRequest" : "TargetedRequest");
        json.addProperty("reason", req.reason);
        json.addProperty("aasm_state", req.state);
        json.add("caller", backend.accounts.view(req.caller));
        if (req.receiver != null) {
            json.add("receiver", backend.accounts.view(req.receiver));
        }
        if (req.videoCallId > 0) {
            json.addProperty("video_call_id", req.videoCallId);
        }
        if (req.orderId != null) {
            json.add("order", backend.payments.orderView(req.orderId));
        }
        if (req.subject != null) {
            json.add("subject", req.subject);
        }
        json.addProperty("time_left", Math.max(0, (req.created + timeoutMillis - System.currentTimeMillis()) / 1000));
        return json;
    }
}
