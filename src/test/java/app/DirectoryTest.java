package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryTest extends AppTestSupport {
    private static int accounts;

    @Test
    public void patientPagesThroughTheDirectoryToItsEnd() throws Exception {
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            mine.add("Paged Doctor " + i);
            provider("doctor", mine.get(i), null);
        }
        Activity home = signInPatient();
        assertTrue(home instanceof ProvidersActivity);
        List<String> shown = names(home);
        for (String name : mine) {
            assertEquals(name, 1, Collections.frequency(shown, name));
        }
        assertEquals(request("GET", "/api/v5/public/doctor_profiles.json?per_page=1000&role=doctor", null).getAsJsonArray().size(), shown.size());
    }

    /** Signs up and signs in a new patient, and opens the home screen it reaches. */
    static Activity signInPatient() throws Exception {
        String email = "patient" + (++accounts) + "@directory.example";
        signUp("patient", email, "secret1");
        return follow(StartTest.logIn(email, "secret1"));
    }

    /**
     * A provider as its own sign-up and profile edit make one, approved: its price and
     * specialities may be null.
     */
    static long provider(String role, String name, Integer price, int... specialities) throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("email", role + (++accounts) + "@directory.example");
        user.addProperty("password", "secret1");
        user.addProperty("role", role);
        user.addProperty("full_name", name);
        user.addProperty("agree_on_terms", true);
        JsonObject body = new JsonObject();
        body.add("user", user);
        JsonObject account = request("POST", "/api/v5.1/public/users.json", body).getAsJsonObject();
        long id = account.get("id").getAsLong();
        JsonObject profile = new JsonObject();
        JsonArray ids = new JsonArray();
        for (int s : specialities) {
            ids.add(s);
        }
        profile.add("speciality_ids", ids);
        if (price != null) {
            profile.addProperty("price", price);
        }
        JsonObject edit = new JsonObject();
        edit.add("doctor_profile", profile);
        request("PUT", "/api/v5/" + role + "/doctor_profiles/" + id + ".json?user_token="
                + account.get("authentication_token").getAsString(), edit);
        backend.accounts.approve(id);
        return id;
    }

    /** A call to the backend, as another device or the provider's own app makes it. */
    static JsonElement request(String method, String path, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The list of the screen: scrolled through to its end, as a user would, and its names read. */
    static List<String> names(Activity screen) throws Exception {
        PullEventRecyclerView list = screen.findViewById(R.id.pull_event_list);
        RecyclerView view = list.getRecyclerView();
        waitUntil(() -> !list.isRefreshing());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            view.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            int position = i;
            waitUntil(() -> view.findViewHolderForAdapterPosition(position) != null);
            names.add(((TextView) view.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString());
            if (i == view.getAdapter().getItemCount() - 1) {
                // the last row may start the next page
                for (int k = 0; k < 10; k++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        return names;
    }

    /** Opens the app from a link, as a guest who follows it would. */
    static Activity openLink(String path) throws Exception {
        Activity start = Robolectric.buildActivity(com.velnevio.ringmd.screens.MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.telehealth.example" + path))).setup().get();
        return follow(start);
    }
}
