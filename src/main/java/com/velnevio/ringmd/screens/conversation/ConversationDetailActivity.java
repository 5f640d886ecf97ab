/*
 * Opens one chat with another user, who is identified by a parcelled user, a numeric conversation
 * id or a friendly id string, read from saved state or else from the launching intent's extras.
 * onCreate shows the chat at once if the user is already known, and in every case fetches the user
 * again. When that fetch succeeds it stores the user, cancels the matching notification, builds
 * the chat fragment and, for doctor or practitioner sessions, loads requests whose result sets
 * hasRequests and rebuilds the menu. onPrepareOptionsMenu uses the user, hasRequests and the menu
 * items captured in onCreateOptionsMenu to drive the one-time coach mark and the menu visibility.
 * Menu actions branch on the session's role: providers pick a request, patients either create a
 * request that leads to payment or open the provider's profile, and any other session goes to
 * sign-up.
 */
package com.velnevio.ringmd.screens.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.MessageApi;
import app.api.NotificationService;
import app.api.PackageRepository;
import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.RequestService;
import app.api.UserRequests;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.coachmark.CircleHighlight;
import com.velnevio.ringmd.customview.coachmark.CoachMarkManager;
import com.velnevio.ringmd.customview.coachmark.CoachMarkView;
import com.velnevio.ringmd.customview.coachmark.Highlight;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.SelectRequestActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.payment.PaymentActivity;

import java.util.ArrayList;
import java.util.List;

public class ConversationDetailActivity extends BaseActivity {

    /**
     * A value of -1 means no id is known yet, and onCreate treats any negative value as missing.
     * Once a user is known, this field holds that user's id and is used as the conversation key.
     */
    private long conversationId = -1L;

    private String friendlyId;
    private User user;
    private ChatFragment conversationFragment;
    private MenuItem appointmentMenuItem;
    private MenuItem attachmentsMenuItem;
    /**
     * Starts true so that a provider's appointment item stays visible until a request list comes
     * back empty or null.
     */
    private boolean hasRequests = true;
    /**
     * Non-null only after a coach mark has been created here. onBackPressed and
     * onPrepareOptionsMenu both test it to decide whether the coach mark is still on screen.
     */
    private CoachMarkView coachMarkView;

    /**
     * Returns without showing anything unless all of these hold: the coach mark has not been
     * recorded as shown, the user is loaded and is not an admin, the chat fragment supplies
     * highlights, and the menu has been created.
     */
    private void showCoachMark() {
        CoachMarkManager coachMarkManager = CoachMarkManager.getInstance(this);
        // The same key string is passed to createAndShowCoachMark below, so the two strings must
        // stay equal for this check to match.
        if (coachMarkManager.hasShowed("com.velnevio.ringmd.screens.ConversationDetailActivity")){
            return;
        }
        if (user == null || user.isAdmin()) {
            return;
        }
        if (conversationFragment == null || conversationFragment.getCoachmarkHighlights() == null) {
            return;
        }
        if (appointmentMenuItem == null) {
            return;
        }

        View target = null;
        // For patients the item is made visible before its view is looked up. If no view is found
        // by id, its action view is tried, and target can still be null. For other roles the item
        // is hidden and only the chat fragment's highlights are shown.
        if (Patient.isPatient(session.getUser())) {
            appointmentMenuItem.setVisible(true);
            target = findViewById(R.id.action_appointment);
            if (target == null) { // fall back to the menu item's action view
                target = appointmentMenuItem.getActionView();
            }
        } else {
            appointmentMenuItem.setVisible(false);
        }

        List<Highlight> highlights = buildCoachMarkHighlights(target);
        // When the coach mark hides, updateMenuItems applies the normal visibility rules again,
        // which can hide the item that was forced visible above.
        coachMarkView = CoachMarkManager.getInstance(this).createAndShowCoachMark(this, highlights, "com.velnevio.ringmd.screens.ConversationDetailActivity", new CoachMarkView.CoachMarkListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (!isVisible) {
                    updateMenuItems();
                }
            }
        });
    }

    /**
     * Practitioners and doctors load their requests from different sources. Any other role makes
     * no call, so hasRequests keeps its starting value of true.
     */
    private void loadProviderRequests() {
        if (Provider.isPractitioner(session.getUser())) {
            showLoading();
            PackageRepository.fetchRequestsForPackage(this.conversationId, practitionerRequestsCallback);
        } else if (Provider.isDoctor(session.getUser())) {
            showLoading();
            ProviderApi.loadRequests(this.conversationId, doctorRequestsCallback);
        }
    }

    /**
     * Needs a non-null user. The fragment is created only once, so the second call (after the
     * fetch in onCreate) only refreshes the title and subtitle.
     */
    private void showChat() {
        setTitle(user.getName());
        setSubtitle("");

        if (conversationFragment == null) {
            conversationFragment = ChatFragment.newInstance(user);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, conversationFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Needs both menu items from onCreateOptionsMenu. For example, a patient viewing a doctor gets
     * "purchase consultation" and the item is always visible. A doctor viewing a patient whose
     * request list came back empty gets the item hidden.
     */
    private void updateMenuItems() {
        if (user == null || user.isSystem() || user.isAdmin() || user.isSupport() || user.isInstantDoctor()) {
            appointmentMenuItem.setVisible(false);
        } else {
            // Patients can select packages or NON instant providers
            // Practitioners/Doctors can do a booking if conditions are met
            if (Provider.isPractitioner(session.getUser())) {
                appointmentMenuItem.setTitle(R.string.schedule_session);
            } else if (Provider.isDoctor(session.getUser())) {
                appointmentMenuItem.setTitle(R.string.scheduled_appointments);
            } else if (Patient.isPatient(session.getUser())) {
                if (Provider.isPractitioner(user)) {
                    appointmentMenuItem.setTitle(R.string.purchase_packages);
                } else if (Provider.isDoctor(user)) {
                    appointmentMenuItem.setTitle(R.string.purchase_consultation);
                }
            }

            // Patients always see the item. Providers see it only while hasRequests is true.
            final boolean isPatient = Patient.isPatient(session.getUser());
            appointmentMenuItem.setVisible(isPatient || hasRequests);
        }

        // The attachments toggle is shown only when a provider views a patient. Its title states
        // the opposite of the fragment's current setting, so choosing it flips that setting.
        if (Provider.isProvider(session.getUser()) && Patient.isPatient(user)) {
            attachmentsMenuItem.setVisible(true);
            if (conversationFragment != null) {
                final int titleId = conversationFragment.isAttachmentsChecked() ? R.string.disable_patient_attachments : R.string.enable_patient_attachments;
                attachmentsMenuItem.setTitle(titleId);
            }
        }
    }

    /**
     * Handles the reply to the patient's create-request call in onOptionsItemSelected. On success
     * it opens payment for the new request with request code 78.
     */
    private RequestCallback<Request> requestCallback = new RequestCallback<Request>() {
        @Override
        public void onSuccess(Request request, boolean isRequestFinish) {
            if (!isActive()) return;

            hideLoading();

            // Navigate to complete payment
            Intent intent = PaymentActivity.Launcher.createIntent(ConversationDetailActivity.this, request, false);
            startActivityForResult(intent, 78);
        }

        @Override
        public void onFailure(String error) {
            if (!isActive()) return;
            hideLoading();
            showErrorDialog(null, error, false);
        }
    };

    /**
     * Replaces hasRequests with whether the doctor's request list is non-empty (null counts as
     * empty), then rebuilds the menu. On failure hasRequests keeps its previous value.
     */
    private final RequestCallback<List<Request>> doctorRequestsCallback = new RequestCallback<List<Request>>() {
        @Override
        public void onSuccess(List<Request> requests, boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }
            hasRequests = requests != null && !requests.isEmpty();
            hideLoading();
            invalidateOptionsMenu();
        }

        @Override
        public void onFailure(String error) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            showErrorDialog(null, error, false);
            invalidateOptionsMenu();
        }
    };

    /**
     * Does the same for a practitioner's package requests.
     */
    private final RequestCallback<List<PackageRequest>> practitionerRequestsCallback = new RequestCallback<List<PackageRequest>>() {
        @Override
        public void onSuccess(List<PackageRequest> requests, boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            hasRequests = requests != null && !requests.isEmpty();
            invalidateOptionsMenu();
        }

        @Override
        public void onFailure(String error) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            showErrorDialog(null, error, false);
            invalidateOptionsMenu();
        }
    };



    /**
     * When the connection comes back, messages are reloaded, but only if the chat fragment already
     * exists.
     */
    @Override
    protected void onOnline() {
        super.onOnline();
        if (conversationFragment != null) {
            conversationFragment.loadInitialMessages();
        }
    }

    /**
     * The first back press closes a visible coach mark instead of leaving the screen. Clearing the
     * field lets the next menu preparation run showCoachMark and updateMenuItems again.
     */
    @Override
    public void onBackPressed() {
        if (coachMarkView != null && coachMarkView.isShown()) {
            coachMarkView.removeFromParent();
            coachMarkView = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent's extras. If neither is present, the screen
        // closes.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState == null) {
            finish();
            return;
        }
        // A parcelled user also supplies the conversation id, which is that user's id.
        if (savedInstanceState.containsKey("X_USER")) {
            this.user = savedInstanceState.getParcelable("X_USER");
            if (this.user != null) {
                this.conversationId = this.user.getId();
            }
        }
        // Without a user, a numeric conversation id is preferred over a friendly id.
        if (this.user == null) {
            if (savedInstanceState.containsKey("X_CONVERSATION_ID")) {
                this.conversationId = savedInstanceState.getLong("X_CONVERSATION_ID", -1L);
            } else if (savedInstanceState.containsKey("X_FRIENDLY_ID")) {
                this.friendlyId = savedInstanceState.getString("X_FRIENDLY_ID");
            }
        }
        // With no usable id, an error dialog is shown and the method stops before the layout is
        // set or any fetch starts.
        if (conversationId < 0 && friendlyId == null) {
            showErrorDialog(null, getString(R.string.error_unknown), true);
            return;
        }
        setContentView(R.layout.conversation_detail_layout);
        // After recreation the fragment manager has already restored the chat fragment. Keeping a
        // reference to it stops showChat from adding a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChatFragment) {
            conversationFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }


        // A known user gets the chat at once. Otherwise a loading indicator covers the screen
        // until the fetch returns.
        if (user != null) {
            showChat();
        } else {
            showCancelableLoading(false);
        }

        // The friendly id is used as is when present. Otherwise the numeric id is turned into
        // text, so 42 becomes "42".
        String id = friendlyId == null ? String.valueOf(conversationId) : friendlyId;

        // The fetch runs even when a parcelled user was supplied, so the stored user is always
        // replaced by the fetched one.
        UserRequests.fetchUserById(false, id, new RequestCallback<User>() {
            @Override
            public void onSuccess(User user, boolean isRequestFinish) {
                hideLoading();
                if (isFinishing()) {
                    return;
                }
                // From here on the fetched user's id becomes the conversation id, even when the
                // screen was opened by friendly id.
                ConversationDetailActivity.this.user = user;
                ConversationDetailActivity.this.conversationId = user.getId();
                // dismiss matched notification
                NotificationService.cancelNotificationAsync(17, conversationId);
                // Rebuilding the menu here lets the menu items reflect the newly loaded user.
                invalidateOptionsMenu();
                showChat();
                // Requests are loaded only after the user is set, because their callbacks rebuild
                // a menu that reads this user.
                loadProviderRequests();
            }

            @Override
            public void onFailure(String error) {
                hideLoading();
                if (isFinishing()) {
                    return;
                }
                showErrorDialog(null, error, false);
            }
        });
    }

    /**
     * Keeps references to the two menu items so that updateMenuItems and showCoachMark can change
     * them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_screen, menu);
        appointmentMenuItem = menu.findItem(R.id.action_appointment);
        attachmentsMenuItem = menu.findItem(R.id.action_allow_attachments);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_appointment:
                // Providers are sent to request selection, with the other user's id passed under
                // X_USER_ID.
                if (Provider.isProvider(session.getUser())) {
                    Intent intent = new Intent(this, SelectRequestActivity.class);
                    intent.putExtra("X_USER_ID", conversationId);
                    startActivity(intent);
                } else if (Patient.isPatient(session.getUser())) {
                    // A patient cannot book an instant doctor. For another doctor, a request is
                    // created and requestCallback moves on to payment. Any other provider's
                    // profile opens as JSON with its packages shown.
                    if (user.isInstantDoctor()) {
                        Toast.makeText(this, R.string.error_book_consultation_with_instant_doctors, Toast.LENGTH_LONG).show();
                    } else if (Provider.isDoctor(this.user)) {
                        showLoading();
                        RequestService.createRequest(null, conversationId, requestCallback);
                    } else { // Provider
                        Intent intent = new Intent(this, ProviderProfileActivity.class);
                        intent.putExtra("X_PROVIDER", RequestFacade.getGson().toJson(this.user));
                        intent.putExtra("X_SHOW_PACKAGES", true);
                        startActivity(intent);
                    }
                } else {
                    // A session that is neither a provider nor a patient goes to sign-up with
                    // request code 82.
                    IntentUtils.startSignUp(this, 82);
                }

                return true;
            case R.id.action_allow_attachments:
                showLoading();
                // Update on backend
                final boolean allow = !conversationFragment.isAttachmentsChecked();
                MessageApi.setAttachmentAllowed(user.getId(), allow, new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data, boolean isRequestFinish) {
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        // Update UI
                        conversationFragment.setAttachmentsChecked(allow);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onFailure(String error) {
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        showErrorDialog(null, error, false);
                    }
                });
                return true;
            case R.id.action_files:
                AnalyticsTracker.logButtonClick("Media files", "Messages page");
                // Opens the documents screen in its media-and-documents mode for this user.
                startActivity(DocumentsActivity.createMediaDocumentsIntent(this, this.user));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration with the session lasts from onResume to onPause, tying this screen to
        // conversationId only while it is in the foreground.
        session.unregisterActivity(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs the coach mark check and the menu update when no coach mark exists yet or one is on
        // screen. When a coach mark view exists but is not shown, neither runs, so the items keep
        // their current state.
        if (coachMarkView == null || coachMarkView.isShown()) {
            showCoachMark();
            updateMenuItems();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        session.registerActivity(this, this.conversationId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves exactly one identifier, in the same priority order that onCreate reads them: user,
        // then friendly id, then the numeric id, which may be -1.
        super.onSaveInstanceState(outState);
        if (this.user != null) {
            outState.putParcelable("X_USER", this.user);
        } else if (this.friendlyId != null) {
            outState.putString("X_FRIENDLY_ID", this.friendlyId);
        } else {
            outState.putLong("X_CONVERSATION_ID", this.conversationId);
        }
    }

    /**
     * The appointment circle comes first, and only when its target view exists and is shown. Its
     * padding is minus one dp in pixels, so it sits slightly inside the view. The chat fragment's
     * highlights always follow.
     */
    private List<Highlight> buildCoachMarkHighlights(View target) {
        List<Highlight> highlights = new ArrayList<>();

        if (target != null && target.isShown()) {
            int pad = ViewUtils.dpToPx(this, 1.0F);
            final String localizedHint = ResourceHelper.getCleanString(getResources(), R.string.chat_coachmark_appointment_menu);
            highlights.add(new CircleHighlight(target, -pad, localizedHint));
        }

        highlights.addAll(conversationFragment.getCoachmarkHighlights());

        return highlights;
    }
}
