// Stand-in for the app's backend: a patient's own health profile edit and a provider's clients
// (the patients who asked it for a consultation).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The health profile is kept in the patient's user JSON under "profile", as Patient reads it. */
public class Profiles {

    private final Backend backend;

    Profiles(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("PUT", "/api/v5/{role}/patient_profiles/{id}.json", call -> {
            Accounts.Account me = call.user();
            if (me.id != call.pathId("id") || !"patient".equals(me.role)) {
                throw new Backend.ApiError(404, "Patient not found");
            }
            JsonObject user = Accounts.object(call.body, "user");
            String gender = Accounts.string(user, "gender");
            if (gender != null && !gender.equals("male") && !gender.equals("female")) {
                throw new Backend.ApiError(422, "Gender is not included in the list");
            }
            JsonObject profile = me.user.has("profile") ? me.user.getAsJsonObject("profile").deepCopy() : new JsonObject();
            for (Map.Entry<String, JsonElement> e : Accounts.object(call.body, "profile").entrySet()) {
                profile.add(e.getKey(), e.getValue());
            }
            if (gender != null) {
                me.user.addProperty("gender", gender);
            }
            if (user.has("birthday")) {
                me.user.add("birthday", user.get("birthday"));
            }
            me.user.add("profile", profile);
            return backend.accounts.view(me);
        });
        backend.route("GET", "/api/v5/{role}/clients.json", call -> {
            Accounts.Account me = call.user();
            if (!me.isProvider()) {
                throw new Backend.ApiError(401, "You are not authorized to access this page.");
            }
            JsonArray clients = new JsonArray();
            for (Accounts.Account patient : backend.appointments.patientsOf(me)) {
                clients.add(backend.accounts.view(patient));
            }
            return clients;
        });
    }
}
