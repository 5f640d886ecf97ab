/*
 * Drives the app's messaging screens end to end under Robolectric: each test seeds accounts,
 * permissions and messages over HTTP on the backend replacement, signs a user into the app through
 * the launcher and drawer, then taps through inbox, chat, notifications, search, notes, files and
 * uploads. Outcomes are checked both on screen and by reading the backend back over HTTP. The
 * static helpers at the end carry the shared flow: signIn fetches a fresh token for each HTTP
 * call, send and messagesWith take the API path's role segment from its reply, and inbox chains
 * send, log-in, openMenu and next. The tests rely on waitUntil pumping the main looper, because
 * the app's requests finish in the background.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.AttachmentInfo;
import com.velnevio.ringmd.service.UploadService;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.conversation.ConversationsActivity;
import com.velnevio.ringmd.screens.payment.PaymentActivity;
import com.velnevio.ringmd.datamodel.model.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Uploads;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Inherits AppTestSupport's fresh backend and cleared singletons before each test and its logOut
 * after, so the fixed emails below start unregistered in every test.
 */
public class ConversationsTest extends AppTestSupport {

    @Test
    public void inboxListsConversations() throws Exception {
        // A plain signUp is enough for a sender that never opens the app; doctor() is only needed
        // where the doctor signs in.
        signUp("doctor", "e1d@example.com", "secret1");
        Activity inbox = openMessages("e1p@example.com", "e1d@example.com", "Your results are in");
        RecyclerView list = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        // The conversation's row is taken as the last shown child of the list.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Your results are in", ((TextView) row.findViewById(R.id.message)).getText().toString());
        // The name comes from signUp, which sets full_name to "Test " plus the role.
        assertEquals("Test doctor", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void chatSendsTrimmedTextAndReceivesLive() throws Exception {
        signUp("doctor", "e2d@example.com", "secret1");
        Activity inbox = openMessages("e2p@example.com", "e2d@example.com", "How do you feel?");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        // Tapping the row starts the chat, which next then creates and shows.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity chat = next(inbox);
        ListView messages = chat.findViewById(R.id.messages);
        waitUntil(() -> shown(messages).contains("How do you feel?"));

        EditText input = chat.findViewById(R.id.input);
        // A blank message must not be sent: the test expects the three spaces to stay in the box
        // after tapping send.
        input.setText("   ");
        chat.findViewById(R.id.action_message).performClick();
        assertEquals("   ", input.getText().toString());
        input.setText("  Much better  ");
        chat.findViewById(R.id.action_message).performClick();
        long patientId = idOf("e2p@example.com");
        // Read back as the doctor, the newest message is the trimmed text, so the app strips the
        // padding before sending.
        waitUntil(() -> lastTo("e2d@example.com", patientId).equals("Much better"));

        // The doctor's reply is only sent once the backend marks the patient online, so it has to
        // reach the open chat live rather than on a reload.
        waitUntil(() -> backend.accounts.byId(patientId).online);
        send("e2d@example.com", patientId, "Good to hear");
        waitUntil(() -> shown(messages).contains("Good to hear"));
    }

    @Test
    public void doctorAllowsPatientAttachments() throws Exception {
        signUp("patient", "e2ap@example.com", "secret1");
        // doctor() adds the speciality the profile needs, since here the doctor is the one who
        // signs in.
        doctor("e2ad@example.com");
        Activity inbox = inbox("e2ad@example.com", "e2ap@example.com", "May I send my scan?");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity chat = next(inbox);
        ListView messages = chat.findViewById(R.id.messages);
        waitUntil(() -> shown(messages).contains("May I send my scan?"));

        // The menu action alone must change the backend's flag; allowed polls it until it turns
        // true.
        shadowOf(chat).clickMenuItem(R.id.action_allow_attachments);
        long patientId = idOf("e2ap@example.com");
        waitUntil(() -> allowed("e2ad@example.com", patientId));
    }

    /** A patient books the doctor from the chat: a request is made and its checkout opens. */
    @Test
    public void patientBooksDoctorFromChat() throws Exception {
        doctor("e2bd@example.com");
        JsonObject doctor = signIn("e2bd@example.com");
        // Sets the consultation price to 40 through the doctor's own profile API, with the token
        // passed in the query.
        request("PUT", "/api/v5/doctor/doctor_profiles/" + doctor.get("id").getAsLong() + ".json?user_token="
                + doctor.get("authentication_token").getAsString(), JsonParser.parseString("{\"doctor_profile\":{\"price\":40}}").getAsJsonObject());
        // The doctor is approved directly on the backend's account store, before the patient opens
        // the chat.
        backend.accounts.approve(doctor.get("id").getAsLong());
        Activity inbox = openMessages("e2bp@example.com", "e2bd@example.com", "Shall we meet?");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity chat = next(inbox);
        waitUntil(() -> shown(chat.findViewById(R.id.messages)).contains("Shall we meet?"));
        shadowOf(chat).clickMenuItem(R.id.action_appointment);
        // follow waits for the chat to start the next screen, since the booking may first need a
        // request to the backend.
        Activity checkout = follow(chat);
        assertTrue(checkout instanceof PaymentActivity);
        Request request = checkout.getIntent().getParcelableExtra("X_REQUEST");
        assertEquals(doctor.get("id").getAsLong(), request.getReceiver().getId());
        // Only the amount's ending is checked, so the price 40 must show with two decimals as "
        // 40.00" whatever precedes it.
        assertTrue(request.getOrder().getDisplayTotal().endsWith(" 40.00"));
    }

    /** A consultation the doctor has completed is listed among the patient's reports. */
    @Test
    public void completedConsultationIsListedInReports() throws Exception {
        // ids[0] is later compared with the request id the reports row passes on.
        long[] ids = AppointmentsTest.completed("e5", "Sore throat");

        // StartTest.logIn returns a screen that goes on to start home; follow waits for that and
        // opens it.
        Activity home = follow(StartTest.logIn("e5-patient@example.com", "secret1"));
        openMenu(home, R.string.consultation_reports);
        Activity reports = next(home);
        RecyclerView rows = ((PullEventRecyclerView) reports.findViewById(R.id.appointments_list)).getRecyclerView();
        // Waits for the adapter, exactly one item and one laid-out row, so the row read next is
        // the completed consultation.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals("Test doctor", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        rows.getChildAt(0).performClick();
        // getLongExtra falls back to 0, so a missing id fails the comparison.
        assertEquals(ids[0], shadowOf(reports).getNextStartedActivity().getLongExtra("X_REQUEST_ID", 0));
    }

    @Test
    public void notificationsMarkOneThenAllRead() throws Exception {
        signUp("doctor", "e6d@example.com", "secret1");
        // Two messages give the patient two unread notifications.
        Activity inbox = openMessages("e6p@example.com", "e6d@example.com", "First note", "Second note");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        // Here the first row, not the last, is tapped, and it leads to the notifications list.
        rows.getChildAt(0).performClick();
        Activity notices = next(inbox);
        RecyclerView list = ((PullEventRecyclerView) notices.findViewById(R.id.notifications_list)).getRecyclerView();
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(2, unreadNotifications("e6p@example.com"));
        // The first row's text color is recorded while still unread, to tell read rows apart
        // later.
        int unreadColor = ((TextView) list.getChildAt(0).findViewById(R.id.message)).getCurrentTextColor();

        // Opening one notification starts the conversation and marks just that one read on the
        // backend, taking the count from 2 to 1.
        list.getChildAt(0).performClick();
        assertTrue(shadowOf(notices).getNextStartedActivity().getComponent().getClassName().endsWith("ConversationDetailActivity"));
        waitUntil(() -> unreadNotifications("e6p@example.com") == 1);

        // Mark-all clears the rest, down to 0.
        shadowOf(notices).clickMenuItem(R.id.action_mark_all_read);
        waitUntil(() -> unreadNotifications("e6p@example.com") == 0);
        // The second row, still unread before mark-all, must then lose the unread color on screen
        // as well.
        waitUntil(() -> ((TextView) list.getChildAt(1).findViewById(R.id.message)).getCurrentTextColor() != unreadColor);
    }

    @Test
    public void searchFindsMessagesOrShowsEmpty() throws Exception {
        signUp("doctor", "e7d@example.com", "secret1");
        Activity inbox = openMessages("e7p@example.com", "e7d@example.com", "Bring your insurance card", "See you Monday");
        shadowOf(inbox).clickMenuItem(R.id.action_search);
        Activity search = next(inbox);
        // The SearchView is found by type with -1 for any id, since ids are not unique on the
        // screen.
        SearchView box = (SearchView) find(search.getWindow().getDecorView(), -1, SearchView.class);
        RecyclerView results = ((PullEventRecyclerView) search.findViewById(R.id.results_list)).getRecyclerView();

        // The second argument submits the query, as pressing search on the keyboard does.
        box.setQuery("insurance", true);
        waitUntil(() -> results.getChildCount() == 1);
        assertEquals("Bring your insurance card", ((TextView) results.getChildAt(0).findViewById(R.id.message)).getText().toString());

        box.setQuery("passport", true);
        // A query matching nothing shows the empty view instead of rows.
        waitUntil(() -> search.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void doctorWritesPrivateNoteOnlyWhenChanged() throws Exception {
        signUp("patient", "e4p@example.com", "secret1");
        doctor("e4d@example.com");
        Activity inbox = inbox("e4d@example.com", "e4p@example.com", "Hello doctor");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        // Waits for more than one row so the last one is the conversation and not the only row
        // shown.
        waitUntil(() -> rows.getChildCount() > 1);
        // The avatar, not the row, opens the patient's profile.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.avatar).performClick();
        Activity profile = next(inbox);
        // clickMenuItem answers false while the profile's menu is not ready yet, so the tap is
        // retried until a screen has started.
        waitUntil(() -> shadowOf(profile).clickMenuItem(R.id.action_notes) && shadowOf(profile).peekNextStartedActivity() != null);
        Activity note = next(profile);
        EditText input = note.findViewById(R.id.note);
        input.setText("Allergic to penicillin");
        note.findViewById(R.id.save).performClick();
        // Saving a changed note finishes the screen once the save is done.
        waitUntil(note::isFinishing);

        shadowOf(profile).clickMenuItem(R.id.action_notes);
        Activity again = next(profile);
        EditText saved = again.findViewById(R.id.note);
        // The reopened editor loads the saved note from the backend, so the test waits for it to
        // appear.
        waitUntil(() -> saved.getText().toString().equals("Allergic to penicillin"));
        again.findViewById(R.id.save).performClick();
        // Saving unchanged text finishes at once: the test checks this without waiting, so no
        // request may delay it.
        assertTrue(again.isFinishing());
    }

    /** On the media grid's black background the saved file's title and size read light, and show whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doctorSavesPatientDocumentUnderTitle() throws Exception {
        signUp("patient", "e3p@example.com", "secret1");
        doctor("e3d@example.com");
        long doctorId = idOf("e3d@example.com");
        long patientId = idOf("e3p@example.com");
        JsonObject doctor = signIn("e3d@example.com");
        // The doctor grants the patient the send_attachment permission; with a null body no
        // request body is written.
        request("POST", "/api/v5/doctor/user_permissions/grant.json?permission=send_attachment&user_id=" + patientId
                + "&user_token=" + doctor.get("authentication_token").getAsString(), null);
        // The attachment points at a file served by the backend, with the metadata the message
        // carries: a 12-byte PDF named scan.pdf.
        JsonObject file = new JsonObject();
        file.addProperty("remote_path_tmp_url", backend.baseUrl() + "/uploads/scan.pdf");
        file.addProperty("content_type", "application/pdf");
        file.addProperty("file_size", 12);
        file.addProperty("file_name", "scan.pdf");
        send("e3p@example.com", doctorId, "application/pdf", file);

        // No new messages are sent; the inbox opens on the conversation seeded above.
        Activity inbox = inbox("e3d@example.com", "e3p@example.com");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        waitUntil(() -> rows.getChildCount() > 1);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        AppCompatActivity chat = (AppCompatActivity) next(inbox);
        ListView messages = chat.findViewById(R.id.messages);
        // More than one item means the attachment message has loaded besides whatever comes first.
        waitUntil(() -> messages.getAdapter().getCount() > 1);
        // The last row is built fresh through the adapter rather than read from the on-screen
        // children, so it exists even if not laid out.
        View row = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        row.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> chat.getSupportFragmentManager().findFragmentByTag("SaveDocumentDialog") != null);
        View dialog = chat.getSupportFragmentManager().findFragmentByTag("SaveDocumentDialog").getView();
        ((EditText) dialog.findViewById(R.id.title_edt)).setText("Left knee scan of March");
        dialog.findViewById(R.id.dlg_btn_positive).performClick();
        // The save button turns disabled once the document is saved; each poll rebuilds the row to
        // see the current state.
        waitUntil(() -> !messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages)
                .findViewById(R.id.save_btn).isEnabled());

        shadowOf(chat).clickMenuItem(R.id.action_files);
        Activity files = next(chat);
        RecyclerView list = ((PullEventRecyclerView) files.findViewById(R.id.list)).getRecyclerView();
        waitUntil(() -> list.getChildCount() == 1);
        TextView name = list.getChildAt(0).findViewById(R.id.txt_name);
        TextView size = list.getChildAt(0).findViewById(R.id.txt_size);
        assertEquals("Left knee scan of March", name.getText().toString());
        for (TextView text : new TextView[] {name, size}) {
            int color = text.getCurrentTextColor();
            // The channels must sum above 480, an average over 160 of 255: white at 765 passes,
            // mid-grey at 128 each (384) fails.
            assertTrue(Color.red(color) + Color.green(color) + Color.blue(color) > 3 * 160);
        }
        // The name must be tall enough for all its lines, the size for one line, and both must sit
        // inside the row's content view without being clipped.
        assertTrue(name.getHeight() >= name.getLineCount() * name.getLineHeight() && size.getHeight() >= size.getLineHeight()
                && name.getTop() >= 0 && size.getBottom() <= list.getChildAt(0).findViewById(R.id.content).getHeight());
    }

    @Test
    public void doctorSendsAnIntakeFormFromTheChat() throws Exception {
        signUp("patient", "e3ip@example.com", "secret1");
        doctor("e3id@example.com");
        long doctorId = idOf("e3id@example.com");
        byte[] form = "%PDF-1.4 consent".getBytes(StandardCharsets.US_ASCII);
        // Registers a contract document for the doctor on the backend, which the forms screen
        // lists.
        backend.directory.addContractDocument(doctorId, "Consent form", "consent.pdf", form);
        Activity inbox = inbox("e3id@example.com", "e3ip@example.com", "Hello doctor");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity chat = next(inbox);
        // The add button only appears once the chat has built its input bar.
        waitUntil(() -> chat.findViewById(R.id.btn_add) != null);
        chat.findViewById(R.id.btn_add).performClick();
        // Idling lets the fragment shown by the add button be committed before it is looked up.
        ShadowLooper.idleMainLooper();
        RecyclerView choices = (RecyclerView) ((AppCompatActivity) chat).getSupportFragmentManager().findFragmentByTag("Chat").getView();
        // A RecyclerView only creates its rows when measured and laid out, so the choices are
        // sized by hand to 480 wide and at most 800 tall.
        choices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        choices.layout(0, 0, 480, 800);
        // The first choice opens the list of the doctor's forms.
        choices.getChildAt(0).findViewById(R.id.text).performClick();
        Activity forms = next(chat);
        RecyclerView list = ((PullEventRecyclerView) forms.findViewById(R.id.list)).getRecyclerView();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Consent form", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_send).performClick();
        // Sending finishes the forms screen, after which the backend holds the message.
        waitUntil(forms::isFinishing);
        long patientId = idOf("e3ip@example.com");
        // The newest message in the conversation carries the form's file name.
        assertEquals("consent.pdf", messagesWith("e3id@example.com", patientId).get(0).getAsJsonObject()
                .getAsJsonObject("attach_file").get("file_name").getAsString());

        // Calls the same logOut that runs after the test, closing the doctor's screens and session
        // so the patient can start anew; at the end it runs again over an emptied list of screens.
        logOut();
        // the role choice the sign-out opens: the patient starts the app anew from its launcher
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity patientInbox = inbox("e3ip@example.com", "e3id@example.com");
        RecyclerView conversations = ((PullEventRecyclerView) patientInbox.findViewById(R.id.conversations_list)).getRecyclerView();
        conversations.getChildAt(conversations.getChildCount() - 1).performClick();
        Activity patientChat = next(patientInbox);
        ListView messages = patientChat.findViewById(R.id.messages);
        waitUntil(() -> messages.getAdapter().getCount() > 1);
        // The attachment container shows only on rows with a file.
        View attachment = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages)
                .findViewById(R.id.attachment_container);
        assertEquals(View.VISIBLE, attachment.getVisibility());
        attachment.performClick();
        Intent open = shadowOf(patientChat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The viewer intent's data URL must serve exactly the bytes registered for the form.
        try (InputStream in = new URL(open.getDataString()).openStream()) {
            assertArrayEquals(form, in.readAllBytes());
        }
    }

    @Test
    public void patientAttachesFileUploadedThenSent() throws Exception {
        // The patient is allowed to attach before the chat opens.
        Activity chat = allowedPatientChat("up1");
        // the patient switches to another app before the upload ticket arrives
        attach(chat, file("report.pdf", 2048), true);
        long patientId = idOf("up1p@example.com");
        waitUntil(() -> {
            // A BooleanSupplier cannot throw checked exceptions, so HTTP errors are rethrown as an
            // AssertionError.
            try {
                JsonArray last = messagesWith("up1d@example.com", patientId);
                return last.size() > 0 && last.get(0).getAsJsonObject().has("attach_file");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject sent = messagesWith("up1d@example.com", patientId).get(0).getAsJsonObject().getAsJsonObject("attach_file");
        assertEquals("report.pdf", sent.get("file_name").getAsString());
        String path = sent.get("path").getAsString();
        // The stored file's name is the path's last segment; its 2048 bytes match the picked file,
        // so the upload finished although the chat was left.
        assertEquals(2048, backend.uploads.file(path.substring(path.lastIndexOf('/') + 1)).length);
    }

    @Test
    public void uploadTooLargeFailsAndOffersRetry() throws Exception {
        Activity chat = allowedPatientChat("up2");
        // One byte over the backend's size limit makes the upload fail.
        attach(chat, file("scan.pdf", Uploads.MAX_SIZE + 1), false);
        waitUntil(() -> chat.getString(R.string.upload_failed_message).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> preview(chat) != null);
        // After the failure the preview comes back with its positive button relabeled to retry.
        assertEquals(chat.getString(R.string.retry),
                ((TextView) preview(chat).getView().findViewById(R.id.dlg_btn_positive)).getText().toString());
    }

    @Test
    public void uploadServiceSendsAvatarToTicketAddress() throws Exception {
        File avatar = file("me.png", 4096);
        AtomicReference<Intent> done = new AtomicReference<>();
        // The receiver is registered before the service starts, so its success broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(ApplicationProvider.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(intent);
            }
        }, new IntentFilter("com.velnevio.ringmd.ACTION_SUCCESS"));
        Intent start = new Intent(ApplicationProvider.getApplicationContext(), UploadService.class)
                .putExtra("file_path", avatar.getPath()).putExtra("upload_type", 19);
        // Runs the service's start command directly, with no flags and start id 1, as the system
        // would deliver the intent.
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        waitUntil(() -> done.get() != null);
        AttachmentInfo ticket = done.get().getParcelableExtra("X_ATTACHMENT_INFO");
        // The ticket's key holds a filename placeholder; replacing it with the file's name gives
        // the key the backend stored the 4096 bytes under.
        assertEquals(4096, backend.uploads.file(ticket.getKey().replace("${filename}", "me.png")).length);
    }

    /** A patient's chat with a doctor who allows the patient's attachments. */
    static Activity allowedPatientChat(String name) throws Exception {
        signUp("doctor", name + "d@example.com", "secret1");
        signUp("patient", name + "p@example.com", "secret1");
        JsonObject doctor = signIn(name + "d@example.com");
        request("POST", "/api/v5/doctor/user_permissions/grant.json?permission=send_attachment&user_id="
                + idOf(name + "p@example.com") + "&user_token=" + doctor.get("authentication_token").getAsString(), null);
        Activity inbox = inbox(name + "p@example.com", name + "d@example.com", "Send me the report");
        RecyclerView rows = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity chat = next(inbox);
        waitUntil(() -> shown(chat.findViewById(R.id.messages)).contains("Send me the report"));
        return chat;
    }

    static File file(String name, int size) throws Exception {
        // The file lives in the app's cache directory, where the picker result can point to it; an
        // existing file of the name is overwritten.
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), name);
        // Its content is that many zero bytes; only the size matters to the upload tests.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Taps attach, picks the file and sends it from the preview, then leaves the chat if asked. */
    static void attach(Activity chat, File file, boolean leaveAfterSend) throws Exception {
        // Granting read access lets the chat go straight to the picker instead of asking for the
        // permission.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.btn_add).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the picker with the file's URI, as a chosen document would return.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // the chat shows the preview 300 ms after the file checks out
        waitUntil(() -> {
            // Each poll moves the main clock 100 ms, so the 300 ms delay passes within about three
            // polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return preview(chat) != null && preview(chat).getView() != null;
        });
        preview(chat).getView().findViewById(R.id.dlg_btn_positive).performClick();
        // Leaving happens right after tapping send, so the upload must carry on while the chat is
        // stopped.
        if (leaveAfterSend) {
            leave(chat);
        }
        // The preview closes once the attachment is handled, which the caller relies on before
        // checking results.
        waitUntil(() -> preview(chat) == null);
    }

    static Fragment preview(Activity chat) {
        // The preview dialog is a child of one of the chat's fragments, so each top-level
        // fragment's child manager is searched; null when none shows it.
        for (Fragment f : ((AppCompatActivity) chat).getSupportFragmentManager().getFragments()) {
            Fragment dialog = f.getChildFragmentManager().findFragmentByTag("PreviewAttachmentDialog");
            if (dialog != null) {
                return dialog;
            }
        }
        return null;
    }

    /** How many unread notifications the user of the email has. */
    static int unreadNotifications(String email) {
        try {
            JsonObject me = signIn(email);
            // A fresh sign-in gives the token, and its role selects the patient or doctor path.
            return request("GET", "/api/v5/" + me.get("role").getAsString() + "/notifications/current_unread.json?user_token="
                    + me.get("authentication_token").getAsString(), null).getAsJsonObject().getAsJsonArray("notifications").size();
        } catch (Exception e) {
            // Wrapped unchecked so the helper can be polled inside waitUntil.
            throw new AssertionError(e);
        }
    }

    /** A doctor of the email, with the speciality its profile needs before it reaches home. */
    static void doctor(String email) throws Exception {
        signUp("doctor", email, "secret1");
        JsonObject me = signIn(email);
        JsonObject profile = new JsonObject();
        JsonArray ids = new JsonArray();
        ids.add(1);
        profile.add("speciality_ids", ids);
        JsonObject body = new JsonObject();
        body.add("doctor_profile", profile);
        // The token travels in the body here rather than in the query string.
        body.addProperty("user_token", me.get("authentication_token").getAsString());
        request("PUT", "/api/v5/doctor/doctor_profiles/" + me.get("id").getAsLong() + ".json", body);
    }

    /** Whether the doctor of the email lets the other user send attachments. */
    static boolean allowed(String email, long otherId) {
        try {
            JsonObject me = signIn(email);
            // A limit of 0 asks for no messages, only the conversation's flags, including whether
            // the other user may attach.
            return request("GET", "/api/v5/doctor/conversations/" + otherId + "/messages_with_offset.json?limit=0&user_token="
                    + me.get("authentication_token").getAsString(), null)
                    .getAsJsonObject().get("user_allowed_to_send_attachment").getAsBoolean();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the chat's rows. */
    static List<String> shown(ListView list) {
        // Every item's view is built through the adapter, so rows scrolled out of view are
        // included.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.message);
            // Rows without a message view are skipped.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The newest message of the conversation, as the user of the email reads it. */
    static String lastTo(String email, long otherId) {
        try {
            // messagesWith returns at most one message, the newest, so get(0) is the latest text
            // and fails on an empty conversation.
            return messagesWith(email, otherId).get(0).getAsJsonObject().get("content").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JsonArray messagesWith(String email, long otherId) throws Exception {
        JsonObject me = signIn(email);
        // With limit=1 only the newest message comes back; the role in the path must match the
        // signed-in user.
        String path = "/api/v5/" + me.get("role").getAsString() + "/conversations/" + otherId
                + "/messages_with_offset.json?limit=1&user_token=" + me.get("authentication_token").getAsString();
        return request("GET", path, null).getAsJsonObject().getAsJsonArray("messages");
    }

    /**
     * A new patient of the email gets a message from the user of the other one, signs in and
     * opens Messages from the drawer; returns the inbox once its rows show.
     */
    static Activity openMessages(String patient, String sender, String... contents) throws Exception {
        signUp("patient", patient, "secret1");
        return inbox(patient, sender, contents);
    }

    /** The same for a user of the email, patient or provider, already signed up. */
    static Activity inbox(String email, String sender, String... contents) throws Exception {
        // The messages are sent before the user signs in, so the inbox has them on its first load.
        for (String content : contents) {
            send(sender, idOf(email), content);
        }
        Activity home = follow(StartTest.logIn(email, "secret1"));
        openMenu(home, R.string.drawer_messages);
        Activity inbox = next(home);
        assertTrue(inbox instanceof ConversationsActivity);
        RecyclerView list = ((PullEventRecyclerView) inbox.findViewById(R.id.conversations_list)).getRecyclerView();
        // Returns only once at least one row has been laid out.
        waitUntil(() -> list.getChildCount() > 0);
        return inbox;
    }

    /** Opens the drawer and taps its shown entry of the title. */
    static void openMenu(Activity home, int title) throws InterruptedException {
        ListView menu = drawer(home).findViewById(R.id.menu_items);
        waitUntil(() -> menu.getChildCount() > 0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.txt_title);
            // Only entries on screen count, and contentEquals compares the title with any
            // CharSequence the view holds.
            if (text != null && text.isShown() && home.getString(title).contentEquals(text.getText())) {
                // performItemClick goes through the list's item-click listener, as a tap on the
                // entry does.
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no drawer entry " + home.getString(title));
    }

    /** The first view of the id (-1: any) and type under the root (ids are not unique across a screen). */
    static View find(View root, int id, Class<?> type) {
        // Searches depth first and returns the first match in child order.
        if ((id == -1 || root.getId() == id) && type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs in over HTTP, as another device would, and returns the session's user JSON. */
    static JsonObject signIn(String email) throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        // Every account in these tests is signed up with this same password.
        user.addProperty("password", "secret1");
        JsonObject body = new JsonObject();
        body.add("user", user);
        return request("POST", "/api/v5.1/public/users/sign_in.json", body).getAsJsonObject();
    }

    static long idOf(String email) throws Exception {
        // Each call signs in again over HTTP to read the id.
        return signIn(email).get("id").getAsLong();
    }

    /** Sends a message from the user of the email, as that user's other device would. */
    static void send(String email, long receiverId, String content) throws Exception {
        send(email, receiverId, content, null);
    }

    static void send(String email, long receiverId, String content, JsonObject file) throws Exception {
        JsonObject me = signIn(email);
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        message.addProperty("receiver_id", receiverId);
        JsonObject body = new JsonObject();
        body.add("message", message);
        // A plain text message passes null as the file.
        body.add("attach_file", file);
        body.addProperty("user_token", me.get("authentication_token").getAsString());
        // The role from the sign-in picks the patient or doctor messages endpoint.
        request("POST", "/api/v5/" + me.get("role").getAsString() + "/messages.json", body);
    }
}
