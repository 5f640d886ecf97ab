// Stand-in for the app's backend: instant call requests (a patient's call to whichever doctor is
// available), their states, and the realtime events that tell each side (app/listener/RealtimeEventManager).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An instant request goes requested → accepted (by the first available doctor who takes it), or
 * to cancelled (its caller, or the doctor after accepting, stops it) or expired (no doctor took
 * it within the timeout). A new request is offered to every approved doctor who is available;
 * when one takes it the others are told it is released.
 */
public class Calls {

    static class Instant {
        long id;
        Accounts.Account caller;
        Accounts.Account receiver;
        String reason;
        JsonObject subject;
        String state = "requested";
        long created;
        final List<Accounts.Account> offered = new ArrayList<>();
    }

    /** How long a request waits for a doctor before it expires. */
    public long timeoutMillis = 120_000;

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
            JsonObject answer = new JsonObject();
            answer.addProperty("in_working_hours", true);
            return answer;
        });
        backend.route("GET", "/api/v5/{role}/call_subjects.json", call -> {
            call.user();
            return new JsonArray();
        });
        // the caller's request that still waits for a doctor, or an empty one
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
            requests.put(req.id, req);
            offer(req);
            return view(req);
        });
        backend.route("GET", "/api/v5/patient/instant_requests/{id}.json", call -> view(mine(call)));
        backend.route("PUT", "/api/v5/patient/instant_requests/{id}/retry.json", call -> {
            Instant req = mine(call);
            if ("accepted".equals(req.state)) {
                throw new Backend.ApiError(422, "The call was already accepted");
            }
            offer(req);
            return view(req);
        });
        backend.route("POST", "/api/v5/patient/instant_requests/{id}/cancel.json", call -> {
            Instant req = mine(call);
            stop(req, req.caller);
            return view(req);
        });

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

    private void stop(Instant req, Accounts.Account by) {
        if (!"requested".equals(req.state) && !"accepted".equals(req.state)) {
            throw new Backend.ApiError(422, "The call has already ended");
        }
        if ("requested".equals(req.state)) {
            release(req);
        } else {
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

    private Instant open(Accounts.Account caller) {
        for (Instant req : requests.values()) {
            if (req.caller == caller && "requested".equals(req.state)) {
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
        json.addProperty("type", "InstantRequest");
        json.addProperty("reason", req.reason);
        json.addProperty("aasm_state", req.state);
        json.add("caller", backend.accounts.view(req.caller));
        if (req.receiver != null) {
            json.add("receiver", backend.accounts.view(req.receiver));
        }
        if (req.subject != null) {
            json.add("subject", req.subject);
        }
        json.addProperty("time_left", Math.max(0, (req.created + timeoutMillis - System.currentTimeMillis()) / 1000));
        return json;
    }
}
