/*
 * Shows and edits a provider's professional details: specialty levels, qualification suffix,
 * website, license number, price and currency, tax number and biography. Most edits are written
 * into the provider held by the parent fragment. Newly picked license and passport files are kept
 * only as local paths, which callers read through the two getters. Inline text fields switch
 * between locked and editable through their icon, and tapping another row first saves any open
 * field. Specialty, biography and document choices run in other activities and come back through
 * onActivityResult. In sign-up mode the currency list is loaded asynchronously, and the specialty
 * and currency views are filled once that load completes.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ReferenceDataLoader;
import app.api.RequestCallback;
import app.cache.CacheDirs;
import app.util.FileUtils;
import app.util.FormValidator;
import app.util.HtmlUtils;
import app.util.IntentUtils;
import app.util.NumberUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.RingFile;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Currency;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.SelectPhotoDialog;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InputExpertiseFragment extends ProviderDetailFragment implements View.OnClickListener {

    /**
     * Request codes that tell results apart in onActivityResult. The camera, gallery and file
     * codes are shared by both documents, so docType decides which document a result belongs to.
     */
    private static final int REQUEST_SPECIALITIES = 98;
    private static final int REQUEST_BIOGRAPHY_INPUT = 345;
    private static final int REQUEST_CAPTURE_IMAGE = 72;
    private static final int REQUEST_CHOOSE_GALLERY = 73;
    private static final int REQUEST_CHOOSE_FILE = 74;

    /**
     * Values for docType, recording whether the open upload dialog was started from the license
     * row or the passport row.
     */
    private static final int DOC_TYPE_LICENSE = 1;
    private static final int DOC_TYPE_PASSPORT = 2;

    /**
     * Set by an upload dialog option just before its activity is launched, and read when the
     * result comes back. The initial zero matches neither constant, so a document result that
     * arrives before any choice is made changes nothing.
     */
    private int docType;
    /**
     * Read by onCreateView and loadData to choose which rows are shown and whether currencies are
     * loaded, so it must be set before the view is created.
     */
    private boolean signUpMode;
    /**
     * Number of reference-data requests still outstanding. loadData resets it, and
     * checkLoadComplete decrements it and fills the views when it reaches zero.
     */
    private int pendingLoads;

    private EditText suffixEdit;
    private EditText websiteEdit;
    private EditText licenseNumberEdit;
    private EditText priceEdit;
    private ListView currencyList;

    private TextView level1Title, level2Title, level3Title, currencyTitle;
    private TextView level1Value, level2Value, level3Value, currencyValue;
    private TextView taxText;

    private ImageView level1Image, level2Image, level3Image, currencyIcon;
    private ImageView websiteIcon, licenseNumberIcon, suffixIcon, priceIcon;

    /**
     * Shared drawables. Collapse and expand mark the state of a row, and edit marks an inline
     * field that is currently editable.
     */
    private RingIconDrawable collapseIcon, expandIcon, editIcon;

    /**
     * Local paths of documents picked on this screen. They stay null until a pick succeeds, and a
     * picked file takes priority over the provider's stored document in the previews.
     */
    private String licensePath;
    private String passportPath;
    /**
     * Output file created before a camera capture. It becomes the license or passport path on
     * success and is cleared when any request is cancelled.
     */
    private String tempPath;

    private ImageView licenseImage;
    private ImageView passportImage;

    private NestedScrollView scrollView;

    /**
     * Stays null until the currency request succeeds, and that request is only made in sign-up
     * mode.
     */
    private List<Currency> currencies;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    /**
     * The provider is handed over through setProvider rather than through an argument bundle.
     */
    public static InputExpertiseFragment newInstance(Provider provider) {
        InputExpertiseFragment fragment = new InputExpertiseFragment();
        fragment.setProvider(provider);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only the sign-up flag is read back here. The other saved keys are not read in this
        // method.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("isSignUpMode")) {
                signUpMode = savedInstanceState.getBoolean("isSignUpMode");
            }
        }
        imageLoader = ImageLoader.getInstance();
        imageOptions = ViewUtils.getCacheDisplayOptions();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept so that touchListener can stop it from intercepting gestures meant
        // for the currency list.
        scrollView = (NestedScrollView) inflater.inflate(R.layout.input_expertise_fragment, container, false);

        final Resources resources = getResources();
        final FragmentActivity activity = getActivity();

        collapseIcon = new RingIconDrawable(activity)
                .setIconFilled(true)
                .setIcon(5)
                .setIconColor(Color.BLACK);
        expandIcon = new RingIconDrawable(activity)
                .setIconFilled(true)
                .setIcon(6)
                .setIconColor(Color.BLACK);
        editIcon = new RingIconDrawable(activity)
                .setIcon(1)
                .setIconColor(ResourceHelper.getColorCompat(resources, R.color.green));

        level1Value = scrollView.findViewById(R.id.level1_txt);
        level1Title = scrollView.findViewById(R.id.level1_title_txt);
        level1Image = scrollView.findViewById(R.id.level1_img);
        level1Image.setImageDrawable(collapseIcon);

        level2Value = scrollView.findViewById(R.id.level2_value_txt);
        level2Title = scrollView.findViewById(R.id.level2_title_txt);
        level2Image = scrollView.findViewById(R.id.level2_img);
        level2Image.setImageDrawable(collapseIcon);

        level3Value = scrollView.findViewById(R.id.level3_value_txt);
        level3Title = scrollView.findViewById(R.id.level3_title_txt);
        level3Image = scrollView.findViewById(R.id.level3_img);
        level3Image.setImageDrawable(collapseIcon);

        // Practitioners get different titles for levels 2 and 3. updateSpecialtyViews sets these
        // titles again once the data is ready.
        if (Provider.isPractitioner(provider)) {
            level2Title.setText(R.string.what_i_help);
            level3Title.setText(R.string.therapy_type);
        }

        TextView licenseCountryValue = scrollView.findViewById(R.id.license_country_value_txt);
        Country licenseCountry = provider.getLicenseCountry();
        ImageView arrow = scrollView.findViewById(R.id.license_country_img);
        arrow.setImageDrawable(collapseIcon);
        if (licenseCountry != null) {
            licenseCountryValue.setText(licenseCountry.getName());
        } else {
            licenseCountryValue.setText(R.string.value_unavailable);
        }

        // The license state row is shown only for these two countries
        TextView licenseStateValue = scrollView.findViewById(R.id.license_state_value_txt);
        if (licenseCountry != null && (licenseCountry.getId() == 233 || licenseCountry.getId() == 37)) {
            if (!TextUtils.isEmpty(provider.getLicenseState())) {
                licenseStateValue.setText(provider.getLicenseState());
            } else {
                licenseStateValue.setText(R.string.value_unavailable);
            }
        } else {
            scrollView.findViewById(R.id.license_state_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.license_state_divider).setVisibility(View.GONE);
        }

        priceEdit = scrollView.findViewById(R.id.price_edt);
        priceIcon = scrollView.findViewById(R.id.price_img);
        // A price of zero or less leaves the field empty so the hint shows. For example, 0 gives
        // null text, while 150 is shown in the form NumberUtils.formatNumber produces.
        String priceText = provider.getPrice() > 0 ? NumberUtils.formatNumber(provider.getPrice()) : null;
        priceEdit.setText(priceText);
        // The hint wording depends on doctor versus practitioner, and both are wrapped in the
        // required-field template.
        if (Provider.isDoctor(provider)) {
            priceEdit.setHint(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                    getString(R.string.price_doctor_sign_up_hint))));
        } else {
            priceEdit.setHint(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                    getString(R.string.price_practitioner_sign_up_hint))));
        }

        currencyValue = scrollView.findViewById(R.id.currency_value_txt);
        currencyTitle = scrollView.findViewById(R.id.currency_title_txt);
        currencyIcon = scrollView.findViewById(R.id.currency_img);
        currencyIcon.setImageDrawable(collapseIcon);

        currencyList = scrollView.findViewById(R.id.currency_list);
        // The touch listener keeps the scroll view from taking over drags, so the nested list can
        // scroll by itself.
        currencyList.setOnTouchListener(touchListener);
        currencyList.setOnItemClickListener(currencyClickListener);

        websiteEdit = scrollView.findViewById(R.id.website_edt);
        websiteIcon = scrollView.findViewById(R.id.website_img);
        websiteEdit.setText(provider.getLink());

        licenseNumberEdit = scrollView.findViewById(R.id.license_no_edt);
        licenseNumberIcon = scrollView.findViewById(R.id.license_no_img);
        licenseNumberEdit.setText(provider.getLicenseNumber());

        suffixEdit = scrollView.findViewById(R.id.qualification_edt);
        suffixEdit.setText(provider.getSuffix());
        suffixIcon = scrollView.findViewById(R.id.qualification_img);

        taxText = scrollView.findViewById(R.id.tax_txt);
        taxText.setText(provider.getTaxNumber());

        // Level 1 is marked required here. updateSpecialtyViews later replaces this title with one
        // that depends on whether any level 1 specialties exist.
        level1Title.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                getString(R.string.primary_specialty))));

        // Sign-up mode hides license location, biography and website and marks currency as
        // required. Other modes hide currency and price instead. The license state row may already
        // have been hidden above; hiding it again has no further effect.
        if (signUpMode) {
            scrollView.findViewById(R.id.license_country_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.license_country_divider).setVisibility(View.GONE);
            scrollView.findViewById(R.id.license_state_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.license_state_divider).setVisibility(View.GONE);
            scrollView.findViewById(R.id.bio_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.bio_divider).setVisibility(View.GONE);
            scrollView.findViewById(R.id.website_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.website_divider).setVisibility(View.GONE);

            currencyTitle.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                    getString(R.string.currency))));
        } else {
            scrollView.findViewById(R.id.currency_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.currency_divider).setVisibility(View.GONE);
            scrollView.findViewById(R.id.price_container).setVisibility(View.GONE);
            scrollView.findViewById(R.id.price_divider).setVisibility(View.GONE);
        }

        int iconColor = ResourceHelper.getColorCompat(resources, R.color.gray_darker);
        // A single drawable is shared by the biography and tax rows.
        RingIconDrawable bioIcon = new RingIconDrawable(activity)
                .setIcon(10)
                .setIconFilled(true)
                .setIconColor(iconColor);

        ImageView bioImg = scrollView.findViewById(R.id.bio_img);
        bioImg.setImageDrawable(bioIcon);

        ImageView taxImg = scrollView.findViewById(R.id.tax_img);
        taxImg.setImageDrawable(bioIcon);

        passportImage = scrollView.findViewById(R.id.upload_passport_img);
        licenseImage = scrollView.findViewById(R.id.upload_license_img);

        TextView licenseTitleTxt = scrollView.findViewById(R.id.upload_license_title_txt);
        licenseTitleTxt.setText(
                Provider.isDoctor(provider) ? R.string.medical_license : R.string.practice_license);

        // Every interactive row or icon sends its taps to onClick, which switches on the view id.
        scrollView.findViewById(R.id.level1_container).setOnClickListener(this);
        scrollView.findViewById(R.id.level2_container).setOnClickListener(this);
        scrollView.findViewById(R.id.level3_container).setOnClickListener(this);
        scrollView.findViewById(R.id.bio_container).setOnClickListener(this);
        scrollView.findViewById(R.id.website_img).setOnClickListener(this);
        scrollView.findViewById(R.id.license_no_img).setOnClickListener(this);
        scrollView.findViewById(R.id.license_country_container).setOnClickListener(this);
        scrollView.findViewById(R.id.price_img).setOnClickListener(this);
        scrollView.findViewById(R.id.currency_container).setOnClickListener(this);
        scrollView.findViewById(R.id.qualification_img).setOnClickListener(this);
        scrollView.findViewById(R.id.upload_passport_container).setOnClickListener(this);
        scrollView.findViewById(R.id.upload_passport_img).setOnClickListener(this);
        scrollView.findViewById(R.id.upload_license_container).setOnClickListener(this);
        scrollView.findViewById(R.id.upload_license_img).setOnClickListener(this);
        scrollView.findViewById(R.id.tax_container).setOnClickListener(this);

        // Fills the specialty views, either now or after currencies load, and shows the document
        // previews.
        loadData();

        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference releases the view hierarchy. touchListener dereferences this
        // field, so it relies on touches arriving only while the view exists.
        scrollView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the mode, both document paths, the camera temp path and the document type under
        // these keys.
        outState.putBoolean("isSignUpMode", signUpMode);
        outState.putString("license", licensePath);
        outState.putString("passport", passportPath);
        outState.putString("temp_path", tempPath);
        outState.putInt("doc_type", docType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Provider getProvider() {
        // Open inline edits are saved before the provider is returned, so callers see values that
        // were typed but not yet confirmed. As a side effect, those fields are locked.
        commitEdits();
        return super.getProvider();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, and codes this class does not own are passed to super only
        // in that case. A cancellation of any request clears tempPath so a stale capture path is
        // not reused.
        if (resultCode == Activity.RESULT_OK) {
            BaseActivity activity = (BaseActivity) getActivity();
            switch (requestCode) {
                case REQUEST_BIOGRAPHY_INPUT:
                    // The biography is stored on the provider only; this class shows no biography
                    // text to refresh.
                    String bio = data.getStringExtra("EXTRA_CONTENT");
                    provider.setIntroduction(bio);
                    break;
                case REQUEST_SPECIALITIES:
                    // The editor returns the full specialty list, which replaces the provider's
                    // list for all levels before the three rows are redrawn.
                    ArrayList<Speciality> specialties = data.getParcelableArrayListExtra("KEY_SPECIALTIES");
                    provider.setSpecialities(specialties);
                    updateSpecialtyViews();
                    break;
                case REQUEST_CAPTURE_IMAGE:
                    // The camera wrote into the file at tempPath, which is then previewed through
                    // a file URI. docType chooses whether it becomes the license or the passport.
                    if (docType == DOC_TYPE_LICENSE && tempPath != null) {
                        licensePath = tempPath;
                        imageLoader.displayImage(Uri.fromFile(new File(tempPath)).toString(), licenseImage, imageOptions);
                    }
                    if (docType == DOC_TYPE_PASSPORT && tempPath != null) {
                        passportPath = tempPath;
                        imageLoader.displayImage(Uri.fromFile(new File(tempPath)).toString(), passportImage, imageOptions);
                    }
                    break;
                case REQUEST_CHOOSE_GALLERY:
                    // The gallery gives a content URI. It is copied into the cache so that a file
                    // path exists for the getters, while the preview loads the original URI.
                    Uri uri = data.getData();
                    if (docType == DOC_TYPE_LICENSE) {
                        licensePath = FileUtils.copyUriToCache(activity, uri);
                        imageLoader.displayImage(uri.toString(), licenseImage, imageOptions);
                    }
                    if (docType == DOC_TYPE_PASSPORT) {
                        passportPath = FileUtils.copyUriToCache(activity, uri);
                        imageLoader.displayImage(uri.toString(), passportImage, imageOptions);
                    }
                    break;
                case REQUEST_CHOOSE_FILE:
                    // File picks are copied to the cache the same way, but show the generic
                    // attachment icon instead of a preview.
                    uri = data.getData();
                    if (docType == DOC_TYPE_LICENSE) {
                        licensePath = FileUtils.copyUriToCache(activity, uri);
                        licenseImage.setImageResource(R.drawable.ic_attachment);

                    }
                    if (docType == DOC_TYPE_PASSPORT) {
                        passportPath = FileUtils.copyUriToCache(activity, uri);
                        passportImage.setImageResource(R.drawable.ic_attachment);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            tempPath = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Saves every other open inline field before handling the tap, so at most one field stays
        // editable. The tapped id is excluded so its own case can decide between saving and
        // unlocking. For example, tapping the price icon while the website is open saves and locks
        // the website, then unlocks price.
        commitEditsExcept(id);

        switch (id) {
            case R.id.level1_container:
                openSpecialtiesEditor(1);
                break;

            case R.id.level2_container:
                openSpecialtiesEditor(2);
                break;

            case R.id.level3_container:
                openSpecialtiesEditor(3);
                break;

            case R.id.bio_container:
                launchBiographyEditor();
                break;

            case R.id.website_img:
                // The icon acts as a toggle: an editable field is saved and locked, and a locked
                // field is unlocked and shows the edit icon.
                if (websiteEdit.isEnabled()) {
                    saveWebsite();
                } else {
                    setEditMode(websiteEdit, true);
                    websiteIcon.setImageDrawable(editIcon);
                }
                break;

            case R.id.license_no_img:
                // The license number can be edited only in sign-up mode; otherwise a message
                // points the user to admin support. commitEditsExcept does not touch this field,
                // so only commitEdits or this icon saves it.
                if (signUpMode) {
                    if (licenseNumberEdit.isEnabled()) {
                        saveLicenseNumber();
                    } else {
                        setEditMode(licenseNumberEdit, true);
                        licenseNumberIcon.setImageDrawable(editIcon);
                    }
                } else {
                    showErrorDialog(null, getString(R.string.field_need_admin_support), false);
                }
                break;

            case R.id.license_country_container:
                // The license country cannot be changed from this screen.
                showErrorDialog(null, getString(R.string.field_need_admin_support), false);
                break;

            case R.id.price_img:
                if (priceEdit.isEnabled()) {
                    savePrice();
                } else {
                    setEditMode(priceEdit, true);
                    priceIcon.setImageDrawable(editIcon);
                }
                break;

            case R.id.currency_container:
                // Tapping the currency row opens or closes the list, and the row icon follows its
                // state.
                if (currencyList.isShown()) {
                    currencyList.setVisibility(View.GONE);
                    currencyIcon.setImageDrawable(collapseIcon);
                } else {
                    currencyList.setVisibility(View.VISIBLE);
                    currencyIcon.setImageDrawable(expandIcon);
                }
                break;

            case R.id.qualification_img:
                if (suffixEdit.isEnabled()) {
                    saveSuffix();
                } else {
                    setEditMode(suffixEdit, true);
                    suffixIcon.setImageDrawable(editIcon);
                }
                break;

            case R.id.upload_license_container:
                showLicenseUploadDialog();
                break;

            case R.id.upload_passport_container:
                showPassportUploadDialog();
                break;

            case R.id.upload_passport_img:
                showPassportUploadDialog();
                break;

            case R.id.upload_license_img:
                showLicenseUploadDialog();
                break;

            case R.id.tax_container:
                // The tax dialog opens prefilled with the provider's current tax number.
                showTaxNumberDialog(provider.getTaxNumber());
                break;
        }
    }

    /**
     * Returns null until a license file has been picked on this screen.
     */
    public String getLicensePath() {
        return licensePath;
    }

    public String getPassportPath() {
        return passportPath;
    }

    private RequestCallback<List<Currency>> currencyCallback = new RequestCallback<List<Currency>>() {
        @Override
        public void onSuccess(List<Currency> list, boolean isRequestFinish) {
            // Results that arrive after the view is gone, or with isRequestFinish false, are
            // ignored, so the pending count is not decremented for them.
            if (stillShowing() && isRequestFinish) {
                // Stores the list, then counts this load as done. The callback does not touch the
                // views directly.
                currencies = list;
                checkLoadComplete();
            }
        }

        @Override
        public void onFailure(String error) {
            // A failure hides the loading indicator and shows the error text. pendingLoads is left
            // unchanged.
            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), error, true);
        }
    };

    protected void loadData() {
        // Only the currency request is counted. In sign-up mode with no currencies yet, the count
        // is 1, loading is shown and the request goes out; on success it drops to 0 and the views
        // are filled. In every other case the count is 0 and the views are filled at once.
        pendingLoads = 0;
        if (currencies == null && signUpMode) {
            pendingLoads++;
        }
        if (pendingLoads > 0) {
            showNonCancelableLoading();
            if (currencies == null && signUpMode) {
                ReferenceDataLoader.loadCurrencies(currencyCallback);
            }
        } else {
            updateSpecialtyViews();
        }

        // A locally picked license file wins over the provider's stored document. Its MIME type,
        // read from the path, decides between an image preview and the attachment icon.
        if (licensePath != null) {
            String path = Uri.fromFile(new File(licensePath)).toString();
            String mime = FileUtils.getMimeType(path, getActivity());
            showAttachmentPreview(path, mime, licenseImage);
        } else if (provider != null && provider.getVerificationDocuments() != null) {
            RingFile license = provider.getVerificationDocuments().getLicense();
            if (license != null) {
                showAttachmentPreview(license.getPath(), license.getContentType(), licenseImage);
            }
        }

        // The passport preview follows the same precedence as the license: a local file first,
        // then the provider's stored document.
        if (passportPath != null) {
            String path = Uri.fromFile(new File(passportPath)).toString();
            String mime = FileUtils.getMimeType(path, getActivity());
            showAttachmentPreview(path, mime, passportImage);
        } else if (provider != null && provider.getVerificationDocuments() != null) {
            RingFile passport = provider.getVerificationDocuments().getPassport();
            if (passport != null) {
                showAttachmentPreview(passport.getPath(), passport.getContentType(), passportImage);
            }
        }
    }

    /**
     * Only the last load to finish hides the indicator and fills the views.
     */
    private void checkLoadComplete() {
        pendingLoads--;
        if (pendingLoads == 0) {
            hideLoading();
            updateSpecialtyViews();
        }
    }

    /**
     * The price must parse as a float. An empty field, or a value like "12,5", fails the parse,
     * while "12.5" passes. The currency is checked through its displayed text, which is set either
     * by a selection or from the provider. The checks stop at the first failure, so at most one
     * toast appears.
     */
    private boolean validatePriceAndCurrency(boolean showError) {
        String priceStr = priceEdit.getText().toString().trim();
        try {
            Float.parseFloat(priceStr);
        } catch (NumberFormatException e) {
            if (showError) {
                Toast.makeText(getActivity(), R.string.price_value_invalid, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        if (currencyValue.getText().length() == 0) {
            if (showError) {
                Toast.makeText(getActivity(), R.string.select_currency, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The non-short-circuit &= still runs the price and currency check after a specialty failure,
     * so both kinds of error message can be shown.
     */
    public boolean validate(boolean showError) {
        boolean valid;
        valid = FormValidator.validateSpecialties(getContext(), provider, showError);
        if (signUpMode) {
            valid &= validatePriceAndCurrency(showError);
        }
        return valid;
    }

    /**
     * Must be called before the view is created to take effect on the visible rows and the
     * currency load.
     */
    public void setSignUpMode(boolean signUpMode) {
        this.signUpMode = signUpMode;
    }

    /**
     * Fills each level from the provider, joining its specialties one per line. The title depends
     * on doctor versus practitioner and on whether the level is empty, and only the level 1 title
     * uses the required-field template.
     */
    private void updateSpecialtyViews() {
        final FragmentActivity activity = getActivity();
        boolean isDoctor = Provider.isDoctor(provider);
        List<Speciality> specialities = provider.getSpecialties(1);
        level1Value.setText(ViewUtils.joinList(specialities, "\n"));
        if (specialities.isEmpty()) {
            int titleId = isDoctor ? R.string.primary_specialty_hint :
                    R.string.select_specialties;
            level1Title.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(titleId))));
        } else {
            int titleId = isDoctor ? R.string.primary_specialty :
                    R.string.select_specialties;
            level1Title.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(titleId))));
        }

        // sub
        specialities = provider.getSpecialties(2);
        level2Value.setText(ViewUtils.joinList(specialities, "\n"));
        if (specialities.isEmpty()) {
            // For practitioners the level 2 title is the same whether or not the level is empty.
            int titleId = isDoctor ? R.string.sub_specialties_hint : R.string.what_i_help;
            level2Title.setText(titleId);
        } else {
            int titleId = isDoctor ? R.string.sub_specialties : R.string.what_i_help;
            level2Title.setText(titleId);
        }

        specialities = provider.getSpecialties(3);
        level3Value.setText(ViewUtils.joinList(specialities, "\n"));
        // The level 3 title depends only on the provider type, not on whether the level is empty.
        int titleId = isDoctor ? R.string.special_interests : R.string.therapy_type;
        level3Title.setText(titleId);

        // Sign-up mode builds the currency list and checks the row whose id equals the provider's
        // currency. For example, if that currency matches the third item, row 2 is checked. The
        // return after the first match ends the method, since nothing follows the loop.
        if (signUpMode) {
            ArrayAdapter<Currency> adapter = new ArrayAdapter<>(activity, R.layout.user_info_multiple_choice, currencies);
            currencyList.setAdapter(adapter);

            String currency = provider.getCurrency();
            if (!TextUtils.isEmpty(currency)) {
                currencyValue.setText(currency);
                currencyTitle.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(R.string.currency))));

                int count = currencies.size();
                for (int i = 0; i < count; i++) {
                    if (currencies.get(i).getId().equals(currency)) {
                        currencyList.setItemChecked(i, true);
                        return;
                    }
                }
            } else {
                // With no currency chosen yet, the title shows the selection hint instead of the
                // plain label.
                currencyTitle.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                        getString(R.string.select_currency_hint))));
            }
        }
    }

    /**
     * A tap stores the currency id both in the value text, which validation reads, and on the
     * provider. The list stays open until another row is tapped.
     */
    private AdapterView.OnItemClickListener currencyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Currency currency = currencies.get(position);
            String currencyId = currency.getId();
            currencyValue.setText(currencyId);
            currencyTitle.setText(HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(R.string.currency))));
            provider.setCurrency(currencyId);
        }
    };

    /**
     * Returning false lets the list still handle the event itself after the parent has been told
     * not to intercept it.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Sends the current biography to the editor along with the formatter extra. The result comes
     * back in the REQUEST_BIOGRAPHY_INPUT case.
     */
    private void launchBiographyEditor() {
        Intent intent = new Intent(getActivity(), BiographyInputActivity.class);
        intent.putExtra("EXTRA_CONTENT", provider.getIntroduction());
        intent.putExtra("EXTRA_FORMATTER", 30);
        startActivityForResult(intent, REQUEST_BIOGRAPHY_INPUT);
    }

    /**
     * The editor receives the level, the whole provider and the row's current title as its page
     * title. A level outside 1 to 3 sends a null title. All levels share one request code because
     * the result replaces every specialty.
     */
    private void openSpecialtiesEditor(int level) {
        Context context = getContext();
        Intent intent = new Intent(context, SelectSpecialtiesActivity.class);
        intent.putExtra("KEY_LEVEL", level);
        intent.putExtra("X_PROVIDER", provider);

        String title = null;
        switch (level) {
            case 1:
                title = level1Title.getText().toString();
                break;

            case 2:
                title = level2Title.getText().toString();
                break;

            case 3:
                title = level3Title.getText().toString();
                break;
        }
        intent.putExtra("X_PAGE_TITLE", title);

        startActivityForResult(intent, REQUEST_SPECIALITIES);
    }

    /**
     * Closes the currency list and saves every open field except the one whose control was tapped.
     * The license number is not handled here.
     */
    private void commitEditsExcept(int exceptId) {
        if (exceptId != R.id.currency_container) {
            if (currencyList.isShown()) {
                currencyList.setVisibility(View.GONE);
                currencyIcon.setImageDrawable(collapseIcon);
            }
        }
        if (exceptId != R.id.website_img) {
            if (websiteEdit.isEnabled()) {
                saveWebsite();
            }
        }
        if (exceptId != R.id.qualification_img) {
            if (suffixEdit.isEnabled()) {
                saveSuffix();
            }
        }
        if (exceptId != R.id.price_img) {
            if (priceEdit.isEnabled()) {
                savePrice();
            }
        }
    }

    /**
     * Saves all four inline fields, including the license number, without changing the currency
     * list.
     */
    private void commitEdits() {
        if (websiteEdit.isEnabled()) {
            saveWebsite();
        }
        if (suffixEdit.isEnabled()) {
            saveSuffix();
        }
        if (priceEdit.isEnabled()) {
            savePrice();
        }
        if (licenseNumberEdit.isEnabled()) {
            saveLicenseNumber();
        }
    }

    /**
     * An empty value clears the link. A non-empty value is stored only if the URL validator
     * accepts it; otherwise the text reverts to the stored link. The field is locked in every
     * case.
     */
    private void saveWebsite() {
        String val = websiteEdit.getText().toString().trim();
        if (!val.isEmpty()) {
            if (FormValidator.validateProviderUrl(websiteEdit, false, true)) {
                provider.setLink(val);
            } else {
                websiteEdit.setText(provider.getLink());
            }
        } else {
            provider.setLink(val);
        }
        setEditMode(websiteEdit, false);
        websiteIcon.setImageResource(R.drawable.ic_edit);
    }

    /**
     * The trimmed text is stored as is, so an empty suffix clears it.
     */
    private void saveSuffix() {
        String val = suffixEdit.getText().toString().trim();
        provider.setSuffix(val);
        setEditMode(suffixEdit, false);
        suffixIcon.setImageResource(R.drawable.ic_edit);
    }

    /**
     * Text that does not parse shows a toast and reverts to the stored price, formatted. For
     * example, "12,5" reverts, while "12.5" stores 12.5. The field is locked either way.
     */
    private void savePrice() {
        String val = priceEdit.getText().toString().trim();
        try {
            float number = Float.parseFloat(val);
            provider.setPrice(number);
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.price_value_invalid, Toast.LENGTH_SHORT).show();
            priceEdit.setText(NumberUtils.formatNumber(provider.getPrice()));
        }
        setEditMode(priceEdit, false);
        priceIcon.setImageResource(R.drawable.ic_edit);
    }

    private void saveLicenseNumber() {
        String val = licenseNumberEdit.getText().toString().trim();
        provider.setLicenseNumber(val);
        setEditMode(licenseNumberEdit, false);
        licenseNumberIcon.setImageResource(R.drawable.ic_edit);
    }

    /**
     * Each option sets docType to the license before launching anything. An intent is started only
     * when some activity resolves it; otherwise the tap does nothing.
     */
    private void showLicenseUploadDialog() {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        SelectPhotoDialog photoDialog = SelectPhotoDialog.newInstance(true);
        photoDialog.setListener(new SelectPhotoDialog.PdfSelectListener() {
            @Override
            public void onCameraSelected() {
                docType = DOC_TYPE_LICENSE;
                // If no capture file can be created, a toast is shown and the camera is not
                // opened.
                tempPath = CacheDirs.createImagePath(null);
                if (tempPath != null) {
                    Intent intent = IntentUtils.createCameraIntent(getActivity(), new File(tempPath));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                    }
                } else {
                    Toast.makeText(baseActivity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onGallerySelected() {
                docType = DOC_TYPE_LICENSE;
                Intent intent = IntentUtils.createImagePickIntent();
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CHOOSE_GALLERY);
                }
            }

            @Override
            public void onPdfSelected() {
                docType = DOC_TYPE_LICENSE;
                Intent intent = IntentUtils.createPdfPickIntent();
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CHOOSE_FILE);
                }
            }
        });
        photoDialog.showAllowingStateLoss(getChildFragmentManager(), "select_photo_dlg");
    }

    /**
     * Mirrors the license dialog, except that each option marks the passport. Both dialogs use the
     * same fragment tag.
     */
    private void showPassportUploadDialog() {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        SelectPhotoDialog photoDialog = SelectPhotoDialog.newInstance(true);
        photoDialog.setListener(new SelectPhotoDialog.PdfSelectListener() {
            @Override
            public void onCameraSelected() {
                docType = DOC_TYPE_PASSPORT;
                tempPath = CacheDirs.createImagePath(null);
                if (tempPath != null) {
                    Intent intent = IntentUtils.createCameraIntent(getActivity(), new File(tempPath));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                    }
                } else {
                    Toast.makeText(baseActivity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onGallerySelected() {
                docType = DOC_TYPE_PASSPORT;
                Intent intent = IntentUtils.createImagePickIntent();
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CHOOSE_GALLERY);
                }
            }

            @Override
            public void onPdfSelected() {
                docType = DOC_TYPE_PASSPORT;
                Intent intent = IntentUtils.createPdfPickIntent();
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CHOOSE_FILE);
                }
            }
        });
        photoDialog.showAllowingStateLoss(getChildFragmentManager(), "select_photo_dlg");
    }

    /**
     * A missing or non-image MIME type gets the attachment icon. For example, "application/pdf"
     * shows the icon, while "image/jpeg" is loaded through the image loader.
     */
    private void showAttachmentPreview(String url, String mimeType, ImageView view) {
        if (mimeType == null || !mimeType.startsWith("image/")) {
            view.setImageResource(R.drawable.ic_attachment);
        } else {
            imageLoader.displayImage(url, view, imageOptions);
        }
    }

    /**
     * Builds a dialog around an EditText created in code. Cancel only hides the keyboard. OK with
     * empty text shows a warning and leaves the dialog open; otherwise it stores the number on the
     * provider, shows it in the row and dismisses the dialog itself.
     */
    private void showTaxNumberDialog(String taxNumber) {
        BaseRingDialog d = new BaseRingDialog();
        Context context = getActivity();
        final EditText edt = new EditText(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        edt.setLayoutParams(params);
        edt.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.text_gray_default));
        d.setTitle(R.string.tax_number);
        d.setView(edt);
        d.setNegativeButton(android.R.string.cancel, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialogFragment, int i) {
                ((BaseActivity) getActivity()).hideKeyboard(edt.getWindowToken());
            }
        }, true);
        if (taxNumber != null) {
            edt.setText(taxNumber);
        }
        d.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialogFragment, int i) {
                ((BaseActivity) getActivity()).hideKeyboard(edt.getWindowToken());
                String text = edt.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.warning_tax_number_input_missing, Toast.LENGTH_SHORT).show();
                } else {
                    provider.setTaxNumber(text);
                    taxText.setText(text);
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, false);
        d.showAllowingStateLoss(getChildFragmentManager(), "BaseRingDialog_tax_number");
        // Focus and the keyboard are requested right after the dialog is shown, so the user can
        // type at once.
        edt.requestFocus();
        ((BaseActivity) getActivity()).showKeyboard();
    }

    /**
     * Enabled and focus flags change together, so a locked field cannot receive focus. On unlock,
     * focusing, moving the caret to the end and showing the keyboard are posted so they run after
     * the current click handling, once the field accepts focus.
     */
    private void setEditMode(final EditText edit, boolean enabled) {
        edit.setEnabled(enabled);
        edit.setFocusable(enabled);
        edit.setFocusableInTouchMode(enabled);
        if (enabled) {
            edit.post(new Runnable() {
                @Override
                public void run() {
                    edit.requestFocus();
                    edit.setSelection(edit.getText().length());
                    ViewUtils.showKeyboard(edit, getActivity());
                }
            });
        }
    }
}
