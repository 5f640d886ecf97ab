/*
 * Gathers static UI helpers shared across screens. They cover converting language codes through
 * two parallel string-array resources, the soft keyboard, pixel and text measurement, a
 * collapsible TextView with a clickable more/less label, image-loader display options, list
 * joining and filling a referral card. Most helpers stand alone. The collapsible text is the
 * exception: setCollapsibleText, applyToggleSpan and ToggleSpan call each other in a cycle, and
 * they keep the full text in the view's tag. The three image option fields are built on first
 * request and reused afterwards.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.datamodel.model.Referral;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;

import java.util.List;
import java.util.Locale;

public class ViewUtils {
    public static final long[] ringtonePattern = new long[]{1000, 1000, 1000, 1400};
    public static final long[] vibratePattern = new long[]{0, 250, 300, 200};

    /**
     * Each is filled once by its matching getter and then returned on every later call.
     */
    private static DisplayImageOptions fadeOptions;
    private static DisplayImageOptions cacheOptions;
    private static DisplayImageOptions defaultOptions;

    /**
     * Maps a supported language code to the matching server language code, or returns the code unchanged.
     */
    public static String toServerLanguageCode(Context context, String code) {
        // The two resource arrays are read as parallel lists, with index i of the supported codes
        // matching index i of the server codes, so both must keep the same order and length. A
        // code found at index 2 returns the server code at index 2; an unknown or null code comes
        // back unchanged.
        String[] arrayLanguages = context.getResources().getStringArray(R.array.supported_language_codes);
        String[] arrayLanguuagesUrl = context.getResources().getStringArray(R.array.server_language_codes);

        int count = 0;
        for (String languageTwoLetter : arrayLanguages) {
            if (languageTwoLetter.equals(code)) {
                return arrayLanguuagesUrl[count];
            }

            count++;
        }

        return code;
    }

    /**
     * Maps a server language code to the matching supported language code, or returns the code unchanged.
     */
    public static String toSupportedLanguageCode(Context context, String code) {
        // The reverse lookup over the same parallel arrays: it searches the server codes and
        // returns the supported code at the same index.
        String[] arrayLanguages = context.getResources().getStringArray(R.array.supported_language_codes);
        String[] arrayLanguuagesUrl = context.getResources().getStringArray(R.array.server_language_codes);

        int count = 0;
        for (String languageTwoLetter : arrayLanguuagesUrl) {
            if (languageTwoLetter.equals(code)) {
                return arrayLanguages[count];
            }

            count++;
        }

        return code;
    }

    public static void colorMenuTitle(Context context, MenuItem item){
        CharSequence title = item.getTitle();
        // A single gray foreground span covers the whole title, overriding the color the menu
        // would otherwise use.
        SpannableString titleColored = new SpannableString(title);
        int color = ResourceHelper.getColorCompat(context.getResources(), R.color.text_gray_default);
        titleColored.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(titleColored);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;

        // isInteractive exists from API 20; older devices fall back to the earlier isScreenOn
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { // for API >= 20
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        return isScreenOn;
    }

    public static void setAppLocale(Context context, String code) {
        Locale locale = new Locale(code);
        // The configuration of the application context's resources is changed in place, so later
        // lookups through that context resolve for the new locale. The code is used only as a
        // language, with no country part.
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.setLocale(locale);
        resources.updateConfiguration(conf, dm);
    }

    public static void showKeyboard(View view, Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Hiding needs a window token, so nothing happens when the input manager is inactive or
        // the activity has no focused view.
        if(inputManager != null && inputManager.isActive()) {
            View currentFocusedView = activity.getCurrentFocus();
            if(currentFocusedView != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For 10.3 dp at density 2.0: 20.6
        // + 0.5 = 21.1, which gives 21.
        return (int) (dp * scale + 0.5f);
    }

    public static int[] measureText(String text, Paint paint) {
        // String.split drops trailing empty strings, so a text ending in a newline counts one line
        // fewer than it shows.
        String[] lines = text.split("\n");

        Rect bounds = new Rect();
        int maxWidth = 0;
        for (String line : lines) {
            paint.getTextBounds(line, 0, line.length(), bounds);
            // Width is that of the widest line's bounds. Height is one fixed line height per line,
            // so three lines at a line height of 24 give 72.
            if (maxWidth == 0 || maxWidth < bounds.width()) {
                maxWidth = bounds.width();
            }
        }

        int height = ViewUtils.getLineHeight(paint);
        int totalHeight = height * lines.length;

        return new int[] {maxWidth, totalHeight};
    }

    public static int getLineHeight(Paint paint) {
        Rect bounds = new Rect();
        // Measuring Ig covers a capital's ascent and a descender, and the 1.2 factor adds line
        // spacing. A bounds height of 20 yields 24 after truncation.
        paint.getTextBounds("Ig", 0, 2, bounds);
        double lineHeight = Float.valueOf(bounds.height()) * 1.2;

        return (int) lineHeight;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static void setCollapsibleText(final TextView textView, final int maxLines, final boolean expanded) {
        // Does nothing for empty text or a non-positive maxLines. The first call stores the full
        // text in the view's tag and every toggle restores from it, so the tag must not be used
        // for anything else on this view.
        if (maxLines > 0 && textView.getText().length() != 0) {
            if (textView.getTag() == null) {
                textView.setTag(textView.getText());
            }
            // When expanded is true, the text is cut down and ends with the spanned_more label.
            // When it is false, the full text is shown followed by the spanned_less label.
            final String moreText = expanded ? textView.getResources().getString(R.string.spanned_more)
                    : textView.getResources().getString(R.string.spanned_less);
            // Line counts and layout are valid only after a layout pass, so the work waits for the
            // next global layout. The listener removes itself, so it runs once per call.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (expanded) {
                        // Text with fewer than maxLines lines is left unchanged, with no label.
                        if (textView.getLineCount() >= maxLines) {
                            int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                            // Leaves room for the label plus the four characters of "... ". With
                            // maxLines 3 and the third line ending at index 120, a 4-letter label
                            // cuts at 112. If that would not be positive, the cut stays at the
                            // line end.
                            int spanIndex = lineEndIndex - moreText.length() - 4;
                            if(spanIndex > 0) {
                                lineEndIndex = spanIndex;
                            }
                            String text = textView.getText().subSequence(0, lineEndIndex) + "... " + moreText;
                            textView.setText(text);
                            // LinkMovementMethod is what delivers taps to the ClickableSpan added
                            // below.
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                            String spannableText = textView.getText().toString();

                            SpannableStringBuilder spannableStringBuilder = applyToggleSpan(spannableText, textView, moreText, maxLines, true);
                            textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                        }
                    } else {
                        String text1 = textView.getText() + " " + moreText;
                        textView.setText(text1);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        String spannableText = textView.getText().toString();

                        SpannableStringBuilder spannableStringBuilder = applyToggleSpan(spannableText, textView, moreText, maxLines, false);
                        textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                    }
                }
            });
        }
    }

    private static SpannableStringBuilder applyToggleSpan(String text, TextView textView, String searched, int maxLines, boolean expanded){
        String spannableText = text;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannableText);
        // lastIndexOf picks the label appended at the end, not an earlier occurrence of the same
        // word in the body. If the label is absent, the text is returned without a span.
        int spanIndex = spannableText.lastIndexOf(searched);

        if(spanIndex >= 0) {
            spannableStringBuilder.setSpan(new ToggleSpan(expanded, textView, maxLines), spanIndex,
                    spanIndex + searched.length(), 0);
        }

        return spannableStringBuilder;
    }

    /**
     * A clickable label that flips the view between states. A click restores the full text from
     * the tag and reruns setCollapsibleText with the opposite expanded flag.
     */
    private static class ToggleSpan extends ClickableSpan {
        private final TextView textView;
        private final boolean expanded;
        private final int maxLines;

        ToggleSpan(boolean expanded, TextView textView, int maxLines) {
            this.expanded = expanded;
            this.textView = textView;
            this.maxLines = maxLines;
        }

        @Override
        public void onClick(View widget) {
            // Setting the same layout params requests a new layout, so the listener registered by
            // the rerun of setCollapsibleText gets a layout pass to fire on.
            textView.setLayoutParams(textView.getLayoutParams());
            textView.setText(textView.getTag().toString(), TextView.BufferType.SPANNABLE);
            textView.invalidate();
            setCollapsibleText(textView, maxLines, !expanded);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Drawn bold, without the default link underline, in the secondary gray.
            super.updateDrawState(ds);
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setColor(ResourceHelper.getColorCompat(textView.getResources(), R.color.text_gray_secondary));
        }
    }

    public static DisplayImageOptions getFadeDisplayOptions() {
        if (fadeOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
            builder.considerExifParams(true);
            // The fade variant adds a 300 ms fade-in on top of the shared caching and decoding
            // settings.
            builder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300));
            fadeOptions = builder.build();
        }

        return fadeOptions;
    }

    public static DisplayImageOptions getCacheDisplayOptions() {
        if (cacheOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            // Decodes images subsampled by powers of two and honours EXIF orientation. The cache
            // and default variants currently use identical settings.
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
            builder.considerExifParams(true);
            cacheOptions = builder.build();
        }

        return cacheOptions;
    }

    public static DisplayImageOptions getDefaultDisplayOptions() {
        if (defaultOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
            builder.considerExifParams(true);
            defaultOptions = builder.build();
        }

        return defaultOptions;
    }

    public static <T> String joinList(List<T> list, String glue) {
        // Appends the glue after every element's toString, then cuts the last glue off. For [a, b]
        // with ", " it builds "a, b, " and returns "a, b". An empty list returns an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for(T element : list) {
            stringBuilder.append(element.toString()).append(glue);
        }

        if (stringBuilder.length() > glue.length()) {
            stringBuilder.setLength(stringBuilder.length() - glue.length());
        }

        return stringBuilder.toString();
    }

    public static void bindReferral(Context context, Referral referral, User user, boolean enabled,
                              View referralLayout, TextView referralText, TextView referralReason,
                              Button referralButton) {
        if (referral != null) {
            referralLayout.setVisibility(View.VISIBLE);

            String specialty = referral.getSpecialty().getPhysicianName();

            String referralTextValue;
            // The wording depends on the user's role in the referral: its sender, the user it was
            // made for, or anyone else, who is addressed as the recommended party.
            if (user.equals(referral.getFromUser())) {
                referralTextValue = context.getString(R.string.referral_from_user, referral.getForUser().getName(), specialty);

                if (referral.getRecommendedUser() != null) {
                    referralTextValue += context.getString(R.string.and_recommended, referral.getRecommendedUser().getName());
                }
            } else if (user.equals(referral.getForUser())) {
                referralTextValue = context.getString(R.string.referral_to_user, referral.getFromUser().getName(), specialty);

                if (referral.getRecommendedUser() != null) {
                    referralTextValue += context.getString(R.string.and_recommended, referral.getRecommendedUser().getName());
                }

                // Only the user the referral was made for, and only once a request exists, gets
                // their phone number and the site support number appended.
                if (referral.getRequest() != null) {
                    referralTextValue += context.getString(R.string.referral_to_user_suffix, user.getPhoneCode() + " " + user.getPhoneRawNumber(), RingApplication.getApiInformation().site.support_number);
                }
            } else {
                referralTextValue = context.getString(R.string.referral_recommended_user, referral.getFromUser().getName(), referral.getForUser().getName(), specialty);
                referralTextValue += context.getString(R.string.and_recommended, context.getString(R.string.you));
            }

            referralText.setText(referralTextValue);
            referralReason.setText(context.getString(R.string.reason_for_referral, referral.getNote()));
            // The button is set only when a recommended user exists. Once a request exists it is
            // disabled and gray; otherwise it is enabled and green for non-providers. For a
            // provider without a request, its visibility is left unchanged.
            if (referral.getRecommendedUser() != null) {
                if (referral.getRequest() != null) {
                    referralButton.setText(R.string.appointment_requested);
                    referralButton.setEnabled(false);
                    referralButton.setBackgroundColor(ResourceHelper.getColorCompat(context.getResources(), R.color.bgr_gray));
                    referralButton.setTextColor(Color.BLACK);
                    referralButton.setVisibility(View.VISIBLE);
                } else if (!Provider.isProvider(user)) {
                    referralButton.setText(R.string.request_appointment);
                    referralButton.setEnabled(true);
                    referralButton.setBackgroundResource(R.drawable.green_corner_bgr);
                    referralButton.setTextColor(Color.WHITE);
                    referralButton.setVisibility(View.VISIBLE);
                }
            } else {
                referralButton.setVisibility(View.GONE);
            }
        } else {
            // Without a referral, the card is hidden, the text falls back to the not-available
            // string and the reason is hidden.
            referralLayout.setVisibility(View.GONE);

            referralText.setText(R.string.referral_not_available);
            referralReason.setVisibility(View.GONE);
        }

        // Applied last, so a disabled card hides the button whatever the branches above set.
        if (!enabled) {
            referralButton.setVisibility(View.GONE);
        }
    }
}
