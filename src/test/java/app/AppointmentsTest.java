package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AppointmentsTest extends AppTestSupport {

    @Test
    public void patientSeesScheduledAndCompletedTabs() throws Exception {
        long[] ids = patientRequestsDoctor("list", "Headache");
        schedule(ids, "2031-03-04T10:00:00Z");
        String patient = token("list-patient@example.com");
        api("POST", "/api/v5/patient/requests.json", patient, "{\"request\":{\"reason\":\"Cough\",\"receiver_id\":" + ids[1] + "}}");

        Activity list = openAppointments("list-patient@example.com");
        RecyclerView scheduled = tabList(list, AppointmentsActivity.scheduledTab);
        waitUntil(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() == 2);
        assertEquals("Test doctor", rowText(scheduled, 0, R.id.name));
        RecyclerView completed = tabList(list, AppointmentsActivity.completedTab);
        waitUntil(() -> completed.getAdapter() != null);
        assertEquals(0, completed.getAdapter().getItemCount());
    }

    // --- helpers: the other devices' calls, and the screens

    /** A patient and an approved doctor (emails NAME-patient@ / NAME-doctor@); returns {request id, doctor id}. */
    static long[] patientRequestsDoctor(String name, String reason) throws Exception {
        signUp("patient", name + "-patient@example.com", "secret1");
        signUp("doctor", name + "-doctor@example.com", "secret1");
        long doctorId = signIn(name + "-doctor@example.com").get("id").getAsLong();
        backend.accounts.approve(doctorId);
        JsonObject request = api("POST", "/api/v5/patient/requests.json", token(name + "-patient@example.com"),
                "{\"request\":{\"reason\":\"" + reason + "\",\"receiver_id\":" + doctorId + "}}").getAsJsonObject();
        return new long[] {request.get("id").getAsLong(), doctorId};
    }

    /** The doctor's device schedules an online appointment for the request. */
    static void schedule(long[] ids, String time) throws Exception {
        String doctor = token(backend.accounts.byId(ids[1]).user.get("email").getAsString());
        api("POST", "/api/v5/doctor/assigned_appointments.json?user_token=" + doctor, null,
                "{\"assigned_appointment\":{\"request_id\":" + ids[0] + ",\"accepted_call_time\":\"" + time + "\"}}");
    }

    static JsonObject signIn(String email) throws Exception {
        return api("POST", "/api/v5.1/public/users/sign_in.json", null,
                "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\"}}").getAsJsonObject();
    }

    static String token(String email) throws Exception {
        return signIn(email).get("authentication_token").getAsString();
    }

    static JsonElement api(String method, String path, String token, String body) throws Exception {
        if (token != null) {
            body = body.replaceFirst("\\{", "{\"user_token\":\"" + token + "\",");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            fail(path + " failed: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs in through the app, then opens the appointments screen as the drawer does. */
    static Activity openAppointments(String email) throws Exception {
        follow(StartTest.logIn(email, "secret1"));
        return Robolectric.buildActivity(AppointmentsActivity.class, new Intent()).setup().get();
    }

    static RecyclerView tabList(Activity list, int tab) throws Exception {
        androidx.viewpager.widget.ViewPager pager = list.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        waitUntil(() -> pager.getChildCount() > tab);
        for (int i = 0; i < pager.getChildCount(); i++) {
            androidx.fragment.app.Fragment f = ((androidx.fragment.app.FragmentActivity) list).getSupportFragmentManager().getFragments().get(i);
            if (f.getArguments().getInt("tab_current") == tab) {
                return f.getView().findViewById(R.id.appointments_list).findViewById(R.id.menu_items);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    static String rowText(RecyclerView list, int row, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
