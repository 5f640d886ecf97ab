/*
 * Validates form fields and reports problems through text and hint colors, toasts, focus or the
 * field's error message. Most of the public validators trim the field text and get a string
 * resource id for the problem, with 0 meaning valid, from a get...Error helper or an inline check.
 * They then recolor the field and return whether the id is 0. Two TextWatchers insert separators
 * while the user types card numbers and expiry dates, and clearError and setFieldError share
 * colors that are cached lazily from the first field's resources.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;

public class FormValidator {
    /**
     * -1 marks a color that is not yet loaded. The first clearError or setFieldError call fills
     * these and later calls reuse them, so a color that resolves to -1 (opaque white) would simply
     * be read again each time.
     */
    private static int cachedGrayColor = -1;
    private static int cachedHintColor = -1;
    private static int cachedPrimaryColor = -1;

    /**
     * Keeps dashes at indexes 4, 9 and 14 so digits are grouped in fours, as in
     * 1234-5678-9012-3456.
     */
    public static class CardNumberWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable input) {
            // Fixes at most one position per pass and then stops. The edit itself makes Android
            // call afterTextChanged again, so repeated passes insert or remove dashes until the
            // layout is right; pasting sixteen digits ends as nineteen characters.
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) == '-') {
                    if (i != 4 && i != 9
                            && i != 14) {
                        input.delete(i, i + 1);
                        break;
                    }
                } else {
                    if (i == 4 || i == 9
                            || i == 14) {
                        input.insert(i, "-");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps a single slash at index 2, so four typed digits become two digits, a slash and two
     * digits, and a slash anywhere else is removed. It uses the same one-change-per-pass approach
     * as CardNumberWatcher.
     */
    public static class ExpiryDateWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '/') {
                    if (i != 2) {
                        text.delete(i, i + 1);
                        break;
                    }
                } else {
                    if (i == 2) {
                        text.insert(i, "/");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Valid input resets the text to gray and clears the error. Invalid input shows a toast when
     * showToast is set and turns text and hint to the highlight color when showError is set;
     * otherwise the field's colors stay as they were.
     */
    public static boolean validateEmail(EditText emailField, boolean showError, boolean showToast) {
        final String emailText = emailField.getText().toString().trim();
        Resources resources = emailField.getResources();
        int messageResourceId = getEmailError(emailText);
        if (messageResourceId == 0) {
            emailField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.text_gray_default));
            clearError(emailField);
        } else {
            if (showToast) {
                Toast.makeText(emailField.getContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
            if (showError) {
                emailField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
                emailField.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            }
        }
        return messageResourceId == 0;
    }

    /**
     * Uses the name field's hint string as the field name in the empty-field message.
     */
    public static boolean validateName(EditText nameField, boolean showError, boolean showToast) {
        return validateNotEmpty(nameField, nameField.getContext().getString(R.string.signup_name_hint), showError, showToast);
    }

    /**
     * Returns 0 for a valid address and otherwise the message's resource id; null and empty both
     * count as missing.
     */
    public static int getEmailError(String email) {
        if (email == null || email.isEmpty()) {
            return R.string.hint_input_email;
        } else {
            boolean isEmailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            if (!isEmailValid) {
                return R.string.email_invalid_warning;
            }
        }
        return 0;
    }

    /**
     * The length is checked as given, after validatePassword's trim: five characters give the
     * too-short message and six pass.
     */
    public static int getPasswordError(String password) {
        if (password == null || password.isEmpty()) {
            return R.string.error_pass_required;
        }
        if (password.length() < 6) {
            return R.string.error_too_short_password;
        }
        return 0;
    }

    /**
     * getUrlError's 0 or 1 is mapped to 0 or the invalid-URL message id, then handled as in
     * validateEmail.
     */
    public static boolean validateProviderUrl(EditText urlField, boolean showError, boolean showToast) {
        final String urlText = urlField.getText().toString().trim();
        Resources resources = urlField.getResources();
        int urlCheck = getUrlError(urlText);
        int messageResourceId;
        if (urlCheck != 1) {
            urlField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.text_gray_default));
            messageResourceId = 0;
        } else {
            messageResourceId = R.string.error_invalid_provider_url;
        }
        if (messageResourceId > 0) {
            if (showToast) {
                Toast.makeText(urlField.getContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
            if (showError) {
                urlField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
                urlField.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            }
        } else {
            clearError(urlField);
        }
        return messageResourceId == 0;
    }

    // Returns 0 for a valid URL, 1 otherwise
    private static int getUrlError(String url) {
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            return 0;
        }
        return 1;
    }

    /**
     * Always shows a toast on failure. Accepts only MM/YY: exactly two parts of two characters
     * each, with month 1 to 12 and year 1 to 99, so month 13, year 00 or a one-digit month fail.
     * Numbers that cannot be parsed are logged and counted as invalid, and the year is not
     * compared with the current date.
     */
    public static boolean validateCardExpiry(EditText expiryField) {
        final String expiryText = expiryField.getText().toString().trim();
        Resources resources = expiryField.getResources();
        int messageResourceId;
        if (expiryText.isEmpty()) {
            messageResourceId = R.string.error_card_holder_expiry_required;
        } else {
            boolean datePatternOk = false;
            String[] parts = expiryText.split("/");
            if (parts.length == 2 && parts[0].length() == 2 && parts[1].length() == 2) {
                try {
                    int month = Integer.parseInt(parts[0]);
                    int year = Integer.parseInt(parts[1]);
                    datePatternOk = month >= 1 && month <= 12 && year >= 1 && year <= 99;
                } catch (Exception ex) {
                    Log.e("DataInputUtils", "checkExpiryDate err " + ex.getMessage());
                }
            }
            messageResourceId = datePatternOk ? 0 : R.string.error_card_holder_expiry_invalid;
        }
        if (messageResourceId != 0) {
            expiryField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            Toast.makeText(expiryField.getContext(), messageResourceId, Toast.LENGTH_SHORT).show();
        } else {
            expiryField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.text_gray_default));
        }
        return messageResourceId == 0;
    }

    /**
     * An error only recolors the hint. The text color goes back to gray only when the password is
     * valid and showError is set, and clearError is not called.
     */
    public static boolean validatePassword(EditText passwordField, boolean showError, boolean showToast) {
        final String passwordText = passwordField.getText().toString().trim();
        Resources resources = passwordField.getResources();
        int messageResourceId = getPasswordError(passwordText);
        if (messageResourceId > 0) {
            if (showError) {
                passwordField.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            }
            if (showToast) {
                Toast.makeText(passwordField.getContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
        } else if (showError) {
            passwordField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.text_gray_default));
        }
        return messageResourceId == 0;
    }

    /**
     * With showError, an empty field highlights the hint and keeps gray text, while non-empty
     * invalid text is highlighted and the hint keeps its normal color.
     */
    public static boolean validatePhone(EditText phoneField, boolean showError, boolean showToast) {
        final String phoneText = phoneField.getText().toString().trim();
        Resources resources = phoneField.getResources();
        int messageResourceId = getPhoneError(phoneText);
        if (messageResourceId > 0) {
            if (showError) {
                if (phoneText.isEmpty()) {
                    phoneField.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
                    phoneField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.text_gray_default));
                } else {
                    phoneField.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.text_hint));
                    phoneField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
                }
            }
            if (showToast) {
                Toast.makeText(phoneField.getContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
        } else {
            clearError(phoneField);
        }
        return messageResourceId == 0;
    }

    /**
     * Input made only of whitespace counts as empty. The toast fills the empty-field message with
     * fieldName.
     */
    public static boolean validateNotEmpty(EditText requiredField, String fieldName, boolean showError, boolean showToast) {
        final String messageText = requiredField.getText().toString().trim();
        Context context = requiredField.getContext();
        if (TextUtils.isEmpty(messageText)) {
            if (showToast) {
                Toast.makeText(context, context.getString(R.string.error_empty, fieldName), Toast.LENGTH_SHORT).show();
            }
            if (showError) {
                Resources resources = context.getResources();
                requiredField.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
                requiredField.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            }
            return false;
        }
        clearError(requiredField);
        return true;
    }

    /**
     * Resets text and hint to the cached default colors and removes any message set through
     * setError, such as one from setFieldError.
     */
    public static void clearError(EditText field) {
        if (cachedGrayColor == -1) {
            Resources resources = field.getResources();
            cachedGrayColor = ResourceHelper.getColorCompat(resources, R.color.text_gray_default);
            cachedHintColor = ResourceHelper.getColorCompat(resources, R.color.text_hint);
        }
        field.setTextColor(cachedGrayColor);
        field.setHintTextColor(cachedHintColor);
        field.setError(null);
    }

    /**
     * phone must not be null. The length check rejects one or two characters before the platform
     * phone pattern is tried.
     */
    public static int getPhoneError(String phone) {
        if (phone.isEmpty()) {
            return R.string.error_phone_number_required;
        } else if (phone.length() < 3 || !Patterns.PHONE.matcher(phone).matches()) {
            return R.string.error_phone_number_invalid;
        }
        return 0;
    }

    /**
     * Counts every character, including the dashes CardNumberWatcher inserts: 1234-5678-9012 is 14
     * characters and too short, while 1234-5678-9012-3 is 16 and passes.
     */
    private static boolean isCardNumberComplete(String number) {
        return number.length() >= 16;
    }

    /**
     * On success the text takes the color from typicalColorResId, so callers can restore their own
     * color; errors always show a toast.
     */
    public static boolean validateCardNumber(EditText cardNumberInput, int typicalColorResId) {
        final String numberText = cardNumberInput.getText().toString().trim();
        Resources resources = cardNumberInput.getResources();
        int messageResourceId;
        if (numberText.isEmpty()) {
            messageResourceId = R.string.error_card_holder_number_required;
        } else if (!isCardNumberComplete(numberText)) {
            messageResourceId = R.string.error_card_holder_number_too_short;
        } else {
            messageResourceId = 0;
        }
        if (messageResourceId != 0) {
            cardNumberInput.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            Toast.makeText(cardNumberInput.getContext(), messageResourceId, Toast.LENGTH_SHORT).show();
        } else {
            cardNumberInput.setTextColor(ResourceHelper.getColorCompat(resources, typicalColorResId));
        }
        return messageResourceId == 0;
    }

    /**
     * Reports errors by color and focus only, with no toast; an empty code also highlights the
     * hint.
     */
    public static boolean validateCardCode(EditText cardCode) {
        final String codeText = cardCode.getText().toString().trim();
        Resources resources = cardCode.getResources();
        int messageResourceId;
        if (codeText.isEmpty()) {
            messageResourceId = R.string.error_card_holder_code_required;
            cardCode.setHintTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
        } else if (!isCardCodeValid(codeText)) {
            messageResourceId = R.string.error_card_holder_code_too_short;
        } else {
            messageResourceId = 0;
        }
        if (messageResourceId != 0) {
            cardCode.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            cardCode.requestFocus();
        } else {
            cardCode.setTextColor(ResourceHelper.getColorCompat(resources, R.color.text_gray_default));
        }
        return messageResourceId == 0;
    }

    /**
     * Any three or four characters pass, with no check for digits.
     */
    private static boolean isCardCodeValid(String code) {
        return code.length() == 4 || code.length() == 3;
    }

    /**
     * The text takes the highlight color in both cases; isError only decides whether the error
     * message is set or cleared.
     */
    public static void setFieldError(EditText field, int stringResId, boolean isError) {
        if (cachedPrimaryColor == -1) {
            cachedPrimaryColor = ResourceHelper.getColorCompat(field.getResources(), R.color.primary);
        }
        field.setTextColor(cachedPrimaryColor);
        if (isError) {
            field.setError(field.getContext().getString(stringResId));
        } else {
            field.setError(null);
        }
    }

    /**
     * Checks lists read from the Provider. The list from getSpecialties(1) must not be empty. For
     * a doctor it may hold at most one entry and getSpecialties() at most five; for others,
     * getSpecialties(1) may hold at most five. The first rule that fails returns false, with a
     * long toast only when errorMessage is set.
     */
    public static boolean validateSpecialties(Context context, Provider provider, boolean errorMessage) {
        if (provider.getSpecialties(1).isEmpty()) {
            if (errorMessage) {
                Toast.makeText(context, R.string.error_specialty_required, Toast.LENGTH_LONG).show();
            }
            return false;
        }

        if (Provider.isDoctor(provider)) {
            if (provider.getSpecialties(1).size() > 1) {
                if (errorMessage) {
                    Toast.makeText(context, context.getString(R.string.error_primary_speciality_required,
                            1), Toast.LENGTH_LONG).show();
                }
                return false;
            }

            if (provider.getSpecialties().size() > 5) {
                if (errorMessage) {
                    Toast.makeText(context, context.getString(R.string.error_speciality_required,
                            5), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        } else {
            if (provider.getSpecialties(1).size() > 5) {
                if (errorMessage) {
                    Toast.makeText(context, context.getString(R.string.error_speciality_required,
                            5), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }
        return true;
    }
}
