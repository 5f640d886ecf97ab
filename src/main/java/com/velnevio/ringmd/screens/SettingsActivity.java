/*
 * Settings screen showing the signed-in user's header, an SMS notification switch, language
 * choice, links and logout. onCreate fills the views from the cached user and preferences,
 * refreshes the user when online and fetches notification settings. The SMS row reacts only after
 * that fetch has stored notificationSettings. A language change goes through a choice dialog, a
 * confirm dialog and a server update, then restarts the home screen in the new locale. SMS changes
 * edit the fetched settings object in place and send it back through one shared callback.
 */
package com.velnevio.ringmd.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.api.RequestCallback;
import app.api.SettingsRequests;
import app.api.UserRequests;
import app.cache.UnitPreferences;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ViewUtils;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.SettingItemView;
import com.velnevio.ringmd.datamodel.model.NotificationSettings;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.base.DrawerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class SettingsActivity extends DrawerActivity implements View.OnClickListener {

    private AvatarView avatarView;
    private TextView nameView;
    private SettingItemView smsSwitchView;
    private NotificationSettings notificationSettings;

    /**
     * False when the user has no raw phone number; then the SMS switch is forced off and disabled.
     */
    private boolean hasPhone;
    private String currentLanguage;
    private String[] languageCodes;
    private String[] languageNames;

    /**
     * Replaces the cached user when a user-info-updated broadcast arrives. Only the field changes,
     * and later reads such as openProfile see the new user.
     */
    private BroadcastReceiver userInfoReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            user = session.getCurrentUser();
        }
    };

    @Override
    protected boolean shouldTrackPage() {
        return true;
    }

    @Override
    protected String getPageName() {
        return "Settings page";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        setTitle(R.string.profile_settings);
        setWarningEnabled(false);

        View profileContainer = findViewById(R.id.profile_container);
        profileContainer.setOnClickListener(this);

        avatarView = (AvatarView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        // Needs user already set by the base class, since the header reads its name and avatar.
        refreshProfileHeader();

        smsSwitchView = (SettingItemView) findViewById(R.id.sms_notifications_setting);
        // TextUtils.isEmpty treats null and "" alike, so either one disables the switch.
        hasPhone = !TextUtils.isEmpty(user.getPhoneRawNumber());
        if (!hasPhone) {
            smsSwitchView.setSwitchState(false);
            smsSwitchView.setEnabled(false);
            smsSwitchView.setClickable(false);
        }

        SettingItemView languageView = (SettingItemView) findViewById(R.id.language_setting);
        currentLanguage = UnitPreferences.getLanguage();
        languageCodes = UnitPreferences.getLanguageCodes();
        languageNames = UnitPreferences.getLanguageNames();
        // languageCodes and languageNames are parallel arrays. For codes {"en","fr"} and current
        // "fr", the loop stops at 1 and shows languageNames[1]. With no match the description
        // stays as the layout set it.
        int index = 0;
        for (String language: languageCodes) {
            if (language.equals(currentLanguage)) {
                languageView.setDescription(languageNames[index]);
                break;
            }
            ++index;
        }

        // The user refresh runs only when online; offline the cached user stays in place.
        if (NetworkMonitor.isOnline(this)) {
            showLoading();
            UserRequests.updateUserInfo(true, user, new RequestCallback<User>() {
                @Override
                public void onSuccess(User user, boolean isRequestFinish) {
                    // Returns before hideLoading once the screen is finishing.
                    if (isFinishing()) {
                        return;
                    }
                    hideLoading();
                    SettingsActivity.this.user = user;
                }

                @Override
                public void onFailure(String error) {
                    hideLoading();
                    showErrorDialog(null, error, false);
                }
            });
        }

        // Fetched whatever the connectivity. Only the finished result is stored; until then
        // notificationSettings stays null and the SMS row ignores taps.
        showLoading();
        SettingsRequests.fetchNotificationSettings(new RequestCallback<NotificationSettings>() {
            @Override
            public void onSuccess(NotificationSettings value, boolean isRequestFinish) {
                if (!isRequestFinish) {
                    return;
                }
                hideLoading();
                SettingsActivity.this.notificationSettings = value;
                refreshSmsSwitch();
            }

            @Override
            public void onFailure(String error) {
                hideLoading();
                showErrorDialog(null, error, false);
            }
        });

        IntentFilter profileUpdateActionFilter = new IntentFilter("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
        localBroadcastManager.registerReceiver(userInfoReceiver2, profileUpdateActionFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(userInfoReceiver2);
    }

    @Override
    public void onClick(View v) {
        // Handles taps routed here by view id, and each case returns, so one action runs per tap.
        switch (v.getId()) {
            case R.id.language_setting:
                showLanguageDialog();
                return;
            case R.id.help_setting:
                openHowItWorks();
                return;
            case R.id.terms_setting:
                openTerms();
                return;
            case R.id.privacy_setting:
                openPrivacyPolicy();
                return;
            case R.id.profile_container:
                openProfile();
                return;
            case R.id.logout_setting:
                // Logout asks first: Cancel only closes the dialog, and OK calls logOut(null).
                BaseRingDialog dialog = new BaseRingDialog();
                dialog.setStyle(1);
                dialog.setTitle(R.string.settings_log_out);
                dialog.setMessage(R.string.logout_message);
                dialog.setNegativeButton(R.string.cancel, null, true);
                dialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener() {
                    @Override
                    public void onClick(DialogFragment dialog, int which) {
                        logOut(null);
                    }
                }, true);
                dialog.showAllowingStateLoss(getSupportFragmentManager(), "");
                return;
            case R.id.sms_notifications_setting:
                // toggle flips the view first, then its new state is copied into the
                // receiving_notifications entry before the whole object is sent.
                if (notificationSettings != null) {
                    smsSwitchView.toggle();
                    notificationSettings.getSettingDetails("receiving_notifications")
                        .setSmsEnabled(smsSwitchView.isSwitchChecked());
                    saveNotificationSettings();
                }
        }
    }

    private void openProfile() {
        HashMap<String, String> params = AnalyticsTracker.newParamMap();
        params.put("Page", "Profile");
        // The event name depends on whether the user is a provider.
        AnalyticsTracker.logEventWithParams(Provider.isProvider(user) ? "Open Provider Page" : "Open Patient Page", params);
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        // CLEAR_TOP clears any screens above an existing ProfileActivity in the task.
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(profileIntent);
    }

    /**
     * Link targets come from the site section of the cached API information.
     */
    private void openTerms() {
        IntentUtils.openUrl(this, RingApplication.getApiInformation().site.url_terms);
    }

    private void openPrivacyPolicy() {
        IntentUtils.openUrl(this, RingApplication.getApiInformation().site.url_privacy);
    }

    private void openHowItWorks() {
        IntentUtils.openUrl(this, RingApplication.getApiInformation().site.how_it_works_url);
    }

    private void showLanguageDialog() {
        BaseRingDialog dialog = new BaseRingDialog();
        dialog.setTitle(R.string.select_display_language);
        // Finds the position of the current code to pre-check it; for codes {"en","fr"} and
        // current "fr", checkedItem is 1.
        int checkedItem = 0;
        for (String language: languageCodes) {
            if (language.equals(currentLanguage)) {
                break;
            }
            ++checkedItem;
        }
        dialog.setSingleChoiceItems(languageNames, checkedItem,
            new BaseRingDialog.ItemCheckedListener() {
                @Override
                public void onItemChecked(DialogFragment dialog, int which,
                        boolean isChecked) {
                    String language = languageCodes[which];
                    // Picking the current language does nothing and leaves the list open; any
                    // other choice asks for confirmation first.
                    if (!language.equals(currentLanguage)) {
                        showLanguageConfirmDialog(dialog, language, languageNames[which]);
                    }
                }
            });
        // Skipped when the activity is not resumed, so the tap has no effect then.
        if (isActivityResumed()) {
            dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_select_language");
        }
    }

    /**
     * Holds the list dialog so both outcomes close it: OK closes it after a successful update, and
     * Cancel closes it at once.
     */
    private void showLanguageConfirmDialog(final DialogFragment dialog, final String code, String languageName) {
        BaseRingDialog confirmDialog = new BaseRingDialog();
        confirmDialog.setTitle(R.string.change_language_confirm_title);
        // The confirm message is a format string that takes the language's display name.
        confirmDialog.setMessage(String.format(getString(R.string.change_language_confirm_message), languageName));
        confirmDialog.setPositiveButton(android.R.string.ok,
            new BaseRingDialog.ButtonClickListener() {
                @Override
                public void onClick(DialogFragment confirmDialog, int which) {
                    changeLanguage(dialog, code);
                }
            }, true);
        confirmDialog.setNegativeButton(android.R.string.cancel,
            new BaseRingDialog.ButtonClickListener() {
                @Override
                public void onClick(DialogFragment confirmDialog, int which) {
                    dialog.dismiss();
                }
            }, true);
        confirmDialog.showAllowingStateLoss(getSupportFragmentManager(),
                "BaseRingDialog_change_language_confirm");
    }

    private void changeLanguage(final DialogFragment dialog, final String language) {
        showLoading();
        SettingsRequests.updateLanguage(language, new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value, boolean isRequestFinish) {
                // The locale is set before the home screen starts, so the reopened home screen
                // inflates in the new language.
                ViewUtils.setAppLocale(SettingsActivity.this, language);
                dialog.dismiss();
                hideLoading();
                currentLanguage = language;
                Intent i = new Intent(SettingsActivity.this,
                        IntentUtils.getHomeActivityClass(SettingsActivity.this));
                // CLEAR_TOP removes this settings screen and any others above an existing home
                // screen in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            @Override
            public void onFailure(String error) {
                hideLoading();
                // On failure the list dialog stays open, so another language can be picked.
                Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void refreshProfileHeader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions avatarOptions = ViewUtils.getFadeDisplayOptions();
        nameView.setText(user.getName());
        avatarView.setAvatar(user);
        // setAvatar draws first, and only http or https avatar values are then loaded over it.
        if (URLUtil.isNetworkUrl(user.getAvatar())) {
            imageLoader.displayImage(user.getAvatar(), avatarView, avatarOptions);
        }
    }

    private void refreshSmsSwitch() {
        NotificationSettings.SettingDetails details
            = notificationSettings.getSettingDetails("receiving_notifications");
        // Without a phone the switch stays off, whatever the fetched settings say.
        smsSwitchView.setSwitchState(hasPhone && details.isSmsEnabled());
    }

    private void saveNotificationSettings() {
        showLoading();
        // Sends the whole settings object; the shared callback below handles every save.
        SettingsRequests.updateNotificationSettings(notificationSettings, notificationSettingsCallback);
    }

    /**
     * Shared by every save. Success only hides the loading indicator and keeps the locally edited
     * object as it is.
     */
    private final RequestCallback<NotificationSettings> notificationSettingsCallback
        = new RequestCallback<NotificationSettings>() {
        @Override
        public void onSuccess(NotificationSettings value, boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
        }

        @Override
        public void onFailure(String error) {
            hideLoading();
            showErrorDialog(null, error, false);
        }
    };
}
