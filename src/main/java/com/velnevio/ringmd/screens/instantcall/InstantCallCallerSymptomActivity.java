/*
 * Collects a reason, a call subject and a visit mode from the user, then creates a request and
 * either hands it back to the caller or opens a time picker. In onCreate, two loads start. The
 * working-hours check builds the mode lists and then checks for a pending request, which shows
 * IncompleteCallDialog or focuses the reason field. The call-subject fetch fills the subject form.
 * On Next, the subject, role, country, symptoms and optional agreement box are checked in that
 * order, and a request is created with a callback chosen by the selected mode type.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import app.api.JsonArrayFetcher;
import app.api.RequestCallback;
import app.api.RequestService2;
import app.cache.AppCache;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.CallSubjectForm;
import com.velnevio.ringmd.customview.RingEditText;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.PatientApptDetailActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.TimePickerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Handles its own view clicks and the three choices of IncompleteCallDialog (ok, cancel, next), so
 * the dialog's outcome is turned into a result or a retry here.
 */
public class InstantCallCallerSymptomActivity extends BaseActivity implements View.OnClickListener,
        IncompleteCallDialog.IncompleteCallListener {

    private Spinner modeSpinner;
    private Button modeButton;
    private CheckBox agreeCheckbox;
    private RingEditText reasonEdt;
    private CallSubjectForm callSubjectForm;
    private Button nextButton;
    // Mode types: 0 = call now, 1 = schedule a call, 2 = clinic visit
    private List<Integer> modeTypes;
    /**
     * Built from modeTypes in the same order, so a spinner position indexes the matching type,
     * label and icon alike.
     */
    private List<String> modeLabels;
    /**
     * Added in step with modeTypes in setupModeSpinner, so index i holds the icon for
     * modeTypes.get(i).
     */
    private List<Drawable> modeIcons;
    /**
     * Spinner position, used as an index into modeTypes, modeLabels and modeIcons; set only by the
     * spinner listener.
     */
    private int selectedMode;
    private String callNowLabel, scheduleCallLabel, scheduleVisitLabel;
    private Drawable callNowIcon, scheduleCallIcon, clinicVisitIcon;
    /**
     * Set from the working-hours result; when false, type 0 is left out of the mode list and
     * onNextClicked sends step 0 to the time picker.
     */
    private boolean callNowAvailable;
    /**
     * Read by createRequestCallback and onNextClicked: true returns the request to the caller,
     * false leads to scheduling.
     */
    private boolean returnResult;
    private JSONArray callSubjects;
    /**
     * Comes from the "X_RECEIVER_ID" extra, 0 when absent, and is passed to every createRequest
     * call.
     */
    private long receiverId;

    /**
     * Must run before setupModeSpinner, which copies these labels and icons into the mode lists;
     * onCreate calls it before starting any load.
     */
    private void initLabels() {
        callNowLabel = getString(R.string.call_now);
        scheduleCallLabel = getString(R.string.schedule_a_call);
        scheduleVisitLabel = getString(R.string.schedule_a_clinic_visit);
        callNowIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_phone);
        scheduleCallIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_calendar);
        clinicVisitIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_home);

    }

    /**
     * Answers the pending-request check: a non-null request opens IncompleteCallDialog to resolve
     * it, while null or a failure lets the user start typing a reason.
     */
    private RequestCallback<InstantRequest> pendingRequestCallback = new RequestCallback<InstantRequest>() {
        @Override
        public void onSuccess(InstantRequest pendingRequest, boolean isRequestFinish) {
            // A response can arrive after the activity has begun closing; returning early avoids
            // touching its views or dialogs.
            if (isFinishing()) return;

            hideLoading();
            if (pendingRequest != null) {
                IncompleteCallDialog dialog = IncompleteCallDialog.newInstance(pendingRequest);
                dialog.setListener(InstantCallCallerSymptomActivity.this);
                // Allowing state loss lets the dialog show even if the response lands after the
                // activity state was saved, where a plain show would throw.
                dialog.showAllowingStateLoss(getSupportFragmentManager(), "LatestInstantCallDialog");
            } else {
                ViewUtils.showKeyboard(reasonEdt, InstantCallCallerSymptomActivity.this);
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            if (isFinishing()) return;

            hideLoading();
            ViewUtils.showKeyboard(reasonEdt, InstantCallCallerSymptomActivity.this);
        }
    };

    @Override
    protected boolean shouldTrackPage() {
        return true;
    }

    @Override
    protected String getPageName() {
        return "Symptom page";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_call_caller_symptom);

        receiverId = getIntent().getLongExtra("X_RECEIVER_ID", 0L);

        initLabels();

        findViewById(R.id.close_btn).setOnClickListener(this);
        modeButton = findViewById(R.id.mode_selection);
        modeButton.setOnClickListener(this);
        modeSpinner = findViewById(R.id.mode_spinner);
        reasonEdt = findViewById(R.id.reason_edt);
        View agreeContainer = findViewById(R.id.agree_container);
        // The same site flag is read again in onClick, so the checkbox is only enforced when it is
        // visible.
        agreeContainer.setVisibility(RingApplication.getApiInformation().site.is_show_checkbox_in_symptom_screen() ? View.VISIBLE : View.GONE);
        agreeCheckbox = findViewById(R.id.agree_checkbox);
        callSubjectForm = findViewById(R.id.call_subject_form);
        nextButton = findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);

        // Both loads show a loading indicator and hide it on completion; availability also chains
        // into loadPendingRequests, so the pending-request dialog only appears once the modes
        // exist.
        loadCallAvailability();
        loadCallSubjects();
    }

    private void loadPendingRequests() {
        showCancelableLoading(false);
        RequestService2.getPendingRequests(pendingRequestCallback);
    }

    /**
     * Mirrors the mode button, so after a spinner change the Next button names the chosen mode.
     */
    private void updateNextButtonText() {
        nextButton.setText(modeButton.getText());
    }

    /**
     * getCompoundDrawables returns left, top, right, bottom; only the left icon is replaced and
     * the other three are kept.
     */
    private void updateModeButton() {
        Drawable[] drawables = modeButton.getCompoundDrawables();
        modeButton.setCompoundDrawablesWithIntrinsicBounds(modeIcons.get(selectedMode),
                drawables[1], drawables[2], drawables[3]);
        modeButton.setText(modeLabels.get(selectedMode));
    }

    /**
     * Rebuilds all three lists from scratch; it runs after every successful availability check,
     * including after a cancelled pending request or a cancelled scheduling result.
     */
    private void setupModeSpinner() {
        modeTypes = new ArrayList<>();
        modeIcons = new ArrayList<>();
        modeLabels = new ArrayList<>();

        // Example: call now unavailable, clinic visits allowed gives types [1, 2], labels
        // [schedule call, clinic visit], and position 0 maps to type 1.
        if (callNowAvailable) {
            nextButton.setText(R.string.call_now);
            modeTypes.add(0);
            modeIcons.add(callNowIcon);
        } else {
            nextButton.setText(R.string.schedule_a_call);
        }
        modeTypes.add(1);
        modeIcons.add(scheduleCallIcon);

        // With no UI config, only schedule-a-call (plus call-now when available) is offered and no
        // symptom is prefilled.
        if (user.getUIConfigs() != null) {
            if (user.getUIConfigs().allowSgClinicVisit()) {
                modeTypes.add(2);
                modeIcons.add(clinicVisitIcon);
            }

            // Overwrites whatever is in the reason field, on every rebuild of the modes.
            if (!TextUtils.isEmpty(user.getUIConfigs().getPrefilledSymptom())) {
                reasonEdt.setText(user.getUIConfigs().getPrefilledSymptom());
            }
        }

        // Types without a case add no label, which would shift the labels against the types; only
        // 0, 1 and 2 are ever added above.
        for (Integer type : modeTypes) {
            switch (type) {
                case 1:
                    modeLabels.add(scheduleCallLabel);
                    break;
                case 2:
                    modeLabels.add(scheduleVisitLabel);
                    break;
                case 0:
                    modeLabels.add(callNowLabel);
                    break;
            }
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                R.layout.simple_text_row, modeLabels);
        spinnerAdapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        modeSpinner.setAdapter(spinnerAdapter);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                selectedMode = position;
                updateModeButton();
                updateNextButtonText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts on the first entry; selectedMode remains 0 until the listener reports another
        // position.
        modeSpinner.setSelection(0);
    }

    /**
     * Both the cached location and the user's country code must be instant-call countries; a user
     * with no country is checked as an empty code. On failure the user sees an error dialog.
     */
    private boolean checkInstantCallAvailable() {
        String cacheCountry = AppCache.getInstance(this).getLocation();
        String userCountry = user.getCountry() != null ? user.getCountry().getCode() : "";
        boolean isAvailable = ApiInformation.isInstantCallCountry(cacheCountry) &&
                ApiInformation.isInstantCallCountry(userCountry);
        if (!isAvailable) {
            showErrorDialog(null, getString(R.string.only_for), false);
        }
        return isAvailable;
    }

    /**
     * Returns the trimmed symptoms, or null after handling the failure itself (sign-up screen or
     * error dialog), so callers only need a null or empty check.
     */
    private String validateAndGetSymptoms() {
        if ("public".equals(user.getRole())) {
            IntentUtils.startSignUp(this, 0);
            return null;
        }

        // The role check comes first, so public users go to sign-up without seeing a country
        // error.
        if (!checkInstantCallAvailable()) return null;

        String symptoms = reasonEdt.getText().toString().trim();
        if (TextUtils.isEmpty(symptoms)) {
            showErrorDialog(null, getString(R.string.symptoms_required), false);
            return null;
        }

        // The analytics event and hiding the keyboard happen only when every check has passed.
        AnalyticsTracker.logEventWithParams("fb_mobile_add_payment_info", null);
        ViewUtils.hideKeyboard(reasonEdt, reasonEdt.getContext());
        return symptoms;
    }

    /**
     * On success it stores the flag, rebuilds the mode spinner and then checks pending requests,
     * so the dialog can rely on callNowAvailable being current.
     */
    private void loadCallAvailability() {
        showCancelableLoading(false);
        RequestService2.checkWorkingHours(new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean available, boolean isRequestFinish) {
                if (isFinishing()) return;
                hideLoading();

                callNowAvailable = available;
                setupModeSpinner();
                loadPendingRequests();
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing()) return;
                hideLoading();

                showErrorDialog(null, errorMessage, true);
            }
        });
    }

    /**
     * Gives the subject form its choices; until it has them, Next stops at the missing-subject
     * error.
     */
    private void loadCallSubjects() {
        showCancelableLoading(false);
        JsonArrayFetcher.fetchJsonArray(new RequestCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray callSubjects, boolean isRequestFinish) {
                if (isFinishing()) return;
                hideLoading();

                InstantCallCallerSymptomActivity.this.callSubjects = callSubjects;
                callSubjectForm.setCallSubjects(callSubjects);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing()) return;
                hideLoading();

                showErrorDialog(null, errorMessage, false);
            }
        });
    }

    /**
     * Shared by modes 0 and 1; returnResult, set just before the request, picks the branch: true
     * returns the request with IS_SCHEDULING false, false opens the instant-visit time picker.
     */
    private final RequestCallback<InstantRequest> createRequestCallback = new RequestCallback<InstantRequest>() {
        @Override
        public void onSuccess(InstantRequest response, boolean isRequestFinish) {
            if (isFinishing()) return;

            hideLoading();
            if (returnResult) {
                Intent intent = new Intent();
                intent.putExtra("X_REQUEST", response);
                intent.putExtra("IS_SCHEDULING", false);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                TimePickerActivity.launchInstantVisit(InstantCallCallerSymptomActivity.this,
                        response.getRequestId());
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            if (isFinishing()) return;

            hideLoading();
            showErrorDialog(null, errorMessage, false);
        }
    };

    /**
     * Used only for clinic visits; the new request always continues to the offline-visit time
     * picker.
     */
    private final RequestCallback<InstantRequest> clinicCallback = new RequestCallback<InstantRequest>() {
        @Override
        public void onSuccess(InstantRequest instantRequest, boolean isRequestFinish) {
            if (isFinishing()) return;

            hideLoading();
            TimePickerActivity.launchOfflineVisit(InstantCallCallerSymptomActivity.this,
                    instantRequest.getRequestId());
        }

        @Override
        public void onFailure(String errorMessage) {
            if (isFinishing()) return;

            hideLoading();
            showErrorDialog(null, errorMessage, false);
        }
    };

    /**
     * Code 65 reloads the session user and sends a non-patient to the home screen. Code 104
     * returns a scheduled request with IS_SCHEDULING true, or reloads the modes if cancelled. Code
     * 105 opens the clinic appointment details.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 65:
                if (resultCode == RESULT_OK) {
                    user = SessionManager.getInstance(this).getUser();
                    if (!Patient.isPatient(user)) {
                        startActivity(new Intent(this, IntentUtils.getHomeActivityClass(this)));
                        finish();
                    }
                }
                break;
            case 104:
                if (resultCode == RESULT_OK) {
                    InstantRequest request = data.getParcelableExtra("X_REQUEST");
                    Intent intent = new Intent();
                    intent.putExtra("X_REQUEST", request);
                    intent.putExtra("IS_SCHEDULING", true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    loadCallAvailability();
                }
                break;
            case 105:
                if (resultCode == RESULT_OK) {
                    // finish only marks the activity to close; the rest of this case still runs,
                    // so the details screen is started.
                    finish();

                    Request request = (InstantRequest) data.getParcelableExtra("X_REQUEST");
                    Intent patientApptIntent = new Intent(this, PatientApptDetailActivity.class);
                    patientApptIntent.putExtra("X_REQUEST_ID", request.getId());
                    // Expects at least one appointment on the returned request; get(0) throws on
                    // an empty list.
                    patientApptIntent.putExtra("X_APPOINTMENT_ID", request.getAppointments().get(0).getId());
                    patientApptIntent.putExtra("X_SESSION_TYPE", "offline");
                    startActivity(patientApptIntent);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Builds the launch intent with the receiver id that onCreate reads back under the same key.
     */
    public static Intent createIntent(Context context, long receiverId) {
        Intent intent = new Intent(context, InstantCallCallerSymptomActivity.class);
        intent.putExtra("X_RECEIVER_ID", receiverId);
        return intent;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                onBackPressed();
                break;
            case R.id.mode_selection:
                modeSpinner.performClick();
                break;
            case R.id.next_btn:
                AnalyticsTracker.logButtonClick("Next", getPageName());
                // The subject is checked before the symptoms, so a missing subject is reported
                // even when the reason is blank.
                final com.google.gson.JsonObject subject = callSubjectForm.getCallSubject();
                if (subject == null) {
                    showErrorDialog(null, getString(R.string.subject_required), false);
                    break;
                }

                String symptoms = validateAndGetSymptoms();
                // isEmpty also covers the null returned when validation fails.
                if (TextUtils.isEmpty(symptoms)) break;

                if (RingApplication.getApiInformation().site.is_show_checkbox_in_symptom_screen()
                        && !agreeCheckbox.isChecked()) {
                    Toast.makeText(this, R.string.confirm_pet_owner_not_checked, Toast.LENGTH_LONG).show();
                    break;
                }

                showLoading();
                // Maps the spinner position to a mode type; with types [0, 1, 2], position 1 gives
                // type 1, schedule a call.
                final int instantMode = modeTypes.get(selectedMode);
                switch (instantMode) {
                    case 1:
                        returnResult = false;
                        RequestService2.createRequest(receiverId, symptoms, subject, createRequestCallback);
                        break;
                    // returnResult is left unchanged here because clinicCallback never reads it.
                    case 2:
                        RequestService2.createRequest(receiverId, symptoms, subject, clinicCallback);
                        break;
                    case 0:
                        returnResult = true;
                        RequestService2.createRequest(receiverId, symptoms, subject, createRequestCallback);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onOkClicked() {
        finish();
    }

    @Override
    public void onCancelClicked(InstantRequest incompletePayment) {
        showCancelableLoading(false);
        RequestService2.cancelInstantRequest(incompletePayment.getId(), new RequestCallback<InstantRequest>() {
            @Override
            public void onSuccess(InstantRequest request, boolean isRequestFinish) {
                onRequestDone();
            }

            @Override
            public void onFailure(String errorMessage) {
                onRequestDone();
            }

            // Shared by success and failure so both paths clear the loading state the same way.
            void onRequestDone() {
                if (isFinishing()) return;

                hideLoading();
                loadCallAvailability();
            }
        });
    }

    /**
     * Step 0 without call-now goes straight to the time picker; every other case returns the
     * pending request, the step and IS_SCHEDULING as the inverse of returnResult. Example: step 1
     * sets returnResult false, so IS_SCHEDULING is true.
     */
    @Override
    public void onNextClicked(InstantRequest pendingRequest, int nextStep) {
        switch (nextStep) {
            case 0:
                returnResult = callNowAvailable;
                if (!callNowAvailable) {
                    TimePickerActivity.launchInstantVisit(this, pendingRequest.getRequestId());
                    return;
                }
                break;
            case 1:
                returnResult = false;
                break;
            case 2:
                returnResult = true;
                break;
            default:
                returnResult = callNowAvailable;
                break;
        }
        Intent intent = new Intent();
        intent.putExtra("X_REQUEST", pendingRequest);
        intent.putExtra("X_CURRENT_STEP", nextStep);
        intent.putExtra("IS_SCHEDULING", returnResult == false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The back press is logged after super runs, and close_btn also routes here, so both exits are
     * tracked as "Back".
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsTracker.logButtonClick("Back", getPageName());
    }
}
