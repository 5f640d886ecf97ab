/*
 * Guides a provider through two steps after a consultation: a diagnosis with a summary note (step
 * 0), then a prescription (step 1). Each step is shown as a fragment in one frame. The toolbar's
 * next action checks the current step, sometimes through a confirmation dialog, and then saves
 * only what changed through RequestService. The shared saveCallback copies the saved values back
 * and advances. Once any save succeeds, finishing returns the request and user ids with RESULT_OK.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import app.api.RequestCallback;
import app.api.RequestService;
import app.util.HtmlUtils;
import app.util.ListUtils;
import app.util.ViewUtils;

import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputAppointmentResultActivity extends BaseActivity
{
    /**
     * 0 is the diagnosis step and 1 the prescription step. Only advanceStep and stepBack change
     * it.
     */
    private int stepIndex;

    private long requestId;
    private long userId;
    /**
     * The last known diagnosis, note and medications. Edits are compared against them to decide
     * whether a save is needed, and saveCallback refreshes them after each successful save.
     */
    private String summaryNote;
    private String diagnosis;
    private List<Medication> medications;
    /**
     * Read from X_REQUIRED. When true, the diagnosis cannot be left empty, and a prescription is
     * enforced once a diagnosis exists.
     */
    private boolean required;

    /**
     * Set by the first successful save and never cleared. It decides whether the caller receives
     * RESULT_OK.
     */
    private boolean saveSucceeded;
    /**
     * Set only from the X_REQUEST extra. AppointmentsActivity sends only ids, so in that case the
     * baseline values start null.
     */
    private Request request;

    private IcdSearchFragment diagnosisFragment;
    private PrescriptionFragment prescriptionFragment;

    private final BaseRingDialog.ButtonClickListener skipIcdClickListener = new BaseRingDialog.ButtonClickListener()
    {
        @Override
        public void onClick(androidx.fragment.app.DialogFragment dialog, int which)
        {
            saveDiagnosis();
        }
    };

    private final BaseRingDialog.ButtonClickListener proceedClickListener = new BaseRingDialog.ButtonClickListener()
    {
        @Override
        public void onClick(androidx.fragment.app.DialogFragment dialog, int which)
        {
            savePrescription();
        }
    };

    private BaseRingDialog.ButtonClickListener discardClickListener = new BaseRingDialog.ButtonClickListener()
    {
        @Override
        public void onClick(androidx.fragment.app.DialogFragment dialog, int which)
        {
            stepBack();
        }
    };

    private final RequestCallback<Request> saveCallback = new RequestCallback<Request>()
    {
        @Override
        public void onSuccess(Request userRequest, boolean isRequestFinish)
        {
            // A reply arriving after the screen started finishing is dropped, including its state
            // updates.
            if (!isFinishing())
            {
                summaryNote = userRequest.getSummaryNote();
                diagnosis = userRequest.getDiagnosis();
                // At step 1, the baseline becomes the fragment's list rather than the response's.
                // Removed entries marked as destroyed are therefore not kept.
                if (stepIndex == 1)
                    medications = prescriptionFragment.getMedications();

                hideLoading();
                saveSucceeded = true;
                advanceStep();
            }
        }

        @Override
        public void onFailure(String errorMessage)
        {
            if (!isFinishing())
            {
                hideLoading();
                // On failure, the step does not change, so the user can retry with the same input.
                showErrorDialog(null, errorMessage, false);
            }
        }
    };

    private void showDiagnosisStep()
    {
        // A new fragment is built each time, seeded from the current baseline. Dropping the
        // prescription fragment makes the next forward step rebuild it from the saved medications.
        diagnosisFragment = IcdSearchFragment.newInstance(diagnosis, summaryNote);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, diagnosisFragment, "InputDiagnosisFragment");
        transaction.commitAllowingStateLoss();

        prescriptionFragment = null;
    }

    private void showPrescriptionStep()
    {
        // Since showDiagnosisStep clears this field, moving forward again always creates a fresh
        // fragment.
        if (prescriptionFragment == null)
            prescriptionFragment = PrescriptionFragment.newInstance(medications);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, prescriptionFragment, "InputPrescriptionFragment");
        transaction.commitAllowingStateLoss();

        diagnosisFragment = null;
    }

    private void setResultIfSaved()
    {
        if (saveSucceeded)
        {
            Intent data = new Intent();
            data.putExtra("X_REQUEST_ID", requestId);
            data.putExtra("X_USER_ID", userId);
            setResult(RESULT_OK, data);
        }
    }

    private void saveDiagnosis()
    {
        String icdText = diagnosisFragment.getIcdText();

        // only save when the diagnosis or the summary has changed
        boolean shouldSave = !HtmlUtils.equalsIgnoreCaseOrBothEmpty(icdText, diagnosis);
        String summaryText = diagnosisFragment.getSummaryText();
        shouldSave |= !HtmlUtils.equalsIgnoreCaseOrBothEmpty(summaryText, summaryNote);

        if (shouldSave)
        {
            showLoading();
            // Medications are passed as null here, so this request carries only the diagnosis and
            // the note.
            RequestService.createPrescriptionRequest(requestId, icdText, summaryText, null,
                    saveCallback);
        }
        else
            advanceStep();
    }

    private void savePrescription()
    {
        // check whether the medications for this are the same as the stored ones
        List<Medication> newMedications = prescriptionFragment.getMedications();
        boolean unchanged = ListUtils.areListsEqual(newMedications, medications);
        if (!unchanged)
        {
            // The fragment's list is copied, so appending removed entries does not change it. For
            // example, old ids {1,2} and new ids {2,3} send 2, 3, and 1 marked as destroyed.
            List<Medication> updatedMedications = new ArrayList<>(newMedications);
            if (medications != null)
                for (Medication oldMed : medications)
                {
                    boolean found = false;
                    for (Medication newMed : newMedications)
                        if (newMed.getId() == oldMed.getId())
                        {
                            found = true;
                            break;
                        }

                    // mark removed medications as destroyed
                    if (!found)
                    {
                        // This flag is set on the object held in the baseline list itself.
                        oldMed.setMarkDestroy(true);
                        updatedMedications.add(oldMed);
                    }
                }

            showLoading();
            // The diagnosis and note are passed as null, so only medications are sent.
            RequestService.createPrescriptionRequest(requestId, null, null, updatedMedications,
                    saveCallback);
        }
        else
            advanceStep();
    }

    private void confirmDiagnosis()
    {
        // When required and both fields are empty, only an OK dialog appears. Nothing is saved and
        // the step stays.
        if (required && TextUtils.isEmpty(diagnosisFragment.getSummaryText())
                && TextUtils.isEmpty(diagnosisFragment.getIcdText()))
        {
            final BaseRingDialog emptyDialog = new BaseRingDialog();
            emptyDialog.setMessage(R.string.diagnosis_empty_confirm_dialog);
            emptyDialog.setPositiveButton(R.string.ok, null, true);
            emptyDialog.showAllowingStateLoss(getSupportFragmentManager(), "a");
        }
        else if (diagnosisFragment.validateIcd())
            saveDiagnosis();
        else
        {
            // icd could not be validated
            final BaseRingDialog icdDialog = new BaseRingDialog();
            icdDialog.setMessage(R.string.diagnosis_confirm_dialog);

            // Skip saves the diagnosis even though the ICD did not validate. Check again just
            // closes the dialog.
            icdDialog.setPositiveButton(R.string.skip_icd, skipIcdClickListener, true);
            icdDialog.setNegativeButton(R.string.check_again, null, true);

            icdDialog.showAllowingStateLoss(getSupportFragmentManager(), "a");
        }
    }

    private void confirmPrescription()
    {
        // Once a diagnosis exists under required mode, only prescription state 2 may save. States
        // 0 and 1 get an OK-only message and stay on the step.
        if (required && !TextUtils.isEmpty(diagnosis))
        {
            if (prescriptionFragment.getPrescriptionState() == 2)
            {
                // Tapping NEXT
                savePrescription();
            }
            else
            {
                final BaseRingDialog emptyDialog = new BaseRingDialog();
                emptyDialog.setPositiveButton(R.string.ok, null, true);
                if (prescriptionFragment.getPrescriptionState() == 0)
                    emptyDialog.setMessage(R.string.prescription_empty_confirm_dialog);
                else
                    emptyDialog.setMessage(R.string.prescription_confirm_dialog);
                emptyDialog.showAllowingStateLoss(getSupportFragmentManager(), "b");
            }
        }
        else if (prescriptionFragment.getPrescriptionState() == 1)
        {
            // show a warning screen
            final BaseRingDialog prescriptionDialog = new BaseRingDialog();
            prescriptionDialog.setMessage(R.string.prescription_confirm_dialog);
            prescriptionDialog.setPositiveButton(R.string.proceed, proceedClickListener, true);
            prescriptionDialog.setNegativeButton(R.string.check_again, null, true);
            prescriptionDialog.showAllowingStateLoss(getSupportFragmentManager(), "b");
        }
        else
            savePrescription();
    }

    private void stepBack()
    {
        if (stepIndex > 0)
        {
            stepIndex--;
            showDiagnosisStep();
            invalidateOptionsMenu();
        }
        else
        {
            // Leaving from the diagnosis step still reports any save made earlier.
            setResultIfSaved();
            finish();
        }
    }

    private void advanceStep()
    {
        if (stepIndex == 0)
        {
            stepIndex++;
            showPrescriptionStep();
            invalidateOptionsMenu();
        }
        else
        {
            // Finishing after the prescription step reports a result only when saveSucceeded is
            // set, because setResultIfSaved checks it.
            if (saveSucceeded || request == null)
                setResultIfSaved();
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        ViewUtils.hideKeyboard(findViewById(R.id.toolbar), this);

        boolean confirmDiscard = false;
        BaseRingDialog dialog = new BaseRingDialog();
        // In required mode on step 0, back always shows an OK-only dialog, so back never leaves
        // the diagnosis step.
        if (required)
        {
            if (stepIndex == 0)
            {
                dialog.setMessage(R.string.diagnosis_empty_confirm_dialog);
                dialog.setPositiveButton(R.string.ok, null, true);
                confirmDiscard = true;
            }
            else if (stepIndex == 1
                    && prescriptionFragment.getPrescriptionState() != 0)
            {
                dialog.setTitle(R.string.discard_changes_confirm);
                dialog.setNegativeButton(R.string.check_again, null, true);
                dialog.setPositiveButton(R.string.ok, discardClickListener, true);
                confirmDiscard = true;
            }
        }
        else
        {
            // Without required mode, a discard confirmation appears only if step 0 has any text,
            // or step 1 has prescription state other than 0. Otherwise back steps back at once.
            if ((stepIndex == 0) && (!TextUtils.isEmpty(diagnosisFragment.getIcdText())
                    || !TextUtils.isEmpty(diagnosisFragment.getSummaryText())) ||
                    (stepIndex == 1
                            && prescriptionFragment.getPrescriptionState() != 0))
            {
                dialog.setTitle(R.string.discard_changes_confirm);
                dialog.setNegativeButton(R.string.check_again, null, true);
                dialog.setPositiveButton(R.string.ok, discardClickListener, true);
                confirmDiscard = true;
            }
        }

        if (confirmDiscard)
            dialog.showAllowingStateLoss(getSupportFragmentManager(), "c");
        else
            stepBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lets this screen light the display and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.simple_frame_toolbar_layout);

        Intent intent = getIntent();
        if (intent.hasExtra("X_REQUEST"))
            request = intent.getParcelableExtra("X_REQUEST");

        if (request != null)
        {
            requestId = request.getId();
            diagnosis = request.getDiagnosis();
            summaryNote = request.getSummaryNote();
            // Arrays.asList gives a fixed-size list. savePrescription copies before adding, so
            // nothing appends to this baseline.
            medications = Arrays.asList(request.getMedications());
        }
        else
            requestId = intent.getLongExtra("X_REQUEST_ID", 0);

        userId = intent.getLongExtra("X_USER_ID", 0L);
        required = intent.getBooleanExtra("X_REQUIRED", false);
        // Without a request id, nothing can be saved, so the screen closes at once.
        if (requestId == 0)
            finish();
        else
            showDiagnosisStep();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.input_appointment_result_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        ViewUtils.hideKeyboard(findViewById(R.id.toolbar), this);
        // The next action runs the check for whichever step is shown.
        if (item.getItemId() == R.id.action_next)
        {
            if (stepIndex == 0)
                confirmDiagnosis();
            else
                confirmPrescription();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
}
