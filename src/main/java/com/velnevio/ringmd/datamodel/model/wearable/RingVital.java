/*
 * Drives one ring over Bluetooth LE. A static scan finds advertising devices whose names contain
 * the ring prefix. Each instance connects through a bound BluetoothLeService, whose broadcasts
 * become listener calls and health-data updates. connect() and disconnect() block their caller on
 * a one-shot latch until the service connection, the broadcast receiver or a posted main-thread
 * task releases it, so they must run off the main thread that delivers those callbacks. The
 * volatile connectionState is written by both sides and read afterwards to build the Result, while
 * scanning keeps its own static latch so a new scan waits for a running one.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.api.NoOpCallback;
import app.api.SettingsRequests;
import app.cache.AppCache;
import app.util.Logger;

import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.evideodoc.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.ring.vital.ActivityRecord;
import app.ring.vital.BluetoothLeService;
import app.ring.vital.StatusTime;

public class RingVital extends WearableDevice {
    private static final String TAG = "RingVital";
    private static final String NAME_PREFIX = "ringmd";
    /**
     * Main-thread handler used to deliver scanner callbacks and to run service calls, because
     * scanning, connect() and disconnect() block the thread that calls them.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Manager and adapter are fetched lazily on the first scan and then kept in these static
     * fields; stopScan skips stopLeScan while the adapter is still null.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothManager mBluetoothManager;
    /**
     * Kept between scans: once counted down it is never set back to null, so a later scanForVitals
     * only waits at its start while a scan is still running.
     */
    private static CountDownLatch scanCountDown;

    /**
     * The callback of the running scan, or null after stopScan has stopped it; stopScan returns
     * early when it is null.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback;
    // 0 = disconnected, 1 = connecting, 2 = connected, 3 = disconnecting
    private volatile int connectionState = 0;
    /**
     * One-shot latch that a blocking connect() or disconnect() waits on;
     * finishConnectionActionCountdown counts it down and clears it so the next wait gets a fresh
     * latch.
     */
    private CountDownLatch countDownLatch;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set only through setDevice, for example from a scan result; a ring built by
     * getDevice(Context, String) has just its name and MAC address.
     */
    private BluetoothDevice device;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs on the main thread once binding succeeds: it initializes the service, then starts
        // the GATT connection with the flag saved by connect(). Either failure resets the state to
        // disconnected and releases the waiting connect(), which then reports failure; on success
        // the outcome comes later as a CONNECTED or DISCONNECTED broadcast.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                connectionState = 0;
                finishConnectionActionCountdown();
                return;
            }

            // Automatically connects to the device upon successful start-up initialization.
            if (!mBluetoothLeService.connect(getMacAddress(), isSyncData)) {
                connectionState = 0;
                finishConnectionActionCountdown();
            }
        }

        // Clearing the reference makes the next connect() bind the service again instead of
        // calling the lost one.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Server time, fetched after a connection while none is held; until it arrives getCurrentTime
     * falls back to the device clock.
     */
    private ReliableTime mReliableTime;
    /**
     * Flag from the latest connect(), handed to the service's connect call.
     */
    private boolean isSyncData;
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each service broadcast. Connection results update
        // connectionState, notify the status listener and release a blocked connect(). Data
        // actions are unpacked by the send and sent helpers below, and empty or unknown actions
        // are ignored.
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "md.ring.bluetooth.le.ACTION_GATT_CONNECTED":
                    // The time request is asynchronous, so the time sync started on the following
                    // SERVICES_DISCOVERED broadcast may still use the system clock.
                    if (mReliableTime == null) {
                        SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
                            @Override
                            public void onSuccess(ReliableTime result, boolean isRequestFinish) {
                                mReliableTime = result;
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                    connectionState = 2;
                    if (statusEventListener != null) {
                        statusEventListener.onConnected();
                    }
                    finishConnectionActionCountdown();
                    break;
                case "md.ring.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    connectionState = 0;
                    if (statusEventListener != null) {
                        statusEventListener.onDisconnected();

                    }
                    finishConnectionActionCountdown();
                    break;
                case "md.ring.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                    // Sends the current time in seconds together with the number of cached entries
                    // stored under this ring's MAC address.
                    mBluetoothLeService.startTimeSync(getCurrentTime(), AppCache.getInstance(context).countByTag(getMacAddress()));
                    break;
                case "md.ring.bluetooth.le.ACTION_ERROR_SYNC_DATA":
                    // Marks the ring disconnected and notifies the listener, but unlike a GATT
                    // disconnect it does not release a latch.
                    connectionState = 0;
                    if (statusEventListener != null) {
                        statusEventListener.onDisconnected();
                    }
                    break;
                case "md.ring.bluetooth.le.ACTION_FIRMWARE":
                    sendFirmwareIntentUpdate(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_BATTERY":
                    sendBatteryIntentUpdate(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_PROGRESS_SYNC_DATA":
                    sendProgressUpdateIntent(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_STEP":
                    sendStepsUpdateIntent(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_TEMPERATURE":
                    sendTemperatureIntentUpdate(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_SYNC_HEATH_DATA":
                    sentHealthDataUpdateIntent(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_SLEEP_SYNC_DATA":
                    sentSleepDataUpdateIntent(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_END_SYNC_DATA":
                    if (healthSensorListener != null) {
                        healthSensorListener.onHealthDataSyncDone();
                    }
                    break;
                case "md.ring.bluetooth.le.ACTION_DATA_HEART_RATE":
                    sendHeartRateUpdateIntent(intent);
                    break;
                case "md.ring.bluetooth.le.ACTION_SLEEP_STATUS":
                    sendSleepStatusIntentUpdate(intent);
                    break;
            }
        }
    };

    /**
     * Private, so instances come only from a scan or from getDevice, and both set the MAC address
     * afterwards.
     */
    private RingVital(String name) {
        super(name);
        type = Type.RING_VITAL;
    }

    /**
     * Takes the name and address the system reports for a stored MAC address; the BluetoothDevice
     * itself is not kept, so getDevice() on the result returns null until setDevice is called.
     */
    static RingVital getDevice(Context context, String macAddress) {
        BluetoothDevice bluetoothDevice = WearableDeviceManager.getBluetoothDevice(context, macAddress);
        RingVital ringVital = new RingVital(bluetoothDevice.getName());
        ringVital.setMacAddress(bluetoothDevice.getAddress());
        return ringVital;
    }

    /**
     * Calls after the first do nothing because the field is cleared, and clearing it also gives
     * the next wait a fresh latch.
     */
    private void finishConnectionActionCountdown() {
        if (countDownLatch != null) {
            countDownLatch.countDown();
            countDownLatch = null;
        }
    }

    /**
     * Seconds since the epoch, cast to int: ReliableTime's milliseconds when a server time is
     * held, otherwise the device clock. For example, 1,500 ms becomes 1 s.
     */
    private int getCurrentTime() {
        int time = (int) (mReliableTime != null ? TimeUnit.MILLISECONDS.toSeconds(mReliableTime.getTimeNow()) : TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return time;
    }

    /**
     * Used only in log lines; values outside 0 to 3 print as the bare number.
     */
    private String getStateString(int connectionState) {
        switch (connectionState) {
            case 0:
                return "STATE_DISCONNECTED";
            case 1:
                return "STATE_CONNECTING";
            case 2:
                return "STATE_CONNECTED";
            case 3:
                return "STATE_DISCONNECTING";
            default:
                return String.valueOf(connectionState);
        }
    }

    /**
     * Blocks the caller for up to duration milliseconds. It first waits for any scan still holding
     * the static latch, posts onScanningStarted to the main thread and starts a legacy LE scan. It
     * then waits until the time runs out or stopScan counts the latch down, and finally calls
     * stopScan, which stops the scan and posts onScanningFinished.
     */
    static void scanForVitals(final Context context, final long duration, final DeviceScannerCallback scannerCallback) {
        if (scanCountDown != null) {
            try {
                scanCountDown.await();
            } catch (InterruptedException ignore) {
            }
        }
        scanCountDown = new CountDownLatch(1);
        Logger.logDebug(TAG, "start scanning");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                scannerCallback.onScanningStarted();
            }
        });

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            // Measured from when the callback is created, just before the scan starts; results
            // arriving after duration are dropped even while the scan still runs.
            private long start = System.currentTimeMillis();

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (System.currentTimeMillis() - start < duration) {
                    // The name match is partial and case-insensitive. Nothing is de-duplicated, so
                    // each matching advertisement yields a new RingVital for the callback.
                    if (!TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().contains(NAME_PREFIX)) {
                        RingVital ringVital = new RingVital(device.getName());
                        ringVital.setMacAddress(device.getAddress());
                        ringVital.setDevice(device);
                        scannerCallback.onDeviceDetected(ringVital);
                    }
                }
            }
        };
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        mBluetoothAdapter.startLeScan(leScanCallback);
        try {
            scanCountDown.await(duration, TimeUnit.MILLISECONDS);
            // Counting down after the timed wait releases any later scanForVitals call that is
            // waiting at its start.
            scanCountDown.countDown();
        } catch (InterruptedException e) {
        }
        // If stopScan was already called from outside, leScanCallback is null by now and this call
        // returns early, so onScanningFinished is not posted a second time.
        stopScan(context, scannerCallback);
    }

    private void sendBatteryIntentUpdate(Intent intent) {
        // A missing extra reads as 0 and is passed on as a real level.
        int batteryLevel = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_BATTERY_LEVEL", 0);
        healthData.setSelectedIndex(batteryLevel);
        if (statusEventListener != null) {
            statusEventListener.onBatteryLevelChanged(this, batteryLevel);
        }
    }

    private void sendFirmwareIntentUpdate(Intent intent) {
        String firmwareVersion = intent.getStringExtra("md.ring.bluetooth.le.EXTRA_FIRMWARE");
        setFirmwareVersion(firmwareVersion);
        if (statusEventListener != null) {
            statusEventListener.onFirmwareVersionChanged(this, firmwareVersion);
        }
    }

    private void sendHeartRateUpdateIntent(Intent intent) {
        int heartRate = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_HEART_RATE", 0);
        healthData.setHeartRate(heartRate);
        // The vital tiles read heart rate from steps (WearableDeviceHelper.populateVitalViews).
        healthData.setSteps(heartRate);
        if (healthSensorListener != null) {
            healthSensorListener.onHeartRateChanged(this, heartRate);
        }
        // RR intervals of 100 or less are skipped: from [80, 820, 790] only 820 and 790 are added.
        // onRRIntervalChanged fires whenever the array is present, even if no value passed the
        // filter, and then reports whatever latest sample healthData already held.
        int[] intervals = intent.getIntArrayExtra("md.ring.bluetooth.le.EXTRA_RR_INTERVALS");
        if (intervals != null) {
            for (int interval : intervals) {
                if (interval > 100) {
                    healthData.addSample(interval);
                }
            }
            if (healthSensorListener != null) {
                healthSensorListener.onRRIntervalChanged(this, healthData.getLatestSample());
            }
        }
    }

    private void sendProgressUpdateIntent(Intent intent) {
        int progress = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_PROGRESS", 0);
        if (healthSensorListener != null) {
            healthSensorListener.onProgressHealthDataSync(progress);
        }
    }

    private void sendSleepStatusIntentUpdate(Intent intent) {
        int intSleepStatus = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_INT_SLEEP_STATUS", 0);
        if (healthSensorListener != null) {
            healthSensorListener.onSleepStatusChanged(intSleepStatus);
        }
    }

    private void sendStepsUpdateIntent(Intent intent) {
        int steps = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_STEP", 0);
        healthData.setCalories(steps);
        if (healthSensorListener != null) {
            healthSensorListener.onStepsChanged(this, steps);
        }
    }

    /**
     * Skin temperature arrives in tenths, so 365 is stored as 36.5, while the listener receives
     * the raw 365 and the raw ambient value.
     */
    private void sendTemperatureIntentUpdate(Intent intent) {
        int skinTemperature = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_SKIN_TEMPERATURE", 0);
        int ambientTemperature = intent.getIntExtra("md.ring.bluetooth.le.EXTRA_ENVIRONMENT_TEMPERATURE", 0);
        healthData.setTemperature(skinTemperature / 10f);
        if (healthSensorListener != null) {
            healthSensorListener.onTemperatureChanged(this, skinTemperature, ambientTemperature);
        }
    }

    /**
     * This helper and sentSleepDataUpdateIntent read the same EXTRA_DATA key; the action decides
     * which parcelable type it holds.
     */
    private void sentHealthDataUpdateIntent(Intent intent) {
        ActivityRecord activityRecord = intent.getParcelableExtra("md.ring.bluetooth.le.EXTRA_DATA");
        if (healthSensorListener != null) {
            healthSensorListener.onHealthDataChanged(this, activityRecord);
        }
    }

    private void sentSleepDataUpdateIntent(Intent intent) {
        StatusTime sleepStatus = intent.getParcelableExtra("md.ring.bluetooth.le.EXTRA_DATA");
        if (healthSensorListener != null) {
            healthSensorListener.onSleepData(this, sleepStatus);
        }
    }

    /**
     * Blocks until finishConnectionActionCountdown runs. A pending latch is reused, so two waiters
     * share one release. An interrupt only logs and returns, leaving connectionState as it was.
     */
    private void startConnectionActionCountdown() {

        if (countDownLatch == null) {
            countDownLatch = new CountDownLatch(1);
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Logger.logDebug(TAG, e.getMessage());
        }
    }

    /**
     * Counts down the scan latch first so that a waiting scanForVitals wakes. With no active scan
     * callback it returns without posting onScanningFinished. An exception from stopLeScan is
     * logged and leaves leScanCallback set, but the finally block still posts onScanningFinished
     * when a callback is given.
     */
    static void stopScan(final Context context, final DeviceScannerCallback callback) {
        if (scanCountDown != null) {
            scanCountDown.countDown();
        }
        if (leScanCallback == null) {
            return;
        }
        try {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(leScanCallback);
            }
            Logger.logDebug(TAG, "stop scanning success");
            leScanCallback = null;
        } catch (Exception e) {
            // Ignoring
            Logger.logDebug(TAG, "stop scanning failed");
        } finally {
            if (callback != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanningFinished();
                    }
                });
            }
        }
    }

    /**
     * Registers the receiver on every call. With no bound service it binds one, and the connection
     * starts in onServiceConnected; otherwise the service connect is posted to the main thread.
     * The call then blocks until a broadcast or a failed service call releases the latch, and it
     * succeeds only if the state is connected.
     */
    @Override
    public Result connect(final Context context, final boolean isSyncData) {
        Logger.logDebug(TAG, "start connect, connectionState = " + getStateString(connectionState));
        this.isSyncData = isSyncData;
        context.registerReceiver(mGattUpdateReceiver, BluetoothLeService.createIntentFilter());
        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
            context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mBluetoothLeService.connect(getMacAddress(), isSyncData)) {
                        connectionState = 0;
                        finishConnectionActionCountdown();
                    }
                }
            });
        }
        connectionState = 1;
        startConnectionActionCountdown();
        Result result = new Result();
        // An interrupted wait can leave the state at connecting, so any state other than connected
        // is reset to disconnected here.
        result.success = (connectionState == 2) ? true : false;
        if (!result.success) {
            connectionState = 0;
        }
        Logger.logDebug(TAG, "end connect, connectionState = " + getStateString(connectionState));
        return result;
    }

    /**
     * With a bound service, teardown runs on the main thread while this thread waits: disconnect,
     * drop the service, unregister the receiver and unbind. Errors such as an already-unregistered
     * receiver are ignored, and the latch is released in finally so the wait ends. Without a bound
     * service it returns at once, and the result is always success because the state is forced to
     * disconnected first.
     */
    @Override
    public Result disconnect(final Context context) {
        Logger.logDebug(TAG, "start disconnect, connectionState = " + getStateString(connectionState));
        if (mBluetoothLeService != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService = null;
                    }
                    try {
                        context.unregisterReceiver(mGattUpdateReceiver);
                        context.unbindService(mServiceConnection);
                    } catch (Exception e) {
                    } finally {
                        finishConnectionActionCountdown();
                    }
                }
            });
            startConnectionActionCountdown();
        }
        connectionState = 0;
        Result result = new Result();
        result.success = (connectionState == 0) ? true : false;

        Logger.logDebug(TAG, "end disconnect, connectionState = " + getStateString(connectionState));
        return result;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_ringvital_band;
    }

    /**
     * True only from a CONNECTED broadcast until a disconnect, an error broadcast or a failed
     * connect resets the state.
     */
    @Override
    public boolean isConnected() {
        return connectionState == 2;
    }

    /**
     * No runtime permissions are requested for this device, and grantPermissions reports success
     * at once.
     */
    @Override
    public boolean isPermissionsGranted() {
        return true;
    }

    @Override
    public void grantPermissions(Activity activity, GrantPermissionListener listener) {
        if (listener != null) {
            listener.grantPermissionsResult(true);
        }
    }

    /**
     * Accepts only a BluetoothDevice; any other object, or null, returns false and keeps the
     * current device.
     */
    @Override
    public boolean setDevice(Object device) {
        if (device != null && device instanceof BluetoothDevice) {
            this.device = (BluetoothDevice) device;
            return true;
        }
        return false;

    }
}
