package com.velnevio.ringmd.datamodel.model.wearable;

/**
 * Interface definition for a callback to be invoked by the device scanner worker.
 */
public interface DeviceScannerCallback {
    /**
     * Callback invoked when Bluetooth device has been scanned
     * @param device WearableDevice object
     */
    void onDeviceDetected(WearableDevice device);

    /**
     * Callback invoked when scanning is started.
     */
    void onScanningStarted();

    /**
     * Callback invoked when scanning is finished.
     */
    void onScanningFinished();
}
