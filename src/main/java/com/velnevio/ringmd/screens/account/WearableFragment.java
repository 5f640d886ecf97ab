/*
 * Shows the paired wearable's connection, Bluetooth, battery and vital-sign state for a patient,
 * and drives connect, sync and disconnect through a WearableDeviceHelper. The helper reports back
 * through controllerListener, whose view-touching callbacks first check stillShowing() and then
 * refresh the screen via updateConnectionState, updateBluetoothState and updateVitals. When
 * user.isRenCi() is true, connections are rationed: a full data sync runs only once 15 minutes
 * have passed since the last one, a one-minute handler timer re-runs reconnect(), and a retry
 * counter ends short connections that do not sync. Finished syncs are uploaded with VitalRequests,
 * after which today's total from fetchSleepRecords is reloaded into the hour and minute views. The
 * device is disconnected in onStop unless the settings screen was just opened.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.api.RequestCallback;
import app.api.VitalRequests;
import app.cache.AppCache;
import app.device.WearableDeviceHelper;
import app.util.Logger;
import app.util.ResourceHelper;
import app.ring.vital.ActivityRecord;
import app.ring.vital.SampleHistory;
import app.ring.vital.StatusTime;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.VideoAnimationView;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDevice;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.device.AvailableDevicesActivity;
import com.velnevio.ringmd.screens.device.BandSettingActivity;
import com.velnevio.ringmd.screens.device.HealthActivity;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearableFragment extends BaseFragment implements View.OnClickListener {

    private ImageView connectionImg, batteryImg, syncImg;
    private TextView statusTxt, statusActionBtn, pairSettingTxt, batteryTxt;
    private User user;
    private WearableDeviceHelper controller;
    private WearableDeviceManager deviceManager;
    /**
     * Bound to the looper of the thread that builds the fragment, so connectRunnable runs on that
     * thread; scheduleConnect clears every pending message on it before posting.
     */
    private Handler uiHandler = new Handler(Looper.myLooper());
    /**
     * Posted by scheduleConnect one minute ahead; it calls reconnect, which either postpones
     * itself again while a sync is running or tears the connection down.
     */
    private Runnable connectRunnable = new Runnable() {

        @Override
        public void run() {
            reconnect();
        }
    };

    /**
     * Receives every device event from the helper; the fragment passes it to the
     * WearableDeviceHelper constructor in onCreate, so all events arrive here.
     */
    private WearableDeviceHelper.StateListener controllerListener = new WearableDeviceHelper.StateListener() {
        // Counts the events still allowed on a connection that does not sync. onReady sets it to 2
        // for such connections and to Integer.MAX_VALUE for syncing ones, so in practice only the
        // short connections end through decrementRetries.
        private int retriesLeft;

        // Called on each sleep-status event and each health update with a non-negative selected
        // index; for example, with a start of 2, the second such event brings the count to 0 and
        // disconnects the device.
        private void decrementRetries() {
            retriesLeft--;
            if (retriesLeft <= 0) {
                controller.disconnectDevice(null);
            }
        }

        @Override
        public void onConnectionStatus(int message, int status) {
            if (stillShowing()) {
                updateConnectionState(message, status);
            }
        }

        @Override
        public void onReady() {
            // Without a paired device the screen shows the no-devices text and stops the sync
            // spinner; otherwise the helper is given the device with health sync switched on, and
            // the connection starts.
            if (stillShowing()) {
                WearableDevice pairedDevice = deviceManager.getPairedDevice();
                if (pairedDevice == null) {
                    updateConnectionState(R.string.no_devices_found, 0);
                    syncImg.clearAnimation();
                } else {
                    controller.setPairedDevice(pairedDevice);
                    controller.setHealthSyncEnabled(true);
                    updateConnectionState(R.string.connecting_device, 1);
                    if (user.isRenCi()) {
                        // Sync when 15 minutes has elapsed since the last time.
                        syncingData = ((System.nanoTime() - lastSyncNanos) / 1e6f) >= 15 * 60 * 1000;
                        Logger.logDebug("RingVital", "isSyncData = " + syncingData);
                        controller.connectDevice(syncingData);
                        retriesLeft = syncingData ? Integer.MAX_VALUE : 2;
                        // Arms the one-minute timer so that reconnect() later either waits for a
                        // sync that is still running or ends the connection.
                        scheduleConnect();
                    } else {
                        // Users for whom isRenCi() is false always connect with a sync and get
                        // neither the retry counter nor the timer.
                        controller.connectDevice(true);
                    }
                }
            }
        }

        @Override
        public void onConnected() {
            if (stillShowing()) {
                // Passing false shows the battery views; the rotating sync icon and the syncing
                // text then replace the connected status line set just before.
                setBatteryVisibility(false);
                startRotation();
                updateConnectionState(R.string.connected_device, 2);
                statusTxt.setText(R.string.syncing);
            }
        }

        @Override
        public void onDisconnected() {
            if (stillShowing()) {
                syncImg.clearAnimation();
                // Stops the four vital animations and blanks both the live and the average vital
                // views by passing a null history.
                heartRateImg.setShowVideo(false);
                temperatureImg.setShowVideo(false);
                stepsImg.setShowVideo(false);
                sleepImg.setShowVideo(false);
                updateConnectionState(0, 0);
                WearableDeviceHelper.populateVitalViews(getActivity(), null, liveTemperatureTxt, liveHeartRateTxt, stepsTxt, hourTxt, minutesTxt);
                WearableDeviceHelper.populateVitalViews(getActivity(), null, avgTemperatureTxt, avgHeartRateTxt, null, null, null);
                // The disconnect is logged only while the counter still holds its starting value,
                // meaning no counted event arrived on this connection; setting it to 0 afterwards
                // stops a second log for the same connection.
                if (user.isRenCi() && controller.getPairedDevice() != null && (retriesLeft == Integer.MAX_VALUE || retriesLeft == 2)) {
                    analytics.recordWearableData(controller.getPairedDevice().getMacAddress(), "connection", "DISCONNECTED");
                    retriesLeft = 0;
                }
                // Clearing the flag lets the next reconnect() disconnect at once instead of
                // postponing itself again.
                syncingData = false;
            }
        }

        @Override
        public void onProgressHealthDataSync(int progress) {
            if (stillShowing()) {
                statusTxt.setText(getString(R.string.progress_syncing, progress));
            }
        }

        @Override
        public void onSleepStatusChanged(int sleepStatus) {
            // Runs even when the view is gone, because it touches no views; it records the state
            // name against the paired device's MAC address and counts one event.
            if (user.isRenCi()) {
                String sleepStatusName = StatusTime.stateName(sleepStatus);
                analytics.recordWearableData(controller.getPairedDevice().getMacAddress(), "sleep_status", sleepStatusName);
                decrementRetries();
            }
        }

        @Override
        public void onBluetoothStateChanged(boolean hasBle, boolean supported, boolean enabled) {
            if (stillShowing()) {
                updateBluetoothState(hasBle, supported, enabled);
            }
        }

        @Override
        public void onHealthDataUpdated(SampleHistory healthHistory, boolean syncing) {
            if (stillShowing()) {
                updateVitals(healthHistory, syncing);
                // Only updates whose selected index is 0 or more are recorded under the "battery"
                // key and counted toward the retry limit.
                if (user.isRenCi() && healthHistory.getSelectedIndex() >= 0) {
                    analytics.recordWearableData(controller.getPairedDevice().getMacAddress(), "battery", String.valueOf(healthHistory.getSelectedIndex()));
                    decrementRetries();
                }
            }
        }

        @Override
        public void onUpgradeStateChanged(boolean upgrade) {
            // The dialog is offered only when an upgrade is reported, and only while the fragment
            // is showing.
            if (upgrade && stillShowing()) {
                showFirmwareUpgradeDialog();
            }
        }

        @Override
        public void onSyncFinished() {
            Logger.logDebug("RingVital", "onSynchronizationCompleted");
            // The upload starts whether or not the screen is showing; a true result reloads
            // today's totals into the hour and minute views.
            VitalRequests.syncVitalsToServer(new RequestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result, boolean isRequestFinish) {
                    if (result) {
                        loadTodayActivityTime();
                    }
                }

                @Override
                public void onFailure(String error) {
                    Logger.logDebug("ProfileFragment", "Sync Failed");
                }
            });
            if (stillShowing()) {
                syncImg.clearAnimation();
                statusTxt.setText(R.string.synced);
            }
            // These users disconnect right after a sync, and the timestamp taken here starts the
            // 15-minute window that onReady checks before asking for the next sync.
            if (user.isRenCi()) {
                controller.disconnectDevice(null);
                lastSyncNanos = System.nanoTime();
                syncingData = false;
            }
        }
    };
    /**
     * The next four views hold the looping heart, thermometer, step and sleep animations, in the
     * same order as the detail categories 0 to 3.
     */
    private VideoAnimationView heartRateImg;
    private VideoAnimationView temperatureImg;
    private VideoAnimationView stepsImg;
    private VideoAnimationView sleepImg;
    private TextView liveHeartRateTxt;
    private TextView liveTemperatureTxt;
    private TextView liveTemperatureUnitTxt;
    private TextView avgHeartRateTxt;
    private TextView avgTemperatureTxt;
    private TextView stepsTxt;
    private TextView hourTxt;
    private TextView minutesTxt;
    private int grayColor;
    private int primaryColor;
    private Animation rotateAnimation;
    /**
     * syncingData is true while a full sync is in progress and makes reconnect() wait;
     * launchingSettings lets exactly one onStop skip the disconnect.
     */
    private boolean syncingData, launchingSettings;
    /**
     * Non-null while the upgrade prompt is open, which keeps a second prompt from being built.
     */
    private BaseRingDialog firmwareDialog;
    /**
     * System.nanoTime() taken at the last finished sync; only differences of this value are used,
     * in onReady.
     */
    private long lastSyncNanos;
    /**
     * Latest live-sync health sample; openHealthDetail and the average view reuse its calories.
     */
    private ActivityRecord latestVital;
    private AppCache analytics;

    /**
     * The animation is loaded once and then reused; disconnect() sets it to null, so it is loaded
     * again on the next connection.
     */
    private void startRotation() {
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.
                    loadAnimation(getActivity(), R.anim.calling_rotate);
        }
        syncImg.startAnimation(rotateAnimation);
    }

    private void updateTemperatureUnit() {
        if (liveTemperatureUnitTxt != null) {
            // A value that is empty or "c" in any letter case picks Celsius; any other value picks
            // Fahrenheit.
            String tempUnit = analytics.getRefreshToken();
            if (TextUtils.isEmpty(tempUnit) || tempUnit.equalsIgnoreCase("c")) {
                liveTemperatureUnitTxt.setText(R.string.health_unit_temperature_c);
            } else {
                liveTemperatureUnitTxt.setText(R.string.health_unit_temperature_f);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            // Result of the available devices screen
            case 90:
                if (resultCode == BaseActivity.RESULT_OK) {
                    reconnect();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.heart_rate_container:
                openHealthDetail(0);
                break;
            case R.id.temperature_container:
                openHealthDetail(1);
                break;
            case R.id.steps_container:
                openHealthDetail(2);
                break;
            case R.id.sleep_container:
                openHealthDetail(3);
                break;
            case R.id.pair_setting_txt: {
                BaseActivity activity = (BaseActivity) getActivity();
                // With a paired device this opens the settings screen and sets launchingSettings
                // so that the coming onStop keeps the connection; without one it opens the device
                // list and waits for its result.
                if (deviceManager.getPairedDevice() != null) {
                    Intent settings = new Intent(activity,
                            BandSettingActivity.class);
                    settings.putExtra("keep_state", true);
                    launchingSettings = true;
                    startActivity(settings);
                } else {
                    startActivityForResult(new Intent(activity, AvailableDevicesActivity.class),
                            90);
                }
            }
            break;
            case R.id.status_action_btn:
                // If Bluetooth can be used, this reconnects; otherwise the helper is asked to have
                // Bluetooth turned on.
                if (controller.isBluetoothAvailable()) {
                    reconnect();
                } else {
                    controller.ensureBluetoothEnabled();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity activity = (BaseActivity) getActivity();
        // The helper and its listener exist from onCreate on, before any views are bound; the
        // listener callbacks still rely on the view fields set in onCreateView.
        controller = new WearableDeviceHelper(activity, controllerListener);
        deviceManager = WearableDeviceManager.getInstance(activity);
        analytics = AppCache.getInstance(getActivity());
        Intent extras = activity.getIntent();
        // An activity opened with "redirect_wearable" jumps straight to settings or to pairing;
        // this path does not set launchingSettings, so the next onStop still disconnects.
        if (extras.getBooleanExtra("redirect_wearable", false)) {
            if (deviceManager.getPairedDevice() != null) {
                startActivity(new Intent(activity, BandSettingActivity.class));
            } else {
                startActivityForResult(new Intent(activity, AvailableDevicesActivity.class),
                        90);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The user is read here, before the patient check below, and the listener callbacks use it
        // later.
        user = SessionManager.getInstance(((BaseActivity) getActivity())).getUser();
        View rootView = inflater.inflate(R.layout.wearable_fragment, container,
                false);
        primaryColor = ResourceHelper.getColorCompat(getResources(), R.color.primary);
        grayColor = ResourceHelper.getColorCompat(getResources(), R.color.text_light_gray);

        // Only patients get their views bound and a sync started; for other users every view field
        // stays null and the health container keeps its layout visibility.
        if(Patient.isPatient(user)) {
            ImageView deviceImg = (ImageView) rootView
                    .findViewById(R.id.device_img);
            deviceImg.setOnClickListener(this);
            connectionImg = (ImageView) rootView
                    .findViewById(R.id.connection_img);
            rootView.findViewById(R.id.sync_container).setOnClickListener(this);
            syncImg = (ImageView) rootView.findViewById(R.id.sync_img);
            statusTxt = (TextView) rootView.findViewById(R.id.status_txt);
            statusActionBtn = (TextView) rootView.findViewById(R.id.status_action_btn);
            statusActionBtn.setOnClickListener(this);
            pairSettingTxt = (TextView) rootView.findViewById(R.id.pair_setting_txt);
            pairSettingTxt.setOnClickListener(this);

            batteryImg = (ImageView) rootView.findViewById(R.id.battery_img);
            batteryTxt = (TextView) rootView.findViewById(R.id.battery_txt);

            View healthView = rootView.findViewById(R.id.health_container);
            healthView.setVisibility(View.VISIBLE);
            heartRateImg = (VideoAnimationView) healthView.findViewById(R.id.heart_rate_img);
            heartRateImg.setLooping(true);
            heartRateImg.setImageResourceId(R.drawable.heart);
            temperatureImg = (VideoAnimationView) healthView.findViewById(R.id.temperature_img);
            temperatureImg.setLooping(true);
            temperatureImg.setImageResourceId(R.drawable.thermometer);
            stepsImg = (VideoAnimationView) healthView.findViewById(R.id.steps_img);
            stepsImg.setLooping(true);
            stepsImg.setImageResourceId(R.drawable.step);
            sleepImg = (VideoAnimationView) healthView.findViewById(R.id.sleep_img);
            sleepImg.setLooping(true);
            sleepImg.setImageResourceId(R.drawable.sleep);
            liveHeartRateTxt = (TextView) healthView.findViewById(R.id.live_heart_rate_txt);
            avgHeartRateTxt = (TextView) healthView.findViewById(R.id.avg_heart_rate_txt);
            liveTemperatureTxt = (TextView) healthView.findViewById(R.id.live_temperature_txt);
            avgTemperatureTxt = (TextView) healthView.findViewById(R.id.avg_temperature_txt);
            stepsTxt = (TextView) healthView.findViewById(R.id.steps_txt);
            hourTxt = (TextView) healthView.findViewById(R.id.hour_txt);
            minutesTxt = (TextView) healthView.findViewById(R.id.minutes_txt);
            liveTemperatureUnitTxt = (TextView) healthView.findViewById(R.id.live_temperature_unit_txt);

            WearableDevice pairedDevice = deviceManager.getPairedDevice();
            if (pairedDevice != null) {
                // A sync is requested only when a device is already paired; today's totals are
                // loaded in either case.
                controller.syncDeviceData(pairedDevice.getMacAddress());
            }
            loadTodayActivityTime();
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The helper receives the location-permission result, as long as onCreate has already
        // built it.
        if (controller != null) {
            controller.onLocationPermissionResult(requestCode, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so a unit changed elsewhere is shown on return.
        updateTemperatureUnit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // launchingSettings is cleared after it has skipped one disconnect, so any later stop
        // disconnects again.
        if (!launchingSettings) {
            if (controller != null) {
                controller.disconnectDevice(null);
            }
        } else {
            launchingSettings = false;
        }
    }

    private void openHealthDetail(int category) {
        BaseActivity activity = (BaseActivity) getActivity();
        Intent detail = new Intent(activity, HealthActivity.class);
        // category comes from onClick: 0 heart rate, 1 temperature, 2 steps, 3 sleep; the calories
        // of the latest live sample go under the "x_current_step" key when a sample exists.
        detail.putExtra("x_current_health_info", category);
        if (latestVital != null) {
            detail.putExtra("x_current_step", latestVital.getCalories());
        }
        startActivity(detail);
    }

    private void loadTodayActivityTime() {
        // The Calendar is set to local midnight today; milliseconds are left as they are, but the
        // conversion to whole seconds below drops them.
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        VitalRequests.fetchSleepRecords((int) TimeUnit.MILLISECONDS.toSeconds(startCal.getTimeInMillis()), new RequestCallback<List<StatusTime>>() {
            @Override
            public void onSuccess(List<StatusTime> result, boolean isRequestFinish) {
                if (result != null && !result.isEmpty()) {
                    int minutes = 0;
                    int hours = 0;
                    // The first record seeds the total. A later record adds its length only
                    // when its end time exceeds the highest seen so far, so the first record,
                    // repeats and out-of-order records are not counted again.
                    int lastMinute = result.get(0).getEndTime();
                    int duration = result.get(0).getDurationMinutes();
                    for (StatusTime activityTime : result) {
                        if (activityTime.getEndTime() > lastMinute) {
                            lastMinute = activityTime.getEndTime();
                            duration = duration + activityTime.getDurationMinutes();
                        }
                    }
                    // Integer division splits the total minutes into whole hours, and the
                    // remainder becomes the minutes.
                    hours = duration / 60;
                    minutes = duration - (hours * 60);

                    hourTxt.setText(String.valueOf(hours));
                    minutesTxt.setText(String.valueOf(minutes));
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Removing every pending callback first leaves at most one reconnect queued, so repeated calls
     * push the next attempt back to a full 60000 ms (one minute).
     */
    private void scheduleConnect() {
        Logger.logDebug("RingVital", "scheduleConnect");
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(connectRunnable, 60000L);
    }

    /**
     * While a sync runs, the attempt is postponed by another minute; otherwise the device is
     * disconnected, and only after that completes is the Bluetooth state refreshed.
     */
    public void reconnect() {
        if (controller != null) {
            if (syncingData) {
                scheduleConnect();
            } else {
                controller.disconnectDevice(new WearableDeviceHelper.DisconnectCallback() {
                    @Override
                    public void onComplete() {
                        controller.refreshBluetoothState();
                    }
                });
            }
        }
    }

    public void showFirmwareUpgradeDialog() {
        // Skipped while a prompt is already open or a firmware update is already running; either
        // button sets the field back to null so that a later upgrade event can prompt again.
        if (firmwareDialog == null && !controller.isDfuInProgress()) {
            firmwareDialog = new BaseRingDialog();
            firmwareDialog.setStyle(1);
            firmwareDialog.setTitle(R.string.upgrade_firmware_title);
            firmwareDialog.setMessage(R.string.upgrade_firmware_msg);
            firmwareDialog.setPositiveButton(android.R.string.yes, new BaseRingDialog.ButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    controller.startFirmwareUpgrade();
                    firmwareDialog = null;
                }
            }, true);
            firmwareDialog.setNegativeButton(android.R.string.cancel, new BaseRingDialog.ButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    firmwareDialog = null;
                }
            }, true);
            firmwareDialog.showAllowingStateLoss(getChildFragmentManager(),
                    "BaseRingDialog_fw");
        }
    }

    public void disconnect() {
        if (controller != null) {
            // The helper is released, the spinner is stopped and the cached animation is dropped.
            controller.release();
            // Only a patient's page binds its views.
            if (syncImg != null) syncImg.clearAnimation();
            rotateAnimation = null;
        }
    }

    /**
     * A false argument shows the battery icon and text, and true hides them as INVISIBLE so the
     * layout keeps their space.
     */
    private void setBatteryVisibility(boolean hide) {
        batteryImg.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        batteryTxt.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateVitals(SampleHistory healthHistory, boolean syncing) {
        // Live samples during a sync fill the live views and are kept in latestVital; samples
        // outside a sync fill the average views and borrow the calories kept from the last live
        // sample.
        if (syncing) {
            latestVital = healthHistory;
            // Heart and temperature animate only for readings above zero; steps and sleep animate
            // for any live sample, and setShowVideo is called only when they are not already
            // showing.
            heartRateImg.setShowVideo(healthHistory != null && healthHistory.getHeartRate() > 0);
            temperatureImg.setShowVideo(healthHistory != null && healthHistory.getTemperature() > 0.0f);
            if (!stepsImg.isShowVideo()) {
                stepsImg.setShowVideo(true);
            }
            if (!sleepImg.isShowVideo()) {
                sleepImg.setShowVideo(true);
            }
            WearableDeviceHelper.populateVitalViews(getActivity(), healthHistory,
                    liveTemperatureTxt, liveHeartRateTxt, stepsTxt, null,
                    null);
        } else {
            if (latestVital != null) {
                healthHistory.setCalories(latestVital.getCalories());
            }
            WearableDeviceHelper.populateVitalViews(getActivity(), healthHistory,
                    avgTemperatureTxt, avgHeartRateTxt, stepsTxt, null, null);
        }

        // The battery views stay hidden whenever controller.getPairedDevice() returns null.
        if (controller.getPairedDevice() == null) {
            batteryImg.setVisibility(View.INVISIBLE);
            batteryTxt.setVisibility(View.INVISIBLE);
        } else {
            WearableDeviceHelper.bindBatteryIcon(healthHistory, batteryImg, batteryTxt);
        }
    }

    // state: 0 disconnected, 1 connecting, 2 connected
    private void updateConnectionState(int value, int state) {
        switch (state) {
            case 2:
                if (value > 0) {
                    statusTxt.setText(value);
                } else {
                    statusTxt.setText(R.string.connected_device);
                }
                statusTxt.setTextColor(primaryColor);
                statusActionBtn.setVisibility(View.GONE);
                connectionImg.setVisibility(View.VISIBLE);
                connectionImg.setImageResource(R.drawable.ic_device_connected);
                batteryImg.setVisibility(View.VISIBLE);
                batteryTxt.setVisibility(View.VISIBLE);
                syncImg.setVisibility(View.VISIBLE);
                syncImg.setImageResource(R.drawable.ic_sync_on);
                pairSettingTxt.setVisibility(View.VISIBLE);
                pairSettingTxt.setText(R.string.drawer_settings);
                break;
            case 1:
                if (value > 0) {
                    statusTxt.setText(value);
                } else {
                    statusTxt.setText(R.string.connecting_device);
                }
                statusTxt.setTextColor(grayColor);
                statusActionBtn.setVisibility(View.GONE);
                connectionImg.setVisibility(View.VISIBLE);
                connectionImg.setImageResource(R.drawable.ic_device_disconnected);
                batteryImg.setVisibility(View.INVISIBLE);
                batteryTxt.setVisibility(View.INVISIBLE);
                syncImg.setVisibility(View.VISIBLE);
                syncImg.setImageResource(R.drawable.ic_sync_off);
                pairSettingTxt.setVisibility(View.VISIBLE);
                pairSettingTxt.setText(R.string.drawer_settings);
                break;
            case 0:
                // In the disconnected state the paired device decides the layout: with none, the
                // action button and connection icon are removed and the link reads pair; with one,
                // a sync-now button is offered.
                if (deviceManager.getPairedDevice() == null) {
                    statusTxt.setText(R.string.no_devices_found);
                    statusActionBtn.setVisibility(View.GONE);
                    connectionImg.setVisibility(View.GONE);
                    pairSettingTxt.setText(R.string.pair);
                } else {
                    statusTxt.setText(value > 0 ? value : R.string.disconnected);
                    statusActionBtn.setVisibility(View.VISIBLE);
                    statusActionBtn.setText(R.string.sync_now);
                    connectionImg.setVisibility(View.VISIBLE);
                    connectionImg.setImageResource(R.drawable.ic_device_disconnected);
                    pairSettingTxt.setText(R.string.drawer_settings);
                }
                statusTxt.setTextColor(grayColor);
                batteryImg.setVisibility(View.INVISIBLE);
                batteryTxt.setVisibility(View.INVISIBLE);
                syncImg.setVisibility(View.VISIBLE);
                syncImg.setImageResource(R.drawable.ic_sync_off);
                pairSettingTxt.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order of priority: no BLE, then not supported, then Bluetooth off, then
     * paired or not; only the first failing check sets the views.
     */
    private void updateBluetoothState(boolean hasBle, boolean supported,
                                      boolean enabled) {
        WearableDevice pairedDevice = deviceManager.getPairedDevice();
        boolean hasPairedDevice = pairedDevice != null;
        if (!hasBle) {
            statusTxt.setText(R.string.bluetooth_not_supported);
            statusTxt.setTextColor(grayColor);
            statusActionBtn.setVisibility(View.GONE);
            connectionImg.setVisibility(View.INVISIBLE);
            batteryImg.setVisibility(View.INVISIBLE);
            batteryTxt.setVisibility(View.INVISIBLE);
            syncImg.setVisibility(View.GONE);
            pairSettingTxt.setVisibility(View.GONE);
        } else if (!supported) {
            statusTxt.setText(R.string.incomplete_configuration);
            statusTxt.setTextColor(grayColor);
            // Both the not-supported and the Bluetooth-off states show a turn-on button, which
            // onClick sends to ensureBluetoothEnabled because Bluetooth is not available.
            statusActionBtn.setVisibility(View.VISIBLE);
            statusActionBtn.setText(R.string.turn_on);
            connectionImg.setVisibility(View.INVISIBLE);
            batteryImg.setVisibility(View.INVISIBLE);
            batteryTxt.setVisibility(View.INVISIBLE);
            syncImg.setVisibility(View.GONE);
            pairSettingTxt.setVisibility(View.GONE);
        } else if (!enabled) {
            statusTxt.setText(R.string.bluetooth_off);
            statusTxt.setTextColor(grayColor);
            statusActionBtn.setVisibility(View.VISIBLE);
            statusActionBtn.setText(R.string.turn_on);
            connectionImg.setVisibility(View.INVISIBLE);
            batteryImg.setVisibility(View.INVISIBLE);
            batteryTxt.setVisibility(View.INVISIBLE);
            syncImg.setVisibility(View.GONE);
            pairSettingTxt.setVisibility(hasPairedDevice ? View.VISIBLE : View.GONE);
            pairSettingTxt.setText(hasPairedDevice ? R.string.drawer_settings : R.string.pair);
        } else if (hasPairedDevice) {
            // With Bluetooth ready, the status text is cleared and a paired device gets a sync-now
            // button, while an unpaired one only gets the pair link.
            statusTxt.setText(null);
            statusActionBtn.setVisibility(View.VISIBLE);
            statusActionBtn.setText(R.string.sync_now);
            connectionImg.setVisibility(View.INVISIBLE);
            batteryImg.setVisibility(View.INVISIBLE);
            batteryTxt.setVisibility(View.INVISIBLE);
            syncImg.setVisibility(View.GONE);
            pairSettingTxt.setVisibility(View.VISIBLE);
            pairSettingTxt.setText(R.string.drawer_settings);
        } else {
            statusTxt.setText(null);
            statusActionBtn.setVisibility(View.GONE);
            connectionImg.setVisibility(View.INVISIBLE);
            batteryImg.setVisibility(View.INVISIBLE);
            batteryTxt.setVisibility(View.INVISIBLE);
            syncImg.setVisibility(View.GONE);
            pairSettingTxt.setVisibility(View.VISIBLE);
            pairSettingTxt.setText(R.string.pair);
        }
    }
}
