/*
 * Robolectric tests of the appointment screens for patients, doctors and practitioners: the tab
 * lists, a request's details, joining and rating a video call, booking a clinic visit, rejecting a
 * request, and writing and reading a consultation report. Each test first builds its situation on
 * the backend with the static helpers. These sign up NAME-patient and NAME-doctor accounts,
 * approve the doctor, and post requests and appointments through api. The test then logs in
 * through the app and walks its screens. Results are checked on screen, from toasts and tagged
 * dialogs, and by reading the request back from the backend. tabList, rowText and wholeWords reach
 * into a tab's RecyclerView, force a layout and check each row's text.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.callrequest.PatientApptDetailActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.AddRejectReasonActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;

import androidx.fragment.app.FragmentActivity;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

import com.velnevio.ringmd.customview.MedicationEditView;
import com.velnevio.ringmd.customview.dosefrequency.DoseFrequencyInputView;
import com.velnevio.ringmd.screens.callrequest.ConsultationDetailActivity;
import com.velnevio.ringmd.screens.callrequest.InputAppointmentResultActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Scheduling;


public class AppointmentsTest extends AppTestSupport {

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void patientSeesScheduledAndCompletedTabs() throws Exception {
        // ids holds {request id, doctor id}; the second entry is used to address the doctor below.
        long[] ids = patientRequestsDoctor("list", "Headache");
        schedule(ids, "2031-03-04T10:00:00Z");
        String patient = token("list-patient@example.com");
        // A second request to the same doctor, never scheduled; the scheduled tab is expected to
        // list both it and the scheduled one.
        api("POST", "/api/v5/patient/requests.json", patient, "{\"request\":{\"reason\":\"Cough\",\"receiver_id\":" + ids[1] + "}}");

        Activity list = appointments("list-patient@example.com");
        RecyclerView scheduled = tabList(list, AppointmentsActivity.scheduledTab);
        // The adapter is set only once the list has loaded, so both its presence and its count are
        // polled.
        waitUntil(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() == 2);
        // both rows show on the screen, one below the other, with whole words
        waitUntil(() -> scheduled.getChildCount() > 0 && !scheduled.isLayoutRequested());
        assertEquals(2, scheduled.getChildCount());
        // The second row's bottom edge lies within the list's height, so both rows fit on screen
        // at once.
        assertTrue(scheduled.getChildAt(1).getBottom() <= scheduled.getHeight());
        for (int i = 0; i < 2; i++) {
            wholeWords(scheduled.getChildAt(i), R.id.name, R.id.description);
        }
        // The name shown is the doctor's full_name that signUp gave, "Test " plus the role.
        assertEquals("Test doctor", rowText(scheduled, 0, R.id.name));
        RecyclerView completed = tabList(list, AppointmentsActivity.completedTab);
        waitUntil(() -> completed.getAdapter() != null);
        // Nothing has been completed, so this tab is empty.
        assertEquals(0, completed.getAdapter().getItemCount());
    }

    @Test
    public void patientOpensAppointmentDetails() throws Exception {
        schedule(patientRequestsDoctor("detail", "Back pain"), "2031-03-04T10:00:00Z");
        Activity list = appointments("detail-patient@example.com");
        RecyclerView scheduled = tabList(list, AppointmentsActivity.scheduledTab);
        waitUntil(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() == 1);
        // Called for its side effect: rowText measures and lays out the list, so child 0 exists
        // before it is clicked.
        rowText(scheduled, 0, R.id.name);
        scheduled.getChildAt(0).performClick();

        // The row's click starts the details at once, so next suffices without waiting.
        Activity detail = next(list);
        assertTrue(detail instanceof PatientApptDetailActivity);
        TextView reason = detail.findViewById(R.id.reason_value);
        waitUntil(() -> reason.getText().length() > 0);
        assertEquals("Back pain", reason.getText().toString());
        assertEquals("Test doctor", ((TextView) detail.findViewById(R.id.name_value)).getText().toString());
        // An online appointment offers the call action; the clinic visit below hides it.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.action_call).getVisibility());
    }

    /** The doctor's purchased tab names the patient who asked. */
    @Test
    public void doctorsListNamesThePatient() throws Exception {
        patientRequestsDoctor("caller", "Fever");
        // A provider's home screen is its appointments, so appointments returns it directly.
        RecyclerView purchased = tabList(appointments("caller-doctor@example.com"), AppointmentsActivity.purchasedTab);
        waitUntil(() -> purchased.getAdapter() != null && purchased.getAdapter().getItemCount() == 1);
        assertEquals("Test patient", rowText(purchased, 0, R.id.name));
    }

    /** A package a patient bought shows on the practitioner's purchased tab. */
    @Test
    public void practitionersPurchasedTabListsThePackagesBought() throws Exception {
        signUp("patient", "pkg-patient@example.com", "secret1");
        signUp("practitioner", "pkg-practitioner@example.com", "secret1");
        // signIn returns the user's JSON, whose id is needed to approve the account and to address
        // the package.
        long practitioner = signIn("pkg-practitioner@example.com").get("id").getAsLong();
        backend.accounts.approve(practitioner);
        // The 3 reappears below as the count in the unscheduled-sessions plural.
        long pkg = backend.directory.addPackage(practitioner, "Free intro", "0", 3);
        api("POST", "/api/v5/patient/package_requests.json", token("pkg-patient@example.com"),
                "{\"package_request\":{\"package_id\":" + pkg + ",\"receiver_id\":" + practitioner + "}}");
        RecyclerView purchased = tabList(appointments("pkg-practitioner@example.com"), AppointmentsActivity.purchasedTab);
        waitUntil(() -> purchased.getAdapter() != null && purchased.getAdapter().getItemCount() == 1);
        assertEquals("Test patient", rowText(purchased, 0, R.id.name));
        assertEquals(purchased.getContext().getString(R.string.has_purchased_a_package, "Free intro"), rowText(purchased, 0, R.id.description));
        // The first 3 picks the plural form and the second fills the format, so the text matches
        // what the row should show for 3 sessions.
        assertEquals(purchased.getResources().getQuantityString(R.plurals.unscheduled_sessions_format, 3, 3), rowText(purchased, 0, R.id.type));
    }

    /**
     * The patient joins the scheduled online appointment's video call and ends it; the rating
     * asked then is needed, and kept by the backend.
     */
    @Test
    public void patientJoinsTheScheduledCallThenRatesIt() throws Exception {
        long[] ids = patientRequestsDoctor("rate", "Rash");
        schedule(ids, "2031-03-04T10:00:00Z");
        Activity list = appointments("rate-patient@example.com");
        RecyclerView scheduled = tabList(list, AppointmentsActivity.scheduledTab);
        waitUntil(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() == 1);
        rowText(scheduled, 0, R.id.name);
        scheduled.getChildAt(0).performClick();
        Activity detail = next(list);
        waitUntil(() -> ScheduleTest.loaded(detail));
        detail.findViewById(R.id.action_call).performClick();
        Activity call = next(detail);
        TextView status = call.findViewById(R.id.status_txt);
        // The call is ended only after it shows it is connected.
        waitUntil(() -> call.getString(R.string.screens_connected).contentEquals(status.getText()));
        call.findViewById(R.id.action_end_call).performClick();
        waitUntil(call::isFinishing);

        // The screen that follows the call starts the one holding the feedback dialog while open
        // brings it up, so next can take that screen straight away.
        FragmentActivity rated = (FragmentActivity) next(next(call));
        waitUntil(() -> rated.getSupportFragmentManager().findFragmentByTag("FeedbackDialog") != null);
        View dialog = rated.getSupportFragmentManager().findFragmentByTag("FeedbackDialog").getView();
        // Confirming without a score is refused with a toast, so the rating is required.
        dialog.findViewById(R.id.dlg_btn_positive).performClick();
        assertEquals(rated.getString(R.string.feedback_required_rating), ShadowToast.getTextOfLatestToast());
        ((ViewGroup) dialog.findViewById(R.id.nps_view)).getChildAt(9).performClick();
        dialog.findViewById(R.id.dlg_btn_positive).performClick();
        String patient = token("rate-patient@example.com");
        // rating returns -1 until the backend has a rating, so this polls until the submitted 9
        // arrives.
        waitUntil(() -> rating(ids[0], patient) == 9);
    }

    /** A patient books a clinic visit from the app's call shortcut, and its details are looked up and shown. */
    @Test
    public void patientBooksAClinicVisitAndSeesItsDetails() throws Exception {
        signUp("patient", "visit-patient@example.com", "secret1");
        Activity home = follow(StartTest.logIn("visit-patient@example.com", "secret1"));
        // The shortcut's intent opens the call screen, and follow takes the symptoms screen it
        // starts.
        Activity symptoms = follow(open(InstantCallCallerActivity.class, shortcut(home, R.string.instant_call)));
        ((TextView) symptoms.findViewById(app.ViewIds.who_edt)).setText("Myself");
        ((TextView) symptoms.findViewById(R.id.reason_edt)).setText("Sore knee");
        android.widget.Spinner modes = symptoms.findViewById(R.id.mode_spinner);
        String visit = symptoms.getString(R.string.schedule_a_clinic_visit);
        // The spinner's modes load later, so the test waits until its last entry is the
        // clinic-visit label before selecting it.
        waitUntil(() -> modes.getAdapter() != null && visit.equals(modes.getAdapter().getItem(modes.getCount() - 1)));
        modes.setSelection(modes.getCount() - 1);
        // Idling delivers the selection to the spinner's listener before Next is pressed.
        ShadowLooper.idleMainLooper();
        symptoms.findViewById(R.id.next_btn).performClick();
        Activity picker = follow(symptoms);
        android.widget.ListView slots = picker.findViewById(R.id.time_slots_list);
        waitUntil(() -> slots.getAdapter() != null && slots.getAdapter().getCount() > 0 && ScheduleTest.loaded(picker));
        // The first offered slot is clicked with a view built by the list's own adapter.
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        picker.findViewById(R.id.confirm_btn).performClick();
        waitUntil(picker::isFinishing);
        // The call time the picker returns is kept to build the expected message at the end.
        String time = ((com.velnevio.ringmd.datamodel.model.InstantRequest) Shadows.shadowOf(picker).getResultIntent().getParcelableExtra("X_REQUEST")).getCallTime();
        // With the picker's result, the symptoms screen books the visit and starts its details.
        returnResult(symptoms, picker);

        Activity detail = next(symptoms);
        assertTrue(detail instanceof PatientApptDetailActivity);
        TextView reason = detail.findViewById(R.id.reason_value);
        waitUntil(() -> reason.getText().length() > 0);
        assertTrue(reason.getText().toString().contains("Sore knee"));
        assertEquals(detail.getString(R.string.offline), ((TextView) detail.findViewById(R.id.type_value)).getText().toString());
        // The clinic's name and address come from the Scheduling constants the backend uses.
        assertEquals(Scheduling.CLINIC_ADDRESS, ((TextView) detail.findViewById(R.id.location_value)).getText().toString());
        // A clinic visit has no video call, so the call action is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.action_call).getVisibility());

        // the visit is upcoming on the patient's appointments
        ConversationsTest.openMenu(home, R.string.drawer_appointments);
        FragmentActivity list = (FragmentActivity) next(home);
        RecyclerView scheduled = tabList(list, AppointmentsActivity.scheduledTab);
        waitUntil(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() == 1);
        assertEquals(Scheduling.CLINIC_NAME, rowText(scheduled, 0, R.id.name));
        // no doctor has it yet: a tap tells its date and the support number
        View row = scheduled.getChildAt(0);
        assertTrue(row.isShown());
        row.performClick();
        assertEquals(list.getString(R.string.scheduled_requested_description, app.util.DateTimeUtils.formatInstantDate(list, time), "+353 1 555 0100"),
                ScheduleTest.errorShown(list));
    }

    /** The doctor rejects a request: no reason is refused on the screen, a preset reason rejects it. */
    @Test
    public void doctorRejectsWithAReason() throws Exception {
        long[] ids = patientRequestsDoctor("reject", "Fever");
        follow(StartTest.logIn("reject-doctor@example.com", "secret1"));
        // Built directly with the request id extra once the doctor is signed in, so the screen
        // acts for that doctor's session.
        Activity reject = Robolectric.buildActivity(AddRejectReasonActivity.class,
                new Intent().putExtra("X_REQUEST_ID", ids[0])).setup().get();
        // Choosing the other-reason option and submitting with nothing typed is refused with a
        // toast.
        reject.findViewById(R.id.add_other_btn).performClick();
        reject.findViewById(R.id.submit).performClick();
        assertEquals(String.format(reject.getString(R.string.please_indicate_reason_to_reject), reject.getString(R.string.appointment)),
                ShadowToast.getTextOfLatestToast());

        reject.findViewById(R.id.reason_busy).performClick();
        reject.findViewById(R.id.submit).performClick();
        waitUntil(reject::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(reject).getResultCode());
        // An empty body means no body is sent; the token goes in the query string instead.
        JsonObject request = api("GET", "/api/v5/doctor/requests/" + ids[0] + ".json?user_token=" + token("reject-doctor@example.com"), null, "").getAsJsonObject();
        assertEquals("rejected", request.get("aasm_state").getAsString());
        // The stored reason is the text of the preset the doctor tapped.
        assertEquals(reject.getString(R.string.reject_reason_busy_doctor), request.get("reject_reason").getAsString());
    }

    /** The doctor writes the report of a completed consultation (diagnosis, prescription, leave); the patient reads it back. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void doctorWritesTheReportThePatientReadsIt() throws Exception {
        // completed leaves a finished clinic visit, the state in which a report can be written.
        long[] ids = completed("report", "Sore throat");
        follow(StartTest.logIn("report-doctor@example.com", "secret1"));
        FragmentActivity detail = (FragmentActivity) open(ConsultationDetailActivity.class, new Intent().putExtra("X_REQUEST_ID", ids[0]));
        // Writing the report is possible only once the details have loaded and the action is
        // enabled.
        waitUntil(() -> ScheduleTest.loaded(detail) && detail.findViewById(R.id.action_consultation).isEnabled());
        detail.findViewById(R.id.action_consultation).performClick();

        FragmentActivity input = (FragmentActivity) next(detail);
        AutoCompleteTextView icd = input.findViewById(R.id.icd_input);
        icd.setText("upper respiratory");
        // Typing a fragment searches the ICD list; once it offers one match, the full text of that
        // match is typed so the code counts as chosen.
        waitUntil(() -> icd.getAdapter().getCount() == 1);
        icd.setText("J06.9 Acute upper respiratory infection, unspecified");
        ((TextView) input.findViewById(R.id.consultation_input)).setText("Rest and fluids");
        // Next moves from the diagnosis step to the prescription step, whose container appears
        // when that step is shown.
        Shadows.shadowOf(input).clickMenuItem(R.id.action_next);
        waitUntil(() -> input.findViewById(R.id.medications_container) != null);

        // The step starts with one empty medication row, which is filled in field by field.
        MedicationEditView row = (MedicationEditView) ((ViewGroup) input.findViewById(R.id.medications_container)).getChildAt(0);
        ((TextView) row.findViewById(R.id.amount_input)).setText("500");
        ((TextView) row.findViewById(R.id.units_input)).setText("mg");
        ((TextView) row.findViewById(R.id.dose_forms_input)).setText(input.getResources().getStringArray(R.array.dose_forms_array)[0]);
        ((TextView) row.findViewById(R.id.route_of_admin_input)).setText(input.getResources().getStringArray(R.array.route_of_admin_array)[0]);
        ((DoseFrequencyInputView) row.findViewById(R.id.dose_frequency)).addObject("Twice a day");
        ((TextView) row.findViewById(R.id.quantity_input)).setText("10");
        AutoCompleteTextView medicine = row.findViewById(R.id.medication_input);
        medicine.setText("paracetamol");
        // As with the ICD, the medicine is searched first, and then the offered name is typed in
        // full.
        waitUntil(() -> medicine.getAdapter().getCount() == 1);
        medicine.setText("Paracetamol 500mg tablets");
        // Every field of the row is filled, so the row passes its own check before Next is
        // pressed.
        assertTrue(row.isInputValid());
        Shadows.shadowOf(input).clickMenuItem(R.id.action_next);
        waitUntil(input::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(input).getResultCode());

        // the leave: start day and days are asked for before it is sent
        detail.findViewById(R.id.add_mc_btn).performClick();
        // Idling adds the dialog fragment, so it can be found by its tag.
        ShadowLooper.idleMainLooper();
        View note = detail.getSupportFragmentManager().findFragmentByTag("MCInputDialog").getView();
        note.findViewById(R.id.dlg_btn_positive).performClick();
        // Each missing field is refused in turn: first the start day, then the number of days.
        assertEquals(detail.getString(R.string.please_input_leave_start_day), ShadowToast.getTextOfLatestToast());
        note.findViewById(R.id.start_day_edt).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog day = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 here is stored as month 01 in the
        // leave_start_date checked at the end.
        day.updateDate(2031, 0, 5);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        note.findViewById(R.id.dlg_btn_positive).performClick();
        assertEquals(detail.getString(R.string.please_input_leave_days), ShadowToast.getTextOfLatestToast());
        ((TextView) note.findViewById(R.id.leave_days_edt)).setText("2");
        note.findViewById(R.id.dlg_btn_positive).performClick();
        // The dialog is removed only once the leave has been accepted.
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("MCInputDialog") == null);

        // logOut closes every screen of the doctor's session before the patient signs in on the
        // same app.
        logOut();
        // the role choice the sign-out opens: the patient starts the app anew from its launcher
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity home = follow(StartTest.logIn("report-patient@example.com", "secret1"));
        // the report's row on the patient's reports takes its content's height, with whole words, and opens the report
        ConversationsTest.openMenu(home, R.string.consultation_reports);
        Activity list = next(home);
        // The reports screen nests its list under appointments_list, like the tab lists do.
        RecyclerView reports = list.findViewById(R.id.appointments_list).findViewById(R.id.menu_items);
        waitUntil(() -> reports.getChildCount() == 1 && !reports.isLayoutRequested());
        View reportRow = reports.getChildAt(0);
        wholeWords(reportRow, R.id.name, R.id.topic);
        // The row takes at most half of the list's height, so it wraps its content instead of
        // filling the list.
        assertTrue(reportRow.getHeight() * 2 <= reports.getHeight());
        reportRow.performClick();
        Activity report = next(list);
        TextView diagnosis = report.findViewById(R.id.icd);
        waitUntil(() -> diagnosis.getText().length() > 0);
        assertEquals("J06.9 Acute upper respiratory infection, unspecified", diagnosis.getText().toString());
        assertEquals("Rest and fluids", ((TextView) report.findViewById(R.id.summary)).getText().toString());
        View prescribed = ((ViewGroup) report.findViewById(R.id.prescription_container)).getChildAt(0);
        assertEquals("Paracetamol 500mg tablets", ((TextView) prescribed.findViewById(R.id.medication_title)).getText().toString());
        assertEquals(View.VISIBLE, report.findViewById(R.id.view_mc_btn).getVisibility());
        // The certificate is read back from the backend to check the start day the picker set.
        JsonObject certificate = api("GET", "/api/v5/patient/requests/" + ids[0] + ".json?user_token=" + token("report-patient@example.com"), null, "")
                .getAsJsonObject().getAsJsonObject("medical_certificate");
        assertEquals("2031-01-05", certificate.get("leave_start_date").getAsString());
    }

    /** The report's checks after a call: a diagnosis or summary is required, an ICD must be one the search offered, a started medication must be complete. */
    @Test
    public void reportChecksItsInput() throws Exception {
        long[] ids = completed("checks", "Cough");
        follow(StartTest.logIn("checks-doctor@example.com", "secret1"));
        FragmentActivity input = (FragmentActivity) open(InputAppointmentResultActivity.class,
                new Intent().putExtra("X_REQUEST_ID", ids[0]).putExtra("X_REQUIRED", true));
        Shadows.shadowOf(input).clickMenuItem(R.id.action_next);
        // Next with neither a diagnosis nor a summary brings up dialog "a"; the helper returns its
        // message and confirms it.
        assertEquals(input.getString(R.string.diagnosis_empty_confirm_dialog), dialog(input, "a", R.id.dlg_btn_positive));

        AutoCompleteTextView icd = input.findViewById(R.id.icd_input);
        icd.setText("Influenza");
        // The ICD search runs for "Influenza", but no offer is picked; waiting for the indicator
        // to hide means the search has ended.
        waitUntil(() -> input.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        ((TextView) input.findViewById(R.id.consultation_input)).setText("Cough for a week");
        Shadows.shadowOf(input).clickMenuItem(R.id.action_next);
        // The ICD typed is not one the search offered, so a different confirmation appears;
        // confirming goes on without it.
        assertEquals(input.getString(R.string.diagnosis_confirm_dialog), dialog(input, "a", R.id.dlg_btn_positive));
        // skipping the ICD keeps the summary alone
        waitUntil(() -> input.findViewById(R.id.medications_container) != null);
        // The backend keeps the summary alone, without the unconfirmed ICD.
        assertEquals("Cough for a week", api("GET", "/api/v5/doctor/requests/" + ids[0] + ".json?user_token=" + token("checks-doctor@example.com"), null, "")
                .getAsJsonObject().get("summary_note").getAsString());

        MedicationEditView row = (MedicationEditView) ((ViewGroup) input.findViewById(R.id.medications_container)).getChildAt(0);
        ((TextView) row.findViewById(R.id.amount_input)).setText("0");
        Shadows.shadowOf(input).clickMenuItem(R.id.action_next);
        assertEquals(input.getString(R.string.prescription_confirm_dialog), dialog(input, "b", R.id.dlg_btn_negative));
        assertTrue(!input.isFinishing());
    }

    /** No shown text of the row with the ids breaks a line inside a word. */
    static void wholeWords(View row, int... ids) {
        for (int id : ids) {
            TextView view = row.findViewById(id);
            // Every line but the last is checked, and hidden views are skipped because their
            // layout tells nothing.
            for (int line = 0; view.isShown() && line < view.getLineCount() - 1; line++) {
                // The character before each line's end must be a space: "Sore throat" may break as
                // "Sore |throat" but never inside a word.
                assertEquals(view.getText().toString(), ' ', view.getText().charAt(view.getLayout().getLineEnd(line) - 1));
            }
        }
    }

    /** The message of the screen's dialog with the tag, closed by the given button. */
    static String dialog(FragmentActivity screen, String tag, int button) {
        ShadowLooper.idleMainLooper();
        // The dialog is found by the tag the screen gave it, after idling has added it.
        View dialog = screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
        String message = ((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString();
        dialog.findViewById(button).performClick();
        // Idling after the click lets the button's effect land before the caller goes on.
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** A consultation between NAME-patient@ and NAME-doctor@ that took place as a clinic visit; returns {request id, doctor id}. */
    static long[] completed(String name, String reason) throws Exception {
        long[] ids = patientRequestsDoctor(name, reason);
        String doctor = token(name + "-doctor@example.com");
        // The doctor gets a practice address first, which the offline appointment below refers to
        // by address_id.
        api("PUT", "/api/v5/doctor/doctor_profiles/" + ids[1] + ".json?user_token=" + doctor, null,
                "{\"doctor_profile\":{\"practice_addresses\":[{\"name\":\"Clinic\",\"address\":\"1 Main St\"}]}}");
        // The offline appointment uses a call time in the past, so it can be completed at once.
        long appt = api("POST", "/api/v5/doctor/offline_appointments.json?user_token=" + doctor, null,
                "{\"offline_appointment\":{\"request_id\":" + ids[0] + ",\"accepted_call_time\":\"2020-01-01T10:00:00Z\",\"address_id\":1}}")
                .getAsJsonObject().get("id").getAsLong();
        api("POST", "/api/v5/doctor/offline_appointments/" + appt + "/complete.json?user_token=" + doctor, null, "{}");
        return ids;
    }

    static int rating(long request, String token) {
        try {
            JsonObject json = request("GET", "/api/v5/patient/requests/" + request + ".json?user_token=" + token, null).getAsJsonObject();
            // -1 stands for no rating yet, so a poll can tell it apart from any real score.
            return json.has("rating") ? json.get("rating").getAsInt() : -1;
        } catch (Exception e) {
            // Wrapped as an unchecked error so rating can be called from a BooleanSupplier lambda,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    // --- helpers: the other devices' calls, and the screens

    /** A patient and an approved doctor (emails NAME-patient@ / NAME-doctor@); returns {request id, doctor id}. */
    static long[] patientRequestsDoctor(String name, String reason) throws Exception {
        signUp("patient", name + "-patient@example.com", "secret1");
        signUp("doctor", name + "-doctor@example.com", "secret1");
        // The doctor signs in once to learn its id, which approval and the patient's request both
        // need.
        long doctorId = signIn(name + "-doctor@example.com").get("id").getAsLong();
        backend.accounts.approve(doctorId);
        JsonObject request = api("POST", "/api/v5/patient/requests.json", token(name + "-patient@example.com"),
                "{\"request\":{\"reason\":\"" + reason + "\",\"receiver_id\":" + doctorId + "}}").getAsJsonObject();
        return new long[] {request.get("id").getAsLong(), doctorId};
    }

    /** The doctor's device schedules an online appointment for the request. */
    static void schedule(long[] ids, String time) throws Exception {
        // The doctor's email is read from the backend's account record to get a fresh token for
        // it.
        String doctor = token(backend.accounts.byId(ids[1]).user.get("email").getAsString());
        api("POST", "/api/v5/doctor/assigned_appointments.json?user_token=" + doctor, null,
                "{\"assigned_appointment\":{\"request_id\":" + ids[0] + ",\"accepted_call_time\":\"" + time + "\"}}");
    }

    static JsonObject signIn(String email) throws Exception {
        // Every test account uses the password "secret1", which is fixed here.
        return api("POST", "/api/v5.1/public/users/sign_in.json", null,
                "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\"}}").getAsJsonObject();
    }

    static String token(String email) throws Exception {
        return signIn(email).get("authentication_token").getAsString();
    }

    static JsonElement api(String method, String path, String token, String body) throws Exception {
        // The token becomes the first key of the body: {"request":...} turns into
        // {"user_token":"T","request":...}. Without a body, the caller puts the token in the query
        // string.
        if (token != null && !body.isEmpty()) {
            body = body.replaceFirst("\\{", "{\"user_token\":\"" + token + "\",");
        }
        // An empty body is sent as no body at all.
        return request(method, path, body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject());
    }

    /**
     * Logs in through the app and opens Appointments as its user does: a patient from the home
     * screen's drawer; a provider's (given a specialty on their own device first, so that the app
     * counts them signed in) home is its appointments.
     */
    static Activity appointments(String email) throws Exception {
        JsonObject me = signIn(email);
        String role = me.get("role").getAsString();
        if (!"patient".equals(role)) {
            // A provider's profile is updated under its own role's path with a specialty id picked
            // by role.
            api("PUT", "/api/v5/" + role + "/doctor_profiles/" + me.get("id").getAsLong() + ".json?user_token="
                    + me.get("authentication_token").getAsString(), null,
                    "{\"doctor_profile\":{\"speciality_ids\":[" + ("doctor".equals(role) ? 4 : 8) + "]}}");
        }
        Activity home = follow(StartTest.logIn(email, "secret1"));
        if (!"patient".equals(role)) {
            // A provider's home screen is its appointments, so no drawer step is needed.
            return home;
        }
        ConversationsTest.openMenu(home, R.string.drawer_appointments);
        return next(home);
    }

    /** The screen's intent of the app's launcher shortcut with the label. */
    static Intent shortcut(Activity home, int label) {
        for (android.content.pm.ShortcutInfo shortcut : home.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts()) {
            if (home.getString(label).contentEquals(shortcut.getShortLabel())) {
                Intent[] intents = shortcut.getIntents();
                // The last intent of the shortcut's stack is the screen it opens.
                return intents[intents.length - 1];
            }
        }
        throw new AssertionError("no shortcut " + home.getString(label));
    }

    static RecyclerView tabList(Activity list, int tab) throws Exception {
        androidx.viewpager.widget.ViewPager pager = list.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        // The pager has built the page for the tab only once it has more children than the tab's
        // index.
        waitUntil(() -> pager.getChildCount() > tab);
        // the tabs' fragments, and on a home screen the drawer's
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) list).getSupportFragmentManager().getFragments()) {
            // Only the tab fragments carry tab_current; other fragments, such as the drawer's,
            // default to -1 and are passed over.
            if (f.getArguments() != null && f.getArguments().getInt("tab_current", -1) == tab) {
                return f.getView().findViewById(R.id.appointments_list).findViewById(R.id.menu_items);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    static String rowText(RecyclerView list, int row, int id) {
        // Measuring at exactly 480 by 2000 pixels and laying out makes the RecyclerView bind its
        // rows, so getChildAt finds them even if no frame has been drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
