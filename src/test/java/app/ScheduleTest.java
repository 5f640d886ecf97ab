/*
 * Walks a doctor and a patient through booking a consultation time on real screens against the
 * test backend, then reads the stored request back through the API to confirm what was saved. The
 * doctor test goes from the list to the profile to the schedule screen. It tries to schedule
 * before each required field is set, which triggers the validation errors in order, and it adds a
 * practice location on the way. The patient test has a second patient book a slot first to provoke
 * a refusal, then picks another date. Shared helpers tap the month calendar by touch, wait on
 * BaseActivity's loading counter through reflection, and read and dismiss the app's error dialog.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.customview.TimePickerDialogForceUseSpinner;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.callrequest.schedule.ScheduleAppointmentsActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** The doctor's side of appointments: scheduling a patient's request, practice locations. */
public class ScheduleTest extends AppTestSupport {

    /**
     * The patient's row on the doctor's purchased tab opens the profile, which schedules
     * that request as a clinic visit at a practice location added from the schedule screen.
     */
    @Test
    public void doctorSchedulesTheRequestAsAClinicVisit() throws Exception {
        // ids[0] is the request the patient made. It is read back from the doctor API at the end.
        long[] ids = AppointmentsTest.patientRequestsDoctor("sched", "Knee pain");
        String doctor = AppointmentsTest.token("sched-doctor@example.com");
        Activity list = AppointmentsTest.appointments("sched-doctor@example.com");
        RecyclerView requests = AppointmentsTest.tabList(list, AppointmentsActivity.purchasedTab);
        // The list fills after loading, so the test waits for exactly one row before clicking it.
        waitUntil(() -> requests.getAdapter() != null && requests.getAdapter().getItemCount() == 1);
        AppointmentsTest.rowText(requests, 0, R.id.name);
        requests.getChildAt(0).performClick();
        Activity profile = next(list);
        assertTrue(profile instanceof PatientProfileActivity);
        // The schedule menu item is clicked only once the profile's loading counter is back to
        // zero.
        waitUntil(() -> loaded(profile));
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_schedule);
        FragmentActivity schedule = (FragmentActivity) follow(profile);
        assertTrue(schedule instanceof ScheduleAppointmentsActivity);
        RecyclerView rows = schedule.findViewById(R.id.list_appointments);
        AppointmentsTest.rowText(rows, 0, R.id.name);
        View row = rows.getChildAt(0);

        // Scheduling with no time chosen must be refused with the time error first.
        schedule.findViewById(R.id.schedule_btn).performClick();
        assertEquals(schedule.getString(R.string.error_appointment_time), errorShown(schedule));

        // The date field opens a platform DatePickerDialog, whose month argument is zero-based.
        // Month 2 is therefore stored as the third month, which the accepted call time is checked
        // against at the end.
        row.findViewById(R.id.date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 2, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Rows are looked up again after each dialog so the checks see the view the list currently
        // shows.
        row = rows.getChildAt(0);
        row.findViewById(R.id.time).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialogForceUseSpinner time = (TimePickerDialogForceUseSpinner) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppointmentsTest.rowText(rows, 0, R.id.name);
        row = rows.getChildAt(0);
        // The regex cuts the text at its first whitespace, so a trailing part such as an AM/PM
        // marker is ignored. The 10:30 set above must come back unchanged.
        assertEquals("10:30", ((TextView) row.findViewById(R.id.time)).getText().toString().replaceAll("\\s.*", ""));
        // reopened on the chosen time, the picker's minute step stays on it
        row.findViewById(R.id.time).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialogForceUseSpinner) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppointmentsTest.rowText(rows, 0, R.id.name);
        row = rows.getChildAt(0);
        assertEquals("10:30", ((TextView) row.findViewById(R.id.time)).getText().toString().replaceAll("\\s.*", ""));

        // Choosing the offline type makes a location required, so the next schedule attempt fails
        // with the location error instead.
        row.findViewById(R.id.type).performClick();
        row.findViewById(R.id.type_offline).performClick();
        ShadowLooper.idleMainLooper();
        schedule.findViewById(R.id.schedule_btn).performClick();
        assertEquals(schedule.getString(R.string.error_select_location), errorShown(schedule));

        // the location list's last row adds a practice location: a title and an address are needed
        AppointmentsTest.rowText(rows, 0, R.id.name);
        // No location exists yet, so the list's last row, the add row, is also its first child.
        rows.getChildAt(0).findViewById(R.id.location).performClick();
        AppointmentsTest.rowText(rows, 0, R.id.name);
        ((RecyclerView) rows.getChildAt(0).findViewById(R.id.location_list)).getChildAt(0).performClick();
        Activity add = follow(schedule);
        ((TextView) add.findViewById(R.id.location_title)).setText("Clinic");
        // Saving with only a title is refused with a toast, not the error dialog.
        add.findViewById(R.id.save_location).performClick();
        assertEquals(add.getString(R.string.location_data_not_filled), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.address)).setText("1 Main St");
        // The add screen's loads must settle before the second save, which has both fields filled
        // and finishes the screen.
        waitUntil(() -> loaded(add));
        add.findViewById(R.id.save_location).performClick();
        waitUntil(add::isFinishing);
        // The finished add screen's result is delivered to the schedule screen, so the new
        // location appears in the row's list.
        returnResult(schedule, add);

        AppointmentsTest.rowText(rows, 0, R.id.name);
        RecyclerView locations = rows.getChildAt(0).findViewById(R.id.location_list);
        // The new location is now the list's first child, and selecting it meets the last
        // requirement for scheduling.
        locations.getChildAt(0).performClick();
        schedule.findViewById(R.id.schedule_btn).performClick();
        ShadowLooper.idleMainLooper();
        // An offline booking asks for confirmation in a dialog fragment found by its tag. Its
        // positive button submits the booking.
        View confirm = schedule.getSupportFragmentManager().findFragmentByTag("BaseRingDialog_offline_schedule_confirmation").getView();
        confirm.findViewById(R.id.dlg_btn_positive).performClick();
        waitUntil(schedule::isFinishing);
        // Delivering the schedule screen's result to the profile makes the profile finish as well.
        returnResult(profile, schedule);
        assertTrue(profile.isFinishing());

        // The backend must hold the request as accepted, as an offline session, at the location
        // named Clinic, on the picked day.
        JsonObject stored = AppointmentsTest.api("GET", "/api/v5/doctor/requests/" + ids[0] + ".json?user_token=" + doctor, null, "").getAsJsonObject();
        assertEquals("accepted", stored.get("aasm_state").getAsString());
        assertEquals("offline", stored.get("session_type").getAsString());
        assertEquals("Clinic", stored.getAsJsonObject("address").get("name").getAsString());
        assertTrue(stored.get("accepted_call_time").getAsString().startsWith("2031-03-04"));
    }

    /** A patient asks to be called later on a free slot; a slot booked meanwhile is refused and the screen stays. */
    @Test
    public void patientSchedulesACallLater() throws Exception {
        signUp("patient", "later-patient@example.com", "secret1");
        long id = AppointmentsTest.signIn("later-patient@example.com").get("id").getAsLong();
        JsonObject ireland = new JsonObject();
        ireland.addProperty("id", 372);
        ireland.addProperty("code", "IE");
        // The country is set directly on the backend's stored account before login, not through
        // the app.
        backend.accounts.byId(id).user.add("country", ireland);
        Activity home = follow(StartTest.logIn("later-patient@example.com", "secret1"));
        // The instant-call shortcut on the home screen opens the caller screen, which forwards to
        // the symptoms form.
        Activity caller = open(com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity.class,
                AppointmentsTest.shortcut(home, R.string.instant_call));
        Activity symptoms = follow(caller);
        ((TextView) symptoms.findViewById(app.ViewIds.who_edt)).setText("Myself");
        ((TextView) symptoms.findViewById(R.id.reason_edt)).setText("Sore throat");
        TextView next = symptoms.findViewById(R.id.next_btn);
        // The next button reading Call now signals the form is ready. Choosing mode 1 afterwards
        // makes the next click open the slot picker.
        waitUntil(() -> symptoms.getString(R.string.call_now).contentEquals(next.getText()));
        ((android.widget.Spinner) symptoms.findViewById(R.id.mode_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        next.performClick();
        Activity picker = follow(symptoms);
        android.widget.ListView slots = picker.findViewById(R.id.time_slots_list);
        // More than two slots are needed so that index 1 can be taken by the other patient while
        // later slots still exist.
        waitUntil(() -> slots.getAdapter() != null && slots.getAdapter().getCount() > 2 && loaded(picker));

        // another patient takes the second slot of the day first
        String other = bookedByAnotherPatient(1);
        // Position 1 selects the same slot the other patient has just booked, so the confirm below
        // must be refused.
        slots.performItemClick(slots.getAdapter().getView(1, null, slots), 1, 1);
        picker.findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> loaded(picker));
        // The refusal shows in the error dialog, and the picker stays open for another choice.
        assertEquals("The time slot is no longer available", errorShown((FragmentActivity) picker));
        assertTrue(!picker.isFinishing());

        // the patient turns to the third date offered, and books its first slot
        String third = AppointmentsTest.api("GET", "/api/v5.2/patient/schedulable_resources/SG_INSTANT_CALL_CONSULTATION/next_available_dates.json?user_token="
                + AppointmentsTest.token("later-patient@example.com"), null, "").getAsJsonObject().getAsJsonArray("available_dates").get(2).getAsString();
        // third is index 2 of available_dates, the third date offered.
        View date = picker.findViewById(R.id.date_edt);
        assertTrue(date.isShown());
        date.performClick();
        // pickDay pages the calendar forward to that date's month before tapping the day.
        pickDay((FragmentActivity) picker, java.time.LocalDate.parse(third));
        waitUntil(() -> loaded(picker));
        // The first slot of a later day is free, so this confirm succeeds and finishes the picker.
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        picker.findViewById(R.id.confirm_btn).performClick();
        waitUntil(picker::isFinishing);
        // The result intent carries the booked request. Its call time is compared as text against
        // the other patient's start, so a later time must compare greater.
        com.velnevio.ringmd.datamodel.model.InstantRequest booked = Shadows.shadowOf(picker).getResultIntent().getParcelableExtra("X_REQUEST");
        assertEquals("scheduled", booked.getState());
        assertTrue(booked.getCallTime().compareTo(other) > 0);
        // The server's accepted time must begin with the chosen date string.
        assertTrue(AppointmentsTest.api("GET", "/api/v5/patient/requests/" + booked.getId() + ".json?user_token=" + AppointmentsTest.token("later-patient@example.com"), null, "")
                .getAsJsonObject().get("accepted_call_time").getAsString().startsWith(third));
        returnResult(symptoms, picker);
        // The symptoms screen reports back that this flow was a scheduling one.
        assertTrue(Shadows.shadowOf(symptoms).getResultIntent().getBooleanExtra("IS_SCHEDULING", false));

        // the caller's screen goes on to the appointments, where the booked call is upcoming
        returnResult(caller, symptoms);
        // Given the symptoms screen's result, the caller screen opens the appointments list.
        FragmentActivity list = (FragmentActivity) next(caller);
        RecyclerView scheduled = AppointmentsTest.tabList(list, AppointmentsActivity.scheduledTab);
        waitUntil(() -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() == 1);
        // no doctor has it yet: a tap tells its date and the support number
        waitUntil(() -> scheduled.getChildCount() == 1 && scheduled.getChildAt(0).isShown());
        // Tapping the upcoming call, which no doctor has yet, shows its formatted date and a
        // support number in the error dialog.
        scheduled.getChildAt(0).performClick();
        assertEquals(list.getString(R.string.scheduled_requested_description, app.util.DateTimeUtils.formatInstantDate(list, booked.getCallTime()),
                "+353 1 555 0100"), errorShown(list));
    }

    /** In the shown date dialog, turns to the day's month and taps the day where it is drawn, then confirms. */
    static void pickDay(FragmentActivity screen, java.time.LocalDate day) throws Exception {
        // Idling first lets the date dialog fragment attach before it is looked up by its tag.
        ShadowLooper.idleMainLooper();
        View dialog = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DATE_PICKER_DIALOG"))
                .requireDialog().getWindow().getDecorView();
        com.wdullaer.materialdatetimepicker.date.MonthView month;
        // Pages forward one month at a time until the target month is on screen. The assertion
        // stops the loop if the next arrow is hidden, instead of looping forever.
        while ((month = shownMonth(dialog, day)) == null) {
            View nextMonth = dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_next_month_arrow);
            assertTrue(nextMonth.isShown());
            nextMonth.performClick();
            ShadowLooper.idleMainLooper();
        }
        // Scans the month view on a 4-pixel grid until a point maps to the target day. It then
        // taps there with a down event and an up event 50 ms apart.
        for (int y = 0; y < month.getHeight(); y += 4) {
            for (int x = 0; x < month.getWidth(); x += 4) {
                if (month.getDayFromLocation(x, y) == day.getDayOfMonth()) {
                    long now = android.os.SystemClock.uptimeMillis();
                    month.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                    month.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                    ShadowLooper.idleMainLooper();
                    // After the tap registers, OK confirms the day and the helper returns.
                    dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        // Reached only if no grid point in the shown month maps to the day.
        throw new AssertionError("no day " + day);
    }

    /**
     * Depth-first search for a MonthView that shows the wanted year and month and is visible.
     * Visibility is checked too, because a view with a matching month alone may not be on screen.
     */
    private static com.wdullaer.materialdatetimepicker.date.MonthView shownMonth(View view, java.time.LocalDate day) {
        if (view instanceof com.wdullaer.materialdatetimepicker.date.MonthView) {
            com.wdullaer.materialdatetimepicker.date.MonthView month = (com.wdullaer.materialdatetimepicker.date.MonthView) view;
            boolean onScreen = month.isShown() && month.getGlobalVisibleRect(new android.graphics.Rect());
            // MonthView months are zero-based, so a LocalDate month value of 3 matches getMonth()
            // == 2.
            return onScreen && month.getYear() == day.getYear() && month.getMonth() == day.getMonthValue() - 1 ? month : null;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                com.wdullaer.materialdatetimepicker.date.MonthView month = shownMonth(((android.view.ViewGroup) view).getChildAt(i), day);
                if (month != null) {
                    return month;
                }
            }
        }
        return null;
    }

    /** Another patient's device books a call back on the slot at the index of the first free day; returns its start. */
    static String bookedByAnotherPatient(int index) throws Exception {
        // A separate patient with its own token, so the booking does not belong to the patient
        // under test.
        signUp("patient", "early-patient@example.com", "secret1");
        String token = AppointmentsTest.token("early-patient@example.com");
        String resource = "/api/v5.2/patient/schedulable_resources/SG_INSTANT_CALL_CONSULTATION/";
        // Takes the first available date (index 0), then the slot at the given index in that day's
        // slot list.
        String day = AppointmentsTest.api("GET", resource + "next_available_dates.json?user_token=" + token, null, "")
                .getAsJsonObject().getAsJsonArray("available_dates").get(0).getAsString();
        String start = AppointmentsTest.api("GET", resource + "available_slots.json?date=" + day + "&user_token=" + token, null, "")
                .getAsJsonArray().get(index).getAsJsonObject().get("start_time").getAsString();
        // A call back needs an instant request first. The request id returned by this POST is then
        // given the slot's start time.
        long request = AppointmentsTest.api("POST", "/api/v5/patient/instant_requests.json", token,
                "{\"instant_request\":{\"reason\":\"Cold\"}}").getAsJsonObject().get("id").getAsLong();
        AppointmentsTest.api("POST", "/api/v5.2/patient/instant_requests/" + request + "/request_call_back.json", token,
                "{\"call_time\":\"" + start + "\"}");
        return start;
    }

    /** The screen's loading indicator is down: what it loaded has arrived. */
    static boolean loaded(Activity screen) {
        try {
            // Reads BaseActivity's private loadingCount by reflection, where zero means no load is
            // outstanding. A missing field fails the test with an AssertionError rather than
            // returning false, so waitUntil does not spin.
            java.lang.reflect.Field count = com.velnevio.ringmd.screens.base.BaseActivity.class.getDeclaredField("loadingCount");
            count.setAccessible(true);
            return count.getInt(screen) == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The error dialog's message, dismissed once read. */
    static String errorShown(FragmentActivity screen) {
        // Idling lets the dialog fragment attach before it is looked up by its fixed tag. Clicking
        // the positive button dismisses it, so a later call finds the next dialog rather than this
        // one.
        ShadowLooper.idleMainLooper();
        View dialog = screen.getSupportFragmentManager().findFragmentByTag("BaseRingDialog_err_null").getView();
        String message = ((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString();
        dialog.findViewById(R.id.dlg_btn_positive).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }
}
