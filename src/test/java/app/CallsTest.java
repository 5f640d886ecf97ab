/*
 * Drives call flows end to end: patient instant calls, calls between doctors, and the video call
 * screen with its chat and band vitals. The real app runs on this Robolectric device, and a second
 * party talks to the stub backend through a socket.io client or REST calls. otherDevice signs in
 * that second account and records each realtime event it gets as "event json". The tests wait for
 * an event, pull the JSON out of the last entry, and answer as the other side. Helpers chain in
 * order: patientOnSymptoms, then patientCalls (form, checkout, waiting screen), then
 * patientInVideoCall. availableDoctor builds on signedInDoctor in the same way.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;


import com.google.gson.JsonObject;
import com.velnevio.ringmd.customview.RingOptionsView;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.TimePickerActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.screens.instantcall.CreateDocToDocCallActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallDoctorActivity;
import com.velnevio.ringmd.screens.payment.PaymentActivity;

import app.api.RequestFacade;
import app.util.DateTimeUtils;
import app.listener.RealtimeEventManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import stubs.band.Band;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

public class CallsTest extends AppTestSupport {

    /**
     * The other party's socket, set by otherDevice and disconnected after each test; a second
     * otherDevice call in one test replaces it.
     */
    private Socket device;
    /** The band the patient pairs on the band page once signed in, where a test gives one. */
    private static Band band;

    @After
    public void closeDevice() {
        if (device != null) {
            device.disconnect();
        }
        if (band != null) {
            band.stop();
            band = null;
        }
    }

    @Test
    public void patientsInstantCallIsAnsweredByAnAvailableDoctor() throws Exception {
        List<String> doctorSees = otherDevice("c1-doctor@example.com", "doctor");
        Activity caller = patientCalls("c1");
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("instant_call_request_started")));
        // The last event is "instant_call_request_started {json}"; splitting at the first space
        // keeps only the JSON, even when it contains spaces.
        JSONObject request = new JSONObject(doctorSees.get(doctorSees.size() - 1).split(" ", 2)[1]);
        assertEquals("I have a cough", request.getString("reason"));

        // Accepting from the doctor's socket is what moves the patient's waiting screen on to the
        // video call.
        device.emit("instant_call_accept_request", request.getLong("id"));
        Intent video = waitForScreen(caller);
        assertEquals(VideoCallActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(request.getLong("id"), video.getLongExtra("X_REQUEST_ID", 0));
    }

    @Test
    public void symptomsAndSubjectAreRequired() throws Exception {
        List<String> doctorSees = otherDevice("c1x-doctor@example.com", "doctor");
        Activity caller = patientOnSymptoms("c1x");
        Activity symptoms = next(caller);
        ((EditText) symptoms.findViewById(ViewIds.who_edt)).setText("Myself");
        // The reason is still empty, so the form refuses with the symptoms message first.
        symptoms.findViewById(R.id.next_btn).performClick();
        assertEquals(symptoms.getString(R.string.symptoms_required), dialogMessage(symptoms));
        dismissDialogs(symptoms);

        ((EditText) symptoms.findViewById(R.id.reason_edt)).setText("Headache");
        ((EditText) symptoms.findViewById(ViewIds.who_edt)).setText("");
        // Now the reason is filled and the subject is empty, so the subject message is shown
        // instead.
        symptoms.findViewById(R.id.next_btn).performClick();
        assertEquals(symptoms.getString(R.string.subject_required), dialogMessage(symptoms));
        // Neither refused attempt reached a doctor.
        assertTrue(doctorSees.isEmpty());
    }

    @Test
    public void personCalledForIsOfferedAgainOnTheNextCall() throws Exception {
        Activity calling = patientCalls("c1s", symptoms -> {
            ((EditText) symptoms.findViewById(ViewIds.who_edt)).setText("Ann");
            ((EditText) symptoms.findViewById(ViewIds.relationship_edt)).setText("Child");
            ((EditText) symptoms.findViewById(ViewIds.birthday_edt)).setText(DateTimeUtils.getDayMonthYearFormat().format(new Date(0)));
            ((EditText) symptoms.findViewById(ViewIds.allergies_edt)).setText("Peanuts");
            ((EditText) symptoms.findViewById(ViewIds.medications_edt)).setText("None");
        });
        // Hanging up ends this call; the details typed for Ann are expected to have been saved by
        // now.
        calling.findViewById(R.id.btn_hangup).performClick();
        waitUntil(calling::isFinishing);

        // Reopened with the same intent, which starts on the symptom screen again.
        Activity symptoms = next(open(InstantCallCallerActivity.class, calling.getIntent()));
        Spinner people = symptoms.findViewById(ViewIds.call_subject_spinner);
        // The spinner's adapter loads asynchronously; two entries means the saved person has been
        // added.
        waitUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 2);
        assertEquals("Ann", people.getAdapter().getItem(1));
    }

    @Test
    public void patientWhoHangsUpIsTakenOffTheDoctorsQueue() throws Exception {
        List<String> doctorSees = otherDevice("c1y-doctor@example.com", "doctor");
        Activity calling = patientCalls("c1y");
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("instant_call_request_started")));
        calling.findViewById(R.id.btn_hangup).performClick();
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("instant_call_request_released")));
        assertTrue(calling.isFinishing());
    }

    @Test
    public void outsideWorkingHoursTheCallIsScheduled() throws Exception {
        // Working hours start one hour from now (UTC) and last eight hours, so the present moment
        // falls outside them.
        backend.calls.opens = LocalTime.now(ZoneOffset.UTC).plusHours(1);
        backend.calls.closes = backend.calls.opens.plusHours(8);
        Activity symptoms = next(patientOnSymptoms("c1h"));
        ((EditText) symptoms.findViewById(ViewIds.who_edt)).setText("Myself");
        ((EditText) symptoms.findViewById(R.id.reason_edt)).setText("I have a cough");
        TextView next = symptoms.findViewById(R.id.next_btn);
        // The button's label changes once the working-hours check returns, so the test clicks only
        // after that.
        waitUntil(() -> symptoms.getString(R.string.schedule_a_call).contentEquals(next.getText()));
        next.performClick();
        assertTrue(follow(symptoms) instanceof TimePickerActivity);
    }

    @Test
    public void paidRequestReachesTheAvailableDoctorWhoGoesOnToTheCallOnceThePatientJoins() throws Exception {
        Activity home = availableDoctor("c2");
        signUp("patient", "c2-patient@example.com", "secret1");
        String patient = AppointmentsTest.token("c2-patient@example.com");
        JsonObject request = AppointmentsTest.api("POST", "/api/v5/patient/instant_requests.json", patient,
                "{\"instant_request\":{\"reason\":\"Fever\"}}").getAsJsonObject();
        // it reaches a doctor once its order is paid (billing: the test's own call)
        assertEquals("pending_payment", request.get("aasm_state").getAsString());
        // Marks the order just created as paid, which is what releases the request to the
        // available doctor.
        backend.payments.markLatestPaid();
        // The incoming call screen is started from the application rather than from an activity,
        // so the application's started-activity queue is the one watched.
        Intent incoming = waitForScreen((android.app.Application) ApplicationProvider.getApplicationContext());
        assertEquals(InstantCallDoctorActivity.class.getName(), incoming.getComponent().getClassName());
        Activity screen = open(InstantCallDoctorActivity.class, incoming);
        waitUntil(() -> screen.findViewById(R.id.btn_pickup) != null);
        screen.findViewById(R.id.btn_pickup).performClick();
        // The accepted-request title only appears after the pick-up click has been accepted.
        waitUntil(() -> screen.findViewById(R.id.title_request_accepted) != null);

        // the patient's app joins the video call the accepted request opened
        String path = "/api/v5/patient/instant_requests/" + request.get("id").getAsLong() + ".json?user_token=" + patient;
        // The accepted request now carries the id of the video call it opened.
        long videoCall = AppointmentsTest.api("GET", path, null, "").getAsJsonObject().get("video_call_id").getAsLong();
        // The patient side starts the session over REST; that is what moves the doctor's screen on
        // to the video call.
        AppointmentsTest.api("POST", "/api/v5/patient/video_calls/" + videoCall + "/start_session.json?user_token=" + patient, null, "");
        Intent video = waitForScreen(screen);
        assertEquals(VideoCallActivity.class.getName(), video.getComponent().getClassName());
        // The doctor joins the very call the patient started.
        assertEquals(videoCall, video.getLongExtra("X_VIDEO_CALL_ID", 0));
    }

    @Test
    public void onALockedDeviceTheDoctorSwipesThePickUpButtonToTakeAColleaguesCall() throws Exception {
        List<String> callerSees = otherDevice("c3-locked-caller@example.com", "doctor");
        Activity home = availableDoctor("c3-locked");
        long doctorId = AppointmentsTest.signIn("c3-locked-doctor@example.com").get("id").getAsLong();
        AppointmentsTest.api("POST", "/api/v5/doctor/doctor_requests.json", AppointmentsTest.token("c3-locked-caller@example.com"),
                "{\"doctor_request\":{\"receiver_id\":" + doctorId + ",\"reason\":\"Second opinion\"}}");
        Intent incoming = waitForScreen((android.app.Application) ApplicationProvider.getApplicationContext());
        // Restricted input mode stands for a locked screen; the incoming call screen then shows a
        // swipe hint instead of taking plain clicks.
        shadowOf((KeyguardManager) home.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        Activity screen = open(InstantCallDoctorActivity.class, incoming);
        waitUntil(() -> screen.findViewById(R.id.hint) != null);
        // the finger lands on the pick-up button and slides right
        View pickup = screen.findViewById(R.id.btn_pickup);
        int[] at = new int[2];
        pickup.getLocationOnScreen(at);
        // The centre of the pick-up button, in screen coordinates, where the touch goes down.
        float x = at[0] + pickup.getWidth() / 2f, y = at[1] + pickup.getHeight() / 2f;
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 15; step++) {
            // Fifteen moves, 20 px and 50 ms apart, slide the finger 300 px to the right over 750
            // ms; the looper is idled after each move so the screen can follow the drag.
            window.dispatchTouchEvent(MotionEvent.obtain(0, 50 * step, MotionEvent.ACTION_MOVE, x + 20 * step, y, 0));
            ShadowLooper.idleMainLooper();
        }
        // The caller's device gets the accepted event only if the swipe registered as a pick-up.
        waitUntil(() -> callerSees.stream().anyMatch(e -> e.startsWith("doctor_targeted_call_request_accepted")));
    }

    @Test
    public void doctorsCallToAnotherDoctorRingsThatDoctorAndGoesOnToTheCall() throws Exception {
        List<String> calleeSees = otherDevice("c3-callee@example.com", "doctor");
        long calleeId = AppointmentsTest.signIn("c3-callee@example.com").get("id").getAsLong();
        String calleeToken = AppointmentsTest.token("c3-callee@example.com");
        AppointmentsTest.api("PUT", "/api/v5/doctor/doctor_profiles/" + calleeId + ".json?user_token=" + calleeToken, null,
                "{\"user\":{\"full_name\":\"Dr Callee\"}}");
        Activity home = signedInDoctor("c3");
        // the app's realtime connection is signed in once the server has told it the doctor's availability
        int[] availability = {4};
        RealtimeEventManager.getInstance(home).addNetworkListener(status -> availability[0] = status);
        waitUntil(() -> availability[0] != 4);
        // the directory row's call button, for a doctor
        Provider callee = RequestFacade.getGson().fromJson(backend.accounts.view(backend.accounts.byId(calleeId)), Provider.class);
        Activity form = open(CreateDocToDocCallActivity.class, CreateDocToDocCallActivity.Companion.createIntent(home, callee));
        EditText who = form.findViewById(ViewIds.who_edt);
        who.setText("");
        form.findViewById(ViewIds.next_btn).performClick();
        // An empty subject is refused before any request is sent.
        assertEquals(form.getString(R.string.subject_required), dialogMessage(form));
        dismissDialogs(form);

        who.setText("Myself");
        form.findViewById(ViewIds.next_btn).performClick();
        // The calling screen has been started but not yet opened; the clock is paused before
        // next() opens it.
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        // the calling screen's animation restarts at its end: its frames wait for the clock from
        // here on, and so does a layout pass then pending, which holds back the main looper's
        // other messages (a reply's callback) until waitWithFrames moves the clock
        ShadowChoreographer.setPaused(true);
        Activity calling = next(form);
        assertTrue(calling instanceof InstantCallCallerActivity);
        // The callee's socket learns of the targeted request once it has been created.
        waitUntil(() -> calleeSees.stream().anyMatch(e -> e.startsWith("doctor_targeted_call_request_started")));
        JSONObject request = new JSONObject(calleeSees.get(calleeSees.size() - 1).split(" ", 2)[1]);
        assertEquals("Test doctor", request.getJSONObject("caller").getString("full_name"));

        // the callee's incoming call screen takes it over REST
        AppointmentsTest.api("POST", "/api/v5/doctor/doctor_requests/" + request.getLong("id") + "/accept.json?user_token="
                + calleeToken, null, "");
        Intent[] video = new Intent[1];
        // The calling screen is polled with frame-by-frame clock steps, because with the paused
        // choreographer a plain idle would never run the reply's callback.
        waitWithFrames(() -> (video[0] = shadowOf(calling).getNextStartedActivity()) != null);
        assertEquals(VideoCallActivity.class.getName(), video[0].getComponent().getClassName());
        assertTrue(video[0].getLongExtra("X_VIDEO_CALL_ID", 0) > 0);

        // the call is with the one called, and its chat carries a message each way
        Activity call = open(VideoCallActivity.class, video[0]);
        // Shows the name set on the callee's profile at the start of the test.
        assertEquals("Dr Callee", ((TextView) call.findViewById(R.id.name)).getText().toString());
        call.findViewById(R.id.action_message).performClick();
        View chat = call.findViewById(R.id.content_frame);
        ((EditText) chat.findViewById(R.id.input)).setText("Can you see the scan?");
        // performClick works on hidden views too, so the assertion makes sure the send button is
        // really offered once text is typed.
        assertTrue(chat.findViewById(R.id.action_message).isShown());
        chat.findViewById(R.id.action_message).performClick();
        waitWithFrames(() -> calleeSees.stream().anyMatch(e -> e.startsWith("new_message") && e.contains("Can you see the scan?")));
        // Replies as the callee to the caller's id from the request, through the messaging API.
        ConversationsTest.send("c3-callee@example.com", request.getJSONObject("caller").getLong("id"), "Yes, clearly");
        waitWithFrames(() -> ConversationsTest.shown(chat.findViewById(R.id.messages)).contains("Yes, clearly"));
    }

    @Test
    public void videoCallSessionRunsFromStartToComplete() throws Exception {
        List<String> doctorSees = otherDevice("c5-doctor@example.com", "doctor");
        Activity call = patientInVideoCall("c5", doctorSees);
        TextView status = call.findViewById(R.id.status_txt);
        waitUntil(() -> call.getString(R.string.screens_connected).contentEquals(status.getText()));

        // the vitals panel, with no band paired, offers to pair one
        call.findViewById(R.id.action_health_data).performClick();
        // Looked up inside the panel, because the call screen has its own status_txt for the
        // connection.
        TextView bandStatus = call.findViewById(R.id.content_frame).findViewById(R.id.status_txt);
        assertEquals(call.getString(R.string.connecting_device_failed), bandStatus.getText().toString());
        // With no band paired, the panel offers to pair one.
        assertEquals(call.getString(R.string.pair), ((TextView) call.findViewById(R.id.pair_setting_txt)).getText().toString());

        call.findViewById(R.id.action_end_call).performClick();
        // Ending the call moves the patient to the appointments screen, and the doctor's device
        // gets finishSession.
        assertEquals(AppointmentsActivity.class.getName(), waitForScreen(call).getComponent().getClassName());
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("finishSession")));
        assertTrue(call.isFinishing());
    }

    @Test
    public void patientsBandReadingsSharedInTheCallReachTheDoctor() throws Exception {
        List<String> doctorSees = otherDevice("c5b-doctor@example.com", "doctor");
        WearableTest.phone(true);
        // Current time in seconds, rounded down to a 900-second step; for example 1000 s becomes
        // 900, so the two records sit 30 and 15 minutes before it.
        int quarter = (int) (System.currentTimeMillis() / 1000 / 900 * 900);
        // The wait below expects the later record's values, 78 and 368, shown as 78 and 36.8.
        band = new Band("RingMD Vital", WearableTest.BAND).record(quarter - 1800, 100, 70, 364).record(quarter - 900, 100, 78, 368);
        band.advertise();
        Activity call = patientInVideoCall("c5b", doctorSees);

        // the doctor's vitals panel watches the room the call's chatroom names
        JSONObject session = new JSONObject(doctorSees.stream().filter(e -> e.startsWith("startSession")).findFirst().get().split(" ", 2)[1]);
        // Asks the realtime server to forward sensor data for the room named by the call's
        // chatroom session_id, as the doctor's panel would.
        device.emit("start_receive_sensor", AppointmentsTest.api("GET", "/api/v5/doctor/video_calls/" + session.getLong("video_call_id")
                + "/chatroom.json?user_token=" + AppointmentsTest.token("c5b-doctor@example.com"), null, "").getAsJsonObject().get("session_id").getAsString());

        // the patient's vitals panel connects the band and shows its readings
        call.findViewById(R.id.action_health_data).performClick();
        View panel = call.findViewById(R.id.content_frame);
        TextView heartRate = panel.findViewById(R.id.heart_rate_txt);
        TextView temperature = panel.findViewById(R.id.temperature_txt);
        // The band is read asynchronously after the panel opens, so the test waits for the later
        // reading to show.
        waitUntil(() -> "78".equals(heartRate.getText().toString()) && "36.8".equals(temperature.getText().toString()));
        assertEquals(call.getString(R.string.connected_device), ((TextView) panel.findViewById(R.id.status_txt)).getText().toString());

        // sharing switched on ("Yes"), the band's next readings reach the doctor's panel, which
        // shows the heart rate from steps and the temperature from distance
        RingOptionsView share = panel.findViewById(R.id.health_data_share);
        assertTrue(share.isShown());
        // the screen's frames draw the switch until it stands on "No"
        Canvas frame = new Canvas(Bitmap.createBitmap(share.getWidth(), share.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            share.draw(frame);
            return share.getSelection() == 1;
        });
        // Down and up at the same instant, at a quarter of the width and half the height: a tap on
        // that side of the switch.
        long time = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            share.dispatchTouchEvent(MotionEvent.obtain(time, time, action, share.getWidth() / 4f, share.getHeight() / 2f, 0));
        }
        // Only an average that carries the 78 heart rate counts; earlier averages sent before
        // sharing changed are ignored.
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("sensor_average_received") && e.contains("\"heart_rate\":78")));
        JSONObject vitals = new JSONObject(doctorSees.stream().filter(e -> e.startsWith("sensor_average_received")
                && e.contains("\"heart_rate\":78")).findFirst().get().split(" ", 2)[1]);
        assertEquals(78, vitals.getInt("steps"));
        // The temperature rides in distance, compared within 0.01.
        assertEquals(36.8, vitals.getDouble("distance"), 0.01);
    }

    @Test
    public void callLeftOpenIsOfferedAgainAndDecliningItEndsItForBoth() throws Exception {
        List<String> doctorSees = otherDevice("c5x-doctor@example.com", "doctor");
        Activity call = patientInVideoCall("c5x", doctorSees);
        // Back leaves the screen without ending the call, so the session is still open on the
        // backend.
        call.onBackPressed();

        // the app opened again offers to resume the call; the patient declines
        FragmentActivity home = (FragmentActivity) launch();
        // The resume dialog shows once the app has checked for an open call, so the test waits for
        // its fragment.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("BaseRingDialog_video_call_resume") != null);
        home.getSupportFragmentManager().findFragmentByTag("BaseRingDialog_video_call_resume").getView()
                .findViewById(R.id.dlg_btn_negative).performClick();
        // Declining ends the session for the doctor as well.
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("finishSession")));

        // the ended call can't be joined again
        Activity again = open(VideoCallActivity.class, call.getIntent());
        // dialogMessage returns null until the dialog is up, so the wait simply tries again.
        waitUntil(() -> "The call has already ended".equals(dialogMessage(again)));
    }

    // --- helpers

    /** The patient's instant call taken by the doctor's device: the video call screen, its session started. */
    private Activity patientInVideoCall(String name, List<String> doctorSees) throws Exception {
        Activity caller = patientCalls(name);
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("instant_call_request_started")));
        // Takes the request from the last recorded event, as the instant call test does.
        JSONObject request = new JSONObject(doctorSees.get(doctorSees.size() - 1).split(" ", 2)[1]);
        device.emit("instant_call_accept_request", request.getLong("id"));
        // Accepting moves the caller's screen to the video call, which follow opens.
        Activity call = follow(caller);
        // The call counts as started once the doctor's device has seen startSession.
        waitUntil(() -> doctorSees.stream().anyMatch(e -> e.startsWith("startSession")));
        return call;
    }

    /** A doctor (approved, with a speciality, else sent to complete the profile) signed in on this device, on the home screen. */
    /** The doctor's home, once the availability switch has made the doctor available. */
    private static Activity availableDoctor(String name) throws Exception {
        // A doctor account that is already signed in and approved, on the home screen.
        Activity home = signedInDoctor(name);
        long doctorId = AppointmentsTest.signIn(name + "-doctor@example.com").get("id").getAsLong();
        RealtimeEventManager realtime = RealtimeEventManager.getInstance(home);
        // the availability switch, once the server has told the doctor's status
        waitUntil(() -> {
            realtime.updateSubscription(2);
            return backend.accounts.byId(doctorId).online;
        });
        return home;
    }

    private static Activity signedInDoctor(String name) throws Exception {
        signUp("doctor", name + "-doctor@example.com", "secret1");
        long doctorId = AppointmentsTest.signIn(name + "-doctor@example.com").get("id").getAsLong();
        // Approved, with a speciality and no pending info update, the doctor lands on home instead
        // of a profile form.
        backend.accounts.approve(doctorId);
        backend.accounts.byId(doctorId).profile.add("specialities",
                com.google.gson.JsonParser.parseString("[{\"id\":1,\"name\":\"General practice\"}]"));
        backend.accounts.byId(doctorId).user.addProperty("need_to_update_user_info", false);
        return follow(StartTest.logIn(name + "-doctor@example.com", "secret1"));
    }

    /** A patient from Ireland, signed in (the test's band paired on the band page), on the instant call's symptom screen. */
    private static Activity patientOnSymptoms(String name) throws Exception {
        signUp("patient", name + "-patient@example.com", "secret1");
        long id = AppointmentsTest.signIn(name + "-patient@example.com").get("id").getAsLong();
        JsonObject ireland = new JsonObject();
        ireland.addProperty("id", 372);
        ireland.addProperty("code", "IE");
        ireland.addProperty("name", "Ireland");
        backend.accounts.byId(id).user.add("country", ireland);
        // The saved card that PaymentsTest.payWithSavedCard picks at checkout.
        backend.payments.addCard(id, "Card Holder", "4242", 12, 2030);
        Activity home = follow(StartTest.logIn(name + "-patient@example.com", "secret1"));
        // With a test band set, it is paired and synced from the drawer before the call starts, so
        // the call's vitals panel can find it.
        if (band != null) {
            Activity profile = WearableTest.pairFromDrawer(home);
            TextView status = profile.findViewById(R.id.status_txt);
            waitUntil(() -> profile.getString(R.string.synced).contentEquals(status.getText()));
        }
        // The extra makes the call screen open the symptom form first.
        return open(InstantCallCallerActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                InstantCallCallerActivity.class).putExtra("X_STARTING_SYMPTOM_SCREEN", true));
    }

    /** The patient describes the symptoms, pays on the checkout the app opens, and waits for a doctor. */
    private static Activity patientCalls(String name) throws Exception {
        // The symptom form filled in for the patient themselves.
        return patientCalls(name, symptoms -> ((EditText) symptoms.findViewById(ViewIds.who_edt)).setText("Myself"));
    }

    /** The same, for the person the form names. */
    private static Activity patientCalls(String name, java.util.function.Consumer<Activity> who) throws Exception {
        Activity caller = patientOnSymptoms(name);
        // Peeked, not taken, so the intent stays available for receiveResult, which matches the
        // result to this request.
        Intent symptomsIntent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        Activity symptoms = next(caller);
        who.accept(symptoms);
        ((EditText) symptoms.findViewById(R.id.reason_edt)).setText("I have a cough");
        // the call modes come with the working-hours check
        TextView next = symptoms.findViewById(R.id.next_btn);
        // Call now only shows once the working-hours check has returned and found the time inside
        // working hours.
        waitUntil(() -> symptoms.getString(R.string.call_now).contentEquals(next.getText()));
        next.performClick();
        waitUntil(symptoms::isFinishing);
        // Hands the form's result back to the calling screen by hand; without it the caller would
        // never move on to checkout.
        shadowOf(caller).receiveResult(symptomsIntent, shadowOf(symptoms).getResultCode(), shadowOf(symptoms).getResultIntent());
        Activity checkout = next(caller);
        assertTrue(checkout instanceof PaymentActivity);
        // billing answers unpaid unless the test marks the order paid
        backend.payments.markLatestPaid();
        checkout.findViewById(R.id.confirm_btn).performClick();
        PaymentsTest.payWithSavedCard(checkout);
        // Returns from checkout to the calling screen, which then shows the hang-up button while
        // it waits for a doctor.
        PaymentsTest.back(checkout, caller);
        waitUntil(() -> caller.findViewById(R.id.btn_hangup) != null);
        return caller;
    }

    /** Another device signed in as a new account of the role, its realtime events as "event json". */
    private List<String> otherDevice(String email, String role) throws Exception {
        signUp(role, email, "secret1");
        JsonObject user = AppointmentsTest.signIn(email);
        backend.accounts.approve(user.get("id").getAsLong());
        // Socket callbacks add events on the client's own threads while the test reads them, so
        // the list must allow concurrent use.
        List<String> events = new CopyOnWriteArrayList<>();
        device = IO.socket(backend.realtimeUrl());
        // The handshake is chained: authenticate on connect, subscribe once authenticated, and
        // note "subscribed" once the server confirms.
        device.on(Socket.EVENT_CONNECT, args -> {
            try {
                device.emit("authenticate", new JSONObject().put("token", user.get("jwt_token").getAsString()));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        device.on("authenticated", args -> device.emit("subscribe"));
        device.on("subscribed", args -> events.add("subscribed"));
        for (String event : new String[] {"instant_call_request_started", "instant_call_request_released",
                "instant_call_request_accepted", "instant_call_request_cancelled",
                "doctor_targeted_call_request_started", "doctor_targeted_call_request_accepted", "startSession", "finishSession", "new_message", "sensor_average_received"}) {
            // Each listener records the event name with its first argument, for example
            // "startSession {json}".
            device.on(event, args -> events.add(event + " " + args[0]));
        }
        device.connect();
        waitUntil(() -> events.contains("subscribed"));
        // Clearing drops "subscribed", so the list holds only call events and the last entry is
        // the newest event.
        events.clear();
        return events;
    }

    /** As waitUntil, for screens that animate without end: the clock moves a frame at a time. */
    private static void waitWithFrames(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds, each moving the clock 16 ms and sleeping 50 ms: about 9.6 s of app
        // time in about 30 s of real time before it fails.
        for (int i = 0; i < 600; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Intent waitForScreen(android.content.ContextWrapper from) throws InterruptedException {
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call finds the next screen
        // that was started.
        waitUntil(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        return found[0];
    }

    private static String dialogMessage(Activity screen) {
        // Idles first, so a dialog that has just been shown is attached and has its view.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseRingDialog && f.getView() != null) {
                return ((TextView) f.getView().findViewById(R.id.dlg_msg)).getText().toString();
            }
        }
        // Null when no dialog has a view yet.
        return null;
    }

    private static void dismissDialogs(Activity screen) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseRingDialog) {
                ((BaseRingDialog) f).dismissAllowingStateLoss();
            }
        }
        // Idles so the dismissal has finished before the test's next click.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
