// Stand-in for the app's backend: each user's notification settings and display language.
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Settings {

    private final Backend backend;
    private final Map<Long, JsonObject> byUser = new HashMap<>();

    Settings(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/v5/{role}/settings/{id}.json", this::of);
        backend.route("PUT", "/api/v5/{role}/settings/{id}.json", call -> {
            JsonObject settings = of(call);
            JsonObject in = call.body.getAsJsonObject("user_settings");
            for (String key : in.keySet()) {
                settings.add(key, in.get(key));
            }
            return settings;
        });
        backend.route("PUT", "/api/v4.2/users/update_current_language.json", call -> {
            call.user().user.add("current_language", call.body.get("lang"));
            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            return result;
        });
    }

    /** The settings of the signed-in user, who may read and change only their own. */
    private JsonObject of(Backend.Call call) {
        Accounts.Account me = call.user();
        if (me.id != call.pathId("id")) {
            throw new Backend.ApiError(401, "You are not authorized to access this page.");
        }
        return of(me.id);
    }

    public synchronized JsonObject of(long userId) {
        return byUser.computeIfAbsent(userId, id -> {
            JsonObject settings = new JsonObject();
            for (String event : new String[] {"receiving_notifications", "privacy"}) {
                JsonObject details = new JsonObject();
                details.addProperty("email", true);
                details.addProperty("notification", true);
                details.addProperty("sms", false);
                settings.add(event, details);
            }
            return settings;
        });
    }
}
