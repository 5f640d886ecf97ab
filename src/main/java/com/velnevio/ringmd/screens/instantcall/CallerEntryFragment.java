/*
 * Builds the caller's entry screen for an instant call. It shows the operating hours from the API
 * information, an underlined contact-support link, and a next button whose label and enabled state
 * depend on whether instant calls are available. A click on support opens the support chat. A
 * click on next checks the cached location against the instant-call countries, then either shows
 * an error dialog or asks the host activity for screen 2. Clicks rely on onAttach having already
 * stored the host as an InstantCallCallerActivity.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.cache.AppCache;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;

public class CallerEntryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach by casting the context, so attaching this fragment to any other activity
     * type throws ClassCastException.
     */
    private InstantCallCallerActivity activity;

    public static CallerEntryFragment newInstance() {
        return new CallerEntryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instant_call_caller_entry, container, false);

        view.findViewById(R.id.support_container).setOnClickListener(this);

        // The hours text is replaced only when the API value is non-empty; otherwise the layout's
        // own text stays.
        if (!TextUtils.isEmpty(RingApplication.getApiInformation().operating_hours)) {
            ((TextView) view.findViewById(R.id.operating_hours_txt)).setText(RingApplication.getApiInformation().operating_hours);
        }

        TextView supportUs = (TextView) view.findViewById(R.id.support_txt);
        SpannableString s = new SpannableString(ResourceHelper.getCleanString(getResources(), R.string.contact_support));
        // The underline runs from 0 to the full length, so the whole support string is underlined.
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        supportUs.setText(s);

        Button nextButton = (Button) view.findViewById(R.id.btn_next);
        // In the unavailable branch no listener is set, so the button is both disabled and has no
        // click handler.
        if (BaseActivity.isInstantCallAvailable()) {
            nextButton.setText(R.string.call_a_doctor);
            nextButton.setEnabled(true);
            nextButton.setOnClickListener(this);
        } else {
            nextButton.setText(R.string.coming_soon);
            nextButton.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 65 is handled here; other codes go to super. A non-OK result, or a
        // user who is a patient, leaves this screen as it is.
        if(requestCode == 65) {
            if (resultCode == Activity.RESULT_OK) {
                Activity activity = getActivity();
                User user = SessionManager.getInstance(activity).getUser();
                // Non-patients are sent to the home activity class that IntentUtils picks, and the
                // host activity is finished so back does not return here.
                if (!Patient.isPatient(user)) {
                    // not a patient - go to the home screen
                    Intent mainIntent = new Intent(activity, IntentUtils.getHomeActivityClass(activity));
                    startActivity(mainIntent);

                    activity.finish();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (InstantCallCallerActivity) context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.support_container:
                AnalyticsTracker.logButtonClick("Support chat bubble", getScreenName());
                IntentUtils.openSupportChat(activity);
                break;

            case R.id.btn_next:
                AnalyticsTracker.logButtonClick("Next", getScreenName());
                AppCache appCache = AppCache.getInstance(activity);
                // The location is checked at click time, not when the view is built, so a location
                // cached after the screen opened is used.
                if (!ApiInformation.isInstantCallCountry(appCache.getLocation())) {
                    activity.showErrorDialog(null, activity.getString(R.string.only_for), false);
                } else {
                    // Hands the flow to the host activity's screen 2.
                    activity.showScreen(2);
                }
                break;
        }
    }

    @Override
    protected boolean shouldTrackPageView() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Instant call home page";
    }
}
