// Stand-in for the wearable band, a device no registry serves: it advertises under its name and
// answers over GATT (device information, heart rate, battery and the vendor service) through
// Robolectric's Bluetooth shadows, from the vitals, sleep, battery and firmware version it holds.
// The tests drive it.
package stubs.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vendor protocol as the band speaks it: the phone writes the time (uint32, little-endian) to
 * the clock characteristic, reads battery, step count (the steps of the records not yet synced) and
 * firmware version (the manufacturer name string), subscribes, then writes the sync command (uint32 time of the newest record it holds,
 * uint8, uint16 format version) to the sync characteristic. The band answers there with a header
 * (16-bit format 2, 32-bit band time, 8-bit count of the packets that follow) and packets of bit
 * fields, most significant bit first: type 0 = 32-bit time of the next record; types 1..5 = that
 * many 15-minute records of 12-bit steps, 8-bit heart rate, 10-bit temperature in tenths; type 6 =
 * a 3-bit count of sleep segments of 32-bit start, 2-bit state, 17-bit length in seconds; type 7 =
 * the end.
 */
public class Band {

    private static final UUID DEVICE_INFO = uuid(0x180a), HEART_RATE = uuid(0x180d), BATTERY = uuid(0x180f),
            VENDOR = uuid(0xf657), MANUFACTURER_NAME = uuid(0x2a29), HEART_RATE_MEASUREMENT = uuid(0x2a37),
            BATTERY_LEVEL = uuid(0x2a19), TEMPERATURE = uuid(0x62d4), STEPS = uuid(0xf112), CLOCK = uuid(0x3f83),
            SYNC = uuid(0x05bb), SLEEP_STATE = uuid(0x40da), CCCD = uuid(0x2902);
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ,
            WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE, NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final String address;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private volatile Thread advertiser;
    private int battery = 100;
    private String firmware = "1.0";
    private int ambientTenths = 250;
    /** Seconds the band's clock runs ahead of this machine's, until the phone sets it. */
    private int clockOffset;
    /** Start of each 15-minute record -> steps, heart rate, temperature in tenths. */
    private final TreeMap<Integer, int[]> records = new TreeMap<>();
    /** Start of the newest record a sync has sent; the step counter holds the steps after it. */
    private int synced = Integer.MIN_VALUE;
    /** Sleep segments: start, state (1 asleep, 2 awake), length in seconds. */
    private final List<int[]> sleep = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private volatile boolean on = true;

    public Band(String name, String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    public Band battery(int percent) {
        battery = percent;
        return this;
    }

    public Band firmware(String version) {
        firmware = version;
        return this;
    }

    public Band record(int start, int steps, int heartRate, int temperatureTenths) {
        records.put(start, new int[]{steps, heartRate, temperatureTenths});
        return this;
    }

    public Band sleep(int start, int state, int seconds) {
        sleep.add(new int[]{start, state, seconds});
        return this;
    }

    /** Advertises its name ten times a second to the scans running, until stopped. */
    public void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = ByteBuffer.allocate(5 + name.length).put(new byte[]{2, 0x01, 0x06})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name).array();
        advertiser = new Thread(() -> {
            while (advertiser == Thread.currentThread()) {
                try {
                    for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                        scan.onLeScan(device, -50, advertisement);
                    }
                    Thread.sleep(100);
                } catch (ConcurrentModificationException e) {
                    // a scan started or stopped meanwhile: the next advertisement reaches it
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public void stop() {
        advertiser = null;
        on = false;
    }

    private int now() {
        return (int) (System.currentTimeMillis() / 1000) + clockOffset;
    }

    /** A phone opened a connection: the band offers its services and accepts it. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        this.gatt = gatt;
        phone = link.getGattCallback();
        subscribed.clear();
        int[] latest = records.isEmpty() ? new int[3] : records.lastEntry().getValue();
        link.addDiscoverableService(service(DEVICE_INFO, characteristic(MANUFACTURER_NAME, READ, firmware.getBytes(StandardCharsets.UTF_8))));
        link.addDiscoverableService(service(HEART_RATE, characteristic(HEART_RATE_MEASUREMENT, NOTIFY, new byte[]{0, (byte) latest[1]})));
        link.addDiscoverableService(service(BATTERY, characteristic(BATTERY_LEVEL, READ | NOTIFY, new byte[]{(byte) battery})));
        link.addDiscoverableService(service(VENDOR,
                characteristic(TEMPERATURE, READ | NOTIFY, littleEndian(4).putShort((short) ambientTenths).putShort((short) latest[2]).array()),
                characteristic(STEPS, READ | NOTIFY, unsyncedSteps()),
                characteristic(CLOCK, WRITE, new byte[8]),
                characteristic(SYNC, WRITE | NOTIFY, new byte[7]),
                characteristic(SLEEP_STATE, READ, new byte[]{(byte) (sleep.isEmpty() ? 2 : sleep.get(sleep.size() - 1)[1])})));
        link.setGattCallback(new Link());
        radio.post(() -> link.notifyConnection(address));
    }

    private byte[] unsyncedSteps() {
        int steps = 0;
        for (int[] record : records.tailMap(synced, false).values()) {
            steps += record[0];
        }
        return littleEndian(4).putInt(steps).array();
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.setValue(value);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        return characteristic;
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * What the phone writes reaches the band, which answers after it; like a real stack, the
     * phone's callbacks come after its call returns, never inside it.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            radio.post(() -> phone.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.post(() -> phone.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            radio.post(() -> phone.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ByteBuffer value = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            radio.post(() -> phone.onCharacteristicWrite(gatt, characteristic, status));
            if (CLOCK.equals(characteristic.getUuid())) {
                clockOffset = value.getInt(0) - (int) (System.currentTimeMillis() / 1000);
            } else if (SYNC.equals(characteristic.getUuid()) && subscribed.contains(SYNC)) {
                for (byte[] packet : packets(value.getInt(0))) {
                    radio.post(() -> send(characteristic, packet));
                }
                // all it holds is synced now: its step counter starts again from 0
                synced = records.isEmpty() ? synced : records.lastKey();
                if (subscribed.contains(STEPS)) {
                    BluetoothGattCharacteristic counter = characteristic.getService().getCharacteristic(STEPS);
                    radio.post(() -> send(counter, unsyncedSteps()));
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(descriptor.getCharacteristic().getUuid());
            } else {
                subscribed.remove(descriptor.getCharacteristic().getUuid());
            }
            radio.post(() -> phone.onDescriptorWrite(gatt, descriptor, status));
            // the heart rate and temperature are measured all along: a reading follows the subscription, then one a second
            if (HEART_RATE_MEASUREMENT.equals(descriptor.getCharacteristic().getUuid()) || TEMPERATURE.equals(descriptor.getCharacteristic().getUuid())) {
                measure(gatt, descriptor.getCharacteristic());
            }
        }
    }

    /** Sends the reading each second while the band is on, the link connected and the phone subscribed to it. */
    private void measure(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
        Thread timer = new Thread(() -> {
            while (on && shadowOf(link).isConnected() && subscribed.contains(characteristic.getUuid())) {
                radio.post(() -> send(characteristic, characteristic.getValue()));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        timer.setDaemon(true);
        timer.start();
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (shadowOf(gatt).isConnected()) {
            characteristic.setValue(value);
            phone.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /** The sync answer: the records after the given time and the sleep segments ending after it. */
    private List<byte[]> packets(int since) {
        List<byte[]> packets = new ArrayList<>();
        List<int[]> run = new ArrayList<>();
        int next = -1;
        for (Map.Entry<Integer, int[]> record : records.tailMap(since, false).entrySet()) {
            if (record.getKey() != next) {
                flush(run, packets);
                packets.add(new Bits().put(0, 3).put(record.getKey(), 32).bytes());
            }
            run.add(record.getValue());
            if (run.size() == 5) {
                flush(run, packets);
            }
            next = record.getKey() + 900;
        }
        flush(run, packets);
        List<int[]> segments = new ArrayList<>();
        for (int[] segment : sleep) {
            if (segment[0] + segment[2] > since) {
                segments.add(segment);
            }
        }
        for (int i = 0; i < segments.size(); i += 3) {
            List<int[]> chunk = segments.subList(i, Math.min(i + 3, segments.size()));
            Bits packet = new Bits().put(6, 3).put(chunk.size(), 3);
            for (int[] segment : chunk) {
                packet.put(segment[0], 32).put(segment[1], 2).put(segment[2], 17);
            }
            packets.add(packet.bytes());
        }
        packets.add(new Bits().put(7, 3).bytes());
        packets.add(0, new Bits().put(2, 16).put(now(), 32).put(packets.size(), 8).bytes());
        return packets;
    }

    private static void flush(List<int[]> run, List<byte[]> packets) {
        if (!run.isEmpty()) {
            Bits packet = new Bits().put(run.size(), 3);
            for (int[] record : run) {
                packet.put(record[0], 12).put(record[1], 8).put(record[2], 10);
            }
            packets.add(packet.bytes());
            run.clear();
        }
    }

    private static final class Bits {
        private final BitSet bits = new BitSet();
        private int size;

        Bits put(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                bits.set(size++, ((value >>> i) & 1) != 0);
            }
            return this;
        }

        byte[] bytes() {
            byte[] bytes = new byte[(size + 7) / 8];
            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
            return bytes;
        }
    }

    private static UUID uuid(int assigned) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assigned));
    }
}
