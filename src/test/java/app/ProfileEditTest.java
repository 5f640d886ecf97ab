/*
 * Robolectric tests drive the account screens against a stub backend and check what they show and
 * save. Each test signs up, logs in, walks from the home drawer to a profile screen, fills its
 * views and taps the Done menu item. It then checks the toast, what a freshly opened screen reads
 * back and what the backend stored. Screen-to-screen moves use helpers inherited from
 * AppTestSupport. The private helpers here find views, tap list rows and act out the gallery pick,
 * the crop and the upload service. Screens load data asynchronously, so steps wait for adapters or
 * views before acting on them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.AppCache;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.user.Patient;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.ProviderSignUpActivity;
import com.velnevio.ringmd.screens.account.BasicInformationActivity;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.account.ProfileFragment;
import com.velnevio.ringmd.service.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import stubs.backend.Accounts;

public class ProfileEditTest extends AppTestSupport {

    @Test
    public void basicInformationIsSavedAndReadBack() throws Exception {
        signUp("patient", "basic@example.com", "secret1");
        follow(StartTest.logIn("basic@example.com", "secret1"));
        Activity basic = basicInformation();
        // A name made only of a space must be refused as empty: the toast names the name field and
        // the screen stays open.
        type(basic, R.id.name_edt, " ");
        shadowOf(basic).clickMenuItem(R.id.action_done);
        assertEquals(basic.getString(R.string.error_empty, basic.getString(R.string.signup_name_hint)),
                ShadowToast.getTextOfLatestToast());

        type(basic, R.id.name_edt, "Ann Lee");
        type(basic, R.id.ic_number_edt, "S1234567A");
        type(basic, R.id.insurance_number_edt, "INS-9");
        type(basic, R.id.phone_edt, "871234567");
        // pick matches rows by their shown text, so these strings must equal the adapters' row
        // labels exactly.
        pick(basic, R.id.list_countries, "United States");
        pick(basic, R.id.list_states, "Florida");
        pick(basic, R.id.list_languages, "Français");
        pick(basic, R.id.list_currencies, "Euro");
        shadowOf(basic).clickMenuItem(R.id.action_done);
        // Saving is asynchronous, so the success toast is checked only after the screen has
        // finished itself.
        waitUntil(basic::isFinishing);
        assertEquals(basic.getString(R.string.change_update_success), ShadowToast.getTextOfLatestToast());

        // A fresh screen is opened so the values come from what was stored, not from the first
        // screen's views.
        Activity again = basicInformation();
        assertEquals("Ann Lee", text(again, R.id.name_edt));
        assertEquals("S1234567A", text(again, R.id.ic_number_edt));
        assertEquals("INS-9", text(again, R.id.insurance_number_edt));
        assertEquals("871234567", text(again, R.id.phone_edt));
        assertEquals("United States", text(again, R.id.country_value_txt));
        assertEquals("Florida", text(again, R.id.state_value_txt));
        // Picking a language adds it to the one already held rather than replacing it, so both
        // show, joined by a comma.
        assertEquals("English, Français", text(again, R.id.language_value_txt));
        assertEquals("Euro", text(again, R.id.currency_value_txt));
    }

    @Test
    public void newProviderCompletesTheProfileWithASpecialty() throws Exception {
        signUp("doctor", "newdoc@example.com", "secret1");
        Activity signIn = StartTest.logIn("newdoc@example.com", "secret1");
        // A new doctor is routed after login to ProviderSignUpActivity to complete the profile
        // before reaching home.
        Activity completion = follow(signIn);
        assertTrue(completion instanceof ProviderSignUpActivity);
        // Done with no specialty chosen only shows the required error.
        shadowOf(completion).clickMenuItem(R.id.action_done);
        assertTrue(ShadowToast.showedToast(completion.getString(R.string.error_specialty_required)));

        completion.findViewById(R.id.level1_container).performClick();
        // The level-one container opens the specialty list screen, whose adapter arrives
        // asynchronously and must exist before pick scans it.
        Activity specialties = next(completion);
        ListView list = specialties.findViewById(R.id.specialties_list);
        waitUntil(() -> list.getAdapter() != null);
        pick(specialties, R.id.specialties_list, "Cardiology");
        // The bottom bar confirms the choice and finishes the list screen; returnResult then hands
        // its result to the completion screen, which must show the chosen name.
        specialties.findViewById(R.id.bottom_bar).performClick();
        assertTrue(specialties.isFinishing());
        returnResult(completion, specialties);
        assertEquals("Cardiology", text(completion, R.id.level1_txt));

        type(completion, R.id.price_edt, "40");
        shadowOf(completion).clickMenuItem(R.id.action_done);
        waitUntil(completion::isFinishing);
        // Handing the completion result back to the sign-in screen lets it route on, and following
        // it must no longer land on the completion screen.
        returnResult(signIn, completion);
        assertFalse(follow(signIn) instanceof ProviderSignUpActivity);
        // The backend keys doctors by a friendly id of "test-doctor-" plus the user id; the stored
        // profile must hold the specialty and need_to_update_user_info must be cleared.
        Accounts.Account doctor = backend.accounts.byFriendlyId("test-doctor-" + AppCache.getInstance(signIn).getCurrentUser().getId());
        assertEquals("Cardiology", doctor.profile.getAsJsonArray("specialities").get(0).getAsJsonObject().get("name").getAsString());
        assertFalse(doctor.user.get("need_to_update_user_info").getAsBoolean());
    }

    /** The doctor's profile editor shows the specialty the server holds, checked in its picker, and saves with it. */
    @Test
    public void doctorEditsTheProfileWithTheSpecialtyHeld() throws Exception {
        signUp("doctor", "held@example.com", "secret1");
        // The speciality is set through the API before the app logs in, so the editor has to load
        // it from the server.
        JsonObject me = AppointmentsTest.signIn("held@example.com");
        AppointmentsTest.api("PUT", "/api/v5/doctor/doctor_profiles/" + me.get("id").getAsLong() + ".json?user_token="
                + me.get("authentication_token").getAsString(), null, "{\"doctor_profile\":{\"speciality_ids\":[4]}}");
        Activity home = follow(StartTest.logIn("held@example.com", "secret1"));
        drawer(home).findViewById(R.id.avatar).performClick();
        Activity profile = next(home);
        waitUntil(() -> profile.findViewById(R.id.professional_info_container) != null);
        profile.findViewById(R.id.professional_info_container).performClick();
        Activity edit = next(profile);
        // The text view exists before the server answer fills it, so the wait is for non-empty
        // text.
        waitUntil(() -> edit.findViewById(R.id.level1_txt) != null && text(edit, R.id.level1_txt).length() > 0);
        assertEquals("Cardiology", text(edit, R.id.level1_txt));
        edit.findViewById(R.id.level1_container).performClick();
        Activity specialties = next(edit);
        ListView list = specialties.findViewById(R.id.specialties_list);
        waitUntil(() -> list.getAdapter() != null);
        // The speciality set above must come pre-checked in the picker, at the row that reads
        // Cardiology; closing it unchanged returns that same selection to the save.
        assertTrue(list.isItemChecked(3));
        assertEquals("Cardiology", String.valueOf(list.getAdapter().getItem(3)));
        specialties.findViewById(R.id.bottom_bar).performClick();
        returnResult(edit, specialties);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitUntil(edit::isFinishing);
        assertEquals(edit.getString(R.string.change_update_success), ShadowToast.getTextOfLatestToast());
    }

    /** The device's own image decoding shows the avatar, which Robolectric's legacy graphics lack. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsChangedFromTheProfileAndShownBack() throws Exception {
        signUp("patient", "avatar@example.com", "secret1");
        Activity home = follow(StartTest.logIn("avatar@example.com", "secret1"));
        drawer(home).findViewById(R.id.avatar).performClick();
        Activity profile = next(home);
        assertTrue(profile instanceof ProfileActivity);
        waitUntil(() -> fragment(profile, ProfileFragment.class) != null);
        ProfileFragment fragment = fragment(profile, ProfileFragment.class);
        ImageView avatar = fragment.avatarView;
        // A new patient has no avatar, so the view starts empty; the last wait proves the uploaded
        // picture is drawn.
        assertNull(avatar.getDrawable());

        File picked = photo("me.png");
        // Tapping the avatar shows the photo dialog in the fragment's child manager, where choose
        // finds it.
        fragment.avatarView.performClick();
        choose(fragment.getChildFragmentManager(), picked);
        // After the gallery result the screen asks for a crop and passes the path it wants written
        // in X_OUTPUT_PATH.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // the crop app writes the square image where the app asked
        Files.copy(picked.toPath(), new File(crop.getStringExtra("X_OUTPUT_PATH")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The crop result carries no data, so the screen must take the image from the output path
        // it chose.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        // The screen hands the file to UploadService instead of uploading itself; startUploads
        // runs those service starts.
        startUploads(profile);

        // The session user gets the avatar URL once the upload finishes; its last path segment
        // names the stored file, whose byte length must equal the picked file's.
        waitUntil(() -> SessionManager.getInstance(profile).getUser().getAvatar() != null);
        String url = SessionManager.getInstance(profile).getUser().getAvatar();
        JsonObject me = backend.accounts.view(backend.accounts.byId(SessionManager.getInstance(profile).getUser().getId()));
        assertEquals(url, me.get("avatar").getAsString());
        assertEquals(picked.length(), backend.uploads.file(url.substring(url.lastIndexOf('/') + 1)).length);
        waitUntil(() -> avatar.getDrawable() != null);
    }

    @Test
    public void idPhotoIsUploadedWithTheBasicInformationAndReadBack() throws Exception {
        signUp("patient", "idphoto@example.com", "secret1");
        follow(StartTest.logIn("idphoto@example.com", "secret1"));
        Activity basic = basicInformation();
        basic.findViewById(R.id.identification_front_upload_txt).performClick();
        choose(((AppCompatActivity) basic).getSupportFragmentManager(), photo("front.png"));
        // The chosen file's name shows right after the pick, before anything is saved.
        assertEquals("front.png", text(basic, R.id.identification_front_result_txt));
        shadowOf(basic).clickMenuItem(R.id.action_done);
        waitUntil(basic::isFinishing);
        // The upload starts only after saving; the patient's identifications list fills once it
        // completes.
        startUploads(basic);
        waitUntil(() -> !((Patient) SessionManager.getInstance(basic).getUser()).getIdentifications().isEmpty());

        Activity again = basicInformation();
        assertEquals("front.png", text(again, R.id.identification_front_result_txt));
        // With a front image held, the reopened screen shows its name and also offers the back
        // upload.
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.identification_front_result_txt).getVisibility());
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.identification_back_upload_txt).getVisibility());
    }

    /** A small picture in the device's storage. */
    private static File photo(String name) throws Exception {
        // The application's cache directory is used, so the app can read the file through a file
        // URI; ImageIO writes an 8 by 8 RGB PNG on the JVM.
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Picks the file from the gallery through the photo dialog shown, with a gallery and a crop app
     * on the device.
     */
    private static void choose(FragmentManager fragments, File file) throws Exception {
        // Idling commits the dialog's fragment transaction; without it the lookup by tag returns
        // null and the next line throws.
        ShadowLooper.idleMainLooper();
        Fragment dialog = fragments.findFragmentByTag("select_photo_dlg");
        Activity screen = dialog.getActivity();
        // The storage read permission is granted up front, since no permission prompt is answered
        // in this flow.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registering a gallery and a crop activity lets the screen's implicit intents resolve to
        // a handler.
        offer(screen, Intent.ACTION_GET_CONTENT, "gallery");
        offer(screen, "com.android.camera.action.CROP", "crop");
        dialog.getView().findViewById(R.id.btn_gallery).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The gallery's answer is a file URI pointing at the picture, as a real picker would
        // return a content location.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** An app on the device that handles images for the action. */
    private static void offer(Activity screen, String action, String app) throws Exception {
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".Main");
        // addActivityIfNotPresent keeps a second call for the same app from adding the activity
        // twice.
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Runs the upload service calls the screen made, as the system would. */
    private static void startUploads(Activity screen) {
        Intent start;
        // Drains every service start the app made, in order, and each must target UploadService;
        // startCommand runs with flags 0 and start id 1.
        while ((start = shadowOf(screen.getApplication()).getNextStartedService()) != null) {
            assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        }
    }

    private static <T extends Fragment> T fragment(Activity screen, Class<T> type) {
        // Only a fragment whose view has been created counts; null means not yet, so callers poll
        // with waitUntil.
        for (Fragment f : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Signed in, the drawer's name opens the basic information, once its lists are loaded. */
    private static Activity basicInformation() throws Exception {
        Activity home = launch();
        drawer(home).findViewById(R.id.name).performClick();
        Activity basic = next(home);
        assertTrue(basic instanceof BasicInformationActivity);
        ListView currencies = basic.findViewById(R.id.list_currencies);
        // The currency list's adapter is the signal that the screen's lists have loaded.
        waitUntil(() -> currencies.getAdapter() != null);
        return basic;
    }

    /** Taps the row of a drop-down list that shows the given text. */
    private static void pick(Activity screen, int list, String row) {
        ListView view = screen.findViewById(list);
        // Rows compare by String.valueOf of each adapter item, so matching rests on the items'
        // toString; the first match wins and a missing row fails the test.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (row.equals(String.valueOf(view.getAdapter().getItem(i)))) {
                // No row view is passed, and the position doubles as the row id.
                view.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        // Throws if the id is absent from the screen or the view is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
