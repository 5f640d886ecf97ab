/*
 * Lets the signed-in user view and edit a basic profile and save it, working on a Gson deep copy
 * of the user so that edits stay local until saved. onCreate builds the views and copies the user,
 * then loadData fetches currencies, countries and languages; each finished callback counts down
 * pendingRequests, and at zero populateSelectors builds the lists and showUser fills the fields.
 * Taps in onClick open dropdowns or unlock fields, onItemClick records choices in value texts,
 * selectedCountry and selectedLanguages, and saveProfile validates, copies the views back with
 * collectUserInput, sends the user and then starts uploads of patient identification files.
 * Providers see a title field and no patient-only rows, while patients get IC, insurance,
 * ethnicity, address and two identification sides.
 */
package com.velnevio.ringmd.screens.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.ReferenceDataLoader;
import app.api.UserRequests;
import app.cache.CacheDirs;
import app.util.FileUtils;
import app.util.FormValidator;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Currency;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.doctorprofile.PracticeAddressFragment;
import com.velnevio.ringmd.screens.patientprofile.ManagePaymentsActivity;
import com.velnevio.ringmd.service.UploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BasicInformationActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Returned by getPageName; shouldTrackPage returns true, so the base activity can track the
     * screen under this name.
     */
    private static final String PAGE_NAME = "Personal profile";
    /**
     * Fragment tag used when the photo source dialog is shown through the support fragment
     * manager.
     */
    private static final String DIALOG_TAG = "select_photo_dlg";
    /**
     * Handled only in onActivityResult: an OK result for this code reloads the reference data, and
     * a cancelled one finishes the screen.
     */
    private static final int REQ_LOGOUT_ROUTINE = 65;
    /**
     * Camera capture code, shared by both identification sides; frontSideSelected tells
     * onActivityResult which side the captured file belongs to.
     */
    private static final int REQ_PATIENT_IMAGE_CAPTURE = 72;
    private static final int REQ_PATIENT_IMAGE_SELECT = 73;
    private static final int REQ_PATIENT_PDF_SELECT = 74;
    /**
     * Side value sent to UploadService for the front document; the back side sends the literal
     * "back" instead.
     */
    private static final String IDENTIFICATION_FRONT_SIDE = "front";

    /**
     * Outer scroller; the nested dropdown lists ask it to stop intercepting touches so that they
     * can scroll themselves.
     */
    private NestedScrollView scrollView;
    /**
     * Arrow icons shared by every dropdown header image: collapsedIcon marks a closed list and
     * expandedIcon an open one, and onClick and collapseDropdownsExcept swap between them.
     */
    private RingIconDrawable collapsedIcon;
    private RingIconDrawable expandedIcon;
    /**
     * Shown on a field's image while its EditText is unlocked for editing; collapseDropdownsExcept
     * puts back the ic_edit resource when the field is locked again.
     */
    private RingIconDrawable editIcon;

    /**
     * Title is edited only for providers; showUser hides the field and its image for everyone
     * else.
     */
    private EditText titleEditText;
    private ImageView titleImage;

    private EditText nameEditText;
    private ImageView nameImage;

    /**
     * IC number and insurance rows exist only for patients, and initViews shows them only when the
     * matching site flag is set.
     */
    private EditText icNumberEditText;
    private ImageView icNumberImage;

    private EditText insuranceNumberEditText;
    private ImageView insuranceNumberImage;

    private EditText emailEditText;
    /**
     * Filled from the phone code spinner's selection; collectUserInput reads the phone code from
     * this text, not from the spinner.
     */
    private EditText phoneCodeEditText;
    private EditText phoneEditText;

    private ImageView phoneImage;

    /**
     * Lists the countries in the same order as the countries list, so a spinner position indexes
     * countries directly.
     */
    private Spinner phoneCodesSpinner;
    /**
     * The value texts show the current choices, and collectUserInput and hasValidCurrency read
     * ethnicity, state and currency back from these strings, so the displayed text is what gets
     * saved.
     */
    private TextView ethnicityValueText;
    private TextView countryValueText;
    private TextView stateValueText;
    private ImageView ethnicityImage;
    private ListView ethnicityList;
    private ImageView countryImage;
    private ListView countryList;

    private ImageView stateImage;
    private ListView stateList;

    private TextView languageValueText;
    private ImageView languageImage;
    private ListView languageList;

    private TextView currencyValueText;
    private ImageView currencyImage;
    private ListView currencyList;

    /**
     * Display only; the edited address itself is written into the patient's address list by the
     * address dialog.
     */
    private TextView addressValueText;

    /**
     * Shown only while the current country has states, both in showUser and after a country tap.
     */
    private View stateContainer;
    private View stateDivider;

    /**
     * Found only for patients, so these stay null for providers. On each side either the upload
     * prompt or the result text with a file name is visible, and setIdentificationVisible switches
     * between them.
     */
    private TextView identificationFrontUploadText;
    private TextView identificationFrontResultText;
    private TextView identificationBackUploadText;
    private TextView identificationBackResultText;

    /**
     * Positions in these lists match the adapter rows built from them, which onItemClick relies on
     * when it maps a tapped position back to an object.
     */
    private List<String> ethnicGroups;
    private List<Country> countries;
    private List<Currency> currencies;
    private List<Language> allLanguages;
    /**
     * Editable copy of the user's languages, changed by taps in the language list and handed back
     * to the user in collectUserInput.
     */
    private List<Language> selectedLanguages;

    private String ethnicGroup;
    /**
     * Camera output files reserved before the camera starts, one per side; on an OK result they
     * become the side's file path.
     */
    private String frontPhotoPath;
    private String backPhotoPath;
    /**
     * Path and display name of the file for each side, either taken from a stored document in
     * showUser or set by a new pick; isUploadPending compares the path with the stored document's
     * path.
     */
    private String frontFilePath;
    private String backFilePath;
    private String frontFileName;
    private String backFileName;
    /**
     * Set by the upload prompt tap before the dialog opens, and read by every later camera,
     * gallery or PDF result to choose front or back.
     */
    private boolean frontSideSelected;
    /**
     * Reference requests still outstanding. loadData adds three and only a finished success
     * removes one; e.g. 0 becomes 3 with the loading shown, and three finishes take it 2, 1, 0 and
     * populate. If a reload comes at 2, the count becomes 5 and the loading indicator is not shown
     * again.
     */
    private int pendingRequests;
    /**
     * The chosen country; hasValidCountry and collectUserInput look its code up in countries.
     */
    private Country selectedCountry;
    /**
     * onSuccess can be called before the request has finished; only the call with isRequestFinish
     * set stores the list and counts down.
     */
    private final RequestCallback<List<Country>> countriesCallback = new RequestCallback<List<Country>>() {
        @Override
        public void onSuccess(List<Country> obj, boolean isRequestFinish) {
            if (isRequestFinish) {
                countries = obj;
                onDataLoaded();
            }
        }

        // A failure hides the loading and shows the error dialog but leaves pendingRequests as it
        // was.
        @Override
        public void onFailure(String errorMessage) {
            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), errorMessage, true);
        }
    };
    private final RequestCallback<List<Language>> languagesCallback = new RequestCallback<List<Language>>() {
        @Override
        public void onSuccess(List<Language> obj, boolean isRequestFinish) {
            if (isRequestFinish) {
                allLanguages = obj;
                onDataLoaded();
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), errorMessage, true);
        }
    };
    private final BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the working copy with a deep copy of the session user and reloads. showUser
            // then rewrites the fields from it, and unsaved edits in those fields are overwritten.
            User current = session.getCurrentUser();
            // The JSON round trip builds a new object that shares no references with the session
            // user, and the target class follows the session user's runtime type so that provider
            // fields are kept.
            Gson gson = RequestFacade.getGson();
            String serialized = gson.toJson(current);
            user = current instanceof Provider ? gson.fromJson(serialized, Provider.class)
                    : gson.fromJson(serialized, Patient.class);
            // Adds three more requests; the refreshed fields appear only once all of them have
            // finished.
            loadData();
        }
    };
    /**
     * Runs on every touch of a nested list so that the scroll view does not take the gesture, and
     * returns false so the list still handles the event itself.
     */
    private final View.OnTouchListener disallowScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Same pattern as the other reference callbacks: store the list on the finishing call and
     * count down.
     */
    private RequestCallback<List<Currency>> currenciesCallback = new RequestCallback<List<Currency>>() {
        @Override
        public void onSuccess(List<Currency> obj, boolean isRequestFinish) {
            if (isRequestFinish) {
                currencies = obj;
                onDataLoaded();
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), errorMessage, true);
        }
    };

    /**
     * Once the count reaches zero, all three reference lists are set. populateSelectors runs
     * before showUser because showUser's language text reads selectedLanguages, which
     * populateSelectors creates, and its currency text reads currencies.
     */
    private void onDataLoaded() {
        --pendingRequests;
        if (pendingRequests == 0) {
            hideLoading();
            populateSelectors();
            showUser();
        }
    }

    /**
     * Called from onCreate before the user is deep-copied, so the provider checks here use the
     * inherited user object as it was on entry.
     */
    private void initViews() {
        setContentView(R.layout.basic_information_activity);
        setTitle(getString(R.string.your_personal_profile));
        scrollView = findViewById(R.id.scroll_view);
        Resources res = getResources();
        // Each drawable is built once and the same instance is set on several header images.
        collapsedIcon = new RingIconDrawable(this)
                .setIconFilled(true)
                .setIcon(5)
                .setIconColor(Color.BLACK);
        expandedIcon = new RingIconDrawable(this)
                .setIconFilled(true)
                .setIcon(6)
                .setIconColor(Color.BLACK);
        editIcon = new RingIconDrawable(this)
                .setIcon(1)
                .setIconColor(ResourceHelper.getColorCompat(res, R.color.green));

        titleEditText = findViewById(R.id.title_edt);
        titleImage = findViewById(R.id.title_img);
        nameEditText = findViewById(R.id.name_edt);
        nameImage = findViewById(R.id.name_img);
        icNumberEditText = findViewById(R.id.ic_number_edt);
        icNumberImage = findViewById(R.id.ic_number_img);
        insuranceNumberEditText = findViewById(R.id.insurance_number_edt);
        insuranceNumberImage = findViewById(R.id.insurance_number_img);
        emailEditText = findViewById(R.id.email_edt);
        phoneCodeEditText = findViewById(R.id.phone_code_edt);
        phoneEditText = findViewById(R.id.phone_edt);
        phoneImage = findViewById(R.id.phone_img);
        phoneCodesSpinner = findViewById(R.id.phone_codes_spinner);

        ethnicityValueText = findViewById(R.id.ethnicity_value_txt);
        ethnicityImage = findViewById(R.id.ethnicity_img);
        ethnicityImage.setImageDrawable(collapsedIcon);
        ethnicityList = findViewById(R.id.list_ethnicities);
        // Each dropdown list starts with the collapsed arrow and gets the touch listener that
        // keeps the outer scroll from stealing its gestures.
        ethnicityList.setOnTouchListener(disallowScrollTouchListener);

        countryValueText = findViewById(R.id.country_value_txt);

        countryImage = findViewById(R.id.country_img);
        countryImage.setImageDrawable(collapsedIcon);
        countryList = findViewById(R.id.list_countries);
        countryList.setOnTouchListener(disallowScrollTouchListener);

        stateContainer = findViewById(R.id.state_container);
        stateDivider = findViewById(R.id.state_divider);
        stateValueText = findViewById(R.id.state_value_txt);
        stateImage = findViewById(R.id.state_img);
        stateImage.setImageDrawable(collapsedIcon);
        stateList = findViewById(R.id.list_states);
        stateList.setOnTouchListener(disallowScrollTouchListener);

        addressValueText = findViewById(R.id.address_value_txt);
        languageValueText = findViewById(R.id.language_value_txt);
        languageImage = findViewById(R.id.language_img);
        languageImage.setImageDrawable(collapsedIcon);
        languageList = findViewById(R.id.list_languages);
        languageList.setOnTouchListener(disallowScrollTouchListener);
        TextView titleCurrencyTxt = findViewById(R.id.currency_title_txt);
        // The currency row label depends on whether the user is a provider.
        titleCurrencyTxt.setText(Provider.isProvider(user) ? R.string.payment_currency : R.string.currency);
        currencyValueText = findViewById(R.id.currency_value_txt);
        currencyImage = findViewById(R.id.currency_img);
        currencyImage.setImageDrawable(collapsedIcon);
        currencyList = findViewById(R.id.list_currencies);
        currencyList.setOnTouchListener(disallowScrollTouchListener);

        // One drawable instance is reused for the change password, address and, for patients,
        // manage payments images.
        RingIconDrawable iconDrawable = new RingIconDrawable(this)
                .setIcon(10)
                .setIconFilled(true)
                .setIconColor(ResourceHelper.getColorCompat(res, R.color.gray_darker));

        ((ImageView) findViewById(R.id.change_password_img)).setImageDrawable(iconDrawable);
        ((ImageView) findViewById(R.id.address_img)).setImageDrawable(iconDrawable);
        // Providers get none of the patient-only rows, and the identification views are never
        // looked up for them.
        if (Provider.isProvider(user)) {
            findViewById(R.id.ic_number_container).setVisibility(View.GONE);
            findViewById(R.id.ic_number_divider).setVisibility(View.GONE);
            findViewById(R.id.insurance_number_container).setVisibility(View.GONE);
            findViewById(R.id.insurance_number_divider).setVisibility(View.GONE);
            findViewById(R.id.address_container).setVisibility(View.GONE);
            findViewById(R.id.address_divider).setVisibility(View.GONE);
            findViewById(R.id.ethnicity_container).setVisibility(View.GONE);
            findViewById(R.id.ethnicity_divider).setVisibility(View.GONE);
            findViewById(R.id.manage_payments_container).setVisibility(View.GONE);
            findViewById(R.id.manage_payments_divider).setVisibility(View.GONE);

            findViewById(R.id.identification_front_container).setVisibility(View.GONE);
            findViewById(R.id.identification_back_container).setVisibility(View.GONE);
            findViewById(R.id.identification_title_txt).setVisibility(View.GONE);
        } else {
            // The IC and insurance rows follow site flags from the application's API information,
            // one flag per row.
            boolean showIcRequirement = RingApplication.getApiInformation().site.ui_require_profile_ic_number;
            findViewById(R.id.ic_number_container).setVisibility(showIcRequirement ? View.VISIBLE : View.GONE);
            findViewById(R.id.ic_number_divider).setVisibility(showIcRequirement ? View.VISIBLE : View.GONE);
            boolean showInsuranceRequirement = RingApplication.getApiInformation().site.ui_require_profile_insurance_id;
            findViewById(R.id.insurance_number_container).setVisibility(showInsuranceRequirement ? View.VISIBLE : View.GONE);
            findViewById(R.id.insurance_number_divider).setVisibility(showInsuranceRequirement ? View.VISIBLE : View.GONE);

            ((ImageView) findViewById(R.id.manage_payments_img)).setImageDrawable(iconDrawable);

            // Upload prompts open the source dialog through onClick, and result texts use
            // identificationTouchListener so that a tap on their end drawable clears the file.
            identificationFrontUploadText = findViewById(R.id.identification_front_upload_txt);
            identificationFrontUploadText.setOnClickListener(this);
            identificationFrontResultText = findViewById(R.id.identification_front_result_txt);
            identificationFrontResultText.setOnTouchListener(identificationTouchListener);
            identificationBackUploadText = findViewById(R.id.identification_back_upload_txt);
            identificationBackUploadText.setOnClickListener(this);
            identificationBackResultText = findViewById(R.id.identification_back_result_txt);
            identificationBackResultText.setOnTouchListener(identificationTouchListener);
        }
    }

    /**
     * The loading indicator is shown only when nothing is outstanding, so overlapping calls do not
     * start it twice; the ethnic groups come synchronously from callManager.
     */
    private void loadData() {
        if (pendingRequests <= 0) {
            showLoading();
        }
        pendingRequests += 3;
        ReferenceDataLoader.loadCurrencies(currenciesCallback);
        ReferenceDataLoader.loadCountries(countriesCallback);
        ReferenceDataLoader.loadLanguages(languagesCallback);
        // Arrays.asList gives a fixed-size list backed by the returned array.
        ethnicGroups = Arrays.asList(callManager.getEthnicGroups());
    }

    /**
     * Opens the source dialog, whose callbacks launch the camera, the image picker or the PDF
     * picker. The results come back through onActivityResult, where frontSideSelected picks the
     * side.
     */
    private void showPhotoDialog() {
        SelectPhotoDialog dialog = SelectPhotoDialog.newInstance(true);
        dialog.setListener(new SelectPhotoDialog.PdfSelectListener() {
            BaseActivity activity = BasicInformationActivity.this;

            @Override
            public void onCameraSelected() {
                if (frontSideSelected) {
                    // The output path is reserved before the camera starts and kept in a field,
                    // since the camera result carries no path; if no path can be made, a toast is
                    // shown and the camera is not started.
                    frontPhotoPath = CacheDirs.createImagePath(null);
                    if (frontPhotoPath != null) {
                        Intent intent = IntentUtils.createCameraIntent(activity, new File(frontPhotoPath));
                        // The camera starts only if some activity resolves the intent; otherwise
                        // nothing happens.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, REQ_PATIENT_IMAGE_CAPTURE);
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                    }
                } else {
                    backPhotoPath = CacheDirs.createImagePath(null);
                    if (backPhotoPath != null) {
                        Intent intent = IntentUtils.createCameraIntent(activity, new File(backPhotoPath));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, REQ_PATIENT_IMAGE_CAPTURE);
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onGallerySelected() {
                // No file is reserved for picks; onActivityResult copies the returned URI into the
                // cache instead.
                Intent intent = IntentUtils.createImagePickIntent();
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivityForResult(intent, REQ_PATIENT_IMAGE_SELECT);
                }
            }

            @Override
            public void onPdfSelected() {
                // A PDF pick is handled the same way as an image pick, under its own request code.
                Intent intent = IntentUtils.createPdfPickIntent();
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivityForResult(intent, REQ_PATIENT_PDF_SELECT);
                }

            }

        });
        // showAllowingStateLoss lets the dialog be shown even after the activity state has been
        // saved.
        dialog.showAllowingStateLoss(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Phone code choice: if the user has a phone code, the last country with an equal code is
     * selected; if not, the last country whose code matches the user's country code, or the
     * callManager location, ignoring case. With no match, row 0 is selected.
     */
    private void populateSelectors() {
        String countryCode = user.getCountry() != null ? user.getCountry().getCode() : callManager.getLocation();
        String phoneCode = user.getPhoneCode();
        int selectionId = 0;

        int countriesCount = countries.size();
        String[] localized = new String[countriesCount];
        String[] localizedWithPhoneCodes = new String[countriesCount];
        for (int c = 0; c < countriesCount; ++c) {
            Country country = countries.get(c);
            localized[c] = country.getName();
            // Spinner rows read as the country name, a space and its phone code.
            localizedWithPhoneCodes[c] = country.getName() + ' ' + country.getPhoneCode();
            if (phoneCode != null && !phoneCode.isEmpty()) {
                if (country.getPhoneCode().equals(phoneCode)) {
                    selectionId = c;
                }
            } else if (countryCode.equalsIgnoreCase(country.getCode())) {
                selectionId = c;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_text_row, localizedWithPhoneCodes);
        adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        phoneCodesSpinner.setAdapter(adapter);
        // The listener is attached before setSelection, so the selection made below also reaches
        // phoneCodeEditText once the spinner reports it.
        phoneCodesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String phoneCode = countries.get(position).getPhoneCode();
                phoneCodeEditText.setText(phoneCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        phoneCodesSpinner.setSelection(selectionId);

        // Ethnicity is built only for patients, and only the first group matching the stored one
        // (ignoring case) is checked.
        if (user instanceof Patient) {
            Patient patient = (Patient) user;
            ArrayAdapter<String> ethnicAdapter =
                    new ArrayAdapter<>(this, R.layout.user_info_multiple_choice, ethnicGroups);
            ethnicityList.setAdapter(ethnicAdapter);
            ethnicityList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            for (int i = 0; i < ethnicGroups.size(); i++) {
                String e = ethnicGroups.get(i);
                if (e.equalsIgnoreCase(patient.getEthnicGroup())) {
                    ethnicityList.setItemChecked(i, true);
                    break;
                }
            }
            ethnicityList.setOnItemClickListener(this);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.user_info_multiple_choice, localized);
        countryList.setAdapter(adapter2);
        countryList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // If the user has a country, the first row with a matching code is checked and, when that
        // country has states, the state list is built with the user's state checked by id.
        Country country = user.getCountry();
        if (country != null) {
            for (int c = 0; c < countries.size(); ++c) {
                Country c1 = countries.get(c);
                if (c1.getCode().equalsIgnoreCase(user.getCountry().getCode())) {
                    countryList.setItemChecked(c, true);
                    if (c1.getStates() != null && c1.getStates().length > 0) {
                        // populate states
                        String[] state = new String[c1.getStates().length];
                        // -1 stands for a user with no state, and a stateId left at -1 leaves no
                        // state row checked.
                        int userStateId = user.getState() != null ? user.getState().getId() : -1;
                        int stateId = -1;
                        for (int i = 0; i < c1.getStates().length; ++i) {
                            Country.State s = c1.getStates()[i];
                            state[i] = s.getName();
                            if (s.getId() == userStateId) {
                                stateId = i;
                            }
                        }

                        ArrayAdapter<String> s = new ArrayAdapter<>(this, R.layout.user_info_multiple_choice, state);
                        stateList.setAdapter(s);
                        stateList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                        if (stateId != -1) {
                            stateList.setItemChecked(stateId, true);
                        }
                        // The state list gets its click listener here only when states were built;
                        // a later country tap sets it again.
                        stateList.setOnItemClickListener(this);
                    }
                    break;
                }
            }
        }
        countryList.setOnItemClickListener(this);

        // A new ArrayList, so taps change this copy and not the user's list until collectUserInput
        // hands it over.
        selectedLanguages = new ArrayList<>(user.getLanguages());
        int langCount = allLanguages.size();
        String[] localizedLang = new String[langCount];
        boolean[] matching = new boolean[langCount];
        // Languages are matched by id against the selected ones, and each row's checked flag is
        // set from that.
        for (int i = 0; i < langCount; ++i) {
            Language l = allLanguages.get(i);
            localizedLang[i] = l.getNativeName();
            for (Language l2 : selectedLanguages) {
                if (l2.getId() == l.getId()) {
                    matching[i] = true;
                    break;
                }
            }
        }
        ArrayAdapter<String> langAdapter = new ArrayAdapter<>(this, R.layout.user_info_multiple_choice, localizedLang);
        languageList.setAdapter(langAdapter);
        languageList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < matching.length; ++i) {
            languageList.setItemChecked(i, matching[i]);
        }
        languageList.setOnItemClickListener(this);

        // The last currency whose id equals the user's currency (ignoring case) is checked; -1
        // leaves every row unchecked.
        int currenciesCount = currencies.size();
        String[] currencyString = new String[currenciesCount];
        String userCurrency = user.getCurrency();
        int currencyId = -1;
        for (int i = 0; i < currenciesCount; ++i) {
            Currency l = currencies.get(i);
            currencyString[i] = l.getName();
            if (l.getId().equalsIgnoreCase(userCurrency)) {
                currencyId = i;
            }
        }
        ArrayAdapter<String> currencyAdapter =
                new ArrayAdapter<>(this, R.layout.user_info_multiple_choice, currencyString);
        currencyList.setAdapter(currencyAdapter);
        currencyList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        if (currencyId >= 0) {
            currencyList.setItemChecked(currencyId, true);
        }
        currencyList.setOnItemClickListener(this);
    }

    /**
     * Checks run in order and stop at the first failure: name, country, at least one language and
     * currency for everyone, then the phone only for providers. After that collectUserInput writes
     * the views into the working copy before it is sent.
     */
    private void saveProfile() {
        if (!FormValidator.validateName(nameEditText, true, true) || !hasValidCountry()
                || !hasSelectedLanguage() || !hasValidCurrency()) {
            return;
        }
        if (Provider.isProvider(user) && !FormValidator.validatePhone(phoneEditText, true, true)) {
            return;
        }

        collectUserInput();

        showLoading();
        // On success the screen shows a toast, starts the uploads and closes; on failure it shows
        // the error and still starts the uploads but stays open.
        UserRequests.reloadFullProfile(user, null, new RequestCallback<User>() {
            @Override
            public void onSuccess(User obj, boolean isRequestFinish) {
                hideLoading();
                Toast.makeText(BasicInformationActivity.this, R.string.change_update_success, Toast.LENGTH_SHORT).show();
                // Uploads run in UploadService, so they are started before finish and do not
                // depend on this activity staying alive.
                uploadIdentifications();
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                hideLoading();
                showErrorDialog(getString(R.string.prompt_error), errorMessage, false);
                uploadIdentifications();
            }

        });
    }

    /**
     * Fills every view from the working user. For patients, both identification sides are first
     * reset to the upload prompt, and each stored document then switches its side to the result
     * text; if a side has several documents, the last one's name and path remain.
     */
    private void showUser() {
        if (user instanceof Provider) {
            Provider provider = (Provider) user;
            titleEditText.setText(provider.getTitle());
            // The title has its own field, so the name is shown without it.
            nameEditText.setText(provider.getFullNameWithoutTitle());
        } else {
            titleEditText.setVisibility(View.GONE);
            titleImage.setVisibility(View.GONE);
            nameEditText.setText(user.getName());
            nameImage.setVisibility(View.VISIBLE);
        }
        emailEditText.setText(user.getEmail());
        phoneEditText.setText(user.getPhoneRawNumber());
        if (user.getCountry() != null) {
            countryValueText.setText(user.getCountry().getName());
            // Seeding selectedCountry from the user lets a save pass hasValidCountry without any
            // new country tap.
            selectedCountry = user.getCountry();
        }
        // The state row is visible only when the user has a state; a country tap in onItemClick
        // can show or hide it again.
        if (user.getState() != null) {
            stateContainer.setVisibility(View.VISIBLE);
            stateDivider.setVisibility(View.VISIBLE);
            stateValueText.setText(user.getState().getName());
        } else {
            stateContainer.setVisibility(View.GONE);
            stateDivider.setVisibility(View.GONE);
        }
        if (Patient.isPatient(user)) {
            Patient patient = (Patient) user;
            icNumberEditText.setText(patient.getIcNumber());
            insuranceNumberEditText.setText(patient.getInsuranceNumber());
            Patient patient2 = (Patient) user;
            if (patient2.getFirstAddress() != null) {
                addressValueText.setText(((Patient) user).getFirstAddress().getAddress());
            }
            ethnicGroup = patient.getEthnicGroup();
            ethnicityValueText.setText(ethnicGroup);
            setIdentificationVisible(true, true);
            setIdentificationVisible(false, true);
            for (Document doc : patient.getIdentifications()) {
                if (doc.isFront()) {
                    setIdentificationVisible(true, false);
                    frontFileName = doc.getDisplayName();
                    frontFilePath = doc.getPath();
                    identificationFrontResultText.setText(frontFileName);
                } else {
                    setIdentificationVisible(false, false);
                    backFileName = doc.getDisplayName();
                    backFilePath = doc.getPath();
                    identificationBackResultText.setText(backFileName);
                }
            }
        }

        updateLanguagesText();
        updateCurrencyText();
    }

    /**
     * Shows the name of the first currency whose id matches the user's currency, ignoring case;
     * with no match the text is left as it was.
     */
    private void updateCurrencyText() {
        String userCurrency = user.getCurrency();

        for (Currency c : currencies) {
            if (c.getId().equalsIgnoreCase(userCurrency)) {
                currencyValueText.setText(c.getName());
                break;
            }
        }
    }

    /**
     * Joins native names with a comma and a space, then deletes the trailing two characters:
     * English and Français give "English, Français, " and then "English, Français".
     */
    private void updateLanguagesText() {
        if (!selectedLanguages.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Language l : selectedLanguages) {
                sb.append(l.getNativeName()).append(',').append(' ');
            }
            sb.delete(sb.length() - 2, sb.length());
            languageValueText.setText(sb.toString());
        } else {
            languageValueText.setText("");
        }
    }

    /**
     * Copies the views back into the working user; both saveProfile and onSaveInstanceState call
     * it. A patient's ethnic group is taken from the displayed text, not from a stored choice.
     */
    private void collectUserInput() {
        if (user instanceof Provider) {
            ((Provider) user).setTitle(titleEditText.getText().toString().trim());
        } else {
            Patient patient = (Patient) user;
            patient.setIcNumber(icNumberEditText.getText().toString().trim());
            patient.setInsuranceNumber(insuranceNumberEditText.getText().toString().trim());
            patient.setEthnicGroup(ethnicityValueText.getText().toString().trim());
        }
        user.setName(nameEditText.getText().toString().trim());
        user.setEmail(emailEditText.getText().toString().trim());
        user.setPhoneCode(phoneCodeEditText.getText().toString().trim());
        user.setPhoneRawNumber(phoneEditText.getText().toString().trim());
        // For patients, phone code and number are both cleared when either of them is empty.
        if (Patient.isPatient(user) && (TextUtils.isEmpty(user.getPhoneCode()) ||
                TextUtils.isEmpty(user.getPhoneRawNumber()))) {
            user.setPhoneCode(null);
            user.setPhoneRawNumber(null);
        }

        // The country is found by selectedCountry's code. The state is reset, then set to the last
        // state whose name equals the state text (ignoring case), so a country without states
        // leaves the user with no state. If no code matches, the user's country stays unchanged.
        if (countries != null) {
            String countryCode = selectedCountry != null ? selectedCountry.getCode() : "";
            for (Country c : countries) {
                if (c.getCode().equalsIgnoreCase(countryCode)) {
                    user.setCountry(c);
                    user.setCountryState(null);
                    if (c.getStates() != null && c.getStates().length > 0) {
                        String name = stateValueText.getText().toString().trim();
                        for (Country.State state : c.getStates()) {
                            if (state.getName().equalsIgnoreCase(name)) {
                                user.setCountryState(state);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // The user receives the selectedLanguages list itself, not a copy.
        user.setLanguages(selectedLanguages);

        // The currency is resolved from the displayed name back to the id of the first currency
        // with that name, ignoring case.
        if (currencies != null) {
            String nameCurrency = currencyValueText.getText().toString().trim();
            for (Currency c : currencies) {
                if (c.getName().equalsIgnoreCase(nameCurrency)) {
                    user.setCurrency(c.getId());
                    break;
                }
            }
        }

    }

    /**
     * True only when selectedCountry's code matches a code in the loaded countries, ignoring case.
     */
    private boolean hasValidCountry() {
        String countryCode = selectedCountry != null ? selectedCountry.getCode() : "";
        boolean matching = false;
        for (Country c : countries) {
            if (c.getCode().equalsIgnoreCase(countryCode)) {
                matching = true;
                break;
            }
        }

        return matching;
    }

    /**
     * True only when the displayed currency text equals a loaded currency name, ignoring case.
     */
    private boolean hasValidCurrency() {
        String currencyName = currencyValueText.getText().toString().trim();
        for (Currency c : currencies) {
            if (c.getName().equalsIgnoreCase(currencyName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Taps in onItemClick never remove the last language, so this mainly guards a user whose list
     * arrives empty.
     */
    private boolean hasSelectedLanguage() {
        return !selectedLanguages.isEmpty();
    }

    /**
     * Starts one UploadService job per side that isUploadPending reports, passing the path,
     * display name, side and an upload type value that both sides share.
     */
    private void uploadIdentifications() {
        if (isUploadPending(true)) {
            Intent i = new Intent(this, UploadService.class);
            i.putExtra("file_path", frontFilePath);
            i.putExtra("file_name", frontFileName);
            i.putExtra("side", IDENTIFICATION_FRONT_SIDE);
            i.putExtra("upload_type", 22);
            IntentUtils.startServiceCompat(this, i);
        }
        if (isUploadPending(false)) {
            Intent i = new Intent(this, UploadService.class);
            i.putExtra("file_path", backFilePath);
            i.putExtra("file_name", backFileName);
            i.putExtra("side", "back");
            i.putExtra("upload_type", 22);
            IntentUtils.startServiceCompat(this, i);
        }

    }

    /**
     * Only OK and cancelled results are handled, and other result codes are ignored. On OK, a
     * camera result takes the reserved photo path, while gallery and PDF results copy the returned
     * URI into the cache and read its display name; both sides then show the result text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_PATIENT_IMAGE_CAPTURE:
                    if (frontSideSelected) {
                        // A null photo path means no camera file was reserved for this side, so
                        // the result is ignored.
                        if (frontPhotoPath != null) {
                            frontFilePath = frontPhotoPath;
                            frontFileName = FileUtils.getFileName(frontFilePath);
                            identificationFrontResultText.setText(frontFileName);
                            setIdentificationVisible(true, false);
                        }
                    } else {
                        if (backPhotoPath != null) {
                            backFilePath = backPhotoPath;
                            backFileName = FileUtils.getFileName(backFilePath);
                            identificationBackResultText.setText(backFileName);
                            setIdentificationVisible(false, false);
                        }
                    }
                    break;
                case REQ_PATIENT_IMAGE_SELECT:
                    if (frontSideSelected) {
                        Uri uri = data.getData();
                        // Copying into the cache gives UploadService a plain file path in place of
                        // the content URI.
                        frontFilePath = FileUtils.copyUriToCache(this, uri);
                        frontFileName = FileUtils.getFileNameFromUri(this, uri);
                        identificationFrontResultText.setText(frontFileName);
                        setIdentificationVisible(true, false);
                    } else {
                        Uri uri = data.getData();
                        backFilePath = FileUtils.copyUriToCache(this, uri);
                        backFileName = FileUtils.getFileNameFromUri(this, uri);
                        identificationBackResultText.setText(backFileName);
                        setIdentificationVisible(false, false);
                    }
                    break;
                case REQ_PATIENT_PDF_SELECT:
                    if (frontSideSelected) {
                        Uri uri = data.getData();
                        frontFilePath = FileUtils.copyUriToCache(this, uri);
                        frontFileName = FileUtils.getFileNameFromUri(this, uri);
                        identificationFrontResultText.setText(frontFileName);
                        setIdentificationVisible(true, false);
                    } else {
                        Uri uri = data.getData();
                        backFilePath = FileUtils.copyUriToCache(this, uri);
                        backFileName = FileUtils.getFileNameFromUri(this, uri);
                        identificationBackResultText.setText(backFileName);
                        setIdentificationVisible(false, false);
                    }
                    break;
                // Re-runs the reference loading after a successful logout routine result.
                case REQ_LOGOUT_ROUTINE:
                    loadData();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // On cancel, the logout routine code closes the screen; any other code clears the
            // reserved camera path of the current side and leaves the file already chosen in
            // place.
            switch (requestCode) {
                case REQ_LOGOUT_ROUTINE:
                    finish();
                    break;
                default:
                    if (frontSideSelected) {
                        frontPhotoPath = null;
                    } else {
                        backPhotoPath = null;
                    }
            }
        }
    }

    /**
     * collapseDropdownsExcept runs first, locking every other field and closing every other open
     * list, so at most one field is editable and one list open; e.g. tapping name_img while the
     * country list is open closes that list and unlocks the name.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        collapseDropdownsExcept(id);

        switch (id) {
            case R.id.title_img:
                setFieldEditable(titleEditText, true);
                titleImage.setImageDrawable(editIcon);
                break;
            case R.id.name_img:
                setFieldEditable(nameEditText, true);
                nameImage.setImageDrawable(editIcon);
                break;
            case R.id.ic_number_img:
                setFieldEditable(icNumberEditText, true);
                icNumberImage.setImageDrawable(editIcon);
                break;
            case R.id.insurance_number_img:
                setFieldEditable(insuranceNumberEditText, true);
                insuranceNumberImage.setImageDrawable(editIcon);
                break;
            case R.id.phone_img:
                setFieldEditable(phoneEditText, true);
                phoneImage.setImageDrawable(editIcon);
                break;
            case R.id.phone_code_edt:
                // Tapping the phone code text opens the spinner, whose selection then writes the
                // code back into the text.
                phoneCodesSpinner.performClick();
                break;
            case R.id.ethnicity_container:
                // isShown also needs every ancestor visible, so a list under a hidden container
                // counts as closed.
                if (ethnicityList.isShown()) {
                    ethnicityList.setVisibility(View.GONE);
                    ethnicityImage.setImageDrawable(collapsedIcon);
                } else {
                    ethnicityList.setVisibility(View.VISIBLE);
                    ethnicityImage.setImageDrawable(expandedIcon);
                }
                break;
            case R.id.country_container:
                if (countryList.isShown()) {
                    countryList.setVisibility(View.GONE);
                    countryImage.setImageDrawable(collapsedIcon);
                } else {
                    countryList.setVisibility(View.VISIBLE);
                    countryImage.setImageDrawable(expandedIcon);
                }
                break;
            case R.id.state_container:
                if (stateList.isShown()) {
                    stateList.setVisibility(View.GONE);
                    stateImage.setImageDrawable(collapsedIcon);
                } else {
                    stateList.setVisibility(View.VISIBLE);
                    stateImage.setImageDrawable(expandedIcon);
                }
                break;
            case R.id.address_container:
                // The cast holds only for patients; the address row is hidden for providers.
                showPracticeAddressDialog(((Patient) user).getFirstAddress());
                break;
            case R.id.email_img:
                startActivity(new Intent(this, ChangeEmailActivity.class));
                break;
            case R.id.language_container:
                if (languageList.isShown()) {
                    languageList.setVisibility(View.GONE);
                    languageImage.setImageDrawable(collapsedIcon);
                } else {
                    languageList.setVisibility(View.VISIBLE);
                    languageImage.setImageDrawable(expandedIcon);
                }
                break;
            case R.id.currency_container:
                if (currencyList.isShown()) {
                    currencyList.setVisibility(View.GONE);
                    currencyImage.setImageDrawable(collapsedIcon);
                } else {
                    currencyList.setVisibility(View.VISIBLE);
                    currencyImage.setImageDrawable(expandedIcon);
                }
                break;
            case R.id.change_password_container:
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.manage_payments_container:
                startActivity(new Intent(this, ManagePaymentsActivity.class));
                break;
            case R.id.identification_front_upload_txt:
                // The side must be set before the dialog opens, because every later result reads
                // it.
                frontSideSelected = true;
                showPhotoDialog();
                break;
            case R.id.identification_back_upload_txt:
                frontSideSelected = false;
                showPhotoDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews runs before the deep copy below, so its role checks see the inherited user as
        // it was on entry.
        super.onCreate(savedInstanceState);
        initViews();

        User savedUser = null;
        if (savedInstanceState != null) {
            // A user saved in onSaveInstanceState under "X_USER" takes priority over the inherited
            // one, so edits made before recreation come back.
            savedUser = savedInstanceState.getParcelable("X_USER");
        }
        // Work on a deep copy of the user so edits are not applied until saved
        Gson gson = RequestFacade.getGson();
        // The target class follows the inherited user's type, even when the JSON comes from the
        // saved user.
        String serializedUser = savedUser == null ? gson.toJson(user) : gson.toJson(savedUser);
        if (user instanceof Provider) {
            user = gson.fromJson(serializedUser, Provider.class);
        } else {
            user = gson.fromJson(serializedUser, Patient.class);
        }

        // A user whose role is "public" skips loading, so pendingRequests stays 0 and the lists
        // and fields are never filled.
        if (!"public".equals(user.getRole())) {
            loadData();
        }

        // Registered with the inherited local broadcast manager and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
        localBroadcastManager.registerReceiver(userUpdateReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_common, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        // The done icon comes from ResourceHelper with white and black colours for the enabled
        // state; the item is enabled and visible each time the menu is built.
        Drawable icon = ResourceHelper.createShapedIconSelector(this,
                android.R.attr.state_enabled, 0, Color.WHITE,
                Color.WHITE, 1, -1, Color.BLACK, 0, 0);
        item.setIcon(icon);
        item.setEnabled(true);
        item.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(userUpdateReceiver);
    }

    @Override
    protected String getPageName() {
        return PAGE_NAME;
    }

    @Override
    protected boolean isSignInRequired() {
        // The base activity reads this to require a signed-in user for the screen.
        return true;
    }

    @Override
    protected boolean shouldTrackPage() {
        return true;
    }

    /**
     * Dispatches on which list raised the tap, and each position indexes the same list its adapter
     * was built from.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ethnicityList == parent) {
            String ethnicity = ethnicGroups.get(position);
            ethnicityValueText.setText(ethnicity);
        } else if (countryList == parent) {
            Country country = countries.get(position);
            String name = country.getName();
            countryValueText.setText(name);
            // selectedCountry is updated as well as the text, since the save and validation read
            // the code from it.
            selectedCountry = country;
            // A country with states rebuilds the state list, checks the first state and shows its
            // name, so after a country change there is always a state whenever one exists. Without
            // states the row is hidden and its text cleared, so collectUserInput leaves the user
            // with no state.
            if (country.getStates() != null && country.getStates().length > 0) {
                stateContainer.setVisibility(View.VISIBLE);
                stateDivider.setVisibility(View.VISIBLE);
                String[] localizedStates = new String[country.getStates().length];
                for (int i = 0; i < localizedStates.length; ++i) {
                    localizedStates[i] = country.getStates()[i].getName();
                }

                ArrayAdapter<String> adapterStates =
                        new ArrayAdapter<>(this, R.layout.user_info_multiple_choice, localizedStates);
                stateList.setAdapter(adapterStates);
                stateList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                stateList.setItemChecked(0, true);
                stateList.setOnItemClickListener(this);
                stateValueText.setText(country.getStates()[0].getName());
            } else {
                stateContainer.setVisibility(View.GONE);
                stateDivider.setVisibility(View.GONE);
                stateValueText.setText("");
            }
        } else if (stateList == parent) {
            // The state name is read from the adapter row, and collectUserInput maps it back to a
            // state object by name.
            String state = (String) parent.getItemAtPosition(position);
            stateValueText.setText(state);
        } else if (languageList == parent) {
            // Toggles with List.contains and remove, which rely on Language equality. E.g. with
            // only English selected, tapping English keeps it checked; after adding French,
            // tapping English removes it.
            Language language = allLanguages.get(position);
            if (!selectedLanguages.contains(language)) {
                selectedLanguages.add(language);
                languageList.setItemChecked(position, true);
            } else if (selectedLanguages.size() > 1) {
                selectedLanguages.remove(language);
                languageList.setItemChecked(position, false);
            } else {
                // At least one language must stay selected
                languageList.setItemChecked(position, true);
            }
            updateLanguagesText();
        } else if (currencyList == parent) {
            // Only the name is stored; hasValidCurrency and collectUserInput resolve it back to a
            // currency by name.
            String currency = currencies.get(position).getName();
            currencyValueText.setText(currency);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for any menu item, before the done check.
        ViewUtils.hideKeyboard(nameEditText, this);
        if (item.getItemId() == R.id.action_done) {
            saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Edits are copied into the working user so that they survive recreation; nothing is sent
        // to the server here.
        collectUserInput();
        outState.putParcelable("X_USER", user);
        super.onSaveInstanceState(outState);
    }

    // Upload only a chosen file that differs from the one already stored for that side
    private boolean isUploadPending(boolean isFrontSide) {
        // Providers never upload. For a patient, a side is pending when its path is set and, if a
        // stored document exists for that side, the path differs from that document's path. E.g. a
        // stored front path P loaded by showUser is not pending, and a new pick Q is.
        if (user instanceof Patient) {
            String path = isFrontSide ? frontFilePath : backFilePath;
            boolean pending = !TextUtils.isEmpty(path);
            List<Document> docs = ((Patient) user).getIdentifications();
            Document doc = null;
            for (Document d : docs) {
                // If several documents share a side, the last one is used for the comparison.
                if (isFrontSide == d.isFront()) {
                    doc = d;
                }
            }
            if (doc != null) {
                pending &= !TextUtils.isEmpty(path) && !path.equals(doc.getPath());
            }
            return pending;
        }
        return false;
    }

    private void collapseDropdownsExcept(int id) {
        // Every field except the clicked one is locked and its image reset to the ic_edit
        // resource, while lists close only if they are currently open.
        if (id != R.id.title_img) {
            setFieldEditable(titleEditText, false);
            titleImage.setImageResource(R.drawable.ic_edit);
        }
        if (id != R.id.name_img) {
            setFieldEditable(nameEditText, false);
            nameImage.setImageResource(R.drawable.ic_edit);
        }
        if (id != R.id.ic_number_img) {
            setFieldEditable(icNumberEditText, false);
            icNumberImage.setImageResource(R.drawable.ic_edit);
        }
        if (id != R.id.insurance_number_img) {
            setFieldEditable(insuranceNumberEditText, false);
            insuranceNumberImage.setImageResource(R.drawable.ic_edit);
        }
        if (id != R.id.phone_img) {
            setFieldEditable(phoneEditText, false);
            phoneImage.setImageResource(R.drawable.ic_edit);
        }
        if (id != R.id.ethnicity_container && ethnicityList.isShown()) {
            ethnicityList.setVisibility(View.GONE);
            ethnicityImage.setImageDrawable(collapsedIcon);
        }
        if (id != R.id.country_container && countryList.isShown()) {
            countryList.setVisibility(View.GONE);
            countryImage.setImageDrawable(collapsedIcon);
        }
        if (id != R.id.state_container && stateList.isShown()) {
            stateList.setVisibility(View.GONE);
            stateImage.setImageDrawable(collapsedIcon);
        }
        if (id != R.id.language_container && languageList.isShown()) {
            languageList.setVisibility(View.GONE);
            languageImage.setImageDrawable(collapsedIcon);
        }
        if (id != R.id.currency_container && currencyList.isShown()) {
            currencyList.setVisibility(View.GONE);
            currencyImage.setImageDrawable(collapsedIcon);
        }
    }

    /**
     * Enable and focus flags change together, so a locked field takes neither typing nor touch
     * focus.
     */
    private void setFieldEditable(final EditText editText, boolean editable) {
        editText.setEnabled(editable);
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);

        if (editable) {
            // Focus, moving the cursor to the end and showing the keyboard are posted to run after
            // the view has taken the new enabled and focusable state.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    editText.setSelection(editText.getText().length());
                    ViewUtils.showKeyboard(editText, BasicInformationActivity.this);
                }
            });
        }
    }

    private final View.OnTouchListener identificationTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The side is worked out by comparing the touched view with the front result
                    // text.
                    boolean front = v == identificationFrontResultText;
                    return handleIdentificationTouch(event, front);
                }

            };

    // A tap on the trailing drawable clears the chosen file for that side
    private boolean handleIdentificationTouch(MotionEvent event, boolean front) {
        TextView v;
        if (front) {
            v = identificationFrontResultText;

        } else {
            v = identificationBackResultText;
        }
        // Acts only on ACTION_UP; index 2 of getCompoundDrawables is the right-hand drawable. E.g.
        // with right 1000, right padding 20, a drawable 48 wide and drawable padding 8, a tap
        // counts from raw X 924 onward.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable drawable = v.getCompoundDrawables()[2];
            if (drawable != null && event.getRawX() >= (v.getRight() - v.getPaddingRight()
                    - drawable.getBounds().width() - v.getCompoundDrawablePadding())) {
                // Clearing path and name makes isUploadPending false for the side; the stored
                // document on the user stays as it was.
                setIdentificationVisible(front, true);
                if (front) {
                    frontFilePath = null;
                } else {
                    backFilePath = null;
                }
                if (front) {
                    frontFileName = null;
                } else {
                    backFileName = null;
                }
            }
        }
        // Returns true for every event, so the result text consumes all touches.
        return true;
    }

    /**
     * With upload true the prompt is shown and the result text hidden; with false it is the other
     * way round, despite the local names.
     */
    private void setIdentificationVisible(boolean front, boolean upload) {
        TextView toShow;
        TextView toHide;
        if (front) {
            toShow = identificationFrontUploadText;
            toHide = identificationFrontResultText;
        } else {
            toShow = identificationBackUploadText;
            toHide = identificationBackResultText;
        }

        toShow.setVisibility(upload ? View.VISIBLE : View.GONE);
        toHide.setVisibility(upload ? View.GONE : View.VISIBLE);
    }

    private void showPracticeAddressDialog(PracticeAddress address) {
        // The dialog edits a patient address. Its OK listener needs both name and address text,
        // builds a new PracticeAddress with the user id, the address line and any marker
        // coordinates, and updates the displayed address at once.
        BaseRingDialog baseDialog = PracticeAddressFragment.newInstance(address, true);
        baseDialog.setTitle(R.string.address);
        baseDialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                String nameText = ((PracticeAddressFragment) dialog).getNameText();
                String addressString = ((PracticeAddressFragment) dialog).getAddressText();

                if (!nameText.isEmpty() && !addressString.isEmpty()) {
                    addressValueText.setText(addressString);

                    PracticeAddress newAddress = new PracticeAddress();
                    newAddress.setName(nameText);
                    newAddress.setUserId(user.getId());
                    newAddress.setAddress1(addressString);
                    LatLng markerPosition = ((PracticeAddressFragment) dialog).getMarkerPosition();
                    if (markerPosition != null) {
                        newAddress.setLatitude(markerPosition.latitude);
                        newAddress.setLongitude(markerPosition.longitude);
                    }

                    List<PracticeAddress> addresses = ((Patient) user).getAddresses();
                    // A missing or unknown address is appended, while a known one is replaced at
                    // its index by the new object carrying its id; both indexOf calls rely on
                    // PracticeAddress equality.
                    if (address == null || addresses.indexOf(address) < 0) {
                        addresses.add(newAddress);
                    } else {
                        newAddress.setId(address.getId());
                        addresses.set(addresses.indexOf(address), newAddress);
                    }
                    ((Patient) user).setAddresses(addresses);
                    // The dialog is dismissed only after a valid entry; otherwise a toast asks for
                    // the missing fields and it stays open.
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.practice_address_not_filled, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }, false);
        // Cancel needs no listener and leaves the user's addresses unchanged.
        baseDialog.setNegativeButton(android.R.string.cancel, null, true);
        baseDialog.showAllowingStateLoss(getSupportFragmentManager(), "practice_address_dialog");
    }

}
