/*
 * Shows a wearable's live vitals (temperature, heart rate, steps, time) during a video call and
 * lets the user drill into a daily chart for one metric. The host VideoCallActivity pushes
 * connection state, band data and sharing state in through the public methods; onVitalReceived
 * takes sampled vitals through VitalListener. Tapping a metric tile calls showMetric, which swaps
 * the grid for the detail view and either reuses cached HealthDurationData or fetches it.
 * displayChart then fills the chart and the summary text. Patients see pairing and share-to-doctor
 * controls, while providers get a vibration playback of the received beat pattern instead.
 */
package com.velnevio.ringmd.screens.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.api.RequestCallback;
import app.api.SettingsRequests;
import app.api.VitalRequests;
import app.cache.AppCache;
import app.device.WearableDeviceHelper;
import app.listener.VitalListener;
import app.ring.vital.ActivityRecord;
import app.ring.vital.SampleHistory;
import app.util.NumberUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.HealthColumnChartView;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingOptionsView;
import com.velnevio.ringmd.customview.VideoAnimationView;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.datamodel.model.wearable.HealthDurationData;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.device.AvailableDevicesActivity;
import com.velnevio.ringmd.screens.device.BandSettingActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoCallHealthFragment extends BaseFragment implements View.OnClickListener,
        VitalListener {

    /**
     * Read from SessionManager in onCreate; Patient/Provider checks on it decide which controls
     * appear and which fetch path showMetric uses.
     */
    private User mUser;
    private String mConversationId;
    private WearableDeviceManager mDeviceManager;
    /**
     * Bottom-section backgrounds: gray for the provider/grid layout, white for the patient share
     * layout and the detail view.
     */
    private int mGrayColor, mWhiteColor;
    /**
     * Only obtained for providers in onViewCreated; mVibrationTouchListener uses it.
     */
    private Vibrator mVibrator;
    private String mTemperatureUnit;
    /**
     * Starts false, matching the Celsius unit set in onCreate, so refreshUnits only redraws when
     * the resolved unit differs from this.
     */
    private boolean mUseFahrenheit;
    /**
     * Created lazily on the first full-window sample and reused afterwards; onDestroy dismisses
     * it.
     */
    private PopupWindow mWarningWindow;
    /**
     * Most recent sample accepted by onVitalReceived; used again when the temperature unit changes
     * and when the view is rebuilt.
     */
    private SampleHistory mLatestVitals;
    private VideoAnimationView heartRateAnimation;
    /**
     * mAutoShowData stays true until setDataShared(true) clears it, and nothing sets it back.
     * mDataShared remembers the last shared state so onCreateView can restore the toggle
     * (selection 0 = shared, 1 = not shared).
     */
    private boolean mAutoShowData = true, mDataShared = false;

    private View rootView, bottomSection, heartContainer, temperatureContainer,
            stepsContainer, callGrid, detailView;
    private ImageView connectionImage, backButton;
    private TextView pairSettingText, infoText, statusText, temperatureText, temperatureUnitText, heartRateText,
            stepsText, hourText, minutesText,turnOnConfigText;
    private ProgressBar progressBar;


    private RingOptionsView mShareOptions;
    private HealthColumnChartView mChartView;

    /**
     * Metric shown in the detail view, as set by onClick: 1 heart rate, 2 temperature, 3 steps.
     */
    private short mSelectedMetric;
    private VideoCallActivity mActivity;
    /**
     * Last chart data received; showMetric reuses it when its average heart rate is above 0, and
     * refreshUnits redraws it after a unit change.
     */
    private HealthDurationData mHealthData;

    /**
     * Shared by both fetch paths in showMetric; a success caches the data and draws it, and a
     * failure shows a toast only while the fragment is still showing.
     */
    private RequestCallback<HealthDurationData> mHealthDataCallback = new RequestCallback<HealthDurationData>() {

        @Override
        public void onSuccess(HealthDurationData healthDurationData, boolean isRequestFinish) {
            mHealthData = healthDurationData;
            displayChart(healthDurationData);
        }

        @Override
        public void onFailure(String errorMessage) {
            if (stillShowing()) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a VideoCallActivity, or this cast throws ClassCastException.
        mActivity = (VideoCallActivity) getActivity();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.heart_container:
                showMetric((short) 1);
                break;

            case R.id.steps_container:
                showMetric((short) 3);
                break;

            case R.id.pair_setting_txt:
                // A paired device opens its settings screen; otherwise the device list opens for a
                // result with request code 90.
                if (mDeviceManager.getPairedDevice() != null){
                    Intent intent = new Intent(getActivity(), BandSettingActivity.class);
                    intent.putExtra("keep_state",true);
                    ((VideoCallActivity)getActivity()).setIgnoreNextStop(true);
                    startActivity(intent);
                } else {
                    startActivityForResult(new Intent(getActivity(), AvailableDevicesActivity.class), 90);
                }
                break;



            case R.id.temperature_container:
                showMetric((short) 2);
                break;

            case R.id.health_data_close:
                mActivity.showHealthDataFragment();
                break;

            case R.id.turn_on_config:
                if (mActivity != null) {
                    mActivity.enableBluetooth();
                }
                break;

            // Leaves the detail view and restores the grid; the bottom section is set back to the
            // layout that suits the user's role.
            case R.id.health_data_back:
                callGrid.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                if (Patient.isPatient(mUser)) {
                    mShareOptions.setVisibility(View.VISIBLE);
                    bottomSection.setBackgroundColor(mWhiteColor);
                    infoText.setText(R.string.share_data_to_doctor);
                } else {
                    bottomSection.setBackgroundColor(mGrayColor);
                    mShareOptions.setVisibility(View.GONE);
                    infoText.setText(R.string.tap_for_more_info);
                }
                break;
        }
    }

    /**
     * Index 0 means shared. While mAutoShowData is still true, choosing index 0 goes through
     * onSwitchedOn, which only asks the host if it is active. Any other case reports the choice
     * straight to the host, so index 1 sends false.
     */
    private RingOptionsView.OnSwitchListener switchListener = new RingOptionsView.OnSwitchListener() {

        @Override
        public void onSwitch(int index) {
            if (index == 0 && mAutoShowData) {
                onSwitchedOn();

            } else if (mActivity != null) {
                mActivity.setHealthShareAllowed(index == 0);
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, as newInstance sets them, or getArguments() returns null
        // here.
        mConversationId = getArguments().getString("X_CONVERSATION_ID");
        FragmentActivity activity = getActivity();
        mUser = SessionManager.getInstance(activity).getUser();
        // Celsius is the starting unit; onResume may switch it.
        mTemperatureUnit = getString(R.string.health_unit_temperature_c);
        mDeviceManager = WearableDeviceManager.getInstance(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.video_call_health_container, container, false);

        callGrid = rootView.findViewById(R.id.health_call_grid);
        bottomSection= rootView.findViewById(R.id.health_data_bottom);
        heartContainer = rootView.findViewById(R.id.heart_container);
        temperatureContainer = rootView.findViewById(R.id.temperature_container);
        stepsContainer = rootView.findViewById(R.id.steps_container);
        View sleepContainer = rootView.findViewById(R.id.sleep_container);
        // The sleep tile is in the shared layout but is always hidden in this fragment.
        sleepContainer.setVisibility(View.GONE);

        connectionImage = (ImageView) rootView.findViewById(R.id.connection_img);
        pairSettingText = (TextView) rootView.findViewById(R.id.pair_setting_txt);
        mShareOptions = (RingOptionsView) rootView.findViewById(R.id.health_data_share);
        // Restores the last value passed to setDataShared, because that method may run before this
        // view exists.
        mShareOptions.setSelection(mDataShared ? 0 : 1);
        mShareOptions.setOnSwitchListener(switchListener);

        backButton = (ImageView) rootView.findViewById(R.id.health_data_back);
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.health_data_close);

        heartRateAnimation = (VideoAnimationView) rootView.findViewById(R.id.heart_rate_img);
        heartRateAnimation.setImageResourceId(R.drawable.ic_call_data_heartrate);
        heartRateAnimation.setLooping(true);

        detailView = rootView.findViewById(R.id.health_call_detail);
        mChartView = (HealthColumnChartView) detailView.findViewById(R.id.chart_view);
        // Metric tiles are not clickable yet; onViewCreated calls enableClicks(true) to wire them.
        mChartView.setViewingDuration(0);
        progressBar = (ProgressBar) detailView.findViewById(R.id.progressBar);

        closeButton.setImageDrawable(new RingIconDrawable(getActivity())
                .setIcon(2)
                .setIconColor(Color.BLACK));

        infoText = (TextView) rootView.findViewById(R.id.health_data_info);
        statusText = (TextView) rootView.findViewById(R.id.status_txt);
        turnOnConfigText = (TextView) rootView.findViewById(R.id.turn_on_config);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature_txt);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.temperature_unit_txt);
        heartRateText = (TextView) rootView.findViewById(R.id.heart_rate_txt);
        stepsText = (TextView) rootView.findViewById(R.id.steps_txt);
        hourText = (TextView) rootView.findViewById(R.id.hour_txt);
        minutesText = (TextView) rootView.findViewById(R.id.minutes_txt);

        mGrayColor = ResourceHelper.getColorCompat(getResources(), R.color.bgr_gray);
        mWhiteColor = ResourceHelper.getColorCompat(getResources(), android.R.color.white);

        pairSettingText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        turnOnConfigText.setOnClickListener(this);
        // Only patients ask the host to prepare the health panel, and only when attached to a
        // VideoCallActivity.
        if (Patient.isPatient(mUser) && mActivity != null) {
            mActivity.prepareHealthPanel();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a still-showing popup so it does not outlive the fragment's window.
        if (mWarningWindow != null && mWarningWindow.isShowing()) {
            mWarningWindow.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a unit changed in another screen (such as band settings) is
        // picked up when the user returns.
        refreshUnits();
    }

    private void refreshUnits() {
        // Fahrenheit is chosen when this cached value is non-empty and is not "c" in any letter
        // case. An empty or null value, or "C", keeps Celsius.
        String unit = AppCache.getInstance(getActivity()).getRefreshToken();
        boolean isFahrenheit = !TextUtils.isEmpty(unit) && !unit.equalsIgnoreCase("c");
        // Nothing is redrawn unless the resolved unit changed. Both the tiles and an existing
        // chart summary are then rebuilt with the new unit.
        if (mUseFahrenheit != isFahrenheit) { // unit was changed
            mUseFahrenheit = isFahrenheit;
            mTemperatureUnit = mUseFahrenheit ? getString(R.string.health_unit_temperature_f) :
                    getString(R.string.health_unit_temperature_c);
            temperatureUnitText.setText(mTemperatureUnit);
            if (mLatestVitals != null) {
                WearableDeviceHelper.populateVitalViews(getActivity(), mLatestVitals,
                        temperatureText, heartRateText, stepsText, hourText, minutesText);
            }
            if (mHealthData != null) {
                displayChart(mHealthData);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Providers lose every pairing and sharing control and keep only the readings. Patients
        // see the share controls only when their health profile is present.
        if (Provider.isProvider(mUser)) {
            infoText.setVisibility(View.GONE);
            pairSettingText.setVisibility(View.GONE);
            mShareOptions.setVisibility(View.GONE);
            connectionImage.setVisibility(View.GONE);
            bottomSection.setBackgroundColor(mGrayColor);
            mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        } else  if (Patient.isPatient(mUser)) {

            boolean hasHealthProfile = ((Patient) mUser).getHealthProfile() != null;
            if (hasHealthProfile) {
                infoText.setText(R.string.share_data_to_doctor);
                mShareOptions.setVisibility(View.VISIBLE);
                pairSettingText.setVisibility(View.VISIBLE);
                bottomSection.setBackgroundColor(mWhiteColor);
            }
        }

        temperatureUnitText.setText(mTemperatureUnit);
        WearableDeviceHelper.populateVitalViews(getActivity(), mLatestVitals, temperatureText,
                heartRateText, stepsText, hourText, minutesText);
        // Metric tiles become clickable only after the roles have adjusted the layout.
        enableClicks(true);
    }

    /**
     * Has no effect unless the host is attached and reports itself active.
     */
    public void onSwitchedOn() {
        if (mActivity != null && mActivity.isActive()) {
            mActivity.allowHealthShare();
        }
    }

    /**
     * State 0 shows the failure text, 1 the connecting text and 2 the connected text. For state 0,
     * the button reads "pair" with no icon when nothing is paired, and "settings" with the
     * disconnected icon otherwise. Other values change nothing.
     */
    public void updateConnectionState(int state) {
        switch (state) {
            case 0:
                if (mDeviceManager.getPairedDevice() == null) {
                    connectionImage.setVisibility(View.GONE);
                    pairSettingText.setText(R.string.pair);
                } else {
                    connectionImage.setVisibility(View.VISIBLE);
                    connectionImage.setImageResource(R.drawable.ic_device_disconnected);
                    pairSettingText.setText(R.string.drawer_settings);

                }
                pairSettingText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.connecting_device_failed);
                break;
            case 1:
                connectionImage.setVisibility(View.VISIBLE);
                connectionImage.setImageResource(R.drawable.ic_device_disconnected);
                pairSettingText.setVisibility(View.VISIBLE);
                pairSettingText.setText(R.string.drawer_settings);
                statusText.setText(R.string.connecting_device);

                break;
            case 2:
                connectionImage.setVisibility(View.VISIBLE);
                connectionImage.setImageResource(R.drawable.ic_device_connected);
                pairSettingText.setVisibility(View.VISIBLE);
                pairSettingText.setText(R.string.drawer_settings);
                statusText.setText(R.string.connected_device);

                break;
        }
    }

    /**
     * The conversation id is read back in onCreate and sent with provider fetches.
     */
    public static VideoCallHealthFragment newInstance(User user, String conversationId) {
        VideoCallHealthFragment fragment = new VideoCallHealthFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("X_USER", user);
        bundle.putString("X_CONVERSATION_ID", conversationId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null record leaves the status text alone but still goes through displayVitals.
     * skipChart=true keeps chart-derived heart and temperature text unchanged.
     */
    public void onBandData(ActivityRecord data) {
        if (data != null) {
            statusText.setText(R.string.data_from_band);
            turnOnConfigText.setVisibility(View.GONE);
        }
        displayVitals(data);
        updateDetailText(data,true);
    }

    public void setDataShared(boolean isShared) {
        // Once a shared state of true arrives, mAutoShowData stays false. For example, true then
        // false leaves it false, so later toggles report straight to the host.
        mAutoShowData &= !isShared;
        // The toggle may not exist before onCreateView; mDataShared carries the value across.
        if (mShareOptions != null) {
            mShareOptions.setSelection(isShared ? 0 : 1);
        }
        mDataShared = isShared;
    }

    public void displayVitals(ActivityRecord data) {
        WearableDeviceHelper.populateVitalViews(getActivity(), data, temperatureText, heartRateText,
                stepsText, hourText, minutesText);
    }

    /**
     * The connection icon is set INVISIBLE in all five branches. The button only shows when the
     * device can be managed and scanned, and then either a scan is running or a device is already
     * paired. Its text is "settings" when paired and "pair" when not.
     */
    public void updateConnectionButtons(boolean canManageDevice, boolean canScan, boolean isScanning) {
        boolean isPaired = mDeviceManager.getPairedDevice() != null;

        if (!canManageDevice) {

            connectionImage.setVisibility(View.INVISIBLE);
            pairSettingText.setVisibility(View.GONE);
        } else {

            if (!canScan) {
                connectionImage.setVisibility(View.INVISIBLE);
                pairSettingText.setVisibility(View.GONE);
            } else {
                if (!isScanning) {

                    connectionImage.setVisibility(View.INVISIBLE);
                    pairSettingText.setVisibility(isPaired ? View.VISIBLE : View.GONE);
                    pairSettingText.setText(isPaired ? R.string.drawer_settings : R.string.pair);

                } else {

                    if (!isPaired) {
                        connectionImage.setVisibility(View.INVISIBLE);
                        pairSettingText.setVisibility(View.VISIBLE);
                        pairSettingText.setText(R.string.pair);
                    } else {
                        connectionImage.setVisibility(View.INVISIBLE);
                        pairSettingText.setVisibility(View.VISIBLE);
                        pairSettingText.setText(R.string.drawer_settings);
                    }

                }
            }
        }
    }

    /**
     * Does nothing for null data, or while the detail view is hidden. With skipChart true, the
     * heart rate and temperature cases stop early, so chart averages are not replaced by live
     * readings. Steps are always updated.
     */
    public void updateDetailText(ActivityRecord data,boolean skipChart) {
        if (data == null) {
            return;
        }
        infoText.setVisibility(View.VISIBLE);
        if (detailView.getVisibility() == View.VISIBLE) {
            switch (mSelectedMetric) {
                case 1:
                    if(skipChart){
                        break;
                    }
                    mChartView.setViewingMode(0);
                    int heartRate = data.getHeartRate();
                    // A heart rate of 0 or below shows as unavailable. For example, 72 gives "72".
                    infoText.setText(String.format(getString(R.string.average_heart_rate), heartRate > 0 ?
                            String.valueOf(heartRate) : getString(R.string.value_unavailable)));
                    break;

                case 2:
                    if(skipChart){
                        break;
                    }
                    mChartView.setViewingMode(1);
                    // The value is treated as Celsius and converted when Fahrenheit is selected. A
                    // stored value of 0 or below shows as unavailable.
                    float temp = data.getEnergy();
                    if (mUseFahrenheit) {
                        temp = NumberUtils.celsiusToFahrenheit(temp);
                    }

                    infoText.setText(String.format(getString(R.string.average_temperature),
                            data.getEnergy() > 0 ? String.format(Locale.US, "%.1f", temp) :
                                    getString(R.string.value_unavailable), mTemperatureUnit));
                    break;

                case 3:
                    mChartView.setViewingMode(2);
                    int steps = data.getSteps();
                    infoText.setText(String.format(getString(R.string.steps_covered_today),
                            steps >= 0 ? String.valueOf(steps) : getString(R.string.value_unavailable)));
                    break;
            }
        }
    }

    /**
     * Switches to the detail layout with a spinner until the chart data is drawn.
     */
    private void showMetric(short metric) {
        mSelectedMetric = metric;

        mShareOptions.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        callGrid.setVisibility(View.GONE);
        bottomSection.setBackgroundColor(mWhiteColor);
        detailView.setVisibility(View.VISIBLE);
        mChartView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Midnight today, measured on the reliable clock. Milliseconds are not cleared, but the
        // conversion to seconds drops them. For example, 14:35:20.450 becomes 00:00:00 of the same
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SettingsRequests.getReliableTime().getTimeNow());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int startTime = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
        // The cached data is reused only when its average heart rate is positive; otherwise the
        // data is fetched again.
        if(mHealthData!=null && mHealthData.getAverageHeartRate()>0){
            displayChart(mHealthData);
        } else {
            // Providers fetch the patient's data for this conversation; everyone else uses the
            // fallback request without a conversation id.
            if (Provider.isProvider(mUser)) {
                VitalRequests.fetchHealthDuration(mConversationId, 0,
                        startTime, mHealthDataCallback);
            } else {
                VitalRequests.fetchHealthDurationWithFallback(0,
                        startTime, mHealthDataCallback);
            }
        }
    }

    /**
     * View.post runs the update on the UI thread, after any pending layout of the chart.
     */
    private void displayChart(final HealthDurationData healthDurationData) {
        if (mChartView != null) {
            mChartView.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    mChartView.setData(healthDurationData);
                    mChartView.setVisibility(View.VISIBLE);
                    // Wraps the averages in an ActivityRecord so updateDetailText can show them.
                    // Temperature goes into the energy field, which is the field updateDetailText
                    // reads for temperature.
                    ActivityRecord record = new ActivityRecord();
                    record.setHeartRate(healthDurationData.getAverageHeartRate());
                    record.setEnergy(healthDurationData.getAverageTemperature());
                    record.setSteps(healthDurationData.getTotalSteps());
                    updateDetailText(record,false);
                }
            });
        }
    }

    /**
     * Disabling clicks while the detail view is open also triggers the back button. That runs the
     * health_data_back case, so the grid comes back and no unreachable detail view remains.
     */
    public void enableClicks(boolean isEnabled) {
        temperatureContainer.setOnClickListener(isEnabled ? this : null);
        stepsContainer.setOnClickListener(isEnabled ? this : null);
        heartContainer.setOnClickListener(isEnabled ? this : null);
        if (!isEnabled && backButton.getVisibility() == View.VISIBLE) {
            backButton.callOnClick();
        }
    }

    @Override
    public void onVitalReceived(SampleHistory data) {
        // ignore data whose baseline is below the one already shown
        if (mLatestVitals != null && data.getBaseline() != 0 && mLatestVitals.getBaseline() > data.getBaseline()) {
            return;
        }
        mLatestVitals = data;
        if (stillShowing()) {
            final SampleHistory vitals = data;
            WearableDeviceHelper.populateVitalViews(getActivity(), vitals, temperatureText, heartRateText,
                    stepsText, hourText, minutesText);
            infoText.setText(R.string.tap_for_more_info);
            infoText.setVisibility(View.VISIBLE);
            updateDetailText(vitals,true);
            // A negative heart rate shows the animation and removes the touch playback.
            if (vitals.getHeartRate() < 0) {
                heartRateAnimation.setShowVideo(true);
                heartRateAnimation.setOnTouchListener(null);
            } else if (vitals.hasFullWindow()) {
                if (!heartRateAnimation.isShowVideo()) {
                    heartRateAnimation.setShowVideo(true);
                    if (rootView != null && stillShowing()) {
                        if (mWarningWindow == null) {
                            // Inflated against rootView only for layout params (attach=false),
                            // then shown as a dropdown 10dp below the device image.
                            View warningView = LayoutInflater.from(getActivity()).inflate(R.layout
                                    .warning_window, (ViewGroup) rootView, false);
                            mWarningWindow = new PopupWindow(warningView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            ImageView closeButton = (ImageView) warningView.findViewById(R.id.btn_close);
                            closeButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    mWarningWindow.dismiss();
                                }
                            });

                            // A non-null background lets the focusable popup close on an outside
                            // touch or back press; elevation is only supported from Lollipop.
                            mWarningWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mWarningWindow.setElevation(getResources().getDimensionPixelSize(R.dimen.dlg_elevation));
                            }
                            ((TextView) mWarningWindow.getContentView().findViewById(R.id.message))
                                    .setText(R.string.rr_interval_hint);
                        }

                        View deviceImg = rootView.findViewById(R.id.device_img);
                        mWarningWindow.showAsDropDown(deviceImg, 0, ViewUtils.dpToPx(getActivity(), 10.0F));
                    }
                }
                // The beat series is stored in the view's tag and read by mVibrationTouchListener
                // when the view is pressed.
                long[] beats = vitals.getSeriesPoints();
                heartRateAnimation.setTag(beats);
                heartRateAnimation.setOnTouchListener(mVibrationTouchListener);
            } else {

                // Any other non-negative reading without a full window turns the animation off and
                // removes the touch playback.
                heartRateAnimation.setShowVideo(false);
                heartRateAnimation.setOnTouchListener(null);
            }
        }
    }

    /**
     * Plays the stored pattern while the heart image is held, and stops it on release or cancel.
     */
    private View.OnTouchListener mVibrationTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int act = event.getAction();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true only when a pattern exists makes this view receive the rest
                    // of the gesture. Without a pattern, false is returned and UP/CANCEL do not
                    // reach this listener.
                    long[] beats = (long[]) view.getTag();
                    if (beats != null) {
                        // Stops parents such as scrolling containers from taking the gesture while
                        // the pattern plays.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        // A repeat index of -1 plays the pattern once, without looping.
                        mVibrator.vibrate(beats, -1);
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    mVibrator.cancel();
                    break;
            }

            return false;
        }
    };
}
