/*
 * Manages a paired wearable from one activity. It checks Bluetooth, location permission and
 * location settings before it reports readiness, and it connects and disconnects the device on a
 * shared single background thread. It forwards device events to a StateListener on the UI thread
 * and runs firmware updates through the Nordic DFU library. Broadcast receivers for adapter and
 * location-provider changes, along with the Google API callbacks, all lead into
 * refreshBluetoothState, which decides which onBluetoothStateChanged flags or onReady to deliver.
 * Health and sleep records are held in memory until the device reports that sync is done, then
 * saved to AppCache, and syncDeviceData rebuilds the summaries from that cache.
 */
package app.device;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.api.FileUploader;
import app.api.ReferenceDataLoader;
import app.api.RequestCallback;
import app.cache.AppCache;
import app.cache.CacheDirs;
import app.util.HtmlUtils;
import app.util.Logger;
import app.util.NumberUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.velnevio.ringmd.datamodel.model.wearable.FirmwareVersion;
import com.velnevio.ringmd.datamodel.model.wearable.RingVital;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDevice;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.notification.LocalNotifier;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.device.BandSettingActivity;
import com.velnevio.ringmd.service.RingDFUService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ring.vital.ActivityRecord;
import app.ring.vital.SampleHistory;
import app.ring.vital.StatusTime;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Acts as its own callback for the Google location settings check and for the Google API client's
 * connect and suspend events. Those results go back into refreshBluetoothState or
 * ensureBluetoothEnabled. The constructor registers receivers and connects a client, so the owning
 * activity must call release when it is done.
 */
public class WearableDeviceHelper implements ResultCallback<LocationSettingsResult>, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    // Single background worker shared by all helpers for connect/disconnect work
    private static BlockingQueue<Runnable> workQueue;
    /**
     * The first constructor creates this lazily. It has one core thread and one maximum thread, so
     * tasks run one at a time in submission order. connectDevice and disconnectDevice clear
     * workQueue before submitting, so at most the newest request waits behind a running one.
     */
    private static ThreadPoolExecutor executor;
    /**
     * Guards the lazy creation of the static workQueue and executor, so helpers constructed on
     * different threads cannot each build a pool.
     */
    private static final Object executorLock = new Object();

    private BaseActivity activity;
    private StateListener listener;
    private WearableDeviceManager deviceManager;
    /**
     * The device that all connect, sync and DFU work targets. It is taken from the manager at
     * construction, replaced by setPairedDevice, and may be null.
     */
    private WearableDevice pairedDevice;
    /**
     * Stays null until refreshBluetoothState has run. Until then isBluetoothAvailable returns
     * false and ensureBluetoothEnabled reports that there is no adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Loaded from AppCache on first use by getFirmwareVersion. Once set, this class never reloads
     * it.
     */
    private FirmwareVersion firmwareVersion;
    /**
     * One dialog is reused for the preparing, download and DFU stages. It is created on the first
     * showProgress call.
     */
    private ProgressDialog progressDialog;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * Set once the location permission prompt has been shown or answered, so refreshBluetoothState
     * asks only once. ensureBluetoothEnabled clears it to allow a new prompt.
     */
    private boolean locationPermissionRequested = false;
    private boolean healthSyncEnabled = false;
    /**
     * 2 after connectDevice and 0 after disconnectDevice. A queued worker task reads it when it
     * runs and does nothing if a newer call has changed it.
     */
    private int connectionState;
    private boolean dfuInProgress = false;
    /**
     * True only after refreshBluetoothState finds the adapter usable. While it is false, any
     * connection status change aborts a running DFU.
     */
    private boolean bluetoothReady = false;
    /**
     * -1 until the device reports a step value. syncDeviceData and onStepsChanged add this value
     * to the cached sum to get calories.
     */
    private int stepOffset = -1;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds records received during a device sync until onHealthDataSyncDone saves them and
     * empties the list.
     */
    private List<ActivityRecord> pendingHealthData = new ArrayList();
    private List<StatusTime> pendingSleepData = new ArrayList();

    /**
     * If the state extra is missing, it defaults to 10 (BluetoothAdapter.STATE_OFF), so a
     * malformed broadcast is handled as Bluetooth off.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10);
            switch (state) {
                case 10:
                    refreshBluetoothState();
                    return;
                // The transitional states 11 and 13 (turning on and turning off) are ignored. Only
                // the settled off and on states trigger work.
                case 11:
                case 13:
                    return;
                // Reports all three flags as true first, so the UI reacts at once.
                // refreshBluetoothState then re-checks permission and location and may send
                // corrected flags.
                case 12:
                    onBluetoothStateChanged(true, true, true);
                    refreshBluetoothState();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Acts only when coarse location is already granted (0 is PERMISSION_GRANTED). Because of
     * that, a provider toggle can never make refreshBluetoothState open the permission prompt.
     */
    private final BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().contains("android.location.PROVIDERS_CHANGED") && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                refreshBluetoothState();
            }
        }
    };

    /**
     * Attached to the device only while health sync is enabled. Most callbacks just resend the
     * device's current SampleHistory to the listener with manual set to true.
     */
    private WearableDevice.HealthSensorListener healthSensorListener = new WearableDevice.HealthSensorListener() {
        public void onHeartRateChanged(WearableDevice device, int bpm) {
            onHealthDataUpdated(device.getHealthData(), true);
        }

        public void onRRIntervalChanged(WearableDevice device, int interval) {
            onHealthDataUpdated(device.getHealthData(), true);
        }

        // Stores the reported value in stepOffset. When health sync is on, it adds the cached sum
        // for key 3 and stores the result as calories. For example, a device value of 40 and a
        // cached sum of 500 give 540.
        public void onStepsChanged(WearableDevice device, int steps) {
            stepOffset = steps;
            if (healthSyncEnabled) {
                steps = (int) AppCache.getInstance(activity).getVitalSum((short) 3, device.getMacAddress());
                device.getHealthData().setCalories(steps + stepOffset);
            }
            onHealthDataUpdated(device.getHealthData(), true);
        }

        public void onTemperatureChanged(WearableDevice device, float celsius, float fahrenheit) {
            onHealthDataUpdated(device.getHealthData(), true);
        }

        // Records are buffered here and written to the cache only in onHealthDataSyncDone. They
        // are dropped if activity is null.
        public void onHealthDataChanged(WearableDevice device, ActivityRecord record) {
            if (activity != null) {
                pendingHealthData.add(record);
            }
        }

        public void onSleepData(WearableDevice device, StatusTime sleepData) {
            if (activity != null) {
                pendingSleepData.add(sleepData);
            }
        }

        // Posted to the UI thread, so the listener runs there no matter which thread the device
        // calls from.
        public void onSleepStatusChanged(final int status) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onSleepStatusChanged(status);
                }
            });
        }

        // Saves both buffers under the paired device's MAC and clears them so the next sync starts
        // empty. It then rebuilds the summaries and reports that sync has finished. The saves must
        // come before syncDeviceData, because syncDeviceData reads its values from the cache.
        public void onHealthDataSyncDone() {
            if (activity != null) {
                AppCache.getInstance(activity).saveVitalSummaries(pairedDevice.getMacAddress(), pendingHealthData);
                AppCache.getInstance(activity).saveVitals(pairedDevice.getMacAddress(), pendingSleepData);
                pendingHealthData.clear();
                pendingSleepData.clear();
            }
            syncDeviceData(pairedDevice.getMacAddress());
            notifySyncFinished();
        }

        public void onProgressHealthDataSync(final int percentage) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onProgressHealthDataSync(percentage);
                }
            });
        }
    };
    /**
     * connectDevice attaches this to the device and disconnectDevice detaches it.
     */
    private WearableDevice.StatusEventListener statusEventListener = new WearableDevice.StatusEventListener() {
        public void onBatteryLevelChanged(WearableDevice device, int level) {
            onHealthDataUpdated(device.getHealthData(), true);
        }

        // Besides refreshing the display, a version change starts a server lookup of the latest
        // firmware. Its success leads into checkFirmwareUpgrade.
        public void onFirmwareVersionChanged(WearableDevice device, String version) {
            onHealthDataUpdated(device.getHealthData(), true);
            fetchFirmwareVersion();
        }

        public void onConnected() {
            notifyConnected();
        }

        // Turns health sync off before telling the listener. What setHealthSyncEnabled does here
        // depends on whether the device still reports itself as connected at this moment.
        public void onDisconnected() {
            setHealthSyncEnabled(false);
            notifyDisconnected();
        }
    };

    /**
     * startDfu registers this and release unregisters it. The connecting, starting, validating and
     * progress events set dfuInProgress, while completion, abort and error clear it, dismiss the
     * dialog and show a message.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        public void onDeviceConnecting(String deviceAddress) {
            Logger.logDebug("WearableDeviceHelper", "onDeviceConnecting");
            showProgress(activity.getString(R.string.dfu_status_connecting), true, 0);
            dfuInProgress = true;
        }

        // After a successful update, it also posts a system notification and re-runs
        // refreshBluetoothState, so the listener is told again whether Bluetooth is ready.
        public void onDfuCompleted(String deviceAddress) {
            Logger.logDebug("WearableDeviceHelper", "onDfuCompleted");
            dismissProgressDialog();
            activity.showErrorDialog(null, activity.getString(R.string.dfu_success), false);
            showDfuNotification();
            refreshBluetoothState();
            dfuInProgress = false;
        }

        // Also called directly from onConnectionStatus when the connection changes while Bluetooth
        // is not ready.
        public void onDfuAborted(String deviceAddress) {
            dfuInProgress = false;
            Logger.logDebug("WearableDeviceHelper", "onDfuAborted");
            dismissProgressDialog();
            activity.showErrorDialog(null, activity.getString(R.string.download_firmware_failed_message), false);
        }

        public void onDfuProcessStarting(String deviceAddress) {
            Logger.logDebug("WearableDeviceHelper", "onDfuProcessStarting");
            showProgress(activity.getString(R.string.dfu_status_connecting), true, 0);
            dfuInProgress = true;
        }

        public void onEnablingDfuMode(String deviceAddress) {
            Logger.logDebug("WearableDeviceHelper", "onEnablingDfuMode");
        }

        public void onFirmwareValidating(String deviceAddress) {
            Logger.logDebug("WearableDeviceHelper", "onFirmwareValidating");
            dfuInProgress = true;
        }

        // Switches the shared dialog to determinate mode and shows the percentage.
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Logger.logDebug("WearableDeviceHelper", "onProgressChanged, percent = " + percent);
            showProgress(activity.getString(R.string.upgrading), false, percent);
            dfuInProgress = true;
        }

        public void onError(String deviceAddress, int error, int errorType, String message) {
            dfuInProgress = false;
            Logger.logDebug("WearableDeviceHelper", "onError");
            dismissProgressDialog();
            activity.showErrorDialog(null, activity.getString(R.string.download_firmware_failed_message), false);
        }
    };

    /**
     * Runs on the UI thread once the worker finishes a disconnect, or right away if there is no
     * paired device. It is not run if a later connectDevice changes connectionState before the
     * worker task starts.
     */
    public interface DisconnectCallback {
        void onComplete();
    }

    /**
     * This class calls every method of this interface through runOnUiThread.
     */
    public interface StateListener {
        void onBluetoothStateChanged(boolean enabled, boolean permissionGranted, boolean locationAvailable);

        void onConnected();

        /**
         * stateRes is a string resource. pairingRes is 1 while connecting and 0 when no device is
         * found or the connection fails.
         */
        void onConnectionStatus(int stateRes, int pairingRes);

        void onDisconnected();

        /**
         * manual is true for live device events and false for summaries that syncDeviceData builds
         * from the cache.
         */
        void onHealthDataUpdated(SampleHistory data, boolean manual);

        void onProgressHealthDataSync(int percentage);

        void onReady();

        void onSleepStatusChanged(int status);

        void onSyncFinished();

        void onUpgradeStateChanged(boolean outdated);
    }

    /**
     * Supplies empty bodies for every method except onBluetoothStateChanged and onReady, which
     * subclasses must still implement.
     */
    public static abstract class NoOpStateListener implements StateListener {
        public void onConnected() {
        }

        public void onDisconnected() {
        }

        public void onHealthDataUpdated(SampleHistory data, boolean manual) {
        }

        public void onSyncFinished() {
        }

        public void onConnectionStatus(int stateRes, int pairingRes) {
        }

        public void onUpgradeStateChanged(boolean outdated) {
        }

        public void onProgressHealthDataSync(final int percentage) {
        }

        public void onSleepStatusChanged(int status) {
        }
    }

    /**
     * Worker threads are created at priority 10, which is Thread.MAX_PRIORITY.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private PriorityThreadFactory() {
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(10);
            return t;
        }
    }

    /**
     * The location receiver and the Google API client exist only on API 23 and above. release uses
     * the same level check when undoing them.
     */
    public WearableDeviceHelper(BaseActivity activity, StateListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.deviceManager = WearableDeviceManager.getInstance(activity);
        this.pairedDevice = deviceManager.getPairedDevice();

        activity.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        if (Build.VERSION.SDK_INT >= 23) {
            activity.registerReceiver(locationStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
            initGoogleApi();
        }

        // The first helper creates the shared pool and later helpers reuse it.
        // allowCoreThreadTimeOut lets the only thread exit after 60 idle seconds, and the next
        // execute call starts a new one.
        synchronized (executorLock) {
            if (executor == null) {
                workQueue = new LinkedBlockingQueue();
                executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, workQueue);
                executor.allowCoreThreadTimeOut(true);
                executor.setThreadFactory(new PriorityThreadFactory());
            }
        }
    }

    /**
     * Builds the client, the high-accuracy location request (priority 100) and the settings
     * request only if each is still null, so repeat calls do no harm. connect is asynchronous, and
     * its outcome arrives later in onConnected or onConnectionSuspended.
     */
    private synchronized void initGoogleApi() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            builder.addConnectionCallbacks(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
            apiClient.connect();
        }
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(100);
        }
        if (locationSettingsRequest == null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            locationSettingsRequest = builder.build();
        }
    }

    /**
     * Reports that an upgrade is needed only for a RING_VITAL device when both its own version and
     * the cached latest version are non-empty and compareVersions(latest, device) is positive. In
     * that case it first deletes the cached zip named after the device's current version; for
     * example, version 2.0 maps to dfu_2.0.zip in the temp folder. A failed delete is only logged.
     * Every other case reports false.
     */
    private void checkFirmwareUpgrade() {
        if (pairedDevice.getType() == WearableDevice.Type.RING_VITAL && !TextUtils.isEmpty(pairedDevice.getFirmwareVersion()) && getFirmwareVersion() != null && !TextUtils.isEmpty(getFirmwareVersion().getVersion()) && HtmlUtils.compareVersions(getFirmwareVersion().getVersion(), pairedDevice.getFirmwareVersion()) > 0) {
            String oldVersionPath = CacheDirs.buildCachePath(CacheDirs.TEMP_FILES_FOLDER, String.format("dfu_%s.zip", new Object[]{pairedDevice.getFirmwareVersion()}));
            if (!TextUtils.isEmpty(oldVersionPath)) {
                File oldVersionFile = new File(oldVersionPath);
                if (oldVersionFile.exists() && !oldVersionFile.delete()) {
                    Logger.logDebug("WearableDeviceHelper", "checkAndUpgradeFirmware - failed deleting oldVersionFile");
                }
            }
            notifyUpgrading(true);
            return;
        }
        notifyUpgrading(false);
    }

    /**
     * Does nothing if the activity is finishing or the dialog is missing or hidden.
     */
    private void dismissProgressDialog() {
        if (!activity.isFinishing() && this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    private FirmwareVersion getFirmwareVersion() {
        if (this.firmwareVersion == null) {
            this.firmwareVersion = AppCache.getInstance(this.activity).getFirmwareVersion();
        }
        return this.firmwareVersion;
    }

    /**
     * onSuccess ignores its result argument, because checkFirmwareUpgrade reads the version
     * through getFirmwareVersion instead. Failures are dropped without any message.
     */
    private void fetchFirmwareVersion() {
        ReferenceDataLoader.loadFirmwareVersion(new RequestCallback<FirmwareVersion>() {
            public void onSuccess(FirmwareVersion result, boolean isRequestFinish) {
                if (!activity.isFinishing()) {
                    checkFirmwareUpgrade();
                }
            }

            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * Below API 23, location always counts as enabled. From API 23 on, only the GPS provider is
     * checked, so location from the network provider alone returns false.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return ((LocationManager) this.activity.getSystemService("location")).isProviderEnabled("gps");
    }

    /**
     * The tap opens BandSettingActivity with FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP.
     * The pending intent uses FLAG_UPDATE_CURRENT. Code 39 serves as both the request code and the
     * notification id, so a second success replaces the first notification. createChannel runs
     * before the builder is given its channel id.
     */
    private void showDfuNotification() {
        if (!activity.isFinishing()) {
            NotificationManager notifman = (NotificationManager) activity.getSystemService("notification");
            LocalNotifier.createChannel(activity);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "main_channel_id");
            builder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_color));
            builder.setSmallIcon(R.drawable.logo_white);
            builder.setContentTitle((CharSequence) activity.getString(R.string.dfu_success));
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            Intent intent = new Intent(activity, BandSettingActivity.class);
            intent.addFlags(268435456);
            intent.addFlags(536870912);
            intent.putExtra("X_CONTENT_TYPE", 39);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create((Context) activity);
            stackBuilder.addNextIntent(intent);
            builder.setContentIntent(stackBuilder.getPendingIntent(39, 134217728));
            builder.setWhen(System.currentTimeMillis());
            notifman.notify(39, builder.build());
        }
    }

    private void notifyReady() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onReady();
            }
        });
    }

    /**
     * Rebuilds the cached summaries for the paired device before the listener is told it is
     * connected.
     */
    private void notifyConnected() {
        if (this.pairedDevice != null) {
            syncDeviceData(this.pairedDevice.getMacAddress());
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onConnected();
            }
        });
    }

    private void notifyDisconnected() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onDisconnected();
            }
        });
    }

    private void notifySyncFinished() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onSyncFinished();
            }
        });
    }

    /**
     * Depends on the adapter that refreshBluetoothState stored. It also requires location to be on
     * from API 23 upward.
     */
    public boolean isBluetoothAvailable() {
        return this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled() && isLocationEnabled();
    }

    /**
     * Reconnects the Google client as soon as the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        this.apiClient.connect();
    }

    /**
     * Undoes the constructor's registrations, plus the DFU listener that startDfu registers. An
     * IllegalArgumentException, as thrown for a receiver that is not registered, is logged and
     * ends the method, so the steps after it in the try block do not run.
     */
    public void release() {
        try {
            activity.unregisterReceiver(bluetoothStateReceiver);
            if (Build.VERSION.SDK_INT >= 23) {
                activity.unregisterReceiver(locationStateReceiver);
                if (apiClient != null) {
                    apiClient.disconnect();
                    apiClient = null;
                }
            }
            DfuServiceListenerHelper.unregisterProgressListener(activity, dfuProgressListener);
        } catch (IllegalArgumentException e) {
            Logger.logDebug("WearableDeviceHelper", "failed to unregister receiver");
        }
    }

    /**
     * Takes the adapter from the system service and walks a decision tree. No adapter or no BLE
     * feature gives (false,false,false). On API 23 and above with permission granted, the adapter
     * on and GPS on, it sets bluetoothReady and calls onReady. The same case with GPS off gives
     * (true,true,false). If permission was never requested, it opens the prompt and tells the
     * listener nothing. If permission was requested and refused, it gives (true,false,false).
     */
    public void refreshBluetoothState() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService("bluetooth");
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            onBluetoothStateChanged(false, false, false);
        } else if (activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Prompts only when no request has been made yet. After a refusal, this branch
                // reports that permission is missing instead of asking again.
                if (locationPermissionRequested || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                        if (isBluetoothAvailable()) {
                            onBluetoothStateChanged(true, true, true);
                            bluetoothReady = true;
                            // The client is disconnected once everything is ready.
                            // ensureBluetoothEnabled connects it again when it needs a settings
                            // check.
                            if (apiClient != null && apiClient.isConnected()) {
                                apiClient.disconnect();
                            }
                            notifyReady();
                            return;
                        }
                        onBluetoothStateChanged(true, true, false);
                    } else {
                        onBluetoothStateChanged(true, false, false);
                    }
                } else {
                    locationPermissionRequested = true;
                    // request code 2 is handled in onLocationPermissionResult
                    activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 2);
                }
            } else if (bluetoothAdapter.isEnabled()) {
                bluetoothReady = true;
                notifyReady();
            } else {
                onBluetoothStateChanged(true, true, false);
            }
        } else {
            bluetoothReady = false;
            onBluetoothStateChanged(false, false, false);
        }
    }

    /**
     * Handles location and Bluetooth separately, and both parts can run in one call. Without
     * permission, it clears locationPermissionRequested and refreshes so the prompt appears again.
     * With a connected client, it runs the settings check, whose result reaches onResult.
     * Otherwise it connects the client, and onConnected calls back here if GPS is still off. A
     * disabled adapter is turned on directly when BLUETOOTH_ADMIN is granted; otherwise the system
     * enable request is started with request code 4.
     */
    public void ensureBluetoothEnabled() {
        if (Build.VERSION.SDK_INT >= 23 && apiClient != null) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                locationPermissionRequested = false;
                refreshBluetoothState();
            } else if (apiClient.isConnected()) {
                LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest).setResultCallback(this);
            } else {
                apiClient.connect();
            }
        }
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter == null) {
                onBluetoothStateChanged(false, false, false);
            }
        } else if (ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_ADMIN") == 0) {
            bluetoothAdapter.enable();
        } else {
            activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 4);
        }
    }

    /**
     * Works only for a RingVital and requires getFirmwareVersion to be non-null. The zip is named
     * after the latest version. An existing file at that path is reused; otherwise it is
     * downloaded first, and startDfu receives the path that the download callback returns.
     */
    public void startFirmwareUpgrade() {
        if (pairedDevice instanceof RingVital) {
            dfuInProgress = true;
            showProgress(activity.getString(R.string.preparing), true, 0);
            String updatePath = CacheDirs.buildCachePath(CacheDirs.TEMP_FILES_FOLDER, String.format("dfu_%s.zip", new Object[]{getFirmwareVersion().getVersion()}));
            if (!TextUtils.isEmpty(updatePath)) {
                if (new File(updatePath).exists()) {
                    startDfu(updatePath);
                } else {
                    FileUploader.downloadFileAsync(getFirmwareVersion().getFirmwareUrl(), updatePath, false, new FileUploader.ProgressCallback() {
                        // From the second part on, the message shows the percent and the part
                        // number, for example 40 and 2. Before that, a generic downloading message
                        // is shown.
                        protected void onProgress(int percent, long part) {
                            String statusMessage;
                            if (part > 1) {
                                statusMessage = activity.getString(R.string.download_firmware_part, new Object[]{Integer.valueOf(percent), Long.valueOf(part)});
                            } else {
                                statusMessage = activity.getString(R.string.downloading);
                            }
                            showProgress(statusMessage, false, percent);
                        }

                        // The dialog is dismissed and then shown again right away, because
                        // startDfu displays the preparing message.
                        public void onSuccess(String result, boolean isRequestFinish) {
                            dismissProgressDialog();
                            startDfu(result);
                        }

                        public void onFailure(String errorMessage) {
                            dfuInProgress = false;
                            dismissProgressDialog();
                            activity.showErrorDialog(null, activity.getString(R.string.download_firmware_failed_message), false);
                        }
                    });
                }
            }
        }
    }

    private void notifyUpgrading(final boolean olderVersionDetected) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onUpgradeStateChanged(olderVersionDetected);
            }
        });
    }

    /**
     * With no device, or a device that is not connected, only the flag is stored, and
     * connectDevice attaches the listener later. For a connected device, enabling attaches the
     * health listener. Disabling works only if sync is currently on: it clears mainHandler's
     * queue, detaches the listener and rebuilds the summaries.
     */
    public void setHealthSyncEnabled(boolean syncEnabled) {
        if (pairedDevice == null || !pairedDevice.isConnected()) {
            healthSyncEnabled = syncEnabled;
        } else if (syncEnabled) {
            healthSyncEnabled = true;
            pairedDevice.setHealthSensorListener(healthSensorListener);
        } else if (healthSyncEnabled) {
            healthSyncEnabled = false;
            mainHandler.removeCallbacksAndMessages(null);
            pairedDevice.setHealthSensorListener(null);
            syncDeviceData(pairedDevice.getMacAddress());
        }
    }

    public boolean isHealthSyncEnabled() {
        return healthSyncEnabled;
    }

    public boolean isDfuInProgress() {
        return dfuInProgress;
    }

    public WearableDevice getPairedDevice() {
        return pairedDevice;
    }

    /**
     * A null device is ignored. The sync flag is derived from whether the device already has a
     * health listener. stepOffset goes back to -1 so the previous device's step value is not added
     * to this one's calories.
     */
    public void setPairedDevice(WearableDevice device) {
        if (device != null) {
            pairedDevice = device;
            healthSyncEnabled = pairedDevice.getHealthSensorListener() != null;
            stepOffset = -1;
        }
    }

    /**
     * Targets the paired device's MAC and name, keeps the bond and turns off the library's own
     * notification. The progress listener is registered before start so the first events from
     * RingDFUService reach it.
     */
    private void startDfu(String updatePath) {
        final DfuServiceInitiator starter = new DfuServiceInitiator(pairedDevice.getMacAddress()).setDeviceName(pairedDevice.getName()).setDisableNotification(true).setKeepBond(true);
        starter.setZip(updatePath);
        showProgress(activity.getString(R.string.preparing), true, 0);
        DfuServiceListenerHelper.registerProgressListener(activity, dfuProgressListener);
        starter.start(activity, RingDFUService.class);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        activity.showErrorDialog(null, activity.getString(R.string.error_unknown_host), false);
    }

    /**
     * Any status other than resolution-required re-runs refreshBluetoothState. The user's answer
     * to a resolution prompt returns to the activity under request code 3.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        // 6: location settings need a resolution by the user
        if (status.getStatusCode() == 6) {
            try {
                status.startResolutionForResult(activity, 3);
                return;
            } catch (IntentSender.SendIntentException e) {
                Log.i("WearableDeviceHelper", "PendingIntent unable to execute request.");
                return;
            }
        }
        refreshBluetoothState();
    }

    /**
     * When the client connects while GPS is still off, ensureBluetoothEnabled runs again and now
     * reaches the settings-check branch.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (!isLocationEnabled()) {
            ensureBluetoothEnabled();
        }
    }

    /**
     * On the calling thread it sets state 2, reports connecting with pairingRes 1 and refreshes
     * the summaries. The worker then attaches the listeners, and health only if sync is on. It
     * reports connected directly if the device already is connected; otherwise it stops scanning
     * and calls connect with autoReconnect, reporting either connected or a failure.
     */
    public void connectDevice(final boolean autoReconnect) {
        if (this.pairedDevice != null) {
            this.connectionState = 2;
            onConnectionStatus(R.string.connecting_device, 1);
            syncDeviceData(this.pairedDevice.getMacAddress());
            // Drops tasks that have not started yet. A task that is already running continues.
            workQueue.clear();
            executor.execute(new Runnable() {
                public void run() {
                    // Skips the work if disconnectDevice was called after this task was queued.
                    if (connectionState == 2) {
                        if (pairedDevice == null) {
                            onConnectionStatus(R.string.no_devices_found, 0);
                            notifyDisconnected();
                        } else if (pairedDevice.isConnected()) {
                            pairedDevice.setStatusEventListener(statusEventListener);
                            if (healthSyncEnabled) {
                                pairedDevice.setHealthSensorListener(healthSensorListener);
                            }
                            notifyConnected();
                        } else {
                            deviceManager.stopScan();
                            pairedDevice.setStatusEventListener(statusEventListener);
                            if (healthSyncEnabled) {
                                pairedDevice.setHealthSensorListener(healthSensorListener);
                            }
                            if (pairedDevice.connect(activity.getApplicationContext(), autoReconnect).success) {
                                notifyConnected();
                                return;
                            }
                            onConnectionStatus(R.string.connecting_device_failed_try_again, 0);
                            notifyDisconnected();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets state 0 and turns health sync off before queuing the task. The worker removes both
     * listeners and calls disconnect. If the disconnect reports failure, the listener is told the
     * device is connected rather than disconnected.
     */
    public void disconnectDevice(final DisconnectCallback callback) {
        this.connectionState = 0;
        // Captured so the task disconnects the device that was paired at call time, even if
        // setPairedDevice replaces it before the task runs.
        final WearableDevice device = this.pairedDevice;
        if (device == null) {
            if (callback != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onComplete();
                    }
                });
                return;
            }
            return;
        }
        setHealthSyncEnabled(false);
        workQueue.clear();
        executor.execute(new Runnable() {
            public void run() {
                if (connectionState == 0) {
                    Logger.logDebug(activity.toString(), "disconnect, mac address = " + device.getMacAddress());
                    device.setHealthSensorListener(null);
                    device.setStatusEventListener(null);
                    if (device.disconnect(activity.getApplicationContext()).success) {
                        notifyDisconnected();
                    } else {
                        notifyConnected();
                    }
                    if (callback != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onComplete();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The activity must forward its permission results here. Other request codes and empty result
     * arrays, as from a cancelled prompt, are ignored. A grant leads to refreshBluetoothState. A
     * refusal shows an explanation and reports (true,false,false).
     */
    public void onLocationPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == 2 && grantResults.length > 0) {
            locationPermissionRequested = true;
            if (grantResults[0] == 0) {
                refreshBluetoothState();
                return;
            }
            activity.showErrorDialog(activity.getString(R.string.functionality_limited), activity.getString(R.string.location_permission_explain), false);
            bluetoothReady = false;
            onBluetoothStateChanged(true, false, false);
        }
    }

    private void onConnectionStatus(final int stateRes, final int pairingRes) {
        // a connection change while bluetooth is not ready ends a running firmware update
        if (!bluetoothReady && dfuInProgress && pairedDevice != null) {
            dfuProgressListener.onDfuAborted(pairedDevice.getMacAddress());
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onConnectionStatus(stateRes, pairingRes);
            }
        });
    }

    private void onBluetoothStateChanged(final boolean enabled, final boolean permissionGranted, final boolean locationAvailable) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onBluetoothStateChanged(enabled, permissionGranted, locationAvailable);
            }
        });
    }

    /**
     * Dropped while the activity is finishing, so no listener call is queued for a closing screen.
     */
    private void onHealthDataUpdated(final SampleHistory data, final boolean manual) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onHealthDataUpdated(data, manual);
                }
            });
        }
    }

    /**
     * Fills a SampleHistory from the cache: steps come from the average for key 1, distance from
     * the average for key 2, and calories from stepOffset plus the sum for key 3. With stepOffset
     * still -1 and a sum of 250, calories become 249; after the device reports 30, they become
     * 280.
     */
    public void syncDeviceData(String macAddress) {
        SampleHistory data = new SampleHistory();
        AppCache cache = AppCache.getInstance(activity);
        data.setSteps((int) cache.getAverage((short) 1, macAddress));
        data.setDistance(cache.getAverage((short) 2, macAddress));
        int sum = (int) cache.getVitalSum((short) 3, macAddress);
        data.setCalories(stepOffset + sum);
        onHealthDataUpdated(data, false);
    }

    /**
     * Null views are skipped. The unit string comes from AppCache.getRefreshToken: an empty value
     * or "c" keeps the value as stored, and anything else converts it with celsiusToFahrenheit.
     * The temperature comes from getDistance and is shown with one decimal in Locale.US, so 36.7
     * becomes "36.7". It is shown only when the raw value is above 0.
     */
    public static void populateVitalViews(Context context, ActivityRecord savedData, TextView tvTemperature, TextView tvSteps, TextView tvCalories, TextView tvHour, TextView tvMinute) {
        if (context != null) {
            String emptySymbol = context.getString(R.string.value_unavailable);
            String units = AppCache.getInstance(context).getRefreshToken();
            if (savedData != null) {
                if (tvTemperature != null) {
                    float temperatureValue = savedData.getDistance();
                    if (!(TextUtils.isEmpty(units) || units.equalsIgnoreCase("c"))) {
                        temperatureValue = NumberUtils.celsiusToFahrenheit(temperatureValue);
                    }
                    tvTemperature.setText(savedData.getDistance() > 0.0f ? String.format(Locale.US, "%.1f", new Object[]{Float.valueOf(temperatureValue)}) : emptySymbol);
                }
                if (tvSteps != null) {
                    int steps = savedData.getSteps();
                    // Zero steps show the placeholder, not "0".
                    tvSteps.setText(steps > 0 ? String.valueOf(steps) : emptySymbol);
                }
                if (tvCalories != null) {
                    // Unlike steps, calories of 0 are shown as "0". Only negative values show the
                    // placeholder.
                    int calories = savedData.getCalories();
                    tvCalories.setText(String.valueOf(calories >= 0 ? String.valueOf(calories) : emptySymbol));
                }
                // getHeartRate is split as seconds into minutes and remaining seconds; for
                // example, 125 shows 2 and 5. Both views must be present, or neither is set.
                if (tvHour != null && tvMinute != null) {
                    int seconds = savedData.getHeartRate();
                    if (seconds > 0) {
                        tvHour.setText(String.valueOf(seconds / 60));
                        tvMinute.setText(String.valueOf(seconds % 60));
                        return;
                    }
                    tvHour.setText(emptySymbol);
                    tvMinute.setText(emptySymbol);
                    return;
                }
                return;
            }
            // A null record sets every view that is present to the placeholder.
            if (tvTemperature != null) {
                tvTemperature.setText(emptySymbol);
            }
            if (tvSteps != null) {
                tvSteps.setText(emptySymbol);
            }
            if (tvCalories != null) {
                tvCalories.setText(emptySymbol);
            }
            if (tvHour != null) {
                tvHour.setText(emptySymbol);
            }
            if (tvMinute != null) {
                tvMinute.setText(emptySymbol);
            }
        }
    }

    /**
     * The level comes from getSelectedIndex. Null data or a level of 0 or below leaves the views
     * untouched. Levels 1 to 10 use battery0, up to 35 use 25, up to 65 use 50, up to 90 use 75,
     * and anything higher uses 100. For example, 36 shows the 50 icon and the text "36%".
     */
    public static void bindBatteryIcon(SampleHistory data, ImageView imgBattery, TextView tvBattery) {
        if (data != null) {
            int battery = data.getSelectedIndex();
            if (battery > 0) {
                if (battery <= 10) {
                    imgBattery.setImageResource(R.drawable.ic_band_battery0);
                } else if (battery <= 35) {
                    imgBattery.setImageResource(R.drawable.ic_band_battery25);
                } else if (battery <= 65) {
                    imgBattery.setImageResource(R.drawable.ic_band_battery50);
                } else if (battery <= 90) {
                    imgBattery.setImageResource(R.drawable.ic_band_battery75);
                } else {
                    imgBattery.setImageResource(R.drawable.ic_band_battery100);
                }
                imgBattery.setVisibility(View.VISIBLE);
                tvBattery.setText(battery + "%");
                tvBattery.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog is created once, cannot be cancelled and uses style 1 (STYLE_HORIZONTAL). A null
     * title keeps the previous one. It is shown only if it is hidden and the activity is not
     * finishing; otherwise just its state is updated.
     */
    private void showProgress(String title, boolean indeterminate, int percent) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(1);
        }
        if (title != null) {
            progressDialog.setTitle(title);
        }
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setProgress(percent);
        if (!activity.isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
