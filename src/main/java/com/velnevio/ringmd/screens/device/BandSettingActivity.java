/*
 * Shows the paired wearable band's Bluetooth availability, connection state, battery and firmware
 * version, and routes taps to unit settings, setup and wearing help, firmware upgrade, sync and
 * band removal. onCreate binds the views, builds a WearableDeviceHelper around connectionListener,
 * hands it the paired device and asks it to refresh Bluetooth state. The helper reports back
 * through the listener, whose callbacks drive updateAvailability, updateConnectionState,
 * updateBatteryAndVersion and showUpgrade. Adding a band goes through AvailableDevicesActivity
 * with request code 90, and onActivityResult rebinds the helper when the paired device changed.
 * onDestroy releases the helper and disconnects unless the keep_state extra was true.
 */
package com.velnevio.ringmd.screens.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.WearableDeviceHelper;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDevice;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import app.ring.vital.SampleHistory;

/**
 * The activity is itself the click listener for the settings rows; only the add button uses the
 * separate addDeviceClickListener.
 */
public class BandSettingActivity extends BaseActivity implements OnClickListener {
    private TextView statusText;
    private TextView versionText;
    private TextView turnOnConfigText;
    private ImageView batteryImage;
    private TextView batteryText;
    private ImageView connectionImage;
    private View upgradeContainer;
    private View upgradeDivider;
    private ImageView syncImage;
    private TextView howToWearText;

    /**
     * Read from the keep_state intent extra, default false; when false, onDestroy calls
     * disconnectDevice(null) after releasing the helper.
     */
    private boolean keepState;

    /**
     * Created in onCreate and released in onDestroy; its paired device is the one
     * updateConnectionState and updateBatteryAndVersion read, which can differ from the manager's
     * until setPairedDevice is called.
     */
    private WearableDeviceHelper bandConnection;
    private WearableDeviceManager deviceManager;

    /**
     * Played on syncImage only in the connecting state; loaded once in onCreate and dropped in
     * onDestroy after the view's animation is cleared.
     */
    private Animation rotateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.band_setting_activity);
        setTitle(R.string.vitals_settings);

        keepState = getIntent().getBooleanExtra("keep_state", false);

        connectionImage = (ImageView) findViewById(R.id.connection_img);
        connectionImage.setOnClickListener(this);

        batteryImage = (ImageView) findViewById(R.id.battery_img);
        batteryText = (TextView) findViewById(R.id.battery_txt);
        versionText = (TextView) findViewById(R.id.version_txt);
        statusText = (TextView) findViewById(R.id.status_txt);

        turnOnConfigText = (TextView) findViewById(R.id.turn_on_config);
        turnOnConfigText.setOnClickListener(this);

        syncImage = (ImageView) findViewById(R.id.sync_img);

        upgradeContainer = findViewById(R.id.upgrade_container);
        upgradeContainer.setOnClickListener(this);

        upgradeDivider = findViewById(R.id.upgrade_divider);

        findViewById(R.id.change_units_container).setOnClickListener(this);
        findViewById(R.id.how_to_wear_container).setOnClickListener(this);
        findViewById(R.id.setup_instruction_container).setOnClickListener(this);
        findViewById(R.id.remove_container).setOnClickListener(this);
        findViewById(R.id.sync_container).setOnClickListener(this);

        deviceManager = WearableDeviceManager.getInstance(this);

        howToWearText = (TextView)findViewById(R.id.how_to_wear_txt);
        WearableDevice pairedDevice = deviceManager.getPairedDevice();
        // Falls back to an empty name when no band is paired or it has no name, so the text is
        // just the two resource strings joined.
        String name = "";
        if (pairedDevice != null && !TextUtils.isEmpty(pairedDevice.getName()))
        {
            name = pairedDevice.getName();
        }
        howToWearText.setText(getString(R.string.how_to_wear) + name + getString(R.string.health_band));

        Button addBandBtn = (Button) findViewById(R.id.add_btn);
        addBandBtn.setOnClickListener(addDeviceClickListener);

        bandConnection = new WearableDeviceHelper(this, connectionListener);

        RingTextView removeText = (RingTextView) findViewById(R.id.remove_txt);
        removeText.setCompoundDrawables(null, null, ResourceHelper.createIconButtonDrawable(this, 0, 0), null);

        RingTextView changeUnitsText = (RingTextView) findViewById(R.id.change_units);
        changeUnitsText.setCompoundDrawables(null, null,
                ResourceHelper.createIconButtonDrawable(this, 0, 0), null);

        RingTextView upgradeText = (RingTextView) findViewById(R.id.upgrade_txt);
        upgradeText.setCompoundDrawables(null, null,
                ResourceHelper.createIconButtonDrawable(this, 0, 0), null);

        RingTextView setupInstructionText = (RingTextView) findViewById(R.id.setup_instruction);
        setupInstructionText.setCompoundDrawables(null, null,
                ResourceHelper.createIconButtonDrawable(this, 0, 0), null);

        ((TextView) findViewById(R.id.how_to_wear_txt)).setCompoundDrawables(
                null, null, ResourceHelper.createIconButtonDrawable(this, 0, 0), null);

        // Loaded only if not already set, so every startAnimation call in updateConnectionState
        // reuses this one Animation object.
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.calling_rotate);
        }

        // Passes whatever the manager holds, possibly null, before the refresh, so the helper
        // starts from the current paired band.
        bandConnection.setPairedDevice(deviceManager.getPairedDevice());
        bandConnection.refreshBluetoothState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        bandConnection.release();

        syncImage.clearAnimation();
        rotateAnimation = null;

        // Removing the band through the remove row also ends here after finish(), so that path
        // disconnects too unless keep_state was set.
        if (!keepState) {
            bandConnection.disconnectDevice(null);
        }
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded with its request code to the helper's
        // onLocationPermissionResult; super is not called.
        bandConnection.onLocationPermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 90 is the code addDeviceClickListener uses for AvailableDevicesActivity; any other code
        // goes to super.
        if (requestCode == 90) {
            if (resultCode == RESULT_OK) {
                WearableDevice pairedDevice = deviceManager.getPairedDevice();
                // Rebinds only when a band is paired and it differs by equals from the helper's,
                // so returning with the same band does not trigger another refresh; the wearing
                // text is rebuilt with the new name.
                if (pairedDevice != null && !pairedDevice.equals(bandConnection.getPairedDevice())) {
                    String name = "";
                    if (!TextUtils.isEmpty(pairedDevice.getName()))
                    {
                        name = pairedDevice.getName();
                    }
                    howToWearText.setText(getString(R.string.how_to_wear) + name + getString(R.string.health_band));
                    bandConnection.setPairedDevice(pairedDevice);
                    bandConnection.refreshBluetoothState();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_units_container:
                startActivity(new Intent(BandSettingActivity.this, BandUnitSettingActivity.class));
                break;

            case R.id.upgrade_container:
                bandConnection.startFirmwareUpgrade();
                break;

            case R.id.sync_container:
                // Sync repeats the Bluetooth refresh that onCreate ends with.
                bandConnection.refreshBluetoothState();
                break;

            case R.id.turn_on_config:
                bandConnection.ensureBluetoothEnabled();
                break;

            case R.id.setup_instruction_container:
                startActivity(new Intent(this, BandSetupInstructionsActivity.class));
                break;

            case R.id.remove_container:
                // Forgets the paired band in the manager and closes the screen, which leads into
                // onDestroy's release and optional disconnect.
                deviceManager.removePairedDevice();
                finish();
                break;

            case R.id.how_to_wear_container:
                startActivity(new Intent(this, HowToWearActivity.class));
                break;
        }
    }

    /**
     * Progress, sync-finished and sleep-status events are ignored; the rest map onto the update
     * methods, with state 0 disconnected, 1 connecting, 2 connected.
     */
    private final WearableDeviceHelper.StateListener connectionListener = new WearableDeviceHelper.StateListener() {
        @Override
        public void onReady() {
            WearableDevice pairedDevice = deviceManager.getPairedDevice();
            // With no band paired this passes no_devices_found and state 0, which shows that
            // message and hides the connection icon because the manager has no device.
            if (pairedDevice == null) {
                BandSettingActivity.this.updateConnectionState(R.string.no_devices_found, 0);
            } else {
                // Hands the helper the band, shows the connecting spinner, turns health sync off,
                // then connects; while sync stays off, updateBatteryAndVersion takes its early
                // branch and keeps battery and version hidden.
                bandConnection.setPairedDevice(pairedDevice);
                updateConnectionState(0, 1);
                bandConnection.setHealthSyncEnabled(false);
                bandConnection.connectDevice(true);
            }
        }

        @Override
        public void onProgressHealthDataSync(int percent) {
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onConnected() {
            updateConnectionState(0, 2);
        }

        @Override
        public void onDisconnected() {
            updateConnectionState(0, 0);
        }

        @Override
        public void onConnectionStatus(int errorResId, int state) {
            BandSettingActivity.this.updateConnectionState(errorResId, state);
        }

        @Override
        public void onBluetoothStateChanged(boolean isBluetoothSupported,
                boolean hasBluetoothConfigured,
                boolean isBluetoothEnabled) {
            updateAvailability(isBluetoothSupported, hasBluetoothConfigured, isBluetoothEnabled);
        }

        @Override
        public void onHealthDataUpdated(SampleHistory sampleHistory, boolean fromCallback) {
            updateBatteryAndVersion();
        }

        @Override
        public void onUpgradeStateChanged(boolean upgrading) {
            // Ignores upgrade changes once the activity is finishing.
            if(isFinishing()) return;
            showUpgrade(upgrading);
        }

        @Override
        public void onSleepStatusChanged(int sleepStatus) {
        }
    };

    /**
     * Shows a message for the first failing check in order: Bluetooth unsupported, configuration
     * incomplete, Bluetooth off; the turn-on link appears only for the last two. No paired band
     * and the final case hide both. Every branch hides the connection icon, battery and sync icon,
     * so they stay hidden until updateConnectionState shows them again.
     */
    private void updateAvailability(boolean isBluetoothSupported, boolean hasBluetoothConfigured, boolean isBluetoothEnabled) {
        boolean hasPairedDevice = deviceManager.getPairedDevice() != null;

        if (!isBluetoothSupported) {
            statusText.setText(R.string.bluetooth_not_supported);
            statusText.setVisibility(View.VISIBLE);
            turnOnConfigText.setVisibility(View.GONE);

            connectionImage.setVisibility(View.INVISIBLE);
            batteryImage.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);

            syncImage.setVisibility(View.GONE);
        } else if (!hasBluetoothConfigured) {
            statusText.setText(R.string.incomplete_configuration);
            statusText.setVisibility(View.VISIBLE);
            turnOnConfigText.setVisibility(View.VISIBLE);
            turnOnConfigText.setText(R.string.turn_on);

            connectionImage.setVisibility(View.INVISIBLE);
            batteryImage.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);

            syncImage.setVisibility(View.GONE);
        } else if (!isBluetoothEnabled) {
            statusText.setText(R.string.bluetooth_off);
            statusText.setVisibility(View.VISIBLE);
            turnOnConfigText.setVisibility(View.VISIBLE);
            turnOnConfigText.setText(R.string.turn_on);

            connectionImage.setVisibility(View.INVISIBLE);
            batteryImage.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);

            syncImage.setVisibility(View.GONE);
        } else if (!hasPairedDevice) {
            statusText.setVisibility(View.GONE);
            turnOnConfigText.setVisibility(View.GONE);

            connectionImage.setVisibility(View.INVISIBLE);
            batteryImage.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);

            syncImage.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.GONE);
            turnOnConfigText.setVisibility(View.GONE);

            connectionImage.setVisibility(View.INVISIBLE);
            batteryImage.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);

            syncImage.setVisibility(View.GONE);
        }
    }

    // state: 0 = disconnected, 1 = connecting, 2 = connected
    private void updateConnectionState(int errorResId, int state) {
        // Only a positive resource id is shown; 0, as onConnected and onDisconnected pass, hides
        // the status line.
        if (errorResId > 0) {
            statusText.setText(errorResId);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }

        switch (state) {
            case 0:
                // Disconnected with no band paired hides the connection icon entirely; with a band
                // it shows the disconnected icon.
                if (deviceManager.getPairedDevice() == null) {
                    connectionImage.setVisibility(View.GONE);
                } else {
                    connectionImage.setVisibility(View.VISIBLE);
                    connectionImage.setImageResource(R.drawable.ic_device_disconnected);
                }

                batteryImage.setVisibility(View.INVISIBLE);
                batteryText.setVisibility(View.INVISIBLE);

                syncImage.setVisibility(View.VISIBLE);
                syncImage.setImageResource(R.drawable.ic_sync_off);
                syncImage.clearAnimation();
                break;

            case 1:
                connectionImage.setVisibility(View.VISIBLE);
                connectionImage.setImageResource(R.drawable.ic_device_disconnected);

                batteryImage.setVisibility(View.INVISIBLE);
                batteryText.setVisibility(View.INVISIBLE);

                syncImage.setVisibility(View.VISIBLE);
                syncImage.setImageResource(R.drawable.ic_sync_off);
                // The sync icon spins only while connecting; the other two states clear the
                // animation.
                syncImage.startAnimation(rotateAnimation);
                break;

            case 2:
                connectionImage.setVisibility(View.VISIBLE);
                connectionImage.setImageResource(R.drawable.ic_device_connected);

                batteryImage.setVisibility(View.VISIBLE);
                batteryText.setVisibility(View.VISIBLE);

                syncImage.setVisibility(View.VISIBLE);
                syncImage.setImageResource(R.drawable.ic_sync_on);
                syncImage.clearAnimation();

                // Reads the helper's paired device without a null check, so state 2 must only be
                // reported after setPairedDevice has given the helper a band.
                WearableDeviceHelper.bindBatteryIcon(bandConnection.getPairedDevice().getHealthData(), batteryImage, batteryText);
                break;
        }
    }

    /**
     * Battery and version show only when the helper has a band with a non-empty firmware version
     * and health sync is enabled; otherwise all three views are hidden.
     */
    private void updateBatteryAndVersion() {
        WearableDevice pairedDevice = bandConnection.getPairedDevice();
        if (pairedDevice == null) {
            batteryImage.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);
            versionText.setVisibility(View.INVISIBLE);
        } else {
            if (TextUtils.isEmpty(pairedDevice.getFirmwareVersion()) || !bandConnection.isHealthSyncEnabled()) {
                batteryImage.setVisibility(View.INVISIBLE);
                batteryText.setVisibility(View.INVISIBLE);
                versionText.setVisibility(View.INVISIBLE);
                // The early return leaves statusText as it was; only the no-band and success paths
                // hide it below.
                return;
            } else {
                showFirmwareVersion();
                WearableDeviceHelper.bindBatteryIcon(bandConnection.getPairedDevice().getHealthData(), batteryImage, batteryText);
            }
        }

        statusText.setVisibility(View.INVISIBLE);
    }

    private void showFirmwareVersion() {
        WearableDevice pairedDevice = bandConnection.getPairedDevice();
        if (pairedDevice != null) {
            if (!TextUtils.isEmpty(pairedDevice.getFirmwareVersion())) {
                versionText.setText(pairedDevice.getFirmwareVersion());
                versionText.setVisibility(View.VISIBLE);
                // Stops any sync rotation once a version is known, even if updateConnectionState
                // started it for the connecting state.
                syncImage.clearAnimation();
            } else {
                versionText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the device list with request code 90, which onActivityResult matches to pick up a
     * newly paired band.
     */
    private final OnClickListener addDeviceClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BandSettingActivity.this, AvailableDevicesActivity.class);
            startActivityForResult(intent, 90);
        }
    };

    /**
     * GONE rather than INVISIBLE, so the upgrade row and its divider take no space when no upgrade
     * is running.
     */
    private void showUpgrade(boolean showUpgrade) {
        if (showUpgrade) {
            upgradeContainer.setVisibility(View.VISIBLE);
            upgradeDivider.setVisibility(View.VISIBLE);
        } else {
            upgradeContainer.setVisibility(View.GONE);
            upgradeDivider.setVisibility(View.GONE);
        }
    }
}
