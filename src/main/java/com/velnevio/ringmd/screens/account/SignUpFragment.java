/*
 * Builds the account sign-up form and decides when its submit button may be used. onCreateView
 * binds the views, prepares the clickable terms text and starts two reference-data requests; once
 * both report back, setupSpinners fills the role, phone-code and country pickers, and each country
 * choice feeds updateStates. Edits to name, email, password or phone, focus changes, role picks
 * and image results all run validateForm, which disables submit first and re-enables it only when
 * every check passes and a country is chosen; the description text doubles as the message area.
 * Leaving the email field triggers a server check whose answer is kept in checkedEmail, photo
 * picking moves a working file through tempPath into avatarPath, and submit hands the values to
 * SignUpInActivity.signUp.
 */
package com.velnevio.ringmd.screens.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.api.RequestCallback;
import app.api.ReferenceDataLoader;
import app.api.UserRequests;
import app.cache.AppCache;
import app.cache.CacheDirs;
import app.util.FileUtils;
import app.util.FormValidator;
import app.util.HtmlUtils;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingButton;
import com.velnevio.ringmd.customview.RingCheckBox;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;

import java.io.File;
import java.util.List;

/**
 * The fragment is itself the click, text and focus listener for several of its views, so one
 * onClick switch routes taps by view id and the watcher and focus callbacks all funnel into
 * validateForm.
 */
public class SignUpFragment extends BaseFragment implements OnClickListener, TextWatcher,
        OnFocusChangeListener {

    private ImageLoader   imageLoader;
    private DisplayImageOptions imageOptions;
    private SpannableString termsText;
    private String emailTakenMessage;
    /**
     * Starts as "patient" and is replaced only by the role spinner listener, which maps positions
     * 0, 1 and 2 to "patient", "doctor" and "practitioner"; validateForm and the phone hint read
     * it to decide whether a phone number is required.
     */
    private String roleType = "patient";
    
    /**
     * Labels for the role spinner; their order must match the position switch in setupSpinners,
     * since roles[position] is shown next to the role picked at that position.
     */
    private String[] roles;
    /**
     * Working image file while a photo is being taken, picked or cropped; it is set before the
     * camera starts, replaced by each copy or crop step, cleared on a cancelled result, and saved
     * across state loss.
     */
    private String tempPath;
    /**
     * Path of the image accepted as the avatar; it is set only when handleImageResult takes
     * request code 69 with a non-null tempPath, or when restoreState reads it back.
     */
    private String avatarPath;
    /**
     * Last email returned by the taken-check request; validateForm treats an input equal to it as
     * taken and stops before any other check.
     */
    private String checkedEmail;

    /**
     * Number of reference-data requests still outstanding; loadInitialData sets it to 2 and
     * onLoadDone builds the spinners when it reaches 0.
     */
    private int pendingLoads;
    /**
     * Country code from the country-code request; setupSpinners falls back to the cached location
     * only when this is still null.
     */
    private String defaultCountryCode;
    private Drawable showPasswordIcon;
    private Drawable hidePasswordIcon;

    private View countryContainer;
    private View stateContainer;
    private View countryDivider;
    private View stateDivider;

    private AvatarView avatarView;
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText phoneCodeInput;
    private Spinner phoneCodesSpinner;
    private TextView roleText;
    private Spinner roleSpinner;
    private TextView countryText;
    private Spinner countriesSpinner;
    private TextView stateText;
    private Spinner statesSpinner;
    private TextView descriptionText;
    private RingCheckBox sharingDataCheckBox;
    private RingCheckBox newsletterCheckBox;
    private RingButton startButton;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }
    
    /**
     * Attached to the name, email, password and phone fields, so every edit recomputes whether
     * submit is allowed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        validateForm();
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results delivered to this fragment go through the same handler that maps request codes
        // 69, 70 and 71 to the photo steps.
        handleImageResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The cast requires the host activity to be a SignUpInActivity; the camera and gallery
        // intents below are also started from that activity.
        final SignUpInActivity activity = (SignUpInActivity)getActivity();
        switch (v.getId()) {
            case R.id.start_btn:
                // Email, name and phone are trimmed but the password and phone code are sent as
                // typed; sharing consent is passed as null when its checkbox is hidden, and
                // hideSharingCheckBox hides it as soon as any country is selected.
                activity.signUp(roleType,
                        emailInput.getText().toString().trim(),
                        passwordInput.getText().toString(),
                        nameInput.getText().toString().trim(),
                        phoneCodeInput.getText().toString(),
                        phoneInput.getText().toString().trim(),
                        selectedCountry, selectedState,
                        sharingDataCheckBox.isShown() ? sharingDataCheckBox.isChecked() : null,
                        newsletterCheckBox.isChecked()
                );
                break;
            case R.id.avatar:
            case R.id.camera_img:
                // The dialog only reports the user's choice; each listener method starts its own
                // activity and uses a request code that handleImageResult recognises.
                SelectPhotoDialog dialog = new SelectPhotoDialog();
                dialog.setListener(new SelectPhotoDialog.PhotoSelectListener() {
                    @Override
                    public void onGallerySelected() {
                        Intent pickIntent = IntentUtils.createImagePickIntent();
                        if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
                            // Request code 71 makes handleImageResult copy the returned URI into
                            // the cache before cropping; nothing starts if no app can handle the
                            // pick intent.
                            activity.startActivityForResult(pickIntent, 71);
                        }
                    }

                    @Override
                    public void onCameraSelected() {
                        //in next step to control where to put/crop file
                        tempPath = CacheDirs.createImagePath(null);
                        // tempPath must exist before the camera starts because the camera result
                        // carries no path; case 70 in handleImageResult crops whatever file
                        // tempPath names.
                        if (tempPath != null) {
                            File imgFile = new File(tempPath);
                            Intent pictureIntent = IntentUtils.createCameraIntent(getActivity(), imgFile);

                            if (pictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivityForResult(pictureIntent, 70);
                            }
                        } else {
                            Toast.makeText(activity, R.string.error_file_created_local, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The tag names the dialog in the child fragment manager; state loss is allowed so
                // a tap arriving after state is saved still shows it.
                dialog.showAllowingStateLoss(getChildFragmentManager(), "select_photo_dlg");
                break;
            case R.id.country_container:
                // Each tappable row forwards its click to a spinner it holds, so the row opens
                // that spinner's list; the phone-code field does the same for the phone-code
                // spinner.
                countriesSpinner.performClick();
	            break;
            case R.id.state_container:
                statesSpinner.performClick();
	            break;
            case R.id.role_container:
                roleSpinner.performClick();
                break;
            case R.id.phone_code_edt:
                phoneCodesSpinner.performClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader, fade options and taken-email text are set once per fragment instance, not
        // per view, so they survive view recreation.
        imageLoader = ImageLoader.getInstance();
        imageOptions = ViewUtils.getFadeDisplayOptions();
        emailTakenMessage = getString(R.string.error_email_sign_up_taken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_up_fragment, container, false);

        // Must run before showTerms, which reads termsText, and before setupSpinners, which reads
        // roles.
        loadResources();

        avatarView = (AvatarView)view.findViewById(R.id.avatar);

        nameInput = (EditText)view.findViewById(R.id.name_input);

        emailInput = (EditText)view.findViewById(R.id.account_input);
        emailInput.setOnFocusChangeListener(this);
        // Runs before any text watcher is attached to the email or name field, so the prefilled
        // values start no validation here; onViewCreated's validateForm covers them.
        prefillFromIntent();

        passwordInput = (EditText)view.findViewById(R.id.password_input);
        passwordInput.setOnFocusChangeListener(this);

        descriptionText = (TextView)view.findViewById(R.id.description_txt);

        sharingDataCheckBox = (RingCheckBox)view.findViewById(R.id.sharing_data_checkbox);
        newsletterCheckBox = (RingCheckBox)view.findViewById(R.id.newsletter_checkbox);
        startButton = (RingButton)view.findViewById(R.id.start_btn);

        emailInput.addTextChangedListener(this);
        // Email focus changes go to focusListener, which starts the server taken check when focus
        // leaves the field.
        emailInput.setOnFocusChangeListener(focusListener);

        passwordInput.addTextChangedListener(this);
        // Index 2 of getCompoundDrawables is the drawable on the right, where
        // togglePasswordVisibility places the show or hide icon.
        passwordInput.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable drawableRight = passwordInput == null ? null
                            : passwordInput.getCompoundDrawables()[2];
                    // Only a finger lifted inside the band covered by the right icon and its
                    // padding toggles visibility and consumes the event; any other touch returns
                    // false so normal editing continues.
                    if (drawableRight != null
                            && event.getRawX() >= (passwordInput.getRight()
                                    - passwordInput.getCompoundDrawables()[2].getBounds().width() - ((EditText)v)
                                    .getCompoundDrawablePadding())) {
                        togglePasswordVisibility();

                        return true;
                    }
                }
                return false;
            }
        });

        phoneInput = (EditText)view.findViewById(R.id.phone_edt);
        phoneInput.addTextChangedListener(this);
        phoneInput.setOnFocusChangeListener(this);

        phoneCodeInput = (EditText)view.findViewById(R.id.phone_code_edt);
        phoneCodeInput.setOnClickListener(this);
        
        phoneCodesSpinner = (Spinner)view.findViewById(R.id.phone_codes_spinner);

        TextView roleTitleText = (TextView)view.findViewById(R.id.role_title_txt);
        roleText = (TextView)view.findViewById(R.id.role_txt);
        roleSpinner = (Spinner)view.findViewById(R.id.role_spinner);
        view.findViewById(R.id.role_container).setOnClickListener(this);

        countryContainer = view.findViewById(R.id.country_container);
        countryContainer.setOnClickListener(this);
        countryDivider = view.findViewById(R.id.country_divider);
        countryText = (TextView)view.findViewById(R.id.country_txt);
        countriesSpinner = (Spinner)view.findViewById(R.id.countries_spinner);

        stateContainer = view.findViewById(R.id.state_container);
        stateContainer.setOnClickListener(this);
        stateDivider = view.findViewById(R.id.state_divider);
        stateText = (TextView)view.findViewById(R.id.state_txt);
        statesSpinner = (Spinner)view.findViewById(R.id.states_spinner);
        
        startButton.setOnClickListener(this);

        nameInput.addTextChangedListener(this);

        avatarView.setOnClickListener(this);
        view.findViewById(R.id.camera_img).setOnClickListener(this);

        // fill hints
        ((EditText)view.findViewById(R.id.name_input)).setHint(HtmlUtils
                .htmlToSpanned(getString(R.string.required_field, getString(R.string.full_name))));
        ((EditText)view.findViewById(R.id.account_input))
                .setHint(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                        getString(R.string.signup_account_hint))));
        ((EditText)view.findViewById(R.id.password_input))
                .setHint(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                        getString(R.string.signup_password_hint))));

        // Evaluated once while the view is built, so the phone hint is marked required only if
        // roleType already names a doctor or practitioner at that moment.
        if ("doctor".equals(roleType) || "practitioner".equals(roleType)) {
            ((EditText)view.findViewById(R.id.phone_edt))
                .setHint(HtmlUtils.htmlToSpanned(getString(R.string.required_field,
                    getString(R.string.mobile_number))));
        }

        // One icon drawable instance is shared by the country, state and role rows.
        RingIconDrawable drawable = new RingIconDrawable(getActivity())
                .setIconFilled(true)
                .setIcon(5)
                .setIconColor(0xFF000000);
        ((ImageView)view.findViewById(R.id.country_img)).setImageDrawable(drawable);
        ((ImageView)view.findViewById(R.id.state_img)).setImageDrawable(drawable);
        ((ImageView)view.findViewById(R.id.role_img)).setImageDrawable(drawable);

        // The terms text appears straight away; loadInitialData then shows a loading dialog that
        // stays up until both reference requests have reported.
        showTerms();
        loadInitialData();

        return view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        validateForm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The avatar path, working path and the typed email and password are kept so restoreState
        // can put them back after recreation.
        outState.putString("avatar", avatarPath);
        outState.putString("temp_path", tempPath);

        // save input
        outState.putString("account", emailInput.getText().toString());
        outState.putString("password", passwordInput.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // empty
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // validateForm runs first on the fresh view; restoreState then sets the email and password
        // text, which fires the attached watchers and validates again with the restored values.
        validateForm();
        restoreState(savedInstanceState);
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    protected void loadResources() {
        // Order matters: the role spinner listener indexes this array by spinner position.
        roles = getResources().getStringArray(R.array.roles_array);

        showPasswordIcon = ResourceHelper.getDrawableCompat(getResources(),
                R.drawable.ic_pwd_show);
        hidePasswordIcon = ResourceHelper.getDrawableCompat(getResources(),
                R.drawable.ic_pwd_hide);

        String termsOfUse = getString(R.string.settings_terms_of_use);
        String privacyPolicy = getString(R.string.privacy_policy_capital);
        // The formatted sentence must contain both labels, since the span bounds below are found
        // with indexOf.
        String fullText = String.format(getString(R.string.signup_accept_term_policy), termsOfUse,
                privacyPolicy);
        termsText = new SpannableString(fullText);

        // Each span opens a link from the API information held by RingApplication and draws its
        // text in the clickable colour without an underline.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                IntentUtils.openUrl(context, RingApplication.getApiInformation().site.url_terms);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ResourceHelper.getColorCompat(getResources(),
                        R.color.text_span_clickable));
            }
        };

        int startSpan = fullText.indexOf(termsOfUse);
        int endSpan = startSpan + termsOfUse.length();
        termsText.setSpan(clickableSpan, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                IntentUtils.openUrl(context, RingApplication.getApiInformation().site.url_privacy);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ResourceHelper.getColorCompat(getResources(),
                        R.color.text_span_clickable));
            }
        };

        startSpan = fullText.indexOf(privacyPolicy);
        endSpan = startSpan + privacyPolicy.length();
        termsText.setSpan(clickableSpan, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * An empty or whitespace-only email sends no request, so checkedEmail keeps its previous
     * value.
     */
    protected void checkEmailTaken() {
        String email = emailInput.getText().toString().trim();
        if (!TextUtils.isEmpty(email)) {
            UserRequests.checkEmailTaken(email, emailCheckCallback);
        }
    }

    public void prefillFromIntent() {
        // Returns early if the view is not bound yet or no activity is attached; otherwise it
        // copies the X_EMAIL and X_FULL_NAME extras of the activity's intent into the email and
        // name fields.
        if (emailInput == null || getActivity() == null) {
            return;
        }
        Intent intent = getActivity().getIntent();
        String email = intent.getStringExtra("X_EMAIL");
        String fullName = intent.getStringExtra("X_FULL_NAME");
        emailInput.setText(email);
        nameInput.setText(fullName);
    }

    protected void togglePasswordVisibility() {
        // The icon shown states what a tap will do: with the show icon displayed the field
        // switches to masked password input and shows the hide icon, otherwise it switches to
        // visible text and shows the show icon.
        boolean showIconDisplayed = passwordInput.getCompoundDrawables()[2] == showPasswordIcon;
        if (showIconDisplayed) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    hidePasswordIcon, null);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    showPasswordIcon, null);
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity, since the adapter needs a
     * context.
     */
    private void updateStates(Country.State[] states) {
        if (getActivity() == null) return;
        // Having no states hides the state row, keeps the country row shown, and clears
        // selectedState.
        if (states == null || states.length <= 0) {
            countryContainer.setVisibility(View.VISIBLE);
            countryDivider.setVisibility(View.VISIBLE);
            stateContainer.setVisibility(View.GONE);
            stateDivider.setVisibility(View.GONE);
            stateText.setText("");
            selectedState = null;
            return;
        }

        // A new adapter is built for every country change, replacing any earlier list of states.
        ArrayAdapter<Country.State> stateAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_text_row, states);
        stateAdapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        statesSpinner.setAdapter(stateAdapter);
        statesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // Reads the state by position from selectedCountry, so it relies on
                // selectedCountry being the country whose states fill this adapter.
                selectedState = selectedCountry.getStates()[position];
                stateText.setText(selectedState.getName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // empty
            }
        });
        // Selecting position 0 makes the first state the default until the user picks another.
        statesSpinner.setSelection(0);

        countryContainer.setVisibility(View.VISIBLE);
        countryDivider.setVisibility(View.VISIBLE);
        stateContainer.setVisibility(View.VISIBLE);
        stateDivider.setVisibility(View.VISIBLE);
    }

    /**
     * A null bundle means a first start, so the prefilled or empty fields stay as they are.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String email = savedInstanceState.getString("account", "");
            String password = savedInstanceState.getString("password", "");
            emailInput.setText(email);
            passwordInput.setText(password);
            // Missing keys come back as empty strings, and an empty avatar path displays nothing.
            avatarPath = savedInstanceState.getString("avatar", "");
            tempPath = savedInstanceState.getString("temp_path", "");
            if (!TextUtils.isEmpty(avatarPath)) {
                Uri uri = Uri.fromFile(new File(avatarPath));
                imageLoader.displayImage(uri.toString(), avatarView, imageOptions);
            }
        }
    }

    private Country selectedCountry;

    private Country.State selectedState;
    /**
     * Acts only while the fragment is still showing and is the activity's current fragment, then
     * starts the email taken check only when focus is lost.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean hasFocus) {
            // if fragment not added do nothing
            if (!stillShowing()) {
                return;
            }

            Fragment currentFragment = ((SignUpInActivity)getActivity())
                    .getCurrentFragment();
            // only same fragment should handle
            if (currentFragment != SignUpFragment.this) {
                return;
            }

            if (!hasFocus) {
                checkEmailTaken();
            }
        }
    };
    /**
     * The response is stored whatever it is; the taken message appears only when it matches the
     * current trimmed input, and otherwise clears that message if it is the one shown.
     */
    private RequestCallback<String> emailCheckCallback = new RequestCallback<String>() {
        @Override
        public void onSuccess(String email, boolean isRequestFinish) {
            if (!stillShowing()) {
                return;
            }
            // Storing the response lets validateForm keep blocking submit on every later edit
            // while the field still holds this email.
            SignUpFragment.this.checkedEmail = email;
            if (email != null && email.equals(emailInput.getText().toString().trim())) {
                showMessage(emailTakenMessage);
                setSubmitEnabled(false);
            } else if (emailTakenMessage.equals(getDescriptionText())) {
                showMessage(null);
            }
        }

        @Override
        public void onFailure(String error) {
            // failures are ignored here
        }
    };
    protected List<Country> countries;

    /**
     * Colour follows state: green when enabled, gray when disabled.
     */
    void setSubmitEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
        if (enabled) {
            startButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(),
                    R.color.green));
        } else {
            startButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(),
                    R.color.gray));
        }
    }

    /**
     * Only RESULT_OK advances the photo steps and RESULT_CANCELED clears tempPath; any other
     * result code leaves tempPath unchanged, and validateForm runs in every case.
     */
    public void handleImageResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            BaseActivity activity = (BaseActivity)getActivity();
            switch (requestCode) {
                case 70:
                    if (tempPath != null) {
                        // Case 70 crops the file the camera wrote to tempPath, and the path
                        // returned by cropImageFromFile replaces tempPath.
                        tempPath = IntentUtils.cropImageFromFile(activity, tempPath);
                    }
                    break;
                case 71:
                    // Case 71 copies the gallery URI into the cache first, so data must be
                    // non-null here; a null copy path shows a read error and no crop starts.
                    tempPath = FileUtils.copyUriToCache(activity, data.getData());
                    if (tempPath != null) {
                        tempPath = IntentUtils.cropImageFromFile(activity, tempPath);
                    } else {
                        Toast.makeText(activity, R.string.error_read_file_content, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 69:
                    if (tempPath != null) {
                        // Case 69 adopts tempPath as the avatar and displays it from a file URI
                        // with the fade options.
                        avatarPath = tempPath;
                        Uri uri = Uri.fromFile(new File(tempPath));
                        imageLoader.displayImage(uri.toString(), avatarView, imageOptions);
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Clearing tempPath after a cancel leaves avatarPath as it was.
            tempPath = null;
        }
        validateForm();
    }

    private void validateForm() {
        // Submit starts disabled, so each early return below leaves it off and only the final
        // branch turns it on.
        setSubmitEnabled(false);

        String email = emailInput.getText().toString().trim();
        // The taken check comes first and stops before showTerms, so the taken message stays
        // visible while the email is unchanged.
        if (email.equals(checkedEmail)) {
            showMessage(emailTakenMessage);
            return;
        }
        // show terms after this point to set color of text
        showTerms();

        //name is consider required
        if (!FormValidator.validateName(nameInput, false, false)) {
            return;
        }
        // Email errors are shown only for non-empty input and only after the field loses focus, so
        // typing is not interrupted.
        if (!FormValidator.validateEmail(emailInput, false, false)) {
            if (!email.isEmpty() && !emailInput.isFocused()) {
                showMessage(getString(FormValidator.getEmailError(email)));
            }
            return;
        }

        // The password check runs only after name and email pass; an empty password disables
        // submit without a message.
        if (!FormValidator.validatePassword(passwordInput, false, false)) {
            String password = passwordInput.getText().toString();
            if (!password.isEmpty()) {
                showMessage(getString(FormValidator.getPasswordError(password)));
            }
            return;
        }

        // Phone checks run only when a phone code has been filled in by the phone-code spinner;
        // for doctor and practitioner the number must pass validatePhone, and for patient an empty
        // number is accepted.
        if (phoneCodeInput.getText().length() > 0) {
            String phone = phoneInput.getText().toString();
            if ("doctor".equals(roleType) || "practitioner".equals(roleType)) {
                // phone number required
                if (!FormValidator.validatePhone(phoneInput, false, false)) {
                    if (!phone.isEmpty()) {
                        showMessage(getString(FormValidator.getPhoneError(phone)));
                    }
                    return;
                }
            } else {
                // phone optional, checked only if not empty
                if (!phone.isEmpty() && !FormValidator.validatePhone(phoneInput, false, false)) {
                    showMessage(getString(FormValidator.getPhoneError(phone)));
                    return;
                }
            }
        }

        // Without a selected country submit stays disabled, which holds until a country picker
        // selection or a matching default sets selectedCountry.
        if (selectedCountry == null) return;

        setSubmitEnabled(true);

        // get description back.
        showTerms();
    }

    private void hideSharingCheckBox() {
        // Once hidden, the checkbox is never shown again here, so onClick sends null for sharing
        // consent from then on.
        sharingDataCheckBox.setVisibility(View.GONE);
    }

    private void onLoadDone() {
        // Called once per reference request that reports; for example, country code success then
        // countries success moves 2 to 1 to 0, and only the second call builds the spinners.
        pendingLoads--;
        if (pendingLoads == 0) {
            hideLoading();
            setupSpinners();
        }
    }

    private String getDescriptionText() {
        return descriptionText.getText().toString();
    }

    /**
     * Returns early once the fragment is detached from its activity, because the adapters need it
     * as their context.
     */
    private void setupSpinners() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(activity,
                R.layout.simple_text_row, roles);
        roleAdapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        roleSpinner.setAdapter(roleAdapter);
        roleSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Positions outside 0 to 2 leave roleType unchanged but still show that label and
                // validate.
                switch (position) {
                    case 0:
                        roleType = "patient";
                        break;
                    case 1:
                        roleType = "doctor";
                        break;
                    case 2:
                        roleType = "practitioner";
                        break;
                    default: // do nothing
                        break;
                }
                roleText.setText(roles[position]);
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // empty
            }
        });
        // Selecting position 0 makes patient the default role.
        roleSpinner.setSelection(0);


        // The request result wins over the cache, and the cache is read only when the request
        // failed or returned null.
        if (defaultCountryCode == null)
            defaultCountryCode = AppCache.getInstance(activity).getLocation();
        // With no country code known, the method returns after the role spinner, leaving the
        // phone-code and country spinners empty and selectedCountry null, so submit stays
        // disabled.
        if (TextUtils.isEmpty(defaultCountryCode)) {
            return;
        }
        // Each phone-code row reads as the country name, a space and its phone code; a
        // case-insensitive code match sets the default position, so with codes US and CA and
        // default "ca" the position is 1, and with no match it stays 0.
        int position = 0;
        int numCountries = countries.size();
        String[] countryList = new String[numCountries];
        for (int i = 0; i < numCountries; i++) {
            Country country = countries.get(i);
            countryList[i] = country.getName() + " " + country.getPhoneCode();
            if (defaultCountryCode.equalsIgnoreCase(country.getCode())) {
                selectedCountry = country;
                position = i;
                hideSharingCheckBox();
            }
        }


        ArrayAdapter<String> codeAdapter = new ArrayAdapter<>(activity,
                R.layout.simple_text_row, countryList);
        codeAdapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        phoneCodesSpinner.setAdapter(codeAdapter);
        phoneCodesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The phone-code list is built in the same order as countries, so the spinner
                // position picks the matching country.
                String phoneCode = countries.get(position).getPhoneCode();
                phoneCodeInput.setText(phoneCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // empty
            }
        });
        // The phone code of the default country goes into the phone-code field once the spinner
        // reports the selection.
        phoneCodesSpinner.setSelection(position);

        ArrayAdapter<Country> countryAdapter = new ArrayAdapter<>(activity,
                R.layout.simple_text_row, countries);
        countryAdapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        countriesSpinner.setAdapter(countryAdapter);
        countriesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Every country pick replaces selectedCountry, hides the sharing checkbox and
                // rebuilds the state list for that country.
                selectedCountry = countries.get(position);
                hideSharingCheckBox();
                countryText.setText(selectedCountry.getName());

                updateStates(selectedCountry.getStates());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // empty
            }

        });
        countriesSpinner.setSelection(position);
        // States for the default country are filled in directly rather than waiting for the
        // spinner's selection callback.
        updateStates(countries.get(position).getStates());
    }

    private void showTerms() {
        // Restores the terms sentence and the default gray colour; LinkMovementMethod is what lets
        // the two spans receive taps.
        descriptionText.setText(termsText);
        descriptionText.setTextColor(
                ResourceHelper.getColorCompat(getResources(), R.color.text_gray_default));
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadInitialData() {
        // The dialog cannot be dismissed by the user; onLoadDone hides it when both requests
        // report, and a countries failure hides it directly.
        showNonCancelableLoading();

        // Two requests must both report back before the spinners are built. A failed country-code
        // load still counts down. A failed countries load, or a countries success with
        // isRequestFinish false, does not count down, so setupSpinners is never reached in those
        // cases.
        pendingLoads = 2;
        ReferenceDataLoader.loadCountryCode(new RequestCallback<String>() {
            @Override
            public void onSuccess(String response, boolean isRequestFinish) {
                // The response may be null or empty; setupSpinners handles both cases.
                defaultCountryCode = response;
                onLoadDone();
            }

            @Override
            public void onFailure(String error) {
                onLoadDone();
            }
        });
        ReferenceDataLoader.loadCountries(new RequestCallback<List<Country>>() {
            @Override
            public void onSuccess(List<Country> response, boolean isRequestFinish) {
                if (isRequestFinish) {
                    countries = response;
                    onLoadDone();
                }
            }

            @Override
            public void onFailure(String error) {
                // A countries failure ends loading and shows an error dialog without counting
                // down, so the spinners stay empty.
                hideLoading();
                showErrorDialog(getString(R.string.prompt_error), error, true);
            }
        });
    }

    /**
     * Shows a message in the description area in the primary colour, replacing the terms text
     * until showTerms runs again.
     */
    public void showMessage(String message) {
        descriptionText.setText(message);
        descriptionText.setTextColor(ResourceHelper.getColorCompat(getResources(),
                R.color.primary));
    }
}
