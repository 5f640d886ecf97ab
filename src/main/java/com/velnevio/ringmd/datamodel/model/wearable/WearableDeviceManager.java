/*
 * Keeps one app-wide manager for the paired wearable, saving its name, type and MAC address in
 * AppCache and rebuilding it lazily from there. Scans run on a worker thread that first waits out
 * a cool-down since the previous scan, then hands discovery to RingVital. Each start, detection
 * and finish is reposted to the main thread for the current scannerCallback. Replacing or removing
 * the paired device disconnects the old one in the background first.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.cache.AppCache;
import app.util.Logger;

public class WearableDeviceManager {
	public static final boolean ENABLE_VITAL = false;

	public static final String TAG = "WearableDeviceManager";

	private static final long SCAN_WAIT_TIME = 10000;

	/**
	 * Minimum gap in milliseconds between the end of one scan and the start of the next, enforced
	 * by sleeping the scan thread.
	 */
	private static final long COOL_DOWN_PERIOD = 4000;

	private static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";

	private static final String KEY_DEVICE_TYPE = "KEY_DEVICE_TYPE";

	private static final String KEY_MAC_ADDRESS = "KEY_MAC_ADDRESS";

	/**
	 * Static, so the cool-down spans instances; it is written on the main thread when a scan
	 * finishes and read by the scan thread.
	 */
	private static long last_finish;
	
	private DeviceScannerCallback scannerCallback;

	@SuppressLint("StaticFieldLeak")
	private static WearableDeviceManager instance;

	private static WearableDevice pairedDevice;

	private Context context;

	private AppCache cacheManager;

	/******************************************** CONSTRUCTOR ********************************************/

	private WearableDeviceManager(Context context) {
		// Holding the application context rather than the caller's keeps the static singleton from
		// pinning an Activity.
		this.context = context.getApplicationContext();
		cacheManager = AppCache.getInstance(context);
	}

	/******************************************** STATIC FUNCTIONS ********************************************/

	public static synchronized WearableDeviceManager getInstance(Context context) {
		// Returns null when no instance exists yet and the context is null.
		if (instance == null && context != null) {
			instance = new WearableDeviceManager(context);
		}

		return instance;
	}

	static BluetoothDevice getBluetoothDevice(Context context, String macAddress) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null || manager.getAdapter() == null) {
			return null;
		}
		return manager.getAdapter().getRemoteDevice(macAddress);
	}

	/******************************************** CODE ********************************************/

	/**
	 * @return true if location permission enabled and bluetooth is supported
	 */
	private boolean canScanDevices() {
		// Scanning needs BLE hardware and coarse location permission, and checkSelfPermission must return
		// PERMISSION_GRANTED.
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&&
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	private void checkDisconnectCurrentDevice() {
		if (pairedDevice != null) {
			// The listener is cleared before disconnecting so the old device stops delivering
			// health callbacks, and disconnect runs off the calling thread.
			if (pairedDevice.isConnected()) {// disconnect any current connected device
				pairedDevice.setHealthSensorListener(null);
				final WearableDevice deviceToDisconnect = WearableDeviceManager.pairedDevice;
				new Thread(new Runnable() {
					@Override
					public void run() {
						deviceToDisconnect.disconnect(context);
					}
				}).start();
			}
		}
	}
	
	public void getConnectedDevices(final DeviceScannerCallback scannerCallback) {
		// Any running scan is stopped with its old callback before the new callback replaces it.
		stopScan();
		this.scannerCallback = scannerCallback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.logDebug(TAG, "start scanning");
				// Posting through a main-looper handler delivers every callback on the UI thread
				// even though scanning runs here.
				final Handler handler  = new Handler(context.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(WearableDeviceManager.this.scannerCallback != null) {
							WearableDeviceManager.this.scannerCallback.onScanningStarted();
						}
					}
				});
				// Without scan support the caller still gets a finished event, and last_finish
				// stays unchanged, so no cool-down follows.
				if (!canScanDevices()) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(WearableDeviceManager.this.scannerCallback != null) {
								WearableDeviceManager.this.scannerCallback.onScanningFinished();
								WearableDeviceManager.this.scannerCallback = null;
							}
							Logger.logDebug(TAG, "end scanning");
						}
					});
					return;
				}
				long now = System.currentTimeMillis();
				long wait = now - last_finish;
				// E.g. a scan that ended 1500 ms ago makes this thread sleep 2500 ms; an interrupt
				// just ends the wait early.
				if (wait < COOL_DOWN_PERIOD) {
					try {
						Thread.sleep(COOL_DOWN_PERIOD-wait);
					}
					catch (InterruptedException ex) {}
				}
				RingVital.scanForVitals(context, SCAN_WAIT_TIME, new DeviceScannerCallback() {
					
					@Override
					public void onScanningStarted() {
						
					}
					
					@Override
					public void onScanningFinished() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(WearableDeviceManager.this.scannerCallback != null) {
									WearableDeviceManager.this.scannerCallback.onScanningFinished();
									// Clearing the callback drops any detection posted after the
									// finish, since onDeviceDetected checks for null.
									WearableDeviceManager.this.scannerCallback = null;
								}
								last_finish = System.currentTimeMillis();
								Logger.logDebug(TAG, "end scanning");
							}
						});
					}
					
					@Override
					public void onDeviceDetected(final WearableDevice device) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(WearableDeviceManager.this.scannerCallback != null) {
									// equals compares MAC addresses, so a rediscovered paired
									// device updates and returns the existing pairedDevice object
									// instead of the new one; with no paired device, equals is
									// false.
									if(device.equals(pairedDevice)) {
										pairedDevice.setName(device.getName());
										pairedDevice.setDevice(device.getDevice());
										WearableDeviceManager.this.scannerCallback.onDeviceDetected(pairedDevice);
									} else {
										WearableDeviceManager.this.scannerCallback.onDeviceDetected(device);	
									}
									
								}
							}
						});
						
					}
				});
			}
		}).start();
	}
	/**
	 * Return paired device, loading it from the cache when needed
	 * @return the stored device, null when empty
	 */
	public synchronized WearableDevice getPairedDevice() {
		// Loads lazily: a missing name returns null, and a missing type or MAC leaves pairedDevice
		// null.
		if (pairedDevice == null) {
			String deviceName = cacheManager
					.getCustom(TAG, KEY_DEVICE_NAME);
			if (TextUtils.isEmpty(deviceName)) {
				return null;
			}
			String deviceType = cacheManager.getCustom(TAG, KEY_DEVICE_TYPE);
			String macAddress = cacheManager.getCustom(TAG, KEY_MAC_ADDRESS);
			try {
				if(!TextUtils.isEmpty(deviceType) && !TextUtils.isEmpty(macAddress)) {
					// valueOf throws IllegalArgumentException for an unknown type name; it is
					// logged and null is returned.
					WearableDevice.Type type = WearableDevice.Type.valueOf(deviceType);
					switch (type) {
					case RING_VITAL :
						pairedDevice = RingVital.getDevice(context,macAddress);
						break;
					}
				}	
				
			} catch (IllegalArgumentException ex) {
				Logger.logDebug(TAG, ex.getMessage());
			}
		}

		return pairedDevice;
	}

	public synchronized void savePairedDevice(WearableDevice wearableDevice) {
		// Only a device with a different MAC disconnects the current one, and only if that one is
		// connected; wearableDevice must be non-null.
		if (!wearableDevice.equals(pairedDevice)) {
			checkDisconnectCurrentDevice();
		}
		pairedDevice = wearableDevice;		
		cacheManager.putCustom(TAG, KEY_DEVICE_NAME, wearableDevice.getName());
		cacheManager.putCustom(TAG, KEY_DEVICE_TYPE, String.valueOf(wearableDevice.getType()));
		cacheManager.putCustom(TAG, KEY_MAC_ADDRESS, wearableDevice.getMacAddress());
	}

	/**
	 * Removes the stored device from the cache and disconnects it
	 * if connected
	 */
	public synchronized void removePairedDevice() {
		// The old device is disconnected before the reference and cache entries are cleared, since
		// the disconnect check reads pairedDevice.
		checkDisconnectCurrentDevice();

		pairedDevice = null;
		cacheManager.putCustom(TAG, KEY_DEVICE_NAME, null);
		cacheManager.putCustom(TAG, KEY_DEVICE_TYPE, null);
		cacheManager.putCustom(TAG, KEY_MAC_ADDRESS, null);
	}
	
	public void stopScan() {
		RingVital.stopScan(context, scannerCallback);
	}
}
