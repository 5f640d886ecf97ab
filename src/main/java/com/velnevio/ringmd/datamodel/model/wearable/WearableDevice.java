package com.velnevio.ringmd.datamodel.model.wearable;

import android.app.Activity;
import android.content.Context;

import com.velnevio.ringmd.datamodel.model.Result;

import app.ring.vital.ActivityRecord;
import app.ring.vital.SampleHistory;
import app.ring.vital.StatusTime;

/**
 * A device is identified by its MAC address. Listeners and the MAC address start out null until
 * they are set.
 */
public abstract class WearableDevice {
	/******************************************** INTERFACES ********************************************/

	public interface GrantPermissionListener {
		/**
		 * Receives the outcome of grantPermissions.
		 */
		void grantPermissionsResult(boolean isGrantedPermission);
	}

	public interface HealthSensorListener {
		/**
		 * Called when the Heart Rate changed
		 *
		 * @param heartRateValue new heart rate
		 */
		void onHeartRateChanged(WearableDevice sensor, int heartRateValue);

		/**
		 * Called when the Steps changed
		 *
		 * @param stepsValue new steps count
		 */
		void onStepsChanged(WearableDevice sensor, int stepsValue);

		/**
		 * Called when sleep data is received
		 *
		 * @param phase sleep data
		 */
		void onSleepData(WearableDevice sensor, StatusTime phase);

		/**
		 * Called when the sleep status changed
		 *
		 * @param sleepValue new sleep status
		 */
		void onSleepStatusChanged(int sleepValue);

		/**
		 * temperature callback
		 */
		void onTemperatureChanged(WearableDevice sensor, float temperatureValue, float ambientTemperatureValue);

		/**
		 * RR interval changed callback
		 *
		 * @param rrIntervalValue new rr interval
		 */
		void onRRIntervalChanged(WearableDevice sensor, int rrIntervalValue);

		/**
		 * health data changed
		 *
		 * @param data the changed health data
		 */
		void onHealthDataChanged(WearableDevice sensor, ActivityRecord data);

		/**
		 * health data syncing in progress
		 *
		 * @param percentage percentage of completion of syncing
		 */
		void onProgressHealthDataSync(int percentage);

		/**
		 * health data syncing done
		 */
		void onHealthDataSyncDone();
	}

	/**
	 * Connection and device-status events. The listener field may be null, so callers check it
	 * before notifying.
	 */
	public interface StatusEventListener {
		void onConnected();

		void onDisconnected();

		void onBatteryLevelChanged(WearableDevice sensor, int batteryLevel);

		void onFirmwareVersionChanged(WearableDevice sensor, String firmwareVersion);
	}
	/******************************************** ENUMS ********************************************/

	public enum Type {
		/**
		 * Its name is persisted as text by WearableDeviceManager and parsed back with valueOf, so
		 * renaming a constant makes a stored device unreadable.
		 */
		RING_VITAL,
	}

	private String name;

	private String macAddress;

	protected Type type;

	private String firmwareVersion;

	StatusEventListener statusEventListener;

	HealthSensorListener healthSensorListener;

	/**
	 * Created in the constructor, so getHealthData never returns null.
	 */
	SampleHistory healthData;
	/******************************************** CONSTRUCTOR ********************************************/
	WearableDevice(String deviceName) {
		this.name = deviceName;
		// The MAC address is not set here. It must be set through setMacAddress before equals is
		// called.
		healthData = new SampleHistory();
	}
	/******************************************** OVERRIDE ********************************************/

	@Override
	public boolean equals(Object obj) {
		// Equality is by MAC address only, so two instances found in separate scans match. A null
		// argument gives false. A null MAC address on this object throws.
		if (obj instanceof WearableDevice) {
			WearableDevice wearableDevice = (WearableDevice) obj;

			return (this.getMacAddress().equals(wearableDevice.getMacAddress()));
		}

		return false;
	}
	
	/******************************************** ABSTRACT FUNCTIONS ********************************************/

	abstract Object getDevice();

	public abstract boolean setDevice(Object object);

	public abstract int getIconResourceId();

	public abstract Result connect(Context context, boolean checkConnection);

	public abstract Result disconnect(Context context);

	public abstract void grantPermissions(Activity activity, GrantPermissionListener Listener);

	public abstract boolean isPermissionsGranted();
	
	public abstract boolean isConnected();

	/******************************************** ACCESSORS ********************************************/

	public SampleHistory getHealthData() {
		return healthData;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getName() {
		return name;
	}
	
	public Type getType() {
		return type;
	}
	
	public HealthSensorListener getHealthSensorListener() {
		return healthSensorListener;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Package-private, so only code in this package can change a device's identity.
	 */
	void setMacAddress(String address) {
		macAddress = address;
	}

	public void setType(Type deviceType) {
		type = deviceType;
	}

	public void setStatusEventListener(StatusEventListener statusEventListener) {
		this.statusEventListener = statusEventListener;
	}
	
	public void setHealthSensorListener(HealthSensorListener healthSensorListener) {
		this.healthSensorListener = healthSensorListener;
	}

	void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
}
