/*
 * Collects and edits the caller's personal details on an instant-call screen. On creation it loads
 * the current user's profile and the country list in parallel, and fills the form only after both
 * have arrived. The user edits name, ID and insurance numbers, phone code and number, address,
 * state, birthday and gender, and can attach front and back identification files from the camera,
 * the gallery or a PDF picker. Submitting validates the form and compares it with the loaded
 * patient; if anything differs, a copy carrying the new values is sent to the server, followed by
 * background document uploads when the site requires documents. The chosen side and the file paths
 * are fields shared by the click handlers, the picker callbacks and onActivityResult.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.CacheDirs;
import app.cache.UnitPreferences;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.ReferenceDataLoader;
import app.api.UserRequests;
import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.FormValidator;
import app.util.IntentUtils;
import app.util.ViewUtils;

import com.google.gson.Gson;
import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.customview.RingEditText;
import com.velnevio.ringmd.customview.RingOptionsView;
import com.velnevio.ringmd.datamodel.model.RingFile;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.SelectPhotoDialog;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.service.UploadService;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A form screen that edits a copy of the loaded patient and reports RESULT_OK to its caller when
 * there is nothing to save or the save succeeds.
 */
public class InstantCallCallerDetailsActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Birthdays are stored in this format in the patient model and shown in displayDateFormat;
     * populateFields converts stored to shown, and submit and onBackPressed convert shown back to
     * stored.
     */
    private DateFormat apiDateFormat;
    private DateFormat displayDateFormat;

    private RingEditText nameEdt;
    private RingEditText icNumberEdt;
    private RingEditText insuranceNumberEdt;
    private RingEditText phoneCodeEdt;
    private RingEditText phoneNumberEdt;
    private RingEditText addressEdt;
    private RingEditText stateEdt;
    private RingEditText birthdayEdt;
    private RingOptionsView genderSwitch;

    private DatePickerDialog birthdayPickerDialog;
    /**
     * Holds the last birthday picked in the date dialog; it is created in onCreate and written by
     * dateSetListener.
     */
    private Calendar calendar;
    /**
     * Stays null until loadPatient succeeds with a Patient; populateFields, submit, needsUpload
     * and the pickers read it, so they assume loading has finished.
     */
    private Patient patient;
    private List<Country> countries;
    /**
     * Set only when the user's country has at least one state; while it is null the state field is
     * hidden.
     */
    private Country.State[] states;
    private Country.State selectedState;
    /**
     * Labels in the form "Name (phoneCode)", kept index-aligned with countries so that a picker
     * position maps straight back to countries.get(pos).
     */
    private String[] countryNames;

    /**
     * Tells which identification side the current pick is for; both sides share request codes, so
     * onActivityResult relies on this flag being set before showPhotoPicker.
     */
    private boolean frontSideSelected;
    private TextView frontUploadTxt;
    private TextView frontResultTxt;
    private TextView backUploadTxt;
    private TextView backResultTxt;
    /**
     * Target file prepared before the camera is launched; it becomes that side's file path only
     * when the camera returns RESULT_OK.
     */
    private String frontCameraPath;
    private String backCameraPath;

    /**
     * The file currently chosen for each side, either an existing server document copied in
     * populateFields or a new pick; needsUpload compares the path with the server's, and
     * validateForm checks the names.
     */
    private String frontFileName;
    private String frontFilePath;
    private String backFileName;
    private String backFilePath;

    /**
     * Number of initial loads still outstanding; startLoading sets it to 2 and each successful
     * load lowers it by one.
     */
    private int pendingLoads;
    
    /**
     * One listener serves both result views and picks the side by comparing view identity with
     * frontResultTxt.
     */
    private View.OnTouchListener resultTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            boolean front = view == frontResultTxt;
            return handleResultTouch(motionEvent, front);
        }
    };

    /**
     * DatePicker and Calendar both count months from zero, so the values pass straight through;
     * picking 5 March 1990 arrives as month 2 and is then written to the field in the display
     * format.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
        {
            calendar.set(year, month, dayOfMonth);
            String dateString = displayDateFormat.format(calendar.getTime());
            birthdayEdt.setText(dateString);
        }
    };

    /**
     * The counter is set before either request starts, so the loads can finish in any order;
     * whichever finishes second triggers populateFields.
     */
    private void startLoading()
    {
        pendingLoads = 2;
        showCancelableLoading(false);
        loadPatient();
        loadCountries();
    }

    private void loadPatient()
    {
        // Fetches the current details for the base class's user field; only a Patient result lets
        // the screen continue.
        UserRequests.updateUserInfo(true, user, new RequestCallback<User>()
        {
            @Override
            public void onSuccess(User user, boolean isRequestFinish)
            {
                // Only a success flagged isRequestFinish is acted on. Any other success leaves
                // pendingLoads untouched.
                if (!isFinishing() && isRequestFinish)
                {
                    if (user instanceof Patient)
                    {
                        patient = (Patient)user;
                        onLoadStepDone();
                    }
                    else
                    {
                        // The counter is not lowered in this branch, so the form is not populated.
                        showErrorDialog(null, getString(R.string.error_not_a_patient), true);
                    }
                }
            }

            @Override
            public void onFailure(String error)
            {
                if (!isFinishing())
                {
                    hideLoading();
                    // An empty server message falls back to a generic error text.
                    String errorMsg = TextUtils.isEmpty(error) ? getString(R.string.error_could_not_get_patient_details) : error;
                    showErrorDialog(null, errorMsg, true);
                }
            }
        });
    }

    /**
     * Validates the form, rebuilds each value in the form it is stored in, and saves only if
     * something differs from the loaded patient.
     */
    private void submit()
    {
        ViewUtils.hideKeyboard(nameEdt, nameEdt.getContext());
        if (validateForm())
        {
            String name = nameEdt.getText().toString();
            String ic = icNumberEdt.getText().toString();
            String insurance = insuranceNumberEdt.getText().toString();
            String phoneCode = phoneCodeEdt.getText().toString();
            String phoneNumber = phoneNumberEdt.getText().toString();
            String address = addressEdt.getText().toString();
            String dob = null;
            // Selection index 0 maps to "male" and any other index to "female"; populateFields
            // selects index 1 for "female".
            String gender = genderSwitch.getSelection() == 0 ? "male" : "female";

            // With no stored address, addressMatches is false, so any typed address counts as a
            // change; with no stored state, stateMatches is true.
            boolean addressMatches = patient.getFirstAddress() != null ? address.equals(patient.getFirstAddress().getAddress()) : false;
            boolean stateMatches = patient.getState() != null ? patient.getState().equals(selectedState) : true;

            try
            {
                // If the birthday text cannot be parsed, dob stays null, which makes dobMatches
                // false and counts as a change.
                Date birthdayDate = displayDateFormat.parse(birthdayEdt.getText().toString());
                dob = apiDateFormat.format(birthdayDate);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            boolean dobMatches = dob != null && dob.equals(patient.getBirthday());
            // Each comparison is a plain equals against the stored value, so a null stored field
            // counts as changed even for empty input; for example, a stored insurance number of
            // null and an empty field gives "".equals(null) false, so changed is true.
            boolean changed = !name.equals(patient.getName()) || !ic.equals(patient.getIcNumber()) || !insurance.equals(patient.getInsuranceNumber()) ||
                              !phoneCode.equals(patient.getPhoneCode()) || !phoneNumber.equals(patient.getPhoneRawNumber()) ||
                              !addressMatches || !stateMatches || !dobMatches || !gender.equalsIgnoreCase(patient.getGender());

            // A newly chosen document also counts as a change; the short-circuit skips needsUpload
            // once a change has been found.
            changed = changed || needsUpload(true);
            changed = changed || needsUpload(false);

            if (!changed)
            {
                // Nothing to save, return to the caller.
                finishWithSuccess();
            }
            else
            {
                // Create a copy of the patient with the new properties
                Gson gson = RequestFacade.getGson();
                // A Gson round trip builds a separate Patient, so the edits below leave patient
                // unchanged for later comparisons in needsUpload.
                Patient toSave = gson.fromJson(gson.toJson(patient), Patient.class);
                toSave.setName(name);
                toSave.setIcNumber(ic);
                toSave.setInsuranceNumber(insurance);
                toSave.setPhoneCode(phoneCode);
                toSave.setPhoneRawNumber(phoneNumber);

                // Reuses the copy's existing first address so that its other parts are kept and
                // only address1 is replaced.
                PracticeAddress firstAddress = toSave.getFirstAddress() != null ? toSave.getFirstAddress() : new PracticeAddress();
                firstAddress.setAddress1(address);
                toSave.setFirstAddress(firstAddress);

                toSave.setCountryState(selectedState);
                toSave.setBirthday(dob);
                toSave.setGender(gender);

                showLoading();
                // Sends the edited copy; both callbacks ignore the result once the activity is
                // finishing.
                UserRequests.reloadFullProfile(toSave, null, new RequestCallback<User>()
                {
                    @Override
                    public void onSuccess(User user, boolean isRequestFinish)
                    {
                        if (!isFinishing())
                        {
                            // Uploads are started after the profile request returns, on success
                            // here and on failure below; needsUpload still compares against the
                            // pre-save patient.
                            if (RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
                            {
                                startDocumentUploads();
                            }

                            // Everything went well, finish with a success result
                            finishWithSuccess();
                        }
                    }

                    // On failure the screen stays open with an error, but any pending document
                    // uploads have still been started.
                    @Override
                    public void onFailure(String error)
                    {
                        if (!isFinishing())
                        {
                            if (RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
                            {
                                startDocumentUploads();
                            }

                            hideLoading();
                            showErrorDialog(null, error, false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs once both loads have finished, so it requires patient and countries to be non-null.
     */
    private void populateFields()
    {
        // Fill the views with current patient information
        nameEdt.setText(patient.getName());
        icNumberEdt.setText(patient.getIcNumber());
        insuranceNumberEdt.setText(patient.getInsuranceNumber());

        // Uses the patient's country, or the stored default when there is none, to choose a phone
        // code for patients who have none.
        String countryCode = patient.getCountry() != null ? patient.getCountry().getCode() : UnitPreferences.getDefaultCountryCode();
        int size = countries.size();
        countryNames = new String[size];
        // Builds every label and, for a patient without a phone code, writes the code of each
        // matching country, so the last match wins.
        for (int i = 0; i < size; ++ i)
        {
            Country country = countries.get(i);
            countryNames[i] = country.getName() + " (" + country.getPhoneCode() + ")";
            if (TextUtils.isEmpty(patient.getPhoneCode()))
            {
                if (country.getCode().equalsIgnoreCase(countryCode))
                {
                    phoneCodeEdt.setText(country.getPhoneCode());
                }
            }
        }
        // A stored phone code always overrides the code found by country.
        if (!TextUtils.isEmpty(patient.getPhoneCode()))
        {
            phoneCodeEdt.setText(patient.getPhoneCode());
        }
        phoneNumberEdt.setText(patient.getPhoneRawNumber());

        PracticeAddress address = patient.getFirstAddress();
        if (address != null)
        {
            addressEdt.setText(address.getAddress());
        }

        // find if the user has country and if that country has states
        if (user.getCountry() != null)
        {
            for (int i = 0; i < countries.size(); i++)
            {
                Country country = countries.get(i);
                if (country.getCode().equalsIgnoreCase(user.getCountry().getCode()))
                {
                    if (country.getStates() != null && country.getStates().length > 0)
                    {
                        states = country.getStates();
                    }
                }
            }
        }

        // if the user has a country with a state
        if(states != null && user.getState() != null)
        {
            selectedState = user.getState();
            stateEdt.setText(selectedState.getName());
            stateEdt.setOnClickListener(view -> showStatePicker());
            stateEdt.setVisibility(View.VISIBLE);
        }
        else
        {
            stateEdt.setVisibility(View.GONE);
        }

        try
        {
            // A missing or unparsable stored birthday leaves the field empty.
            Date birthdayDate = apiDateFormat.parse(patient.getBirthday());
            String dateString = displayDateFormat.format(birthdayDate);
            birthdayEdt.setText(dateString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Only an exact "female" selects index 1; any other value leaves the view's current
        // selection.
        if ("female".equals(patient.getGender()))
        {
            genderSwitch.setSelection(1);
        }

        // Both sides start as upload buttons, and each server document switches its side to the
        // result view; with several documents for one side, the last one wins.
        if (RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
        {
            setUploadButtonShown(true, true);
            setUploadButtonShown(false, true);
            for (Document document : patient.getIdentifications())
            {
                if (document.isFront())
                {
                    setUploadButtonShown(true, false);
                    frontFileName = document.getDisplayName();
                    frontFilePath = document.getPath();
                    frontResultTxt.setText(frontFileName);
                }
                else
                {
                    setUploadButtonShown(false, false);
                    backFileName = document.getDisplayName();
                    backFilePath = document.getPath();
                    backResultTxt.setText(backFileName);
                }
            }
        }
    }

    /**
     * Launches one picker per option with its own request code: 74 for PDF, 72 for camera and 73
     * for gallery, which onActivityResult matches. An intent is started only if some activity
     * resolves it.
     */
    private void showPhotoPicker()
    {
        SelectPhotoDialog selectDlg = SelectPhotoDialog.newInstance(true);
        final BaseActivity activity = this;
        selectDlg.setListener(new SelectPhotoDialog.PdfSelectListener()
        {
            @Override
            public void onPdfSelected()
            {
                Intent getPdfIntent = IntentUtils.createPdfPickIntent();
                if (getPdfIntent.resolveActivity(activity.getPackageManager()) != null)
                {
                    startActivityForResult(getPdfIntent, 74);
                }
            }

            @Override
            public void onCameraSelected()
            {
                if (frontSideSelected)
                {
                    // A null path means no image file could be prepared, so the user gets a toast
                    // instead of the camera.
                    frontCameraPath = CacheDirs.createImagePath(null);
                    if (frontCameraPath != null)
                    {
                        Intent takeCameraIntent = IntentUtils.createCameraIntent(activity, new File(frontCameraPath));
                        if (takeCameraIntent.resolveActivity(getPackageManager()) != null)
                        {
                            startActivityForResult(takeCameraIntent, 72);
                        }
                    }
                    else
                    {
                        Toast.makeText(activity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    backCameraPath = CacheDirs.createImagePath(null);
                    if (backCameraPath != null)
                    {
                        Intent takeCameraIntent = IntentUtils.createCameraIntent(activity, new File(backCameraPath));
                        if (takeCameraIntent.resolveActivity(getPackageManager()) != null)
                        {
                            startActivityForResult(takeCameraIntent, 72);
                        }
                    }
                    else
                    {
                        Toast.makeText(activity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onGallerySelected()
            {
                Intent pickImageIntent = IntentUtils.createImagePickIntent();
                if (pickImageIntent.resolveActivity(activity.getPackageManager()) != null)
                {
                    startActivityForResult(pickImageIntent, 73);
                }
            }
        });
        // Shown with state loss allowed, so it does not throw if the activity state was already
        // saved.
        selectDlg.showAllowingStateLoss(getSupportFragmentManager(), "select_photo_dlg");
    }

    /**
     * Preselects the country whose phone code equals the patient's stored code, or, when there is
     * none, whose country code matches; the last match wins and position 0 is the default.
     */
    private void showPhoneCodePicker()
    {
        BaseRingDialog dialog = new BaseRingDialog();
        String countryCode = patient.getCountry() != null ? patient.getCountry().getCode() : UnitPreferences.getDefaultCountryCode();
        int size = countries.size();
        int selected = 0;
        for (int i = 0; i < size; ++ i)
        {
            Country country = countries.get(i);
            if (TextUtils.isEmpty(patient.getPhoneCode()))
            {
                if (countryCode.equalsIgnoreCase(country.getCode()))
                {
                    selected = i;
                }
            }
            else
            {
                if (country.getPhoneCode().equals(patient.getPhoneCode()))
                {
                    selected = i;
                }
            }
        }

        // Relies on countryNames, built in populateFields, sharing its order with countries.
        dialog.setSingleChoiceItems(countryNames, selected, (dialogInterface, pos, isChecked) -> {
            Country country = countries.get(pos);
            phoneCodeEdt.setText(country.getPhoneCode());
            dialogInterface.dismiss();
        });
        dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_phone_codes");
    }
    
    /**
     * Preselects by scanning states until one equals selectedState, counting its position.
     */
    private void showStatePicker()
    {
        int selectedPos = 0;
        for (Country.State state : states)
        {
            if (state.equals(selectedState))
            {
                break;
            }
            ++ selectedPos;
        }
        
        BaseRingDialog dialog = new BaseRingDialog();
        dialog.setTitle(R.string.select_a_state);
        // Stores the picked State itself, which submit sends and compares against the patient's
        // state.
        dialog.setSingleChoiceItems(states, selectedPos, (dialogInterface, pos, isChecked) -> {            
            selectedState = states[pos];
            stateEdt.setText(selectedState.getName());
            dialog.dismissAllowingStateLoss();
        });
        // The dialog is shown only while the activity is resumed.
        if (isActivityResumed())
        {
            dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_select_state");
        }
    }

    /**
     * Ignored once finishing; otherwise 2 becomes 1 after the first load and 0 after the second,
     * which hides the loading indicator and fills the form.
     */
    private void onLoadStepDone()
    {
        if (!isFinishing())
        {
            pendingLoads--;
            if (pendingLoads <= 0)
            {
                hideLoading();
                populateFields();
            }
        }
    }

    /**
     * Starts one UploadService request for each side that needsUpload reports, passing its path,
     * its display name and a side label; both requests use the same upload type.
     */
    private void startDocumentUploads()
    {
        if (needsUpload(true))
        {
            // File upload service.
            Intent serviceIntent = new Intent(this, UploadService.class);
            serviceIntent.putExtra("file_path", frontFilePath);
            serviceIntent.putExtra("file_name", frontFileName);
            serviceIntent.putExtra("side", "front");
            serviceIntent.putExtra("upload_type", 22);
            IntentUtils.startServiceCompat(this, serviceIntent);
        }

        if (needsUpload(false))
        {
            // File upload service.
            Intent serviceIntent = new Intent(this, UploadService.class);
            serviceIntent.putExtra("file_path", backFilePath);
            serviceIntent.putExtra("file_name", backFileName);
            serviceIntent.putExtra("side", "back");
            serviceIntent.putExtra("upload_type", 22);
            IntentUtils.startServiceCompat(this, serviceIntent);
        }
    }

    /**
     * Checks fields in order and runs each later check only if the earlier ones passed, so only
     * the first bad field is flagged.
     */
    private boolean validateForm()
    {
        boolean isGood = FormValidator.validateNotEmpty(nameEdt, nameEdt.getHint().toString(), true, true);

        if (isGood && RingApplication.getApiInformation().site.ui_require_profile_ic_number)
        {
            isGood = FormValidator.validateNotEmpty(icNumberEdt, icNumberEdt.getHint().toString(), true, true);
        }
        
        if (isGood)
        {
            isGood = FormValidator.validateNotEmpty(phoneCodeEdt, getString(R.string.phone_code), true, true);
            if (isGood)
            {
                isGood = FormValidator.validatePhone(phoneNumberEdt, true, true);
            }
            
            if (isGood)
            {
                isGood = FormValidator.validateNotEmpty(addressEdt, addressEdt.getHint().toString(), true, true);
            }
            if (isGood)
            {
                isGood = FormValidator.validateNotEmpty(birthdayEdt, birthdayEdt.getHint().toString(), true, true);            
            }
        }

        if (isGood && RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
        {
            // Checks names rather than paths; populateFields copies server document names, so
            // existing documents satisfy this check.
            isGood = !TextUtils.isEmpty(frontFileName) && !TextUtils.isEmpty(backFileName);
            if (!isGood)
            {
                Toast.makeText(this, R.string.missing_identification, Toast.LENGTH_SHORT).show();
            }
        }

        return isGood;
    }

    /**
     * Logs an analytics event, then returns RESULT_OK to whatever started this screen.
     */
    private void finishWithSuccess()
    {
        AnalyticsTracker.logEventWithParams("fb_mobile_add_to_cart", null);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Follows the same pattern as loadPatient: only a finished success lowers the counter, and a
     * failure shows the same patient-details error.
     */
    private void loadCountries()
    {
        ReferenceDataLoader.loadCountries(new RequestCallback<List<Country>>()
        {
            @Override
            public void onSuccess(List<Country> object, boolean isRequestFinish)
            {
                if (!isFinishing() && isRequestFinish)
                {
                    countries = object;
                    onLoadStepDone();
                }
            }

            @Override
            public void onFailure(String error)
            {
                if (!isFinishing())
                {
                    hideLoading();
                    String errorMsg = TextUtils.isEmpty(error) ? getString(R.string.error_could_not_get_patient_details) : error;
                    showErrorDialog(null, errorMsg, true);
                }
            }
        });
    }

    /**
     * Only RESULT_OK is handled per request code, and the side is taken from frontSideSelected as
     * it was set before the picker launched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // For the camera, the file is the path prepared before launch; the returned intent
                // is not read.
                case 72:
                    if (frontSideSelected)
                    {
                        if (frontCameraPath != null)
                        {
                            frontFilePath = frontCameraPath;
                            frontFileName = FileUtils.getFileName(frontFilePath);
                            frontResultTxt.setText(frontFileName);
                            setUploadButtonShown(true, false);
                        }
                    }
                    else
                    {
                        if (backCameraPath != null)
                        {
                            backFilePath = backCameraPath;
                            backFileName = FileUtils.getFileName(backFilePath);
                            backResultTxt.setText(backFileName);
                            setUploadButtonShown(false, false);
                        }
                    }
                    break;
                // Gallery and PDF results are handled alike: the content Uri is copied into the
                // cache to get a local path, and the name is read from the Uri.
                case 73:
                    if (frontSideSelected)
                    {
                        Uri selectedImageUri = data.getData();
                        frontFilePath = FileUtils.copyUriToCache(this, selectedImageUri);
                        frontFileName = FileUtils.getFileNameFromUri(this, selectedImageUri);
                        frontResultTxt.setText(frontFileName);
                        setUploadButtonShown(true, false);
                    }
                    else
                    {
                        Uri selectedImageUri = data.getData();
                        backFilePath = FileUtils.copyUriToCache(this, selectedImageUri);
                        backFileName = FileUtils.getFileNameFromUri(this, selectedImageUri);
                        backResultTxt.setText(backFileName);
                        setUploadButtonShown(false, false);
                    }
                    break;
                case 74:
                    if (frontSideSelected)
                    {
                        Uri selectedImageUri = data.getData();
                        frontFilePath = FileUtils.copyUriToCache(this, selectedImageUri);
                        frontFileName = FileUtils.getFileNameFromUri(this, selectedImageUri);
                        frontResultTxt.setText(frontFileName);
                        setUploadButtonShown(true, false);
                    }
                    else
                    {
                        Uri selectedImageUri = data.getData();
                        backFilePath = FileUtils.copyUriToCache(this, selectedImageUri);
                        backFileName = FileUtils.getFileNameFromUri(this, selectedImageUri);
                        backResultTxt.setText(backFileName);
                        setUploadButtonShown(false, false);
                    }
                    break;
                // Other request codes go to the base class, but only when the result is RESULT_OK.
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            if (frontSideSelected)
            {
                frontCameraPath = null;
            }
            else
            {
                backCameraPath = null;
            }
        }
    }

    /**
     * Saves whatever the user typed without validation and logs which fields were left empty, then
     * starts any needed document uploads.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        AnalyticsTracker.logButtonClick("Back", getPageName());
        String name = nameEdt.getText().toString();
        String ic = icNumberEdt.getText().toString();
        String insurance = insuranceNumberEdt.getText().toString();
        String phoneCode = phoneCodeEdt.getText().toString();
        String phoneNumber = phoneNumberEdt.getText().toString();
        String address = addressEdt.getText().toString();
        String dob = null;
        String gender = genderSwitch.getSelection() == 0 ? "male" : "female";

        try
        {
            Date birthdayDate = displayDateFormat.parse(birthdayEdt.getText().toString());
            dob = apiDateFormat.format(birthdayDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An unparsable birthday becomes "", so it is reported missing and not written to the
            // copy.
            dob = "";
        }

        // Create a copy of the patient with the new properties
        Gson gson = RequestFacade.getGson();
        Patient toSave = gson.fromJson(gson.toJson(patient), Patient.class);

        // Collects the labels of empty fields with trailing separators; empty insurance and
        // address fields give "Insurance number, Address, ".
        StringBuilder strConcat = new StringBuilder();
        // Update any fields that the patient typed in.
        if (!TextUtils.isEmpty(name))
        {
            toSave.setName(name);
        }
        else
        {
            strConcat.append("Name, ");
        }

        if (!TextUtils.isEmpty(ic))
        {
            toSave.setIcNumber(ic);
        }
        else
        {
            strConcat.append("IC number, ");
        }

        if (!TextUtils.isEmpty(insurance))
        {
            toSave.setInsuranceNumber(insurance);
        }
        else
        {
            strConcat.append("Insurance number, ");
        }

        // The phone code and number are saved only as a pair; if either is empty, both are set to
        // null on the copy.
        if (!TextUtils.isEmpty(phoneCode) && !TextUtils.isEmpty(phoneNumber))
        {
            toSave.setPhoneCode(phoneCode);
            toSave.setPhoneRawNumber(phoneNumber);
        }
        else
        {
            toSave.setPhoneCode(null);
            toSave.setPhoneRawNumber(null);
        }

        if (TextUtils.isEmpty(phoneCode))
        {
            strConcat.append("Country code, ");
        }

        if (TextUtils.isEmpty(phoneNumber))
        {
            strConcat.append("Phone number, ");
        }

        if (!TextUtils.isEmpty(address))
        {
            PracticeAddress firstAddress = toSave.getFirstAddress() != null ? toSave.getFirstAddress() : new PracticeAddress();
            firstAddress.setAddress1(address);
            toSave.setFirstAddress(firstAddress);
        }
        else
        {
            strConcat.append("Address, ");
        }

        if (!TextUtils.isEmpty(dob))
        {
            toSave.setBirthday(dob);
        }
        else
        {
            strConcat.append("Date of birth, ");
        }

        // Gender is always "male" or "female" here, so "Gender" is never appended.
        if (!TextUtils.isEmpty(gender))
        {
            toSave.setGender(gender);
        }
        else
        {
            strConcat.append("Gender, ");
        }

        // "IC photo" is appended when the loaded patient has fewer than two identification
        // documents, whatever was picked on this screen.
        if (RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
        {
            if (patient.getIdentifications().size() < 2)
            {
                strConcat.append("IC photo");
            }
        }

        HashMap<String, String> paramsMap = AnalyticsTracker.newParamMap();
        paramsMap.put("Field name", strConcat.toString());
        AnalyticsTracker.logEventWithParams("Missing details screen drop off", paramsMap);

        // Uploads are started whether the save succeeds or fails, and these callbacks do not check
        // isFinishing.
        UserRequests.reloadFullProfile(toSave, null, new RequestCallback<User>()
        {
            @Override
            public void onSuccess(User user, boolean isRequestFinish)
            {
                startDocumentUploads();
            }

            @Override
            public void onFailure(String error)
            {
                startDocumentUploads();
            }
        });
    }

    /**
     * Routes clicks from the next button, birthday field, both upload buttons and phone code
     * field.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_next:
                AnalyticsTracker.logButtonClick("Next", getPageName());
                submit();
                break;
            case R.id.date_of_birth_edt:
                // This local calendar hides the field; today's date is used only when the dialog
                // is first created, and the reused dialog keeps the last date picked.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                if (birthdayPickerDialog == null)
                {
                    birthdayPickerDialog = new DatePickerDialog(this, dateSetListener, year, month, day);
                }
                birthdayPickerDialog.show();
                break;
            case R.id.identification_front_upload_txt:
                AnalyticsTracker.logButtonClick("Attach ID picture", getPageName());
                // The side must be set before the picker opens, because every later callback reads
                // it.
                frontSideSelected = true;
                showPhotoPicker();
                break;
            case R.id.identification_back_upload_txt:
                AnalyticsTracker.logButtonClick("Attach ID picture", getPageName());
                frontSideSelected = false;
                showPhotoPicker();
                break;
            case R.id.phone_code_edt:
                showPhoneCodePicker();
                break;
        }
    }

    /**
     * Binds the views, sets the date formats, then starts loading; populateFields runs later, once
     * both loads have finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_call_caller_details);
        setTitle(R.string.personal_information);
        setHomeEnabled(true);

        nameEdt = (RingEditText)findViewById(R.id.name_edt);
        
        icNumberEdt = (RingEditText)findViewById(R.id.ic_edt);
        // The ID and insurance fields are hidden unless the site requires them; validateForm
        // checks the ID number under the same flag.
        icNumberEdt.setVisibility(RingApplication.getApiInformation().site.ui_require_profile_ic_number ? View.VISIBLE : View.GONE);

        insuranceNumberEdt = (RingEditText)findViewById(R.id.insurance_edt);
        insuranceNumberEdt.setVisibility(RingApplication.getApiInformation().site.ui_require_profile_insurance_id ? View.VISIBLE : View.GONE);
        
        phoneCodeEdt = (RingEditText)findViewById(R.id.phone_code_edt);
        phoneCodeEdt.setOnClickListener(this);

        phoneNumberEdt = (RingEditText)findViewById(R.id.phone_number_edt);
        addressEdt = (RingEditText) findViewById(R.id.address_edt);
        stateEdt = (RingEditText) findViewById(R.id.state_edt);

        birthdayEdt = (RingEditText)findViewById(R.id.date_of_birth_edt);
        birthdayEdt.setOnClickListener(this);

        genderSwitch = (RingOptionsView)findViewById(R.id.gender_switch);

        // The identification views are bound only when the site requires documents; otherwise
        // those fields stay null and their containers are hidden.
        if (RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
        {
            frontUploadTxt = (TextView)findViewById(R.id.identification_front_upload_txt);
            frontUploadTxt.setOnClickListener(this);

            frontResultTxt = (TextView)findViewById(R.id.identification_front_result_txt);
            frontResultTxt.setOnTouchListener(resultTouchListener);

            backUploadTxt = (TextView)findViewById(R.id.identification_back_upload_txt);
            backUploadTxt.setOnClickListener(this);

            backResultTxt = (TextView)findViewById(R.id.identification_back_result_txt);
            backResultTxt.setOnTouchListener(resultTouchListener);
        }
        else
        {
            findViewById(R.id.id_description_txt).setVisibility(View.GONE);
            findViewById(R.id.identification_front_container).setVisibility(View.GONE);
            findViewById(R.id.identification_back_container).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_next).setOnClickListener(this);

        /**
         * Initialize Calendar and DateFormat
         */
        calendar = Calendar.getInstance();
        apiDateFormat = DateTimeUtils.getDateFormat();
        displayDateFormat = DateTimeUtils.getDayMonthYearFormat();

        startLoading();
    }

    /**
     * Adds this screen's menu, which contains the support action handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.instant_call_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Opens support chat after logging the tap with this screen's page name.
            case R.id.action_support:
                AnalyticsTracker.logButtonClick("Support chat bubble", getPageName());
                IntentUtils.openSupportChat(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Enables page tracking for this screen in the base class.
     */
    @Override
    protected boolean shouldTrackPage()
    {
        return true;
    }

    /**
     * The page name labels every analytics button log on this screen.
     */
    @Override
    protected String getPageName()
    {
        return "Missing details page";
    }

    /**
     * True only when documents are required, this side has a chosen path, and that path differs
     * from the server document of the same side. An empty path gives false, a path copied from the
     * server gives false, and a new camera path gives true, as does any path when the server has
     * no document for that side.
     */
    private boolean needsUpload(boolean front)
    {
        // Documents are only uploaded when the site requires them
        if (!RingApplication.getApiInformation().site.ui_require_profile_verification_documents)
        {
            return false;
        }

        String savedFilePath = front ? frontFilePath : backFilePath;
        boolean needsSave = !TextUtils.isEmpty(savedFilePath);
        RingFile serverDoc = null;
        for (Document doc : patient.getIdentifications())
        {
            if (front == doc.isFront())
            {
                serverDoc = doc;
            }
        }

        if (serverDoc != null)
        {
            // Only upload when the selected file differs from the one already on the server
            needsSave &= !TextUtils.isEmpty(savedFilePath) && !savedFilePath.equals(serverDoc.getPath());
        }
        return needsSave;
    }

    /**
     * On ACTION_UP, a touch at or right of the start of the right compound drawable clears that
     * side's file and shows the upload button again. With right 1000, right padding 20, drawable
     * width 48 and drawable padding 8, the threshold is 924. Every touch is consumed.
     */
    private boolean handleResultTouch(MotionEvent event, boolean front)
    {
        TextView resultText = front ? frontResultTxt : backResultTxt;

        // Index 2 is the right drawable in the left, top, right, bottom array that
        // getCompoundDrawables returns.
        final int DRAWABLE_RIGHT = 2;

        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            if(resultText.getCompoundDrawables()[DRAWABLE_RIGHT] != null)
            {
                if(event.getRawX() >= (resultText.getRight() - resultText.getPaddingRight() - resultText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() - resultText.getCompoundDrawablePadding()))
                {
                    setUploadButtonShown(front, true);

                    if (front)
                    {
                        frontFilePath = null;
                    }
                    else
                    {
                        backFilePath = null;
                    }

                    if (front)
                    {
                        frontFileName = null;
                    }
                    else
                    {
                        backFileName = null;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shows exactly one of the two views for a side, either the upload button or the chosen file's
     * name.
     */
    private void setUploadButtonShown(boolean front, boolean showUploadBttn)
    {
        TextView uploadTxt = front ? frontUploadTxt : backUploadTxt;
        TextView resultTxt = front ? frontResultTxt : backResultTxt;

        uploadTxt.setVisibility(showUploadBttn ? View.VISIBLE : View.GONE);
        resultTxt.setVisibility(showUploadBttn ? View.GONE : View.VISIBLE);
    }
}
