// Stand-in for the app's backend: a provider's clients (the patients who asked it for a
// consultation) and its verification documents; a patient's health profile edit is Accounts'
// patient_profiles PUT.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Profiles {

    private final Backend backend;

    Profiles(Backend backend) {
        this.backend = backend;
    }

    void register() {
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

    /**
     * A doctor profile edit's "license" or "passport" names a file in the upload store; it is kept
     * as the provider's verification document, or refused when nothing was uploaded there.
     */
    void keepDocuments(JsonObject in, JsonObject profile) {
        for (String kind : new String[] {"license", "passport"}) {
            if (!in.has(kind)) {
                continue;
            }
            JsonObject sent = in.getAsJsonObject(kind);
            String url = sent.has("remote_path_tmp_url") ? sent.get("remote_path_tmp_url").getAsString() : "";
            String prefix = backend.baseUrl() + "/uploads/";
            if (!url.startsWith(prefix) || backend.uploads.file(url.substring(prefix.length())) == null) {
                throw new Backend.ApiError(422, "The " + kind + " file was not uploaded");
            }
            JsonObject document = new JsonObject();
            document.addProperty("path", url);
            for (String key : new String[] {"content_type", "file_size", "side"}) {
                JsonElement value = sent.get(key);
                if (value != null) {
                    document.add(key, value);
                }
            }
            if (!profile.has("verification_documents")) {
                profile.add("verification_documents", new JsonObject());
            }
            profile.getAsJsonObject("verification_documents").add(kind, document);
        }
    }
}
