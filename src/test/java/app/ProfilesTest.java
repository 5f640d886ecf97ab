/*
 * Robolectric tests cover the doctor and patient profile editors against the stub backend. Doctors
 * are created through the REST API by doctor(). The app then logs in and opens
 * EditDoctorProfileActivity, whose ViewPager tabs are list fragments; page, clickRow, dialog and
 * type drive the add-row dialogs each tab opens in its child fragment manager. After Done each
 * test reads the profile back with request and compares the fields. The helpers are
 * package-visible so other tests reuse them. The main looper is idled after most steps because
 * pager pages and dialogs are committed asynchronously.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import app.cache.AppCache;
import app.util.IntentUtils;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.service.UploadService;
import com.velnevio.ringmd.screens.doctorprofile.MissingDocumentsActivity;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.patientprofile.ClientsActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.HealthProfileActivity;
import com.velnevio.ringmd.screens.doctorprofile.EditDoctorProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProfilesTest extends AppTestSupport {

    @Test
    public void doctorEditsEducationAwardsAndReadsThemBack() throws Exception {
        // Speciality id 1 is set so the save passes the specialty-required check that an empty
        // profile fails.
        JsonObject doctor = doctor(1);
        Activity edit = editProfile(doctor);
        // Tab 1 holds education rows and tab 2 the other rows; page selects and idles before
        // returning the tab.
        Fragment education = page(edit, 1);
        clickRow(education, edit.getString(R.string.add_affiliation));
        type(dialog(education), "Beaumont Hospital");
        Fragment other = page(edit, 2);
        clickRow(other, edit.getString(R.string.add_award));
        type(dialog(other), "Best Doctor 2020");
        clickRow(other, edit.getString(R.string.add_practice_address));
        // The practice address dialog has two named fields, so it is filled by id instead of
        // through type.
        DialogFragment address = dialog(other);
        ((EditText) address.getView().findViewById(R.id.name)).setText("Main Clinic");
        ((EditText) address.getView().findViewById(R.id.address)).setText("1 Grafton Street, Dublin");
        address.getView().findViewById(R.id.dlg_btn_positive).performClick();
        // Idling lets the address dialog dismiss, so the next dialog lookup returns the new one,
        // not this one.
        ShadowLooper.idleMainLooper();
        clickRow(other, edit.getString(R.string.add_youtube_link));
        DialogFragment video = dialog(other);
        // a link that names no YouTube video is refused and the dialog stays
        type(video, "https://example.com/watch?v=abc");
        assertEquals(edit.getString(R.string.error_invalid_youtube_link), ShadowToast.getTextOfLatestToast());
        // The refused link leaves the same dialog open, so the same instance is typed into again.
        type(video, "https://youtu.be/dQw4w9WgXcQ");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitUntil(edit::isFinishing);

        JsonObject saved = request("GET", "/api/v5/doctor/doctor_profiles/" + doctor.get("id").getAsLong()
                + ".json?user_token=" + doctor.get("authentication_token").getAsString(), null).getAsJsonObject();
        assertEquals("Beaumont Hospital", saved.getAsJsonArray("affiliations").get(0).getAsString());
        assertEquals("Best Doctor 2020", saved.getAsJsonArray("awards").get(0).getAsString());
        JsonObject practice = saved.getAsJsonArray("practice_addresses").get(0).getAsJsonObject();
        assertEquals("Main Clinic", practice.get("name").getAsString());
        // The typed address is stored under address2.
        assertEquals("1 Grafton Street, Dublin", practice.get("address2").getAsString());
        assertEquals("https://youtu.be/dQw4w9WgXcQ", saved.get("video_url").getAsString());
        // the profile editor shows the saved link again
        Activity again = open(EditDoctorProfileActivity.class, new Intent(edit, EditDoctorProfileActivity.class));
        waitUntil(() -> ((ViewPager) again.findViewById(R.id.pager)).getAdapter() != null);
        ShadowLooper.idleMainLooper();
        Fragment reopened = page(again, 2);
        clickRow(reopened, "https://youtu.be/dQw4w9WgXcQ");
        assertEquals("https://youtu.be/dQw4w9WgXcQ", field(dialog(reopened).getView(), EditText.class).getText().toString());
    }

    @Test
    public void doctorWithoutDocumentsIsAskedForThemAndUploadsTheLicence() throws Exception {
        JsonObject doctor = doctor(1);
        follow(StartTest.logIn(doctor.get("email").getAsString(), "secret1"));
        // an instant call opens the provider's call screen, which needs an approved account
        Activity call = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("X_CONTENT_TYPE", 29));
        Activity missing = next(call);
        assertTrue(missing instanceof MissingDocumentsActivity);
        // The message names the feature that was asked for, formatted from the instant ring
        // string.
        assertEquals(missing.getString(R.string.screens_missing_documents, missing.getString(R.string.drawer_instant_ring)),
                ((TextView) missing.findViewById(R.id.message)).getText().toString());
        missing.findViewById(R.id.btn_next).performClick();
        Activity edit = next(missing);
        waitUntil(() -> ((ViewPager) edit.findViewById(R.id.pager)).getAdapter() != null);
        ShadowLooper.idleMainLooper();

        Application app = ApplicationProvider.getApplicationContext();
        // Registers a handler for the exact intent createPdfPickIntent builds, so the PDF button
        // finds an app to start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "files.app";
        files.activityInfo.name = "files.app.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(IntentUtils.createPdfPickIntent(), files);
        Fragment general = page(edit, 0);
        // The licence row shows select_photo_dlg in the general tab's child manager; its PDF
        // button starts the file pick.
        general.getView().findViewById(R.id.upload_license_container).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) general.getChildFragmentManager().findFragmentByTag("select_photo_dlg")).getView()
                .findViewById(R.id.btn_pdf).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picked file is 3000 bytes long, a size checked against the stored upload at the end.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ConversationsTest.file("licence.pdf", 3000))));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitUntil(edit::isFinishing);

        // the saved profile starts the licence's upload
        UploadService upload = Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(upload).isStoppedBySelf());
        JsonObject saved = request("GET", "/api/v5/doctor/doctor_profiles/" + doctor.get("id").getAsLong()
                + ".json?user_token=" + doctor.get("authentication_token").getAsString(), null).getAsJsonObject();
        // The last path segment names the stored file; the cached current user must also hold the
        // same licence path.
        String path = saved.getAsJsonObject("verification_documents").getAsJsonObject("license").get("path").getAsString();
        assertEquals(3000, backend.uploads.file(path.substring(path.lastIndexOf('/') + 1)).length);
        assertEquals(path, ((Provider) AppCache.getInstance(app).getCurrentUser()).getVerificationDocuments().getLicense().getPath());
    }

    @Test
    public void profileEditChecksSpecialtyWebsiteSchoolYearAndHospital() throws Exception {
        // No speciality ids are given, so the profile starts without a specialty.
        JsonObject doctor = doctor();
        Activity edit = editProfile(doctor);
        // no specialty: nothing is sent
        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertEquals(edit.getString(R.string.error_specialty_required), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());

        Fragment general = page(edit, 0);
        // The icon is tapped around the text entry, and the second tap checks the text: "not a
        // url" draws the URL error.
        general.getView().findViewById(R.id.website_img).performClick();
        ((EditText) general.getView().findViewById(R.id.website_edt)).setText("not a url");
        general.getView().findViewById(R.id.website_img).performClick();
        assertEquals(edit.getString(R.string.error_invalid_provider_url), ShadowToast.getTextOfLatestToast());

        Fragment education = page(edit, 1);
        clickRow(education, edit.getString(R.string.add_medical_school));
        DialogFragment school = dialog(education);
        // the medical schools arrive from the backend
        waitUntil(() -> ((AutoCompleteTextView) school.getView().findViewById(R.id.autoCompleteSchool)).getAdapter() != null);
        // An empty school warns first; a school with no year picked warns about the year; after a
        // year is selected the same school closes the dialog.
        type(school, "");
        assertEquals(edit.getString(R.string.warning_school_missing), ShadowToast.getTextOfLatestToast());
        type(school, "King's College London");
        assertEquals(edit.getString(R.string.warning_year_missing), ShadowToast.getTextOfLatestToast());
        ((Spinner) school.getView().findViewById(R.id.spinner_year)).setSelection(90);
        type(school, "King's College London");
        waitUntil(() -> education.getChildFragmentManager().getFragments().isEmpty());

        // The residency dialog refuses an empty hospital with its own warning.
        clickRow(education, edit.getString(R.string.add_residency));
        type(dialog(education), "");
        assertEquals(edit.getString(R.string.warning_hospital_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void patientSavesHealthProfileAndReadsItBack() throws Exception {
        DirectoryTest.signInPatient();
        // a spinner tells its listener only of a changed selection, as on a device (the form's
        // height unit listener sets the spinner again)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            saveHealthProfile();
        } finally {
            // Clearing in finally keeps the setting from reaching later tests, even when the save
            // fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private void saveHealthProfile() throws Exception {
        Activity health = open(HealthProfileActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HealthProfileActivity.class));
        ShadowLooper.idleMainLooper();
        ((EditText) health.findViewById(R.id.edtOccupation)).setText("Teacher");
        ((EditText) health.findViewById(R.id.weight_input)).setText("70");
        ((EditText) health.findViewById(R.id.height_input)).setText("170");
        // The first fragment of the screen is taken to be the health form.
        Fragment form = ((AppCompatActivity) health).getSupportFragmentManager().getFragments().get(0);
        // Option 1 of the alcohol picker and option 2 of the smoking picker are saved as "rarely"
        // and "none", as the checks below expect.
        pick(form, R.id.alcohol_frequency, "dialog_alcohol", 1);
        pick(form, R.id.smoking_frequency, "dialog_smoking", 2);
        shadowOf(health).clickMenuItem(R.id.action_done);
        waitUntil(health::isFinishing);

        User me = SessionManager.getInstance(health).getUser();
        JsonObject saved = request("GET", "/api/v5/patient/patient_profiles/" + me.getId()
                + ".json?user_token=" + me.getAuthToken(), null).getAsJsonObject();
        JsonObject profile = saved.getAsJsonObject("profile");
        assertEquals("Teacher", profile.get("occupation").getAsString());
        assertEquals(70, profile.get("weight").getAsInt());
        assertEquals("rarely", profile.get("alcohol_use").getAsString());
        assertEquals("none", profile.get("tobacco_use").getAsString());
        // The form never touches gender, yet the saved record must hold "male".
        assertEquals("male", saved.get("gender").getAsString());
        // no birth date was picked: none is sent
        assertTrue(!saved.has("birthday") || saved.get("birthday").isJsonNull());

        // reopened and left unchanged, Back closes it
        Activity unchanged = open(HealthProfileActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HealthProfileActivity.class));
        ShadowLooper.idleMainLooper();
        // With nothing changed, Back closes the form at once.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        // the height cleared and its unit switched to feet: the stored height stays as it was
        Activity again = open(HealthProfileActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HealthProfileActivity.class));
        ShadowLooper.idleMainLooper();
        ((EditText) again.findViewById(R.id.height_input)).setText("");
        ((Spinner) again.findViewById(R.id.height_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        shadowOf(again).clickMenuItem(R.id.action_done);
        waitUntil(again::isFinishing);
        profile = request("GET", "/api/v5/patient/patient_profiles/" + me.getId()
                + ".json?user_token=" + me.getAuthToken(), null).getAsJsonObject().getAsJsonObject("profile");
        assertEquals(170, profile.get("height").getAsInt());
        assertEquals("cm", profile.get("height_unit").getAsString());
    }

    /** Opens the form's frequency picker and chooses the option. */
    static void pick(Fragment form, int row, String tag, int option) {
        // The row tap shows a DialogFragment under the given tag in the form's child manager;
        // idling commits it before the lookup and again applies the choice after OK.
        form.getView().findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
        ((NumberPicker) picker.getView().findViewById(R.id.picker)).setValue(option);
        picker.getView().findViewById(R.id.dlg_btn_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void doctorOpensAClientsHealthProfile() throws Exception {
        JsonObject doctor = doctor(1);
        // The doctor is approved so the clients screen lists the patient instead of asking for
        // documents.
        backend.accounts.approve(doctor.get("id").getAsLong());
        JsonObject patient = DirectoryTest.signUpIn("patient", "Client Patient");
        String asPatient = ".json?user_token=" + patient.get("authentication_token").getAsString();
        JsonObject health = new JsonObject();
        health.addProperty("weight", 70);
        health.addProperty("weight_unit", "kg");
        JsonObject body = new JsonObject();
        body.add("profile", health);
        // The patient stores a weight of 70 kg, which the doctor's view must show later.
        request("PUT", "/api/v5/patient/patient_profiles/" + patient.get("id").getAsLong() + asPatient, body);
        JsonObject request = new JsonObject();
        request.addProperty("receiver_id", doctor.get("id").getAsLong());
        request.addProperty("reason", "Headache");
        body = new JsonObject();
        body.add("request", request);
        // A request to this doctor makes the patient the doctor's only client, as the count of 1
        // below expects.
        request("POST", "/api/v5/patient/requests" + asPatient, body);

        Activity home = follow(StartTest.logIn(doctor.get("email").getAsString(), "secret1"));
        ConversationsTest.openMenu(home, R.string.drawer_patients);
        Activity clients = follow(home);
        assertTrue(clients instanceof ClientsActivity);
        // PullEventRecyclerView wraps the RecyclerView that actually holds the rows.
        RecyclerView list = ((PullEventRecyclerView) clients.findViewById(R.id.clients_list)).getRecyclerView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Idling lays out the rows; otherwise findViewHolderForAdapterPosition returns null.
        ShadowLooper.idleMainLooper();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Client Patient", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        Activity profile = next(clients);
        assertTrue(profile instanceof PatientProfileActivity);
        waitUntil(() -> "Client Patient".equals(DirectoryTest.title(profile)));
        ShadowLooper.idleMainLooper();
        // Weight and unit are expected as one text, "70 kg", somewhere under the content frame.
        assertTrue(texts(profile.findViewById(R.id.content_frame)).contains("70 kg"));
    }

    /**
     * Collects texts depth-first; EditText counts because it is a TextView, and a TextView's
     * children are never visited.
     */
    static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A doctor in Ireland with the given specialities, as sign-up makes one. */
    static JsonObject doctor(int... specialities) throws Exception {
        // Empty varargs send an empty speciality list, which leaves the doctor without a
        // specialty.
        JsonObject account = DirectoryTest.signUpIn("doctor", "Profile Doctor");
        JsonArray ids = new JsonArray();
        for (int s : specialities) {
            ids.add(s);
        }
        JsonObject profile = new JsonObject();
        profile.add("speciality_ids", ids);
        JsonObject body = new JsonObject();
        body.add("doctor_profile", profile);
        request("PUT", "/api/v5/doctor/doctor_profiles/" + account.get("id").getAsLong() + ".json?user_token="
                + account.get("authentication_token").getAsString(), body);
        return account;
    }

    /** Signs the doctor in and opens its professional info, loaded. */
    static Activity editProfile(JsonObject doctor) throws Exception {
        // The doctor is logged in with "secret1" before the editor opens directly; the wait and
        // idle ensure the pager's tabs exist.
        Activity home = follow(StartTest.logIn(doctor.get("email").getAsString(), "secret1"));
        Activity edit = open(EditDoctorProfileActivity.class, new Intent(home, EditDoctorProfileActivity.class));
        ViewPager pager = edit.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        ShadowLooper.idleMainLooper();
        return edit;
    }

    static Fragment page(Activity screen, int index) {
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        // Relies on the activity's fragments being exactly the pager's pages in page order, so
        // list index equals page index.
        return ((AppCompatActivity) screen).getSupportFragmentManager().getFragments().get(index);
    }

    /** Clicks the list row of the tab that shows the text. */
    static void clickRow(Fragment tab, String text) {
        // The tab's root view must be a ListView.
        ListView list = (ListView) tab.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter rather than taken from the screen, so the
            // click works only because the adapter sets listeners while building each row.
            View row = list.getAdapter().getView(i, null, list);
            TextView content = row.findViewById(R.id.content);
            if (content != null && text.contentEquals(content.getText())) {
                content.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static DialogFragment dialog(Fragment tab) throws Exception {
        waitUntil(() -> !tab.getChildFragmentManager().getFragments().isEmpty());
        ShadowLooper.idleMainLooper();
        // The tab's first child fragment is taken as the open dialog.
        return (DialogFragment) tab.getChildFragmentManager().getFragments().get(0);
    }

    /** Types into the dialog's text field and presses OK. */
    static void type(DialogFragment dialog, String text) {
        // The first EditText found depth-first gets the text, so single-field dialogs only.
        field(dialog.getView(), EditText.class).setText(text);
        dialog.getView().findViewById(R.id.dlg_btn_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first, starting with the view itself, and returns null when nothing matches.
     */
    static <T extends View> T field(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = field(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
