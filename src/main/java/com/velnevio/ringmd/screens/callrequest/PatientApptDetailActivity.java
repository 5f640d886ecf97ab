/*
 * Shows one appointment's details to the signed-in user and offers its actions: join the video
 * call, open messages, view the consultation report, or buy another consultation or package.
 * handleIntent reads the appointment, its user or only an id from the intent extras, binds
 * whatever it already has, registers a local broadcast receiver, syncs server time and fetches the
 * appointment again. appointmentCallback stores the fetched result and rebinds through
 * bindAppointment, which ends in bindDetails. The fields appointment, appointmentUser and
 * appointmentId are shared by every click handler, and a matching update broadcast repeats the
 * fetch. Buying a doctor consultation creates a request, opens payment with request code 78, and
 * on success opens the conversation.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.NoOpCallback;
import app.api.NotificationService;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.RequestService;
import app.api.SettingsRequests;
import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.velnevio.ringmd.customview.RingButton;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.Clinic;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.instantcall.FeedbackDialogFragment;
import com.velnevio.ringmd.screens.payment.PaymentActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * It allows to see an appointment's details: the schedule, the reason, the type and the location.
 *
 * Once the consultation has finished it shows a button to see the consultation report.
 *
 * We can also purchase another consultation/package from this screen.
 */
public class PatientApptDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Current appointment, taken from the X_APPOINTMENT extra and replaced by each successful
     * fetch; it stays null until a fetch succeeds when only an id was passed, and the click
     * handlers dereference it.
     */
    private Request appointment;
    /**
     * Id used for every fetch, the notification cancel and session registration; it comes from the
     * appointment when one is present, otherwise from X_APPOINTMENT_ID with -1 as the default.
     */
    private long appointmentId;
    /**
     * The other party of the appointment, resolved from X_USER, else the nested request's user,
     * else the appointment's own user; a successful fetch overwrites it with the fetched
     * appointment's user.
     */
    private User appointmentUser;
    /**
     * Passed unchanged to every fetch of this appointment.
     */
    private String sessionType;
    /**
     * Resolved once in onCreate; used to grey out a finished appointment's fields.
     */
    private int grayTextColor;
    /**
     * Colour given to the time value of an appointment that has not finished.
     */
    private int clickableTextColor;
    /**
     * Set only by the syncTime callback; until it arrives, showScheduledTime hides all the
     * schedule rows.
     */
    private ReliableTime serverTime;
    /**
     * Set once a disk-cached avatar has been shown; while it is non-null, later loadAvatarImage
     * calls skip the cache and fallback step and only load from the network.
     */
    private String avatarUrl;
    /**
     * Non-null once the feedback dialog was shown, so repeated successful fetches never open it a
     * second time.
     */
    private FeedbackDialogFragment feedbackDialog;
    private RingButton appointmentButton;
    private RingButton callButton;
    private RingButton messageButton;
    private RingTextView nameLabel;
    private RingTextView locationLabel;
    private View locationContainer;
    private RingTextView specialtyLabel;
    private RingTextView languagesLabel;
    private RingTextView reasonLabel;
    private RingTextView timeLabel;
    private RingTextView dateValue;
    private RingTextView timeValue;
    private RingTextView sessionLabel;
    private RingTextView durationLabel;
    private RingTextView typeLabel;
    private RingTextView dayLabel;
    private RingTextView nameValue;
    private RingTextView locationValue;
    private RingTextView specialtyValue;
    private RingTextView languagesValue;
    private RingTextView reasonValue;
    private RingTextView dayValue;
    private RingTextView sessionValue;
    private RingTextView durationValue;
    private RingTextView typeValue;
    private RingTextView detailTitle;
    private RingTextView consultationReportButton;
    /**
     * Registered in handleIntent and unregistered in onDestroy, so updates keep arriving while the
     * activity is paused.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast without the extra yields -1, which still matches whenever appointmentId
            // itself fell back to -1.
            final long requestId = intent.getLongExtra("X_REQUEST_ID", -1);
            // && binds tighter than ||, so this holds when the loaded appointment has this id or
            // when the stored appointmentId equals it; either one is enough.
            final boolean sameAppt = appointment != null && appointment.getId() == requestId ||
                    appointmentId == requestId;
            if (sameAppt) {
                // Repeats the fetch from handleIntent with the same arguments; the last flag is
                // true only when both the signed-in user and the appointment's user are providers.
                RequestService.fetchRequest(true, appointmentId, false, sessionType,
                        Provider.isProvider(user) && Provider.isProvider(appointmentUser), appointmentCallback);
            }
        }
    };
    /**
     * Receives the result of every appointment fetch, from handleIntent and from the update
     * receiver.
     */
    private RequestCallback<Request> appointmentCallback = new RequestCallback<Request>() {
        @Override
        public void onSuccess(final Request appointment, final boolean isRequestFinish) {
            // The response can arrive after the activity began finishing; returning early keeps it
            // from touching views or dialogs.
            if (isFinishing()) {
                return;
            }
            hideLoading();
            PatientApptDetailActivity.this.appointment = appointment;
            // After a fetch the user always comes from the fetched appointment itself, not from
            // its nested request as in handleIntent's fallback.
            PatientApptDetailActivity.this.appointmentUser = PatientApptDetailActivity.this.appointment.getUser();
            bindAppointment();
            // Only finished appointments reach showFeedbackDialog, which additionally needs the
            // newly-completed extra.
            if ("finished".equalsIgnoreCase(PatientApptDetailActivity.this.appointment.getState())) {
                showFeedbackDialog();
            }
        }

        @Override
        public void onFailure(final String errorMessage) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            // With a known user and a working connection, a failed fetch sends the user to the
            // provider profile as a fresh task; otherwise an error is shown, passing true only
            // when no appointment was ever loaded.
            if (appointmentUser != null && NetworkMonitor.isOnline(PatientApptDetailActivity.this)) {
                openProviderProfile(false, true);
            } else {
                showErrorDialog(null, errorMessage, PatientApptDetailActivity.this.appointment == null);
            }
        }
    };
    /**
     * Handles the request created by the appointment button for a doctor and opens payment for it.
     */
    private RequestCallback<Request> paymentCallback = new RequestCallback<Request>() {
        @Override
        public void onSuccess(final Request response, final boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            final Intent intent = PaymentActivity.Launcher.createIntent(PatientApptDetailActivity.this, response, false);
            // Request code 78 must stay in step with the case in onActivityResult that opens the
            // conversation after payment.
            startActivityForResult(intent, 78);
        }

        @Override
        public void onFailure(final String errorMessage) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            showErrorDialog(null, errorMessage, false);
        }
    };

    /**
     * Parses the ISO call time strings; dateFormat, dayFormat and timeFormat then format the
     * parsed date for display.
     */
    private SimpleDateFormat callTimeParser;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat timeFormat;
    private ImageView avatarView;

    @Override
    public void onBackPressed() {
        // After the normal back handling closes this screen, an appointment opened as newly
        // completed also starts the home activity.
        super.onBackPressed();
        if (getIntent().getBooleanExtra("X_IS_IS_NEWLY_COMPLETED", false)) {
            startActivity(new Intent(this, IntentUtils.getHomeActivityClass(this)));
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.action_appointment:
                // Users with the public role are sent to sign-up with request code 82 instead of
                // booking.
                if ("public".equals(user.getRole())) {
                    IntentUtils.startSignUp(this, 82);
                } else if (Patient.isPatient(user)) {
                    // Doctors go through request creation and payment, while any other appointment
                    // user opens the provider profile with packages shown and the current task
                    // kept.
                    if (Provider.isDoctor(appointmentUser)) {
                        RequestService.createRequest(null, appointmentUser.getId(), paymentCallback);
                    } else {
                        openProviderProfile(true, false);
                    }
                }
                break;
            case R.id.action_call:
                final String callTime;
                // appointment is dereferenced directly, so this path relies on an appointment
                // having been loaded before the call button is pressed.
                final String time = appointment.getCallTime();
                // A missing call time falls back to the current time in ISO format, so the video
                // call always receives a time string.
                if (TextUtils.isEmpty(time)) {
                    callTime = DateTimeUtils.getIsoDateTimeFormat().format(new Date());
                } else {
                    callTime = time;
                }

                AnalyticsTracker.logButtonClick("Join the call", getPageName());
                VideoCallActivity.startVideoCall(this, appointmentUser, appointment.getId(), callTime);
                break;
            case R.id.action_message:
                openMessages();
                break;
            case R.id.consultation_report:
                openConsultationReport();
                break;
            case R.id.referral_letter_btn:
                // The referral letter comes from the nested request when there is one, the same
                // source bindAppointment used to show the referral section.
                final Request request = appointment.getRequest() != null ? appointment.getRequest() : appointment;
                IntentUtils.openUrl(this, request.getFromReferral().getPdfLetter());
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up in findViews before handleIntent, because handleIntent may bind
        // the appointment straight away.
        setContentView(R.layout.patient_appt_detail_layout);
        // Formatters and colours are prepared before findViews and handleIntent, because binding
        // the appointment uses them.
        callTimeParser = DateTimeUtils.getIsoDateTimeFormat();
        dateFormat = DateTimeUtils.getDayMonthYearFormat();
        dayFormat = DateTimeUtils.getWeekdayFormat();
        timeFormat = DateTimeUtils.getTimeFormat();
        grayTextColor = ResourceHelper.getColorCompat(getResources(), R.color.text_gray);
        clickableTextColor = ResourceHelper.getColorCompat(getResources(), R.color.text_span_clickable);

        setTitle(R.string.appointment_details);
        findViews();
        // Must run last: it can bind the appointment right away and start fetches whose callbacks
        // touch views.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The consultation item's visibility is decided afterwards in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.patient_appointment_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent re-runs the whole setup, replacing the appointment, user and id and
        // re-registering the receiver.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens the same report as the in-page consultation report button.
            case R.id.action_consultation:
                openConsultationReport();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume; the session sees this screen only while it is in the foreground.
        session.unregisterActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no update broadcast can start a fetch during teardown.
        localBroadcastManager.unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem reportItem = menu.findItem(R.id.action_consultation);
        // The null check on appointment comes first, so a false result short-circuits the getState
        // call below when nothing has been loaded yet.
        final boolean isDoctor = appointment != null && !appointment.isClinicVisit()
                && appointmentUser != null && Provider.isDoctor(appointmentUser);
        // The report item is visible only for a finished, non-clinic appointment with a doctor.
        reportItem.setVisible(isDoctor && "finished".equalsIgnoreCase(appointment.getState()));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers with the appointmentId held at resume time, which handleIntent has already set
        // by then.
        session.registerActivity(this, appointmentId);
    }

    /**
     * Shows the cached image first, if there is one, and then loads the image from the network.
     */
    private void loadAvatarImage(final String imageUrl) {
        // Loads in two stages: a disk-cached file or fallback drawable on the first call, then the
        // network image over it.
        final ImageLoader imageLoader = ImageLoader.getInstance();
        final DisplayImageOptions options = ViewUtils.getCacheDisplayOptions();
        // The first stage runs only while avatarUrl is null; after a cached file was shown once,
        // later calls go straight to the network load.
        if (avatarUrl == null) {
            if (!TextUtils.isEmpty(imageUrl)) {
                // A disk-cache hit is displayed immediately with CENTER_CROP and remembered in
                // avatarUrl.
                final File cache = imageLoader.getDiskCache().get(imageUrl);
                if (cache != null) {
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatarView.setImageURI(Uri.fromFile(cache));
                    avatarUrl = imageUrl;
                } else {
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // Without a cached file, a bundled drawable is shown with CENTER_INSIDE until
                    // the network image arrives.
                    imageLoader.displayImage("drawable://2131230814", avatarView, options);
                }
            } else {
                avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageLoader.displayImage("drawable://2131230814", avatarView, options);
            }
        }

        // URLUtil.isNetworkUrl accepts only http and https and rejects null or empty strings, so a
        // missing URL leaves the first-stage image in place.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            imageLoader.displayImage(imageUrl, avatarView, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // The real image replaces the fallback, so the scale type switches back to
                    // CENTER_CROP.
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }, null);
        }
    }

    /**
     * Called from both bindAppointment and the syncTime callback; whichever runs once both
     * serverTime and a call time exist fills in the schedule.
     */
    private void showScheduledTime(final String time) {
        try {
            if (serverTime == null || TextUtils.isEmpty(time)) {
                setTimeVisible(false);
            } else {
                // A call time that does not parse throws ParseException, which hides the schedule
                // rows instead of showing partial values.
                final Date scheduledDate = callTimeParser.parse(time);
                timeValue.setText(timeFormat.format(scheduledDate));
                dateValue.setText(dateFormat.format(scheduledDate));
                // The weekday gets a trailing comma and space so it reads in front of the date
                // value.
                dayValue.setText(TextUtils.concat(dayFormat.format(scheduledDate), ", "));

                // Relies on appointment being non-null; both callers only reach this with an
                // appointment set.
                if ("finished".equalsIgnoreCase(appointment.getState())) {
                    timeValue.setTextColor(grayTextColor);
                    dateValue.setTextColor(grayTextColor);
                } else {
                    // For an upcoming appointment only the time changes colour; the date keeps its
                    // current colour.
                    timeValue.setTextColor(clickableTextColor);
                }

                setTimeVisible(true);
            }
        } catch (final ParseException pa) {
            setTimeVisible(false);
            Log.e("PApptDetailActivity", "showAppointmentInfo " + pa.getMessage());
        }
    }

    private void handleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // The appointment and user may each be missing; the steps below cope with either being
        // null.
        appointment = extras.getParcelable("X_APPOINTMENT");
        sessionType = extras.getString("X_SESSION_TYPE");
        appointmentUser = extras.getParcelable("X_USER");
        // The nested request's user takes precedence over the appointment's own user when X_USER
        // was not passed.
        if (appointmentUser == null && appointment != null) {
            if (appointment.getRequest() != null) {
                appointmentUser = appointment.getRequest().getUser();
            } else {
                appointmentUser = appointment.getUser();
            }
        }

        // A passed appointment is shown at once; the fetch further down still refreshes it.
        if (appointment != null) {
            appointmentId = appointment.getId();
            bindAppointment();
        } else {
            appointmentId = extras.getLong("X_APPOINTMENT_ID", -1);
        }

        // Without a usable id but with a known user, the profile opens instead; finish() only
        // schedules closing, so the remaining steps here still run for this intent.
        if (appointmentId <= 0 && appointmentUser != null) {
            openProviderProfile(false, true);
            finish();
        }

        // A freshly paid appointment shows the appointment-created title and body through the
        // error dialog helper.
        if (extras.getBoolean("X_NEWLY_PAID")) {
            showErrorDialog(getString(R.string.appt_created_title), getString(R.string.appt_created_body), false);
        }

        // Cancels the notification posted for this appointment id.
        NotificationService.cancelNotificationAsync(25, appointmentId);
        final IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED");
        // Unregistering first keeps a second handleIntent call from onNewIntent from registering
        // the receiver twice.
        localBroadcastManager.unregisterReceiver(updateReceiver);
        localBroadcastManager.registerReceiver(updateReceiver, filter);

        // The loading indicator is hidden by appointmentCallback on success or failure.
        showCancelableLoading(false);
        // Only success is handled; if the sync never succeeds, serverTime stays null and the
        // schedule rows stay hidden.
        SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
            @Override
            public void onSuccess(final ReliableTime time, final boolean isRequestFinish) {
                serverTime = time;
                // With no appointment yet, the schedule is shown later when bindAppointment runs
                // after the fetch.
                if (appointment != null) {
                    showScheduledTime(appointment.getCallTime());
                }
            }
        });

        RequestService.fetchRequest(true, appointmentId, false, sessionType,
                Provider.isProvider(user) && Provider.isProvider(appointmentUser), appointmentCallback);
    }

    /**
     * Shows or hides the time, date and day values together with their two labels as one group.
     */
    private void setTimeVisible(final boolean visible) {
        timeValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        dateValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        dayValue.setVisibility(visible ? View.VISIBLE : View.GONE);
        timeLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        dayLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up every view this screen binds and makes this activity the click listener of four
     * controls; the referral letter button is wired later, in bindAppointment, only when a
     * referral exists.
     */
    private void findViews() {
        avatarView = (ImageView) findViewById(R.id.avatar);
        locationContainer = findViewById(R.id.location_container);
        nameLabel = (RingTextView) findViewById(R.id.name);
        specialtyLabel = (RingTextView) findViewById(R.id.specialty);
        languagesLabel = (RingTextView) findViewById(R.id.languages);
        dayLabel = (RingTextView) findViewById(R.id.day);
        timeLabel = (RingTextView) findViewById(R.id.time);
        sessionLabel = (RingTextView) findViewById(R.id.session);
        durationLabel = (RingTextView) findViewById(R.id.duration);
        reasonLabel = (RingTextView) findViewById(R.id.reason);
        typeLabel = (RingTextView) findViewById(R.id.type);
        nameValue = (RingTextView) findViewById(R.id.name_value);
        locationLabel = (RingTextView) findViewById(R.id.location);
        locationValue = (RingTextView) findViewById(R.id.location_value);
        specialtyValue = (RingTextView) findViewById(R.id.specialty_value);
        languagesValue = (RingTextView) findViewById(R.id.languages_value);
        dateValue = (RingTextView) findViewById(R.id.date_value);
        dayValue = (RingTextView) findViewById(R.id.day_value);
        timeValue = (RingTextView) findViewById(R.id.time_value);
        sessionValue = (RingTextView) findViewById(R.id.session_value);
        durationValue = (RingTextView) findViewById(R.id.duration_value);
        reasonValue = (RingTextView) findViewById(R.id.reason_value);
        typeValue = (RingTextView) findViewById(R.id.type_value);
        detailTitle = (RingTextView) findViewById(R.id.detail_title);
        consultationReportButton = (RingTextView) findViewById(R.id.consultation_report);
        consultationReportButton.setOnClickListener(this);
        messageButton = (RingButton) findViewById(R.id.action_message);
        messageButton.setOnClickListener(this);
        appointmentButton = (RingButton) findViewById(R.id.action_appointment);
        appointmentButton.setOnClickListener(this);
        callButton = (RingButton) findViewById(R.id.action_call);
        callButton.setOnClickListener(this);

    }

    /**
     * Fills specialties, languages and the message button text; called at the end of
     * bindAppointment.
     */
    private void bindDetails() {
        // Clinic visits relabel the name row and hide the specialty and language rows; their
        // message button is hidden by bindAppointment.
        if (appointment.isClinicVisit()) {
            nameLabel.setText(R.string.signup_name_hint);
            specialtyLabel.setVisibility(View.GONE);
            specialtyValue.setVisibility(View.GONE);
            languagesLabel.setVisibility(View.GONE);
            languagesValue.setVisibility(View.GONE);
        } else if (appointmentUser != null) {
            // The builder collects language names separated by commas.
            final StringBuilder buf = new StringBuilder();
            // Specialties come from the nested request when present, matching the choice in
            // bindAppointment.
            final List<Speciality> specialties = appointment.getRequest() != null ?
                    appointment.getRequest().getSpecialties() : appointment.getSpecialties();

            if (specialties != null && !specialties.isEmpty()) {
                specialtyValue.setText(ViewUtils.joinList(specialties, "\n"));
            } else {
                specialtyLabel.setVisibility(View.GONE);
                specialtyValue.setVisibility(View.GONE);
            }
            buf.setLength(0);

            if (appointmentUser.getLanguages() != null) {
                // Two languages named English and French give "English, French, ", and the last
                // two characters are cut to leave "English, French".
                for (final Language language : appointmentUser.getLanguages()) {
                    buf.append(language.getEnglishName()).append(", ");
                }

                // An empty language list leaves the builder empty, which hides both language rows.
                if (!TextUtils.isEmpty(buf) && buf.length() > 2) {
                    languagesValue.setText(buf.substring(0, buf.length() - 2));
                } else {
                    languagesLabel.setVisibility(View.GONE);
                    languagesValue.setVisibility(View.GONE);
                }
            } else {
                languagesLabel.setVisibility(View.GONE);
                languagesValue.setVisibility(View.GONE);
            }
            // Practitioners always get the plain message label; other users get the doctor label
            // or the view-only label depending on canSendMessage.
            if (Provider.isPractitioner(appointmentUser)) {
                messageButton.setText(R.string.message);
            } else {
                messageButton.setText(appointmentUser.canSendMessage() ? R.string.message_doctor : R.string.view_messages);
            }
        }
    }

    private void showUserAvatar(final User user) {
        // A network quality above zero picks the large avatar; otherwise the smaller one is
        // loaded.
        loadAvatarImage(NetworkMonitor.getNetworkQuality() > 0 ? user.getLargeAvatar() : user.getAvatar());
    }

    /**
     * Fills in the avatar, name, location, type, duration, referral and schedule from the current
     * appointment, then calls bindDetails. Expects the views from findViews and a non-null
     * appointment.
     */
    private void bindAppointment() {
        if (appointment.isClinicVisit()) {
            final Clinic clinic = appointment.getClinic();
            if (clinic != null) {
                // A clinic without an image shows the coloured logo padded horizontally instead of
                // loading an avatar.
                if (TextUtils.isEmpty(clinic.getImageUrl())) {
                    avatarView.setImageResource(R.drawable.logo_title_colored);
                    final int margin = getResources().getDimensionPixelSize(R.dimen.activity_margin_huge);
                    avatarView.setPadding(margin, 0, margin, 0);
                } else {
                    loadAvatarImage(clinic.getImageUrl());
                }

                nameValue.setText(clinic.getName());
                // The location row shows only when the clinic has an address.
                if (TextUtils.isEmpty(clinic.getAddress())) {
                    locationContainer.setVisibility(View.GONE);
                } else {
                    locationContainer.setVisibility(View.VISIBLE);
                    locationValue.setText(clinic.getAddress());
                }
            }

            typeValue.setText(R.string.offline);
        } else {
            if (appointmentUser != null) {
                showUserAvatar(appointmentUser);
                nameValue.setText(appointmentUser.getName());
            }

            sessionValue.setText(appointment.getSessionProgress());
            // Only an offline session with an address shows a location and the offline type; every
            // other case is typed online with the location hidden.
            if ("offline".equals(appointment.getSessionType()) && appointment.getAddress() != null) {
                locationContainer.setVisibility(View.VISIBLE);
                locationValue.setText(appointment.getAddress().getName());
                typeValue.setText(R.string.offline);
            } else {
                typeValue.setText(R.string.online);
                locationContainer.setVisibility(View.GONE);
            }
        }

        // Reason, type, duration per session and referral are read from the nested request when
        // present, otherwise from the appointment itself.
        final Request details = appointment.getRequest() != null ? appointment.getRequest() : appointment;
        // The duration is treated as seconds, divided by 60 and rounded up: 1830 gives 30.5, shown
        // as 31; zero or less gives 0.
        int duration = appointment.getDuration() > 0 ? (int) Math.ceil(appointment.getDuration() / 60f) : 0;
        final String reason;
        final String requestType;
        if (details != null) {
            reason = details.getReason();
            requestType = details.getType();
            // Matches case-insensitively; the later check on requestType is case-sensitive.
            if ("PackageRequest".equalsIgnoreCase(details.getType())) {
                consultationReportButton.setVisibility(View.GONE);
            }

            if (duration == 0) {
                // With no positive duration on the appointment, the per-session duration from the
                // details is used.
                duration = details.getDurationPerSession();
            }
        } else {
            reason = appointment.getReason();
            requestType = appointment.getType();
        }

        if (duration > 0) {
            // The plural form is picked by the minute count and then formatted with that count.
            final String format = getResources().getQuantityText(R.plurals.minutes, duration).toString();
            durationValue.setText(String.format(format, duration));
            durationValue.setVisibility(View.VISIBLE);
            durationLabel.setVisibility(View.VISIBLE);
        } else {
            durationValue.setVisibility(View.GONE);
            durationLabel.setVisibility(View.GONE);
        }

        // Once shown for an appointment with a referral, the referral section is not hidden again
        // by this method.
        if (details != null && details.getFromReferral() != null) {
            findViewById(R.id.referral_container).setVisibility(View.VISIBLE);
            ViewUtils.bindReferral(this,
                    details.getFromReferral(),
                    user,
                    false,
                    findViewById(R.id.referral_actions_container),
                    (TextView) findViewById(R.id.referral_message_txt),
                    (TextView) findViewById(R.id.referral_reason_txt),
                    (Button) findViewById(R.id.book_appointment_btn));
            findViewById(R.id.referral_letter_btn).setOnClickListener(this);
        }

        // Shows the schedule only if server time has already been synced; otherwise the syncTime
        // callback shows it.
        showScheduledTime(appointment.getCallTime());

        // A finished appointment is greyed out, loses its session rows and call button, and shows
        // the report button.
        if ("finished".equalsIgnoreCase(appointment.getState())) {
            detailTitle.setText(R.string.completed_appointment);
            detailTitle.setTextColor(grayTextColor);
            reasonLabel.setTextColor(grayTextColor);
            reasonValue.setTextColor(grayTextColor);
            dayValue.setTextColor(grayTextColor);
            dayLabel.setTextColor(grayTextColor);
            dateValue.setTextColor(grayTextColor);
            timeValue.setTextColor(grayTextColor);
            timeLabel.setTextColor(grayTextColor);
            typeLabel.setTextColor(grayTextColor);
            typeValue.setTextColor(grayTextColor);
            locationLabel.setTextColor(grayTextColor);
            locationValue.setTextColor(grayTextColor);
            durationValue.setTextColor(grayTextColor);
            durationLabel.setTextColor(grayTextColor);
            sessionValue.setVisibility(View.GONE);
            sessionLabel.setVisibility(View.GONE);
            consultationReportButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.GONE);
            // Practitioners are offered another package, doctors another consultation unless they
            // are instant doctors, and anyone else no purchase button.
            if (Provider.isPractitioner(appointmentUser)) {
                appointmentButton.setText(R.string.purchase_another_package);
                appointmentButton.setVisibility(View.VISIBLE);
            } else if (Provider.isDoctor(appointmentUser)) {
                appointmentButton.setText(R.string.purchase_consultation);
                appointmentButton.setVisibility(appointmentUser.isInstantDoctor() ? View.GONE : View.VISIBLE);
            } else {
                appointmentButton.setVisibility(View.GONE);
            }
        } else {
            sessionValue.setVisibility(View.VISIBLE);
            sessionLabel.setVisibility(View.VISIBLE);
            consultationReportButton.setVisibility(View.GONE);
            // For an upcoming appointment, the call button shows only when the session is not
            // offline.
            callButton.setVisibility("offline".equals(appointment.getSessionType()) ? View.GONE : View.VISIBLE);
            appointmentButton.setVisibility(View.GONE);
        }

        // When a reason exists it is shown in place of the session progress rows.
        if (!TextUtils.isEmpty(reason)) {
            reasonValue.setVisibility(View.VISIBLE);
            reasonLabel.setVisibility(View.VISIBLE);
            reasonValue.setText(reason);

            sessionLabel.setVisibility(View.GONE);
            sessionValue.setVisibility(View.GONE);
        }

        // Runs after the finished branch, which sets the report button visible, so package
        // requests keep it hidden.
        if ("PackageRequest".equals(requestType)) {
            consultationReportButton.setVisibility(View.GONE);
        }

        // Kept after every other visibility step so clinic visits end with all four action
        // controls hidden, whatever the earlier branches set.
        if (appointment.isClinicVisit()) {
            messageButton.setVisibility(View.GONE);
            appointmentButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            consultationReportButton.setVisibility(View.GONE);
        }
        bindDetails();
    }

    private void showFeedbackDialog() {
        if (feedbackDialog != null) {
            return;
        }

        // Only an appointment opened as newly completed asks for feedback; allowing state loss
        // lets the dialog show from a network callback after the state has been saved.
        if (getIntent().getBooleanExtra("X_IS_IS_NEWLY_COMPLETED", false)) {
            feedbackDialog = FeedbackDialogFragment.newInstance(appointment);
            feedbackDialog.showAllowingStateLoss(getSupportFragmentManager(), "FeedbackDialog");
        }
    }

    private void openConsultationReport() {
        final Intent intent = new Intent(this, ConsultationDetailActivity.class);
        // The report is opened by the nested request's id when there is one, otherwise by
        // appointmentId.
        if (appointment.getRequest() != null) {
            intent.putExtra("X_REQUEST_ID", appointment.getRequest().getId());
        } else {
            intent.putExtra("X_REQUEST_ID", appointmentId);
        }

        startActivity(intent);
    }

    private void openProviderProfile(final boolean showPackages, final boolean clearTask) {
        final Intent intent = new Intent(this, ProviderProfileActivity.class);
        // The provider is passed both as Gson JSON and by id.
        intent.putExtra("X_PROVIDER", RequestFacade.getGson().toJson(appointmentUser));
        intent.putExtra("X_USER_ID", appointmentUser.getId());
        intent.putExtra("X_SHOW_PACKAGES", showPackages);
        // With clearTask, the profile becomes the root of a new task and this screen's task is
        // cleared.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

    }

    private void openMessages() {
        // Opens the conversation with the appointment's user; the button text set in bindDetails
        // does not change this action.
        IntentUtils.openConversation(this, appointmentUser);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Result of the payment screen started by paymentCallback; only RESULT_OK opens the
            // conversation with the appointment user.
            case 78:
                if (resultCode == Activity.RESULT_OK) {
                    final Intent intent = new Intent(this, ConversationDetailActivity.class);
                    intent.putExtra("X_USER", appointmentUser);
                    startActivity(intent);
                }
                break;
            default:
                // Every other request code, such as 82 from sign-up, is passed on to the base
                // class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
