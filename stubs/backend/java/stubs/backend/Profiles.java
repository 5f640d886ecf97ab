// Stand-in for the app's backend: a provider's clients (the patients who asked it for a
// consultation); a patient's health profile edit is Accounts' patient_profiles PUT.
package stubs.backend;

import com.google.gson.JsonArray;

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
}
