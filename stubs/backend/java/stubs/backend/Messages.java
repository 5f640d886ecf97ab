// Stand-in for the app's backend: conversations and messages between users, attachments and their
// permission, documents, a doctor's notes, notifications with their read state, and the search
// over messages. New messages reach the receiver's sockets as "new_message".
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A conversation is the messages between two users, named by the other user's id (or friendly
 * id). A message is unread until its receiver opens the conversation; each message also leaves
 * the receiver a "Message" notification, unread until marked read.
 */
public class Messages {

    private static class Msg {
        long id;
        long senderId;
        long receiverId;
        long clientId;
        String content;
        String createdAt;
        JsonObject file;
        boolean read;
    }

    private static class Notice {
        long id;
        long userId;
        JsonObject json;
        boolean unread = true;
    }

    private final Backend backend;
    private final List<Msg> messages = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<Long, JsonObject> files = new LinkedHashMap<>();
    /** "granterId:userId" for each user allowed to send attachments to the granter. */
    private final Set<String> attachmentsAllowed = new HashSet<>();
    /** "doctorId:patientId" to the doctor's note. */
    private final Map<String, JsonObject> notes = new LinkedHashMap<>();

    Messages(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/v4.2/messages.json", call -> page(threads(call.user()), call));
        backend.route("GET", "/api/v5/{role}/conversations/search", call -> {
            Accounts.Account me = call.user();
            String term = call.query("term") == null ? "" : call.query("term").toLowerCase(Locale.ROOT);
            List<Msg> found = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Msg m = messages.get(i);
                if ((m.senderId == me.id || m.receiverId == me.id) && m.content != null
                        && m.content.toLowerCase(Locale.ROOT).contains(term)) {
                    found.add(m);
                }
            }
            return page(found, call);
        });
        backend.route("GET", "/api/v5/{role}/conversations/{id}/messages_with_offset.json", call -> {
            Accounts.Account me = call.user();
            Accounts.Account other = conversationUser(call.path.get("id"));
            long from = call.queryInt("from_message_id", 0);
            int limit = call.queryInt("limit", 20);
            JsonArray list = new JsonArray();
            for (int i = messages.size() - 1; i >= 0 && list.size() < limit; i--) {
                Msg m = messages.get(i);
                if (between(m, me.id, other.id) && (from <= 0 || m.id < from)) {
                    list.add(json(m));
                }
            }
            for (Msg m : messages) {
                if (m.receiverId == me.id && m.senderId == other.id) {
                    m.read = true;
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("user", backend.accounts.view(other));
            answer.add("messages", list);
            answer.addProperty("user_allowed_to_send_attachment", attachmentsAllowed.contains(me.id + ":" + other.id));
            return answer;
        });
        backend.route("POST", "/api/v5/{role}/messages.json", call -> {
            Accounts.Account me = call.user();
            JsonObject in = Accounts.object(call.body, "message");
            Accounts.Account to = in.has("receiver_id") ? backend.accounts.byId(in.get("receiver_id").getAsLong()) : null;
            if (to == null || to == me) {
                throw new Backend.ApiError(422, "Receiver is invalid");
            }
            String content = Accounts.string(in, "content");
            JsonObject attach = Accounts.object(call.body, "attach_file");
            if (attach.size() == 0 && (content == null || content.trim().isEmpty())) {
                throw new Backend.ApiError(422, "Content can't be blank");
            }
            if (attach.size() > 0 && !me.isProvider() && !attachmentsAllowed.contains(to.id + ":" + me.id)) {
                throw new Backend.ApiError(403, "You are not allowed to send attachments");
            }
            Msg m = new Msg();
            m.id = messages.size() + 1;
            m.senderId = me.id;
            m.receiverId = to.id;
            m.clientId = in.has("client_message_id") ? in.get("client_message_id").getAsLong() : 0;
            m.content = content;
            m.createdAt = now();
            if (attach.size() > 0) {
                m.file = new JsonObject();
                m.file.addProperty("id", files.size() + 1);
                m.file.addProperty("file_name", Accounts.string(attach, "file_name"));
                m.file.addProperty("content_type", Accounts.string(attach, "content_type"));
                m.file.add("file_size", attach.get("file_size"));
                m.file.addProperty("path", Accounts.string(attach, "remote_path_tmp_url"));
                m.file.addProperty("saved", false);
                m.file.addProperty("sender_id", me.id);
                m.file.addProperty("receiver_id", to.id);
                m.file.addProperty("created_at", m.createdAt);
                files.put(m.file.get("id").getAsLong(), m.file);
            }
            messages.add(m);
            JsonObject notice = new JsonObject();
            notice.addProperty("object_type", "Message");
            notice.addProperty("action_object_id", m.id);
            notice.add("user", backend.accounts.view(me));
            notice.addProperty("message", m.file != null ? m.file.get("file_name").getAsString() : content);
            notify(to.id, notice);
            backend.realtime.emit(to.id, "new_message", json(m));
            return json(m);
        });
        backend.route("POST", "/api/v5/{role}/user_permissions/{action}", call -> {
            Accounts.Account me = call.user();
            Accounts.Account user = backend.accounts.byId(call.queryInt("user_id", -1));
            String action = call.path.get("action");
            if (!me.isProvider() || user == null || !"send_attachment".equals(call.query("permission"))
                    || !action.equals("grant.json") && !action.equals("revoke.json")) {
                throw new Backend.ApiError(422, "Permission is invalid");
            }
            if (action.equals("grant.json")) {
                attachmentsAllowed.add(me.id + ":" + user.id);
            } else {
                attachmentsAllowed.remove(me.id + ":" + user.id);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            return answer;
        });

        backend.route("GET", "/api/v5/{role}/attach_files.json", call -> {
            Accounts.Account me = call.user();
            long other = call.queryInt("sender_id", -1);
            boolean saved = "saved".equals(call.query("filter"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject file : files.values()) {
                long from = file.get("sender_id").getAsLong();
                long to = file.get("receiver_id").getAsLong();
                if ((from == me.id && to == other || from == other && to == me.id)
                        && (!saved || file.get("saved").getAsBoolean())) {
                    found.add(0, file.deepCopy());
                }
            }
            return slice(found, call);
        });
        backend.route("PUT", "/api/v5/{role}/attach_files/{id}/mark_as_saved.json", call -> {
            Accounts.Account me = call.user();
            JsonObject file = files.get(call.pathId("id"));
            if (file == null || file.get("sender_id").getAsLong() != me.id && file.get("receiver_id").getAsLong() != me.id) {
                throw new Backend.ApiError(404, "File not found");
            }
            file.addProperty("saved", true);
            if (call.query("title") != null && !call.query("title").trim().isEmpty()) {
                file.addProperty("title", call.query("title").trim());
            }
            return file.deepCopy();
        });
        backend.route("GET", "/api/v5/{role}/doctor_notes/with.json", call -> note(call, call.queryInt("patient_id", -1)));
        backend.route("POST", "/api/v5/{role}/doctor_notes.json", call -> {
            JsonObject note = note(call, call.body.get("patient_id").getAsLong());
            String content = Accounts.string(Accounts.object(call.body, "doctor_note"), "content");
            note.addProperty("content", content == null ? "" : content);
            note.addProperty("updated_at", now());
            return note;
        });

        backend.route("GET", "/api/v5/{role}/notifications.json", call -> {
            Accounts.Account me = call.user();
            List<JsonObject> mine = new ArrayList<>();
            for (int i = notices.size() - 1; i >= 0; i--) {
                Notice n = notices.get(i);
                if (n.userId == me.id) {
                    JsonObject json = n.json.deepCopy();
                    json.addProperty("unread", n.unread);
                    mine.add(json);
                }
            }
            return slice(mine, call);
        });
        backend.route("GET", "/api/v5/{role}/notifications/current_unread.json", call -> unread(call.user()));
        backend.route("POST", "/api/v5/{role}/notifications/mark_all_as_read.json", call -> {
            Accounts.Account me = call.user();
            for (Notice n : notices) {
                if (n.userId == me.id) {
                    n.unread = false;
                }
            }
            return unread(me);
        });
        backend.route("PUT", "/api/v5/{role}/notifications/{id}/read.json", call -> {
            Accounts.Account me = call.user();
            long id = call.pathId("id");
            for (Notice n : notices) {
                if (n.id == id && n.userId == me.id) {
                    n.unread = false;
                    return unread(me);
                }
            }
            throw new Backend.ApiError(404, "Notification not found");
        });
    }

    /** The doctor's note on the patient; an empty one before any is written. */
    private JsonObject note(Backend.Call call, long patientId) {
        Accounts.Account me = call.user();
        Accounts.Account patient = backend.accounts.byId(patientId);
        if (!me.isProvider() || patient == null || !"patient".equals(patient.role)) {
            throw new Backend.ApiError(404, "Patient not found");
        }
        return notes.computeIfAbsent(me.id + ":" + patient.id, key -> {
            JsonObject note = new JsonObject();
            note.addProperty("id", notes.size() + 1);
            note.addProperty("doctor_profile_id", me.id);
            note.addProperty("patient_profile_id", patient.id);
            note.addProperty("content", "");
            return note;
        });
    }

    /** Leaves the user a notification (the JSON the app's RingNotification reads), unread. */
    public void notify(long userId, JsonObject json) {
        Notice n = new Notice();
        n.id = notices.size() + 1;
        n.userId = userId;
        n.json = json.deepCopy();
        n.json.addProperty("id", n.id);
        n.json.addProperty("created_at", now());
        notices.add(n);
    }

    /** The ids of the users with unread messages to the user, and of its unread notifications. */
    private JsonObject unread(Accounts.Account me) {
        Set<Long> senders = new java.util.LinkedHashSet<>();
        for (Msg m : messages) {
            if (m.receiverId == me.id && !m.read) {
                senders.add(m.senderId);
            }
        }
        JsonArray conversations = new JsonArray();
        senders.forEach(conversations::add);
        JsonArray ids = new JsonArray();
        for (Notice n : notices) {
            if (n.userId == me.id && n.unread) {
                ids.add(n.id);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("conversations", conversations);
        answer.add("notifications", ids);
        return answer;
    }

    /** The newest message of each conversation of the user, newest first. */
    private List<Msg> threads(Accounts.Account me) {
        List<Msg> latest = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            long other = m.senderId == me.id ? m.receiverId : m.receiverId == me.id ? m.senderId : -1;
            if (other >= 0 && seen.add(other)) {
                latest.add(m);
            }
        }
        return latest;
    }

    private Accounts.Account conversationUser(String id) {
        Accounts.Account account = null;
        try {
            account = backend.accounts.byId(Long.parseLong(id));
        } catch (NumberFormatException e) {
            account = backend.accounts.byFriendlyId(id);
        }
        if (account == null) {
            throw new Backend.ApiError(404, "User not found");
        }
        return account;
    }

    private JsonArray page(List<Msg> list, Backend.Call call) {
        List<JsonObject> all = new ArrayList<>();
        for (Msg m : list) {
            all.add(json(m));
        }
        return slice(all, call);
    }

    private static JsonArray slice(List<JsonObject> all, Backend.Call call) {
        int perPage = Math.max(1, call.queryInt("per_page", 20));
        int from = Math.max(0, call.queryInt("page", 1) - 1) * perPage;
        JsonArray answer = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + perPage); i++) {
            answer.add(all.get(i));
        }
        return answer;
    }

    private static boolean between(Msg m, long a, long b) {
        return m.senderId == a && m.receiverId == b || m.senderId == b && m.receiverId == a;
    }

    private JsonObject json(Msg m) {
        JsonObject json = new JsonObject();
        json.addProperty("id", m.id);
        json.addProperty("client_message_id", m.clientId);
        json.addProperty("sender_id", m.senderId);
        json.addProperty("receiver_id", m.receiverId);
        json.add("sender", backend.accounts.view(backend.accounts.byId(m.senderId)));
        json.add("receiver", backend.accounts.view(backend.accounts.byId(m.receiverId)));
        json.addProperty("content", m.content);
        json.addProperty("created_at", m.createdAt);
        if (m.file != null) {
            json.add("attach_file", m.file.deepCopy());
        }
        return json;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
