/*
 * Lists wearable devices found over Bluetooth and lets the user pick one to pair, finishing with
 * RESULT_OK once it is saved. WearableDeviceHelper checks Bluetooth support, configuration and
 * power and reports through scannerListener; when it is ready the activity asks
 * WearableDeviceManager for connected devices. The scan callbacks fill the devices list, show or
 * hide a scanning overlay fragment and toggle the scan button. onCreate and the scan button both
 * start this cycle by refreshing the Bluetooth state, and DeviceAdapter draws each device with an
 * access button that requests device permissions when needed and then stores it as paired.
 */
package com.velnevio.ringmd.screens.device;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.device.WearableDeviceHelper;
import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.wearable.DeviceScannerCallback;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDevice;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AvailableDevicesActivity extends BaseActivity {

    private ListView devicesList;
    private TextView emptyText;
    private TextView scanButton;
    private TextView turnOnConfigText;
    private FrameLayout scanningContainer;
    private ProgressBar progressBar;
    /**
     * Shared by reference with DeviceAdapter, so clearing or adding here changes what the adapter
     * shows; setDevices only triggers the redraw.
     */
    private List<WearableDevice> devices = new ArrayList<>();

    private WearableDeviceHelper scanner;
    private WearableDeviceManager wearableDeviceManager;

    private DeviceAdapter deviceAdapter;
    private ScanningFragment scanningFragment;

    private final View.OnClickListener scannerSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scanner.ensureBluetoothEnabled();
        }
    };
    /**
     * Only the state change and ready events are overridden; other events use the no-op base.
     */
    private WearableDeviceHelper.StateListener scannerListener = new WearableDeviceHelper.NoOpStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean supported, boolean configured, boolean enabled) {
            updateBluetoothState(supported, configured, enabled);
        }

        @Override
        public void onReady() {
            // Connected devices are requested once the helper reports ready, and results arrive
            // through scannerCallback.
            wearableDeviceManager.getConnectedDevices(scannerCallback);
        }
    };

    private final DeviceScannerCallback scannerCallback = new DeviceScannerCallback() {
        @Override
        public void onDeviceDetected(WearableDevice device) {
            // Detection and finish events can arrive while the activity is finishing, so they
            // return before touching views.
            if (isFinishing()) {
                return;
            }

            // The first device found swaps the overlay and message out for the list.
            if (devices.isEmpty()) {
                hideScanningOverlay();
                showDevicesList();
            }

            // Lookup uses WearableDevice.equals, so a device reported again replaces its entry
            // instead of being listed twice.
            int index = devices.indexOf(device);

            if (index == -1) {
                devices.add(device);
            } else {
                devices.set(index, device);
            }

            // The adapter is created on the first detection and afterwards only told to redraw.
            if (deviceAdapter == null) {
                deviceAdapter = new DeviceAdapter(devices);
                devicesList.setAdapter(deviceAdapter);
            } else {
                deviceAdapter.setDevices(devices);
            }
        }

        @Override
        public void onScanningFinished() {
            if (isFinishing()) {
                return;
            }

            // Restores the enabled blue scan button that showScanningFragment disabled and greyed
            // out, and shows the empty message if the scan found nothing.
            progressBar.setVisibility(View.GONE);

            scanButton.setEnabled(true);
            scanButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.blue));

            hideScanningOverlay();

            if (devices.isEmpty()) {
                showMessage(R.string.no_devices_found, false);
            }
        }

        @Override
        public void onScanningStarted() {
            // Results of earlier scans are dropped at each scan start, so the list holds only the
            // current scan.
            showScanningFragment();

            clearDevices();
            showMessage(R.string.scanning_connected_devices, false);
        }
    };

    private void clearDevices() {
        devices.clear();
        if (deviceAdapter != null) deviceAdapter.setDevices(devices);
    }

    /**
     * commitAllowingStateLoss lets the hide go through even after the activity state was saved, as
     * with a late scan callback; the container is made invisible whether or not a fragment exists.
     */
    private void hideScanningOverlay() {
        if (scanningFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(scanningFragment);
            transaction.commitAllowingStateLoss();
        }

        scanningContainer.setVisibility(View.INVISIBLE);
    }

    private void showDevicesList() {
        emptyText.setVisibility(View.GONE);
        turnOnConfigText.setVisibility(View.GONE);

        devicesList.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }

    /**
     * The fragment is created and added once, then only shown again on later scans; bringing the
     * container to the front keeps it above the list.
     */
    private void showScanningFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(scanningFragment == null) {
            scanningFragment = new ScanningFragment();
            transaction.replace(R.id.scanning_container, scanningFragment, "");
        }
        transaction.show(scanningFragment);
        transaction.commitAllowingStateLoss();

        scanningContainer.bringToFront();
        scanningContainer.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);

        scanButton.setEnabled(false);
        scanButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.gray));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.available_devices_activity);

        setTitle(R.string.available_devices);

        scanningContainer = (FrameLayout) findViewById(R.id.scanning_container);
        progressBar = (ProgressBar) findViewById(R.id.scanning_progressBar);

        devicesList = (ListView) findViewById(R.id.devices_list);
        emptyText = (TextView) findViewById(R.id.empty);
        turnOnConfigText = (TextView) findViewById(R.id.turn_on_config);
        turnOnConfigText.setOnClickListener(scannerSettingsClickListener);

        scanButton = (TextView) findViewById(R.id.scan_btn);
        // A rescan starts by rechecking Bluetooth; the helper's ready event then triggers the
        // device request.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanner.refreshBluetoothState();
            }
        });

        // The manager comes from getInstance, while the helper is created here and released in
        // onDestroy.
        wearableDeviceManager = WearableDeviceManager.getInstance(this);
        scanner = new WearableDeviceHelper(this, scannerListener);
        scanner.refreshBluetoothState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper and stops any running scan before dropping the helper; clearing the
        // list also empties the adapter.
        scanner.release();
        wearableDeviceManager.stopScan();
        scanner = null;

        clearDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards each permission result, with its request code, to the helper's location
        // permission handler.
        scanner.onLocationPermissionResult(requestCode, grantResults);
    }

    /**
     * A msgText of 0 means no message text. The list is hidden in every case, and
     * turnOnConfigText, which opens the Bluetooth settings flow, shows only when showConfig is
     * true.
     */
    private void showMessage(int msgText, boolean showConfig) {
        if (msgText > 0) {
            emptyText.setText(msgText);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        turnOnConfigText.setVisibility(showConfig ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        devicesList.setVisibility(View.GONE);
    }

    /**
     * Checks run in order so the most basic problem is reported: no Bluetooth, then incomplete
     * configuration, then Bluetooth off; only the last two show the settings link.
     */
    private void updateBluetoothState(boolean hasBluetooth, boolean configured, boolean enabled) {
        if (!hasBluetooth) {
            showMessage(R.string.bluetooth_not_supported, false);
        } else if (!configured) {
            showMessage(R.string.incomplete_configuration, true);
        } else if (!enabled) {
            showMessage(R.string.bluetooth_off, true);
        } else {
            showMessage(0, false);
        }
    }

    private class DeviceAdapter extends BaseAdapter {

        /**
         * Reused and reset to length 0 for each row to build the label, so a device named Band at
         * AA:BB gives "Band (AA:BB)".
         */
        private final StringBuilder labelBuilder = new StringBuilder();
        private List<WearableDevice> devices;
        private final LayoutInflater inflater;
        private final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WearableDevice device = (WearableDevice) view.getTag();

                // Devices without granted permissions ask first, and the device is selected
                // whatever the result, since the listener does not read permissionGranted.
                if (!device.isPermissionsGranted()) {
                    device.grantPermissions(AvailableDevicesActivity.this, new WearableDevice.GrantPermissionListener() {
                        @Override
                        public void grantPermissionsResult(boolean permissionGranted) {
                            selectDevice(device);
                        }
                    });
                } else {
                    selectDevice(device);
                }
            }

            // Saving the device and finishing with RESULT_OK hands the choice back to the caller.
            private void selectDevice(WearableDevice device) {
                wearableDeviceManager.savePairedDevice(device);
                setResult(Activity.RESULT_OK);
                finish();
            }
        };

        DeviceAdapter(List<WearableDevice> devices) {
            this.devices = devices;
            this.inflater = LayoutInflater.from(AvailableDevicesActivity.this);
        }

        void setDevices(List<WearableDevice> devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder;

            // The holder is stored in the view tag by its constructor and read back when a row
            // view is recycled.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wearable_device_item, parent, false);
                holder = new DeviceViewHolder(convertView);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }

            WearableDevice device = devices.get(position);
            holder.icon.setImageResource(device.getIconResourceId());
            labelBuilder.setLength(0);
            labelBuilder.append(device.getName());
            labelBuilder.append(" (");
            labelBuilder.append(device.getMacAddress());
            labelBuilder.append(")");
            holder.nameText.setText(labelBuilder.toString());

            // The paired device is read for every row and matched with equals. Its button is
            // disabled with tag and listener cleared, so a recycled row cannot pair it again,
            // while other rows get the device as tag and the shared listener.
            WearableDevice pairedDevice = wearableDeviceManager.getPairedDevice();
            if (pairedDevice != null && pairedDevice.equals(device)) {
                holder.accessButton.setEnabled(false);
                holder.accessButton.setText(R.string.paired);
                holder.accessButton.setBackgroundResource(R.drawable.btn_pill_green);
                holder.accessButton.setTextColor(Color.WHITE);
                holder.accessButton.setTag(null);
                holder.accessButton.setOnClickListener(null);
            } else {
                holder.accessButton.setEnabled(true);
                holder.accessButton.setText(R.string.allow_access);
                holder.accessButton.setBackgroundResource(R.drawable.btn_pill_red_border);
                holder.accessButton.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.primary));
                holder.accessButton.setTag(device);
                holder.accessButton.setOnClickListener(itemClickListener);
            }

            return convertView;
        }

        private class DeviceViewHolder {
            ImageView icon;
            TextView nameText;
            TextView accessButton;

            DeviceViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.device_img);
                nameText = (TextView) view.findViewById(R.id.device_name);
                accessButton = (TextView) view.findViewById(R.id.allow_access_btn);

                // Setting the tag here is what lets getView recover the holder from a recycled
                // view.
                view.setTag(this);
            }
        }
    }
}
