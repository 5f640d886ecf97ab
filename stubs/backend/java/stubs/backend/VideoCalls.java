// Stand-in for the app's backend: the video calls that accepted call requests open, their sessions
// (chatroom, start, finish, complete) and the realtime events of a call, the vitals a patient's band
// shares with the doctors watching included. No video flows here: the room is a name.
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A video call goes opened → started (a party joins its session) → completed (a party ends the
 * consultation) or finished (a party leaves it without coming back). Only its two parties reach
 * it; an ended call refuses all but reading. Each side is told of the other's start and end by
 * "startSession" / "finishSession".
 */
public class VideoCalls {

    static class VideoCall {
        long id;
        long requestId;
        Accounts.Account caller;
        Accounts.Account receiver;
        String state = "opened";
        /** The parties who watch the room's vitals. */
        final Set<Accounts.Account> watching = new LinkedHashSet<>();

        String room() {
            return "room-" + id;
        }
    }

    private final Backend backend;
    private final Map<Long, VideoCall> calls = new LinkedHashMap<>();
    private long nextId = 1;

    VideoCalls(Backend backend) {
        this.backend = backend;
    }

    /** Opens the call an accepted request leads to; gives its id. */
    long open(Accounts.Account caller, Accounts.Account receiver, long requestId) {
        VideoCall call = new VideoCall();
        call.id = nextId++;
        call.requestId = requestId;
        call.caller = caller;
        call.receiver = receiver;
        calls.put(call.id, call);
        return call.id;
    }

    void register() {
        backend.route("GET", "/api/v5/{role}/video_calls/{id}/chatroom.json", call -> {
            Accounts.Account me = call.user();
            VideoCall video = live(call, me);
            JsonObject json = new JsonObject();
            json.addProperty("id", video.id);
            json.addProperty("session_id", video.room());
            json.addProperty("token", video.room() + "-" + me.id);
            json.addProperty("user_id", me.id);
            return json;
        });
        backend.route("POST", "/api/v5/{role}/video_calls/{id}/start_session.json", call -> {
            Accounts.Account me = call.user();
            VideoCall video = live(call, me);
            video.state = "started";
            session(video, video.caller, "started");
            session(video, video.receiver, "started");
            backend.calls.joined(video.id, me);
            return view(video);
        });
        backend.route("POST", "/api/v5/{role}/video_calls/{id}/complete.json", call -> end(call, "completed"));
        backend.route("POST", "/api/v5/{role}/video_calls/{id}/finish_session.json", call -> end(call, "finished"));

        // a party watches the room's vitals, which the other party's band sends
        backend.realtime.on("start_receive_sensor", (account, data) -> {
            VideoCall video = byRoom(String.valueOf(data), account);
            if (video != null) {
                video.watching.add(account);
            }
        });
        backend.realtime.on("finish_receive_sensor", (account, data) -> {
            VideoCall video = byRoom(String.valueOf(data), account);
            if (video != null) {
                video.watching.remove(account);
            }
        });
        backend.realtime.on("sensor_average_received", (account, data) -> {
            if (!(data instanceof Map)) {
                return;
            }
            Map<?, ?> sample = (Map<?, ?>) data;
            VideoCall video = byRoom(String.valueOf(sample.get("room_token")), account);
            if (video == null || !(sample.get("data") instanceof Map)) {
                return;
            }
            JsonObject vitals = backend.gson.toJsonTree(sample.get("data")).getAsJsonObject();
            for (Accounts.Account watcher : video.watching) {
                if (watcher != account) {
                    backend.realtime.emit(watcher.id, "sensor_average_received", vitals);
                }
            }
        });
    }

    private Object end(Backend.Call call, String state) {
        Accounts.Account me = call.user();
        VideoCall video = live(call, me);
        video.state = state;
        video.watching.clear();
        if ("completed".equals(state)) {
            backend.appointments.callCompleted(video.id);
        }
        session(video, me == video.caller ? video.receiver : video.caller, "finished");
        return view(video);
    }

    /** The call of the path, of which the signed-in user is a party, and which has not ended. */
    private VideoCall live(Backend.Call call, Accounts.Account me) {
        VideoCall video = calls.get(call.pathId("id"));
        if (video == null || (video.caller != me && video.receiver != me)) {
            throw new Backend.ApiError(404, "Not found");
        }
        if ("completed".equals(video.state) || "finished".equals(video.state)) {
            throw new Backend.ApiError(422, "The call has already ended");
        }
        return video;
    }

    private VideoCall byRoom(String room, Accounts.Account party) {
        for (VideoCall video : calls.values()) {
            if (video.room().equals(room) && (video.caller == party || video.receiver == party)
                    && !"completed".equals(video.state) && !"finished".equals(video.state)) {
                return video;
            }
        }
        return null;
    }

    private void session(VideoCall video, Accounts.Account to, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json.addProperty("video_call_id", video.id);
        backend.realtime.emit(to.id, "started".equals(message) ? "startSession" : "finishSession", json);
    }

    private static JsonObject view(VideoCall video) {
        JsonObject json = new JsonObject();
        json.addProperty("id", video.id);
        json.addProperty("video_call_id", video.id);
        json.addProperty("request_id", video.requestId);
        json.addProperty("state", video.state);
        return json;
    }
}
