/*
 * Shows a ring's health readings in one chart and a row of summary tiles for heart rate,
 * temperature, steps and sleep, and lets the user switch the chart between those four modes and
 * between day, week, month and year periods. On create it syncs the time, falling back to the
 * device clock, and loadHealthData then fetches chart data, latest vitals and sleep records
 * starting from local midnight. Mode changes come from tile clicks through showMode, and period
 * changes come from the tabs and from the chart's onDurationChanged callback; both paths may issue
 * new requests. Each request batch sets pendingRequests, and each callback calls
 * finishPendingRequest so the cancelable loading view hides once the count reaches zero.
 */
package com.velnevio.ringmd.screens.device;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.RequestCallback;
import app.api.SettingsRequests;
import app.api.VitalRequests;
import app.device.WearableDeviceHelper;
import app.util.NumberUtils;
import app.util.ResourceHelper;

import com.google.android.material.tabs.TabLayout;
import com.velnevio.ringmd.customview.HealthColumnChartView;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.VideoAnimationView;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.wearable.HealthDurationData;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.ring.vital.ActivityRecord;
import app.ring.vital.StatusTime;

public class HealthActivity extends BaseActivity implements View.OnClickListener,
        HealthColumnChartView.OnDurationChangedListener, TabLayout.OnTabSelectedListener {
    /**
     * Period shown by the chart, in the tab order set in onCreate: 0 day, 1 week, 2 month, 3 year.
     * It starts at 0 and is changed by onTabSelected and onDurationChanged.
     */
    private int durationType;

    /**
     * Start of the viewed period in epoch seconds. It is set to local midnight by loadHealthData
     * and later replaced by the chart's callbacks.
     */
    private int durationTimestamp;

    /**
     * Copied from the last HealthDurationData result. When true, a period change or leaving the
     * sleep mode fetches duration data again.
     */
    private boolean simpleData;

    private TabLayout tabLayout;

    private ImageButton collapseButton;

    private HealthColumnChartView chartView;

    private View healthContainer, heartRateContainer, temperatureContainer,
            stepsContainer, sleepContainer, leftDivider, middleDivider,
            rightDivider;

    private TextView temperatureTxt, heartRateTxt, stepsTxt, hourTxt,
            minutesTxt, heartRateDescription, temperatureDescription,
            stepsDescription, sleepDescription;

    /**
     * True when the unit string read in onCreate is non-empty and not "c". It decides both the
     * conversion and the unit label.
     */
    private boolean useFahrenheit;

    private String temperatureUnit, unavailableText;

    /**
     * Set just before onDurationChanged selects a tab itself, so the following onTabSelected
     * returns early instead of pushing the same period back into the chart.
     */
    private boolean ignoreTabSelection = false;

    /**
     * Outstanding requests in the current batch. Each batch overwrites it, with 3 in
     * loadHealthData and 1 elsewhere, rather than adding to it.
     */
    private int pendingRequests;

    // hide loading when the number of pendingRequests goes to zero
    private void finishPendingRequest() {
        this.pendingRequests--;
        // The test is <= 0 rather than == 0, so calls after the count has run out still just hide
        // the loading view. For example, loadHealthData sets 3, and after the chart, vitals and
        // sleep callbacks the count reaches 0 and loading hides.
        if (this.pendingRequests <= 0) {
            this.hideLoading();
        }
    }

    /**
     * Handles daily sleep records, both from loadHealthData and from day-period requests in sleep
     * mode. A success counts toward pendingRequests only on the final response (isRequestFinish),
     * while a failure always counts.
     */
    private RequestCallback<List<StatusTime>> sleepListCallback = new RequestCallback<List<StatusTime>>() {

        @Override
        public void onSuccess(List<StatusTime> result,
                boolean isRequestFinish) {
            if (isRequestFinish) { // update network process
                finishPendingRequest();
            }

            if (result != null && !result.isEmpty()) { // only update for today
                // The first record's start is reduced to its day start and compared with today's.
                // When records for a past day arrive, the summary tiles keep today's figures while
                // the chart still gets the list.
                int todayStart = HealthDurationData
                        .getStartTimeOfDuration(
                                (int) (System.currentTimeMillis() / 1000L),
                                0);
                if (HealthDurationData.getStartTimeOfDuration(
                        result.get(0).getStartTime(), 0) == todayStart) {
                    updateSleepSummary(result);
                }
            }
            // The chart gets the list, empty or not, only while the sleep mode is active; in other
            // modes it is dropped.
            if (HealthActivity.this.currentMode == 3) {
                chartView.setViewSleep(result);
            }
        }

        @Override
        public void onFailure(String messsage) {
            finishPendingRequest();
        }
    };

    /**
     * Handles week, month and year sleep timelines. Unlike sleepListCallback, it never touches the
     * summary tiles, and it shows an error dialog on failure.
     */
    private RequestCallback<List<StatusTime>> sleepRangeCallback = new RequestCallback<List<StatusTime>>() {

        @Override
        public void onSuccess(List<StatusTime> result,
                boolean isRequestFinish) {
            if (isRequestFinish) {
                finishPendingRequest();
            }
            if (HealthActivity.this.currentMode == 3) {
                chartView.setViewSleep(result);
            }
        }

        @Override
        public void onFailure(String messsage) {
            finishPendingRequest();
            showErrorDialog(null, messsage, false);
        }
    };

	/**
	 * Value of the x_current_step extra, or -1 when it is absent. When set, it replaces the
	 * calories field of the latest vitals record before display.
	 */
	private int currentStep;

    /**
     * Receives chart data for the non-sleep modes and also refreshes simpleData, which decides
     * whether later period changes trigger refetches.
     */
    private RequestCallback<HealthDurationData> durationDataCallback = new RequestCallback<HealthDurationData>() {

        @Override
        public void onSuccess(HealthDurationData result,
                boolean isRequestFinish) {
            if (isRequestFinish) {
                finishPendingRequest();
            }

            simpleData = result.isSimpleData();
            chartView.setData(result);
        }

        @Override
        public void onFailure(String messsage) {
            finishPendingRequest();
            showErrorDialog(null, messsage, true);
        }
    };

    /**
     * -1 until the first showMode call; after that 0 is heart rate, 1 temperature, 2 steps and 3
     * sleep, matching the titles set in showMode.
     */
    private int currentMode = -1;

    /**
     * Starts true so that the single toggleCollapsed call at the end of onCreate opens the screen
     * expanded.
     */
    private boolean collapsed = true;

    @Override
    public void onClick(View v) {
        // The collapse button toggles the layout, and each tile switches the chart to its own
        // mode; showMode ignores a click on the mode already shown.
        switch (v.getId()) {
        case R.id.collapse_btn:
            toggleCollapsed();
            break;
        case R.id.heart_rate_container:
            showMode(0);
            break;
        case R.id.temperature_container:
            showMode(1);
            break;
        case R.id.steps_container:
            showMode(2);
            break;
        case R.id.sleep_container:
            showMode(3);
            break;
        }
    }

    /**
     * Toggles collapsed. Collapsed pins the chart to the bottom and hides the
     * toolbar and tiles. Expanded places the chart above the health container.
     */
    private void toggleCollapsed() {
        collapsed = !collapsed;

        collapseButton.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        toolbar.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        healthContainer.setVisibility(collapsed ? View.GONE : View.VISIBLE);

        RelativeLayout.LayoutParams chartParams = (RelativeLayout.LayoutParams) chartView
                .getLayoutParams();
        // Passing 0 as the anchor removes a rule, so each branch clears the rule the other branch
        // set; otherwise ABOVE and ALIGN_PARENT_BOTTOM would both stay on the chart.
        if (collapsed) {
            chartParams.addRule(RelativeLayout.ABOVE, 0);
            chartParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else {
            chartParams.addRule(RelativeLayout.ABOVE, R.id.health_container);
            chartParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }

        Resources res = getResources();

        // Collapsed uses a gray tab bar with a primary-colored indicator and black selected text.
        // Expanded uses the primary color with a white indicator and white text.
        tabLayout.setBackgroundColor(ResourceHelper.getColorCompat(res,
                collapsed ? R.color.bgr_gray : R.color.primary));
        tabLayout.setSelectedTabIndicatorColor(collapsed ? ResourceHelper
                .getColorCompat(res, R.color.primary) : Color.WHITE);
        tabLayout.setTabTextColors(ResourceHelper.getColorCompat(res,
                collapsed ? R.color.text_gray_secondary
                        : R.color.disable_bgr_account_kit), collapsed ? Color.BLACK
                : Color.WHITE);

        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar. Expanded mode restores the theme's colorPrimaryDark.
        if (Build.VERSION.SDK_INT >= 21) {
            if (collapsed) {
                getWindow().setStatusBarColor(Color.GRAY);
            }
            else {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorPrimaryDark,
                        typedValue, true);
                final int color = typedValue.data;
                getWindow().setStatusBarColor(color);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_activity);

        // Tabs are added in day, week, month, year order, and onTabSelected uses their positions
        // directly as durationType values.
        tabLayout = (TabLayout) findViewById(R.id.tab);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.day));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.week));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.month));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.year));
        tabLayout.addOnTabSelectedListener(this);

        collapseButton = (ImageButton) findViewById(R.id.collapse_btn);
        collapseButton.setImageDrawable(new RingIconDrawable(this)
                .setIcon(2).setIconColor(
                        Color.BLACK));

        // The chart starts on the day period and reports its own period changes back through
        // onDurationChanged.
        chartView = (HealthColumnChartView) findViewById(R.id.chart_view);
        chartView.setViewingDuration(0);
        chartView.setOnDurationChangedListener(this);

        healthContainer = findViewById(R.id.health_container);
        heartRateContainer = findViewById(R.id.heart_rate_container);
        temperatureContainer = findViewById(R.id.temperature_container);
        stepsContainer = findViewById(R.id.steps_container);
        sleepContainer = findViewById(R.id.sleep_container);
        leftDivider = findViewById(R.id.left_divider);
        middleDivider = findViewById(R.id.middle_divider);
        rightDivider = findViewById(R.id.right_divider);

        VideoAnimationView vidView = (VideoAnimationView) findViewById(R.id.heart_rate_img);
        vidView.setImageResourceId(R.drawable.heart);
        vidView = (VideoAnimationView) findViewById(R.id.temperature_img);
        vidView.setImageResourceId(R.drawable.thermometer);
        vidView = (VideoAnimationView) findViewById(R.id.steps_img);
        vidView.setImageResourceId(R.drawable.step);
        vidView = (VideoAnimationView) findViewById(R.id.sleep_img);
        vidView.setImageResourceId(R.drawable.sleep);

        heartRateTxt = (TextView) findViewById(R.id.heart_rate_txt);
        temperatureTxt = (TextView) findViewById(R.id.temperature_txt);
        stepsTxt = (TextView) findViewById(R.id.steps_txt);
        hourTxt = (TextView) findViewById(R.id.hour_txt);
        minutesTxt = (TextView) findViewById(R.id.minutes_txt);
        heartRateDescription = (TextView) findViewById(R.id.heart_rate_description);
        temperatureDescription = (TextView) findViewById(R.id.temperature_description);
        stepsDescription = (TextView) findViewById(R.id.steps_description);
        sleepDescription = (TextView) findViewById(R.id.sleep_description);

        // The starting mode comes from the x_current_health_info extra and is 0 (heart rate) when
        // the extra is absent.
        int mode = getIntent().getIntExtra(
                "x_current_health_info",
                0);
        currentStep = getIntent().getIntExtra("x_current_step", -1);
        durationType = 0;

        showMode(mode);

        unavailableText = getString(R.string.value_unavailable);

        // For the unit string, "F" selects Fahrenheit, while null, empty or "C" selects Celsius.
        String unit = callManager.getRefreshToken();
        useFahrenheit = !TextUtils.isEmpty(unit)
                && !unit.equalsIgnoreCase("c");
        temperatureUnit = useFahrenheit ? getString(R.string.health_unit_temperature_f)
                : getString(R.string.health_unit_temperature_c);
        ((TextView) findViewById(R.id.temperature_unit_txt))
                .setText(temperatureUnit);

        // Flips the initial collapsed value of true to the expanded layout and applies its colors
        // and status bar.
        toggleCollapsed();

        // Loading waits for the time sync so the day start uses the synced time; on failure the
        // device clock is used. Each path calls loadHealthData once.
        SettingsRequests.syncTime(new RequestCallback<ReliableTime>() {

            @Override
            public void onSuccess(ReliableTime result,
                    boolean isRequestFinish) {
                loadHealthData(result.getTimeNow());
            }

            @Override
            public void onFailure(String messsage) {
                loadHealthData(Calendar.getInstance().getTimeInMillis());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.health_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDurationChanged(int durationType, int timestamp) {
        // Stores the period and start reported by the chart, then selects the matching tab. Types
        // outside 0–3 select the day tab.
        this.durationType = durationType;
        this.durationTimestamp = timestamp;
        TabLayout.Tab tab = null;
        switch (durationType) {
        case 0:
            tab = tabLayout.getTabAt(0);
            break;
        case 1:
            tab = tabLayout.getTabAt(1);
            break;
        case 2:
            tab = tabLayout.getTabAt(2);
            break;
        case 3:
            tab = tabLayout.getTabAt(3);
            break;
        default:
            tab = tabLayout.getTabAt(0);
            break;
        }

        // ignoreTabSelection is set only when the tab actually changes, because selecting an
        // already selected tab does not produce the onTabSelected call that clears the flag.
        if (tab != null && !tab.isSelected()) {
            ignoreTabSelection = true;
            tab.select();
        }

        // Only simple data or the sleep mode trigger a fetch here; otherwise this callback makes
        // no request. Sleep mode uses daily records for the day period and a timeline for the
        // others, so type 2 in sleep mode calls fetchSleepTimeline(2, timestamp, ...).
        if (this.simpleData || currentMode == 3) {
            showCancelableLoading(false);
            pendingRequests = 1; // need only one network request
            if (currentMode == 3) {
                if (this.durationType == 0) {
                    VitalRequests.fetchSleepRecords(timestamp, sleepListCallback);
                }
                else {
                    VitalRequests.fetchSleepTimeline(durationType, timestamp,
                            sleepRangeCallback);
                }
            }
            else { // not sleep view
                VitalRequests.fetchHealthDurationWithFallback(durationType,
                        timestamp, durationDataCallback);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The expand menu item runs the same toggle as the collapse button.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_expand) {
            toggleCollapsed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Totals minutes across the records: type 1 adds its duration and every other type subtracts
     * it. For example, 420 minutes of type 1 and 30 of type 2 give 390, shown as 6 h 30 min. A
     * null or empty list leaves the texts unchanged.
     */
    private void updateSleepSummary(List<StatusTime> data) {
        if (data != null && !data.isEmpty()) {
            int value = 0;
            for (StatusTime st : data) {
                if (st.getType() == 1) {
                    value += st.getDurationMinutes();
                }
                else {
                    value -= st.getDurationMinutes();
                }
            }

            int hour = value / 60;
            int minute = value % 60;

            sleepDescription.setText(getString(R.string.sleep_description,
                    String.valueOf(hour), String.valueOf(minute)));
            hourTxt.setText(String.valueOf(hour));
            minutesTxt.setText(String.valueOf(minute));
        }
    }

    private void updateContainersVisibility(int currentMode) {
        // Shows all tiles and dividers, then hides the tile of the given mode and one divider. A
        // mode outside 0–3 leaves everything visible.
        heartRateContainer.setVisibility(View.VISIBLE);
        temperatureContainer.setVisibility(View.VISIBLE);
        stepsContainer.setVisibility(View.VISIBLE);
        sleepContainer.setVisibility(View.VISIBLE);

        leftDivider.setVisibility(View.VISIBLE);
        middleDivider.setVisibility(View.VISIBLE);
        rightDivider.setVisibility(View.VISIBLE);

        switch (currentMode) {
        case 0:
            heartRateContainer.setVisibility(View.GONE);
            leftDivider.setVisibility(View.GONE);
            break;
        case 1:
            temperatureContainer.setVisibility(View.GONE);
            middleDivider.setVisibility(View.GONE);
            break;
        case 2:
            stepsContainer.setVisibility(View.GONE);
            middleDivider.setVisibility(View.GONE);
            break;
        case 3:
            sleepContainer.setVisibility(View.GONE);
            rightDivider.setVisibility(View.GONE);
            break;
        }
    }

    private void showMode(int mode) {
        // currentMode is updated only at the end, so the checks below compare against the previous
        // mode.
        if (mode == currentMode) {
            return;
        }

        // A mode outside 0–3 changes no title or views but is still stored in currentMode.
        switch (mode) {
        case 0:
            setTitle(R.string.heart_rate);
            chartView.setViewingMode(0);
            updateContainersVisibility(0);
            break;
        case 1:
            setTitle(R.string.temperature);
            chartView.setViewingMode(1);
			updateContainersVisibility(1);
			break;
        case 2:
            setTitle(R.string.steps);
            chartView.setViewingMode(2);
            updateContainersVisibility(2);
            break;
        case 3:
            setTitle(R.string.sleep);
            chartView.setViewingMode(3);
            updateContainersVisibility(3);
            break;
        }

        // Leaving sleep refetches duration data only when simpleData is set. Entering sleep
        // fetches day records or a timeline, depending on durationType. Switching between
        // non-sleep modes issues no request.
        if (currentMode == 3) { // need to reload
                                // previous view
            if (simpleData) {
                showCancelableLoading(false);
                pendingRequests = 1; // only need one network request
                VitalRequests.fetchHealthDurationWithFallback(durationType,
                        durationTimestamp, durationDataCallback);
            }
        }
        else if (mode == 3) {
            showCancelableLoading(false);
            pendingRequests = 1;
            if (durationType == 0) {
                VitalRequests.fetchSleepRecords(durationTimestamp,
                        sleepListCallback);
            }
            else {
                VitalRequests.fetchSleepTimeline(durationType,
                        durationTimestamp, sleepRangeCallback);
            }
        }

        currentMode = mode;
    }

    private void loadHealthData(final long timestamp) {
        // Starts a three-request batch: chart data for the current period, the latest vitals, and
        // sleep records from the day start.
        pendingRequests = 3; // duration data, latest vitals and sleep
                             // records
        showCancelableLoading(false);

        // Truncates the time to local midnight in the default time zone. Milliseconds are left in
        // place but dropped by the seconds conversion, so 14:35:20.500 becomes 00:00:00.500 and
        // then whole seconds at midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        durationTimestamp = (int) TimeUnit.MILLISECONDS.toSeconds(cal
                .getTimeInMillis());

        VitalRequests.fetchHealthDurationWithFallback(durationType,
                durationTimestamp, durationDataCallback);

        // most recent health vitals
        VitalRequests.fetchLatestVitals(new RequestCallback<ActivityRecord>() {

            @Override
            public void onSuccess(ActivityRecord result,
                    boolean isRequestFinish) {
                // Partial responses, and responses that arrive after the activity began finishing,
                // return without touching the views or the counter; only the final response
                // counts.
                if (!isRequestFinish || isFinishing()) {
                    return;
                }

                if (result != null) {
					// A passed x_current_step value overwrites the calories field, which
					// updateVitalsText then shows as steps.
					if (currentStep != -1)
						result.setCalories(currentStep);
					WearableDeviceHelper.populateVitalViews(HealthActivity.this,
                            result, temperatureTxt, heartRateTxt, stepsTxt,
                            null, null);
                    updateVitalsText(result);
                }
                finishPendingRequest();
            }

            @Override
            public void onFailure(String messsage) {
                finishPendingRequest();
                showErrorDialog(null, messsage, true);
            }
        });
        // The sleep text shows the unavailable string until sleepListCallback finds records for
        // today.
        sleepDescription.setText(getString(R.string.sleep_description,
                unavailableText, unavailableText));
        VitalRequests.fetchSleepRecords(durationTimestamp, sleepListCallback);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (ignoreTabSelection) { // selection was made from onDurationChanged
            ignoreTabSelection = false;
            return;
        }

        // Tab positions map one to one to durationType. An unknown position keeps the previous
        // value, and the chart is still told the period.
        switch (tab.getPosition()) {
        case 0:
            durationType = 0;
            break;
        case 1:
            durationType = 1;
            break;
        case 2:
            durationType = 2;
            break;
        case 3:
            durationType = 3;
            break;
        default:
            break;
        }

        chartView.setViewingDuration(durationType);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Temperature comes from getDistance, heart rate from getSteps and steps from getCalories.
     * Temperature and heart rate fall back to the unavailable text at 0 or below, but steps only
     * below 0, so 0 steps is shown. A null record fills all three texts with the unavailable text.
     */
    private void updateVitalsText(ActivityRecord activityRecord) {
        if (activityRecord != null) {
            float temp = activityRecord.getDistance();
            temp = useFahrenheit ? NumberUtils.celsiusToFahrenheit(temp) : temp;
            // The > 0 test uses the raw value before conversion. Locale.US keeps a dot as the
            // separator, so 36.64 becomes "36.6".
            String tempStr = activityRecord.getDistance() > 0 ? String.format(Locale.US, "%.1f", temp)
                    : unavailableText;
            temperatureDescription.setText(getString(
                    R.string.temperature_description, tempStr, temperatureUnit));

            int tmp = activityRecord.getSteps();
            String heartRateStr = tmp > 0 ? String.valueOf(tmp)
                    : unavailableText;
            heartRateDescription.setText(getString(
                    R.string.heart_rate_description, heartRateStr));

            tmp = activityRecord.getCalories();
            String stepStr = tmp >= 0 ? String.valueOf(tmp) : unavailableText;
            stepsDescription.setText(getString(R.string.steps_description,
                    stepStr));
        }
        else { // otherwise, no data is available
            temperatureDescription
                    .setText(getString(R.string.temperature_description,
                            unavailableText, temperatureUnit));
            heartRateDescription.setText(getString(
                    R.string.heart_rate_description, unavailableText));
            stepsDescription.setText(getString(R.string.steps_description,
                    unavailableText));
        }
    }
}
