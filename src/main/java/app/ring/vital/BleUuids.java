/*
 * Groups the GATT service and characteristic UUIDs the app talks to, and offers predicates that
 * sort a discovered service or characteristic into the supported, info, control or sensor groups.
 * Each predicate compares the object's UUID against a fixed set and returns false for null. The
 * extended argument switches the characteristic predicates between two sets: without it only the
 * info check can match, and with it all three can.
 */
package app.ring.vital;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleUuids {

    /**
     * Each UUID places a 16-bit short value into the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb, so only the leading group differs between fields.
     */
    public static final UUID deviceInfoService =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateService =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID vendorService =
            UUID.fromString("0000f657-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryService =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID vendorSensorDataUuid =
            UUID.fromString("000062d4-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateMeasurement =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID vendorNotifyUuid =
            UUID.fromString("0000f112-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevel =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerName =
            UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID vendorFlagUuid =
            UUID.fromString("00003f83-0000-1000-8000-00805f9b34fb");
    public static final UUID vendorStatusUuid =
            UUID.fromString("000005bb-0000-1000-8000-00805f9b34fb");
    public static final UUID vendorConfigUuid =
            UUID.fromString("000040da-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor, which a client writes to enable
     * notifications or indications for a characteristic.
     */
    public static final UUID cccdUuid =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static boolean isSupportedService(BluetoothGattService service) {
        if (service == null) {
            return false;
        }
        final UUID uuid = service.getUuid();
        return deviceInfoService.equals(uuid) ||
                heartRateService.equals(uuid) ||
                batteryService.equals(uuid) ||
                vendorService.equals(uuid);
    }

    public static boolean isInfoCharacteristic(BluetoothGattCharacteristic characteristic, boolean extended) {
        if (characteristic == null) {
            return false;
        }
        final UUID uuid = characteristic.getUuid();
        // The two sets share batteryLevel; vendorConfigUuid counts as info only outside extended
        // mode, while vendorNotifyUuid and manufacturerName count only inside it.
        if (extended) {
            return batteryLevel.equals(uuid) ||
                    vendorNotifyUuid.equals(uuid) ||
                    manufacturerName.equals(uuid);
        } else {
            return batteryLevel.equals(uuid) ||
                    vendorConfigUuid.equals(uuid);
        }
    }

    public static boolean isControlCharacteristic(BluetoothGattCharacteristic characteristic, boolean extended) {
        if (!extended) return false;
        if (characteristic == null) {
            return false;
        }
        final UUID uuid = characteristic.getUuid();
        return vendorFlagUuid.equals(uuid) ||
                vendorStatusUuid.equals(uuid);
    }

    public static boolean isSensorCharacteristic(BluetoothGattCharacteristic characteristic, boolean extended) {
        if (!extended) return false;
        if (characteristic == null) {
            return false;
        }
        final UUID uuid = characteristic.getUuid();

        // batteryLevel and vendorNotifyUuid also pass the extended info check, and
        // vendorStatusUuid also passes the control check, so one characteristic can fall into more
        // than one group.
        return batteryLevel.equals(uuid) ||
                vendorNotifyUuid.equals(uuid) ||
                vendorSensorDataUuid.equals(uuid) ||
                heartRateMeasurement.equals(uuid) ||
                vendorStatusUuid.equals(uuid);
    }

}
