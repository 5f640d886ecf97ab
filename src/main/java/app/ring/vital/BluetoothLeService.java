/*
 * Runs a bound Android service that connects to one BLE ring over GATT, sets up its
 * characteristics one request at a time and republishes each value it handles as a broadcast
 * Intent. connect() opens the link, and the connection callback posts service discovery.
 * initRingCharacteristics then fills readQueue and notifyQueue and picks the time and command
 * characteristics before ACTION_GATT_SERVICES_DISCOVERED goes out. startTimeSync starts a chain in
 * which each successful read, write or descriptor-write callback calls processNextCharacteristic,
 * so only one GATT request is in flight at a time. In the advanced protocol the final command
 * write makes the ring stream history packets, which are unpacked bit by bit into activity and
 * sleep records under a 10-second timeout. Unexpected drops are retried through reconnect until
 * the attempt counter passes 5.
 */
package app.ring.vital;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT callbacks, posted runnables and public methods all act on the same instance fields; the two
 * handler fields also serve as monitors, but only around scheduling and cancelling their own
 * runnables.
 */
public class BluetoothLeService extends Service {

    /**
     * Every ACTION_ constant is added by createIntentFilter. The connection actions and the sync
     * start, end and error actions are sent with no extras.
     */
    public static final String ACTION_GATT_CONNECTED = "md.ring.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "md.ring.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "md.ring.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_START_SYNC_DATA = "md.ring.bluetooth.le.ACTION_START_SYNC_DATA";
    public static final String ACTION_END_SYNC_DATA = "md.ring.bluetooth.le.ACTION_END_SYNC_DATA";
    public static final String ACTION_ERROR_SYNC_DATA = "md.ring.bluetooth.le.ACTION_ERROR_SYNC_DATA";
    public static final String ACTION_SYNC_HEATH_DATA = "md.ring.bluetooth.le.ACTION_SYNC_HEATH_DATA";
    public static final String ACTION_SLEEP_SYNC_DATA = "md.ring.bluetooth.le.ACTION_SLEEP_SYNC_DATA";
    public static final String ACTION_PROGRESS_SYNC_DATA = "md.ring.bluetooth.le.ACTION_PROGRESS_SYNC_DATA";
    public static final String ACTION_STEP = "md.ring.bluetooth.le.ACTION_STEP";
    public static final String ACTION_DATA_HEART_RATE = "md.ring.bluetooth.le.ACTION_DATA_HEART_RATE";
    public static final String ACTION_TEMPERATURE = "md.ring.bluetooth.le.ACTION_TEMPERATURE";
    public static final String ACTION_BATTERY = "md.ring.bluetooth.le.ACTION_BATTERY";
    public static final String ACTION_FIRMWARE = "md.ring.bluetooth.le.ACTION_FIRMWARE";
    public static final String ACTION_SLEEP_STATUS = "md.ring.bluetooth.le.ACTION_SLEEP_STATUS";
    /**
     * EXTRA_DATA is shared: it holds an ActivityRecord under ACTION_SYNC_HEATH_DATA and a
     * StatusTime under ACTION_SLEEP_SYNC_DATA. EXTRA_PROGRESS is a percentage, and
     * EXTRA_RR_INTERVALS is present only when at least one RR sample above 100 was kept.
     */
    public static final String EXTRA_BATTERY_LEVEL = "md.ring.bluetooth.le.EXTRA_BATTERY_LEVEL";
    public static final String EXTRA_STEP = "md.ring.bluetooth.le.EXTRA_STEP";
    public static final String EXTRA_PROGRESS = "md.ring.bluetooth.le.EXTRA_PROGRESS";
    public static final String EXTRA_DATA = "md.ring.bluetooth.le.EXTRA_DATA";
    public static final String EXTRA_INT_SLEEP_STATUS = "md.ring.bluetooth.le.EXTRA_INT_SLEEP_STATUS";
    public static final String EXTRA_FIRMWARE = "md.ring.bluetooth.le.EXTRA_FIRMWARE";
    public static final String EXTRA_HEART_RATE = "md.ring.bluetooth.le.EXTRA_HEART_RATE";
    public static final String EXTRA_RR_INTERVALS = "md.ring.bluetooth.le.EXTRA_RR_INTERVALS";
    public static final String EXTRA_ENVIRONMENT_TEMPERATURE = "md.ring.bluetooth.le.EXTRA_ENVIRONMENT_TEMPERATURE";
    public static final String EXTRA_SKIN_TEMPERATURE = "md.ring.bluetooth.le.EXTRA_SKIN_TEMPERATURE";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after connect() opens a new GATT connection. connect() compares against it to reuse
     * the open BluetoothGatt for the same address, and reconnect() never changes it.
     */
    private String lastDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Target of every reconnect(). Each connect() call overwrites it, even a call that then fails.
     */
    private String deviceAddress;
    /**
     * Set to STATE_CONNECTED on connection and to STATE_DISCONNECTED once a disconnect is reported
     * rather than retried.
     */
    private int connectionState;
    /**
     * processNextCharacteristic drains these from the front: all reads first, then all
     * notification enables. The capacities match the counts initRingCharacteristics accepts for
     * the advanced protocol, three reads and five notifications.
     */
    private List<BluetoothGattCharacteristic> readQueue = new ArrayList<>(3);
    private List<BluetoothGattCharacteristic> notifyQueue = new ArrayList<>(5);

    /**
     * Set by startTimeSync and sent as the first four bytes of the sync command in writeCommand.
     */
    private int syncTimeOffset;
    private boolean useAdvancedProtocol;

    /**
     * Handlers built without a looper argument bind to the looper of the thread that creates the
     * service. Both objects also serve as monitors in the schedule and cancel helpers, so a cancel
     * followed by a post happens as one step.
     */
    private final Handler syncTimeoutHandler = new Handler();
    private final Handler reconnectHandler = new Handler();
    /**
     * Discovery and reconnect requested from GATT callbacks are posted here rather than run inside
     * the callback. close() removes everything queued here, which drops a pending discovery or
     * reconnect step.
     */
    private Handler callbackHandler = new Handler(Looper.myLooper());

    /**
     * Found during discovery, written once by startTimeSync and then set to null. Neither
     * initRingCharacteristics nor resetSyncState clears it.
     */
    private BluetoothGattCharacteristic timeCharacteristic;
    /**
     * Set only in the advanced protocol, to the vendorStatusUuid characteristic that is also in
     * notifyQueue. processNextCharacteristic writes it once both queues are empty and then nulls
     * it, so the command goes out once per discovery.
     */
    private BluetoothGattCharacteristic commandCharacteristic;

    /**
     * A value of -1 in both syncTimestamp and syncDataVersion means no header has been parsed, and
     * onSyncCharacteristic then treats the next status packet as the header. After a header,
     * syncTimestamp is the time given to the next activity record and grows by 900 per record.
     */
    private volatile int syncTimestamp = -1;
    private int syncDataVersion = -1;
    /**
     * Version 2 packets are counted, and progress is reported as syncProgress * 100 /
     * syncTotalCount; a total of 0 or -1 suppresses the progress broadcast. resetSyncState sets
     * both to 0, not -1.
     */
    private int syncTotalCount = -1;
    private int syncProgress = -1;

    /**
     * Each reconnect() increments it, and a successful discovery or giving up resets it to 0.
     * Every limit check uses "> 5", so retrying stops once the count reaches 6.
     */
    private int reconnectAttempts = 0;
    /**
     * Set by disconnect() and cleared by connect(). While it is set, a disconnect event is
     * reported at once instead of being retried.
     */
    private boolean manuallyDisconnected = false;

    /**
     * The same callback object is passed to every connectGatt call. Only onConnectionStateChange
     * checks that an event comes from the current bluetoothGatt.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values go through the same routing as read values, but they do not advance
            // the queue.
            dispatchCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read advances nothing: the remaining queued items wait until something
            // calls processNextCharacteristic again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchCharacteristic(characteristic);
                processNextCharacteristic();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Two writes complete here. In the advanced protocol, the time write from
            // startTimeSync starts the queue. After the final command write,
            // processNextCharacteristic finds nothing left and does nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processNextCharacteristic();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            Log.i(TAG, "new state " + newState);
            // Any state change, even one from a replaced BluetoothGatt, cancels the pending
            // 10-second retry timer.
            cancelReconnect();
            // Drops events from a connection that reconnect() or connect() replaced, and events
            // that arrive after close() nulled the field.
            if (!gatt.equals(bluetoothGatt)) {
                Log.v(TAG, "wrong BluetoothGatt");
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = BluetoothLeService.ACTION_GATT_CONNECTED;
                BluetoothLeService.this.connectionState = BluetoothProfile.STATE_CONNECTED;
                BluetoothLeService.this.broadcast(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // Discovery runs from callbackHandler. If bluetoothGatt is null by the time the
                // post runs, a reconnect starts instead.
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothGatt != null) {
                            Log.i(TAG, "Attempting to start service discovery:" + BluetoothLeService.this.bluetoothGatt.discoverServices());
                        } else {
                            reconnect();
                        }
                    }
                });
                return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect requested through disconnect() is reported and never retried.
                if (manuallyDisconnected) {
                    reconnectAttempts = 0;
                    BluetoothLeService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    Log.i(TAG, "Disconnected from GATT server.");
                    BluetoothLeService.this.broadcast(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                    return;
                }
                // Retrying stops after more than five attempts or when no connection object is
                // left, and the drop is then reported like a manual one.
                if (reconnectAttempts > 5 || bluetoothGatt == null) {
                    reconnectAttempts = 0;
                    BluetoothLeService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    Log.i(TAG, "Disconnected from GATT server.");
                    BluetoothLeService.this.broadcast(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                    return;
                }
                // Any other drop is retried: reconnect() counts the attempt and arms the next
                // retry timer.
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reconnect();
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completes the descriptor write made by setCharacteristicNotification, which moves
            // the queue on to its next item.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processNextCharacteristic();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A device without the expected characteristics is retried through reconnect until
                // the retry limit, then disconnected. A failed discovery status is only logged.
                if (initRingCharacteristics()) {
                    // A completed discovery resets the retry budget.
                    reconnectAttempts = 0;
                    BluetoothLeService.this.broadcast(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
                } else if (reconnectAttempts > 5) {
                    // disconnect() sets manuallyDisconnected, so the resulting disconnect event is
                    // reported instead of retried.
                    disconnect();
                } else {
                    reconnect();
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };
    private final IBinder binder = new LocalBinder();
    private static final String TAG = "RingVital";
    /**
     * Armed 10 seconds after each reconnect(), and any connection state change cancels it first.
     * When it fires, the attempt counter decides between giving up with ACTION_GATT_DISCONNECTED
     * and another reconnect(), which re-arms it.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (reconnectAttempts > 5) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcast(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                Log.i(BluetoothLeService.TAG, "Try hard");
                return;
            }
            reconnect();
            Log.i(BluetoothLeService.TAG, "reconnect");
        }
    };
    /**
     * Fires when 10 seconds pass without a sync packet rescheduling it. It reports the error and
     * disconnects, which also clears all sync state.
     */
    private Runnable syncTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothLeService.this.broadcast(BluetoothLeService.ACTION_ERROR_SYNC_DATA);
            BluetoothLeService.this.disconnect();
            Log.i(BluetoothLeService.TAG, "TimeOut");
        }
    };

    /**
     * The first status packet after a reset is the header. Later packets are decoded only under
     * data version 2 or lower and with a non-negative timestamp. decodePacket returns true only
     * for the end marker, so the timer is re-armed after every other packet. Packets under a
     * higher version are ignored, and the timer armed after the header runs out.
     */
    private void onSyncCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean isTimeout = false;
        if (syncDataVersion == -1 && syncTimestamp == -1) {
            parseSyncHeader(characteristic.getValue());
            isTimeout = true;
        } else if (syncDataVersion <= 2 && (syncTimestamp < 0 || !decodePacket(characteristic.getValue()))) {
            isTimeout = true;
        }
        // restart the timeout while more sync data is expected
        if (isTimeout) {
            scheduleSyncTimeout();
        }
    }

    /**
     * Called from disconnect(). Clearing both queues and commandCharacteristic ends any chain in
     * progress, because processNextCharacteristic then has nothing to send; timeCharacteristic is
     * kept.
     */
    private void resetSyncState() {
        syncTimestamp = -1;
        syncDataVersion = -1;
        syncProgress = 0;
        syncTotalCount = 0;
        notifyQueue.clear();
        readQueue.clear();
        commandCharacteristic = null;
        Log.i(TAG, "Reset");
    }

    /**
     * Cancelling before posting keeps at most one reconnectRunnable pending.
     */
    private void scheduleReconnect() {
        synchronized (reconnectHandler) {
            cancelReconnect();
            reconnectHandler.postDelayed(reconnectRunnable, 10000L);
        }
    }

    /**
     * Arms the timer only once a header has set a non-negative syncTimestamp; otherwise it just
     * cancels. While syncTimestamp is still -1, as before any header, the first real timer starts
     * when the header is parsed.
     */
    private void scheduleSyncTimeout() {
        synchronized (syncTimeoutHandler) {
            cancelSyncTimeout();
            if (syncTimestamp >= 0) {
                syncTimeoutHandler.postDelayed(syncTimeoutRunnable, 10000L);
            }
        }
    }

    /**
     * Each call counts one attempt and closes the current connection, so its later callbacks fail
     * the gatt check. It then opens a fresh connection to deviceAddress and arms the 10-second
     * retry timer, even when the device lookup fails.
     */
    private void reconnect() {
        cancelReconnect();
        reconnectAttempts++;
        if ( bluetoothGatt != null){
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            Log.i(TAG, "Try disconnect");
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device != null) {
            Log.i(TAG, "Try reconnect");
            // The connectGatt overload with a transport argument exists from API level 23. Passing
            // TRANSPORT_LE keeps the link on BLE for dual-mode devices.
            if (Build.VERSION.SDK_INT >= 23) {
                bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback);
            }
        } else {
            Log.i(TAG, "Device not found");
        }
        scheduleReconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT connection once the last client has unbound.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Takes the bit array built by decodePacket, one byte per bit holding 0 or 1, most significant
     * bit first. The first three bits give the packet type. Returns true only for the end marker,
     * types 6 and 7; a packet too short for its type returns false and changes nothing.
     */
    private boolean parseSyncPacketV1(final byte[] bytes) {
        if (bytes.length < 3) {
            return false;
        }
        // Each type bit shifts in from the right; bits 0, 1, 1 give 0, then 1, then 3, so type 3.
        int type = 0;
        for (int bitIndex = 0; bitIndex <= 2; bitIndex++) {
            type = type << 1;
            if (bytes[bitIndex] == 1) {
                type = type + 1;
            }
        }
        // Type 0 moves the running timestamp forward by a 12-bit count in bits 3..14, times 900.
        // Bits reading 000000000011 give 3, which adds 2700. The 15 bits needed come from any
        // packet of two or more bytes.
        if (type == 0) {
            if (bytes.length < 15) {
                return false;
            }
            int offsetBy = 0;
            for (int bitIndex = 3; bitIndex <= 14; bitIndex++) {
                offsetBy = offsetBy << 1;
                if (bytes[bitIndex] == 1) {
                    offsetBy = offsetBy + 1;
                }
            }
            syncTimestamp += offsetBy * 900;
        } else {
            if (type > 5) {
                synchronized (syncTimeoutHandler) {
                    cancelSyncTimeout();
                    broadcast(ACTION_END_SYNC_DATA);
                    return true;
                }
            }
            // Types 1..5 hold that many 30-bit records after the 3 type bits. Two records need 63
            // bits, so the packet must be at least 8 bytes long (64 bits).
            if (bytes.length < (type * 30) + 3) {
                return false;
            }
            for (int recordIndex = 0; recordIndex < type; recordIndex++) {
                // Each record holds 12 bits of calories, 8 of steps and 10 of distance, and the
                // distance is divided by 10: bits 0000011001 are 25, giving 2.5. Records get times
                // 900 apart, starting at syncTimestamp.
                ActivityRecord record = new ActivityRecord();
                int baseByteIndex = (recordIndex * 30) + 3;
                int calories = 0;
                for (int bitIndex = baseByteIndex; bitIndex <= baseByteIndex + 11; bitIndex++) {
                    calories = calories << 1;
                    if (bytes[bitIndex] == 1) {
                        calories = calories + 1;
                    }
                }
                record.setCalories(calories);
                int steps = 0;
                for (int bitIndex = baseByteIndex + 12; bitIndex <= baseByteIndex + 19; bitIndex++) {
                    steps = steps << 1;
                    if (bytes[bitIndex] == 1) {
                        steps = steps + 1;
                    }
                }
                record.setSteps(steps);
                int distance = 0;
                for (int bitIndex = baseByteIndex + 20; bitIndex <= 29 + baseByteIndex; bitIndex++) {
                    distance = distance << 1;
                    if (bytes[bitIndex] == 1) {
                        distance = distance + 1;
                    }
                }
                record.setDistance(distance / 10f);
                record.setTimeOfDay(syncTimestamp);
                syncTimestamp += 900;
                broadcastHealthData(record);
            }
        }
        return false;
    }

    /**
     * Uses the version 1 activity layout, but type 0 carries an absolute 32-bit timestamp, type 7
     * is the end marker and type 6 carries sleep records. Every packet counts toward progress,
     * including short ones rejected below. For example, the 3rd packet of 12 broadcasts 25.
     */
    private boolean parseSyncPacketV2(final byte[] bytes) {
        int type = 0;
        Log.i(TAG, "toi");
        syncProgress++;
        if (syncTotalCount > 0) {
            broadcastProgress((syncProgress * 100) / syncTotalCount);
        }
        Log.i(TAG, "qua");
        if (bytes.length < 3) {
            return false;
        }
        for (int bitIndex = 0; bitIndex <= 2; bitIndex++) {
            type = type << 1;
            if (bytes[bitIndex] == 1) {
                type = type + 1;
            }
        }

        // Bits 3..34 replace syncTimestamp, so at least 35 bits, five bytes, are needed. The long
        // is cast to int, so a value with its top bit set becomes negative.
        if (type == 0) {
            if (bytes.length < 35) {
                return false;
            }
            long timestamp = 0L;
            for (int bitIndex = 3; bitIndex <= 34; bitIndex++) {
                timestamp = timestamp << 1;
                if (bytes[bitIndex] == 1) {
                    timestamp = timestamp + 1L;
                }
            }
            syncTimestamp = (int) timestamp;
        } else {
            if (type == 7) {
                synchronized (syncTimeoutHandler) {
                    cancelSyncTimeout();
                    broadcast(ACTION_END_SYNC_DATA);
                    return true;
                }
            }
            // Types 1..5 decode activity records exactly as version 1 does.
            if (type < 6) {
                if (bytes.length < (type * 30) + 3) {
                    return false;
                }
                for (int recordIndex = 0; recordIndex < type; recordIndex++) {
                    ActivityRecord record = new ActivityRecord();
                    int baseByteIndex = (recordIndex * 30) + 3;
                    int calories = 0;
                    for (int bitIndex = baseByteIndex; bitIndex <= 11 + baseByteIndex; bitIndex++) {
                        calories = calories << 1;
                        if (bytes[bitIndex] == 1) {
                            calories = calories + 1;
                        }
                    }
                    record.setCalories(calories);
                    int steps = 0;
                    for (int bitIndex = baseByteIndex + 12; bitIndex <= baseByteIndex + 19; bitIndex++) {
                        steps = steps << 1;
                        if (bytes[bitIndex] == 1) {
                            steps = steps + 1;
                        }
                    }
                    record.setSteps(steps);
                    int distance = 0;
                    for (int bitIndex = baseByteIndex + 20; bitIndex <= 29 + baseByteIndex; bitIndex++) {
                        distance = distance << 1;
                        if (bytes[bitIndex] == 1) {
                            distance = distance + 1;
                        }
                    }
                    record.setDistance(distance / 10f);
                    record.setTimeOfDay(syncTimestamp);
                    syncTimestamp += 900;
                    broadcastHealthData(record);
                }
            } else {
                // Type 6 needs at least 6 bits before the record count can be read.
                if (bytes.length < 6) {
                    return false;
                }
                // A sleep packet holds a 3-bit record count at bits 3..5. Then come 51 bits per
                // record: 32 bits of start time, 2 bits of state and 17 bits of length in seconds.
                int sleepCount = 0;
                for (int bitIndex = 3; bitIndex <= 5; bitIndex++) {
                    sleepCount = sleepCount << 1;
                    if (bytes[bitIndex] == 1) {
                        sleepCount = sleepCount + 1;
                    }
                }
                // Two sleep records need 2 * 51 + 6 = 108 bits, so the packet must be at least 14
                // bytes long.
                if (bytes.length < (sleepCount * 51) + 6) {
                    return false;
                }
                for (int recordIndex = 0; recordIndex < sleepCount; recordIndex++) {
                    StatusTime statusTime = new StatusTime();
                    int baseByteIndex = (recordIndex * 51) + 6;
                    int sleepTime = 0;
                    for (int bitIndex = baseByteIndex; bitIndex <= baseByteIndex + 31; bitIndex++) {
                        sleepTime = sleepTime << 1;
                        if (bytes[bitIndex] == 1) {
                            sleepTime = sleepTime + 1;
                        }
                    }
                    statusTime.setStartTime(sleepTime);
                    int state = 0;
                    for (int bitIndex = baseByteIndex + 32; bitIndex <= baseByteIndex + 33; bitIndex++) {
                        state = state << 1;
                        if (bytes[bitIndex] == 1) {
                            state = state + 1;
                        }
                    }
                    statusTime.setState(state);
                    // A length of 3601 gives 60 + 1 = 61 minutes, while 3600 gives exactly 60.
                    int hours = 0;
                    for (int bitIndex = baseByteIndex + 34; bitIndex <= baseByteIndex + 50; bitIndex++) {
                        hours = hours << 1;
                        if (bytes[bitIndex] == 1) {
                            hours = hours + 1;
                        }
                    }
                    // divide by 60, rounding up
                    statusTime.setMinutes((hours / 60) + ((hours % 60 <= 0) ? 0 : 1));
                    broadcastSleepData(statusTime);
                }
            }
        }
        return false;
    }

    /**
     * Reads the rate and RR intervals from a 6-byte value with flags 0x10: the rate is a byte at
     * offset 1, and RR intervals sit at offsets 2 and 4, count (6 - 2) / 2 = 2. Samples of 100 or
     * less are dropped.
     */
    private void broadcastHeartRate(BluetoothGattCharacteristic characteristic) {
        // flags: bit 0 = 16-bit heart rate, bit 3 = energy expended present, bit 4 = RR intervals present
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int heartRateFormat = BluetoothGattCharacteristic.FORMAT_UINT8;
        byte rrIntervalPosition;
        if ((flags & 1) != 0) {
            rrIntervalPosition = 3;
            heartRateFormat = BluetoothGattCharacteristic.FORMAT_UINT16;
        } else {
            rrIntervalPosition = 2;
        }
        SampleHistory intervals = new SampleHistory();
        final int heartRate = characteristic.getIntValue(heartRateFormat, 1);
        intervals.setHeartRate(heartRate);
        // Energy expended takes two bytes before the RR intervals, so their start moves by 2.
        if ((flags & 8) != 0) {
            rrIntervalPosition = (byte) (rrIntervalPosition + 2);
        }
        boolean hasInterval = false;
        if ((flags & 16) != 0){
            final int rrIntervalCount = (characteristic.getValue().length - rrIntervalPosition) / 2;
            for(int i = 0; i < rrIntervalCount; i++, rrIntervalPosition = (byte)(rrIntervalPosition + 2)) {
                final int sample = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, rrIntervalPosition);
                if (sample > 100) {
                    intervals.addSample(sample);
                    hasInterval = true;
                }
            }
        }

        // The RR extra is added only when a sample was kept, so receivers must handle its absence.
        final Intent intent = new Intent(ACTION_DATA_HEART_RATE);
        intent.putExtra(EXTRA_HEART_RATE, heartRate);
        if (hasInterval) {
            intent.putExtra(EXTRA_RR_INTERVALS, intervals.getSampleWindow());
        }
        sendBroadcast(intent);
    }

    /**
     * Sends the first byte, read as unsigned.
     */
    private void broadcastSleepStatus(BluetoothGattCharacteristic characteristic) {
        int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final Intent intent = new Intent(ACTION_SLEEP_STATUS);
        intent.putExtra(EXTRA_INT_SLEEP_STATUS, intValue);
        sendBroadcast(intent);
    }

    /**
     * getIntValue reads multi-byte formats little-endian, here four bytes from offset 0.
     */
    private void broadcastStep(BluetoothGattCharacteristic characteristic) {
        int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        final Intent intent = new Intent(ACTION_STEP);
        intent.putExtra(EXTRA_STEP, intValue);
        sendBroadcast(intent);
    }

    /**
     * Reads two unsigned little-endian 16-bit values, environment from bytes 0-1 and skin from
     * bytes 2-3, and sends them unscaled.
     */
    private void broadcastTemperature(BluetoothGattCharacteristic characteristic) {
        final int skin = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        final int env = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        final Intent intent = new Intent(ACTION_TEMPERATURE);
        intent.putExtra(EXTRA_SKIN_TEMPERATURE, skin);
        intent.putExtra(EXTRA_ENVIRONMENT_TEMPERATURE, env);
        sendBroadcast(intent);
    }

    /**
     * Routes a read or notified value by UUID; the first match wins, and UUIDs not listed are
     * ignored. Only the vendorStatusUuid branch feeds the history sync; the other branches
     * broadcast.
     */
    private void dispatchCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final UUID uuid = characteristic.getUuid();
        if (BleUuids.heartRateMeasurement.equals(uuid)) {
            broadcastHeartRate(characteristic);
        } else if (BleUuids.batteryLevel.equals(uuid)) {
            broadcastBattery(characteristic);
        } else if (BleUuids.vendorSensorDataUuid.equals(uuid)) {
            broadcastTemperature(characteristic);
        } else if (BleUuids.vendorNotifyUuid.equals(uuid)) {
            broadcastStep(characteristic);
        } else if (BleUuids.manufacturerName.equals(uuid)) {
            broadcastFirmware(characteristic);
        } else if (BleUuids.vendorStatusUuid.equals(uuid)) {
            onSyncCharacteristic(characteristic);
        } else if(BleUuids.vendorConfigUuid.equals(uuid)) {
            broadcastSleepStatus(characteristic);
        }
    }

    /**
     * Sends an Intent with no extras.
     */
    private void broadcast(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Rebuilds the queues from the discovered services. One characteristic may go into both queues
     * and may also become the time or command characteristic. The advanced protocol needs exactly
     * 3 reads, exactly 5 notifications and both special characteristics. The basic protocol needs
     * exactly 2 reads and does not count notifications. For example, 3 reads and 4 notifications
     * under the advanced protocol return false and lead to a reconnect.
     */
    private boolean initRingCharacteristics()
    {
        final List<BluetoothGattService> services = getGattServices();
        if (services != null) {
            readQueue.clear();
            notifyQueue.clear();

            for (final BluetoothGattService service : services) {
                if (BleUuids.isSupportedService(service)) {
                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid = characteristic.getUuid();

                        if(BleUuids.isInfoCharacteristic(characteristic, useAdvancedProtocol)) {
                            readQueue.add(characteristic);
                        }

                        if (BleUuids.isSensorCharacteristic(characteristic, useAdvancedProtocol)) {
                            notifyQueue.add(characteristic);

                            if (useAdvancedProtocol && BleUuids.vendorStatusUuid.equals(uuid)) {
                                commandCharacteristic = characteristic;
                            }
                        }

                        if (BleUuids.isControlCharacteristic(characteristic, useAdvancedProtocol)) {
                            if (BleUuids.vendorFlagUuid.equals(uuid)) {
                                timeCharacteristic = characteristic;
                            }
                        }
                    }
                }
            }

            final boolean basicServicesFound = readQueue.size() == 3 && notifyQueue.size() == 5;
            // These fields are not cleared at the start of this method, so characteristics found
            // by an earlier discovery still count here.
            final boolean advancedServicesFound = timeCharacteristic != null && commandCharacteristic != null;

            // && binds tighter than ||, so this means: advanced with both checks passing, or basic
            // with exactly two reads.
            if (useAdvancedProtocol && advancedServicesFound && basicServicesFound
                    || !useAdvancedProtocol && readQueue.size() == 2) {
                return true;
            }

            Log.i(TAG, "Not enough service");
            return false;
        }
        Log.i(TAG, "Not found service");
        return false;
    }

    /**
     * Returns null when there is no connection object, which initRingCharacteristics reports as no
     * service found.
     */
    private List<BluetoothGattService> getGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }

        return bluetoothGatt.getServices();
    }

    /**
     * Issues at most one GATT request per call, and that request's callback calls back here. Items
     * therefore go out strictly in order: reads, then notification enables, then the sync command.
     * With everything empty it does nothing, which ends the chain.
     */
    private void processNextCharacteristic() {
        if (this.readQueue.size() > 0) {
            /* Must call readCharacteristic only once as the read command is asynchronous */
            Log.i(TAG, "Read CharacteristicsWaiting");
            this.readCharacteristic(this.readQueue.remove(0));
        } else if (this.notifyQueue.size() > 0) {
            /* Must call setCharacteristicNotification only once as the write command is asynchronous */
            Log.i(TAG, "Notification CharacteristicsWaiting");
            this.setCharacteristicNotification(this.notifyQueue.remove(0), true);
        } else if (this.commandCharacteristic != null) {
            /* Must call writeCharacteristic only once as the write command is asynchronous */
            Log.i(TAG, "write command characteristic");
            this.writeCommand(commandCharacteristic, syncTimeOffset);
            commandCharacteristic = null;
        }
    }

    /**
     * Needs 6 bytes: a 16-bit data version, then a 32-bit timestamp, read most significant bit
     * first. A seventh byte adds an 8-bit packet total. Shorter input is ignored, so the next
     * packet is again taken as a header.
     */
    private void parseSyncHeader(final byte[] bytes) {
        if (bytes == null || bytes.length < 6) {
            Log.w(TAG, "Sync header too short");
            return;
        }
        // Expands each byte into 8 entries of 0 or 1, most significant first. For a first byte
        // 0x05, i becomes 1 and bitIndex starts at 7, writing 1, 0, 1 into entries 7, 6, 5 and
        // leaving 0..4 at zero. A negative byte such as -1 is first raised to 255.
        final byte[] dat = new byte[bytes.length * 8];
        for (int i = 0, len = bytes.length; i < len; ) {
            for (int t = bytes[i] < 0 ? bytes[i++] + 256 : bytes[i++], bitIndex = i * 8 - 1; t != 0; bitIndex--) {
                dat[bitIndex] = (byte) (t & 1);
                t >>>= 1;
            }
        }

        // Data version: 16bit
        int i;
        int version = 0;
        for (i = 0; i < 16; i++) {
            version = version << 1;
            if (dat[i] == 1)
                version = version + 1;
        }

        syncDataVersion = version;

        // Current time: 32bit
        int timestamp = 0;
        for (i = 16; i < 48; i++) {
            timestamp = timestamp << 1;
            if (dat[i] == 1)
                timestamp = timestamp + 1;
        }

        syncTimestamp = timestamp;

        // Health count: 8bit
        if (bytes.length >= 7) {
            int total = 0;
            for (i = 48; i < 56; i++) {
                total = total << 1;
                if (dat[i] == 1)
                    total = total + 1;
            }

            syncTotalCount = total;
            syncProgress = 0;
        }

        // Sent only after the fields are set, and only when the header was long enough.
        broadcast(ACTION_START_SYNC_DATA);
    }

    /**
     * Adds every ACTION_ constant, so one registration receives every broadcast this service
     * sends.
     */
    public static IntentFilter createIntentFilter() {
        final IntentFilter intent = new IntentFilter();
        intent.addAction(ACTION_GATT_CONNECTED);
        intent.addAction(ACTION_GATT_DISCONNECTED);
        intent.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intent.addAction(ACTION_START_SYNC_DATA);
        intent.addAction(ACTION_END_SYNC_DATA);
        intent.addAction(ACTION_ERROR_SYNC_DATA);
        intent.addAction(ACTION_SYNC_HEATH_DATA);
        intent.addAction(ACTION_SLEEP_SYNC_DATA);
        intent.addAction(ACTION_PROGRESS_SYNC_DATA);
        intent.addAction(ACTION_STEP);
        intent.addAction(ACTION_DATA_HEART_RATE);
        intent.addAction(ACTION_TEMPERATURE);
        intent.addAction(ACTION_BATTERY);
        intent.addAction(ACTION_FIRMWARE);
        intent.addAction(ACTION_SLEEP_STATUS);
        return intent;
    }

    /**
     * Taking the same monitor that scheduleSyncTimeout already holds works because Java monitors
     * are reentrant.
     */
    private void cancelSyncTimeout() {
        synchronized (this.syncTimeoutHandler) {
            this.syncTimeoutHandler.removeCallbacks(this.syncTimeoutRunnable);
        }
    }

    /**
     * Expands the bytes to bits as parseSyncHeader does, then picks the parser: version 2 goes to
     * V2 and any other version to V1. Returns true only when the packet was the end marker.
     */
    private boolean decodePacket(final byte[] bytes) {
        byte[] dat = new byte[bytes.length * 8];
        for (int i = 0, len = bytes.length; i < len; ) {
            for (int t = bytes[i] < 0 ? bytes[i++] + 256 : bytes[i++], bitIndex = i * 8 - 1; t != 0; bitIndex--) {
                dat[bitIndex] = (byte) (t & 1);
                t >>>= 1;
            }
        }
        if (this.syncDataVersion != 2) {
            return this.parseSyncPacketV1(dat);
        }

        return this.parseSyncPacketV2(dat);
    }

    /**
     * Sends the first byte, read as unsigned.
     */
    private void broadcastBattery(BluetoothGattCharacteristic characteristic) {
        final int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final Intent intent = new Intent(ACTION_BATTERY);
        intent.putExtra(EXTRA_BATTERY_LEVEL, intValue);
        sendBroadcast(intent);
    }

    private void broadcastProgress(int progress) {
        Intent intent = new Intent(ACTION_PROGRESS_SYNC_DATA);
        intent.putExtra(EXTRA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void broadcastHealthData(ActivityRecord data) {
        Intent intent = new Intent(ACTION_SYNC_HEATH_DATA);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * connect() does nothing while bluetoothAdapter is null, so this must succeed first.
     * "bluetooth" is the value of Context.BLUETOOTH_SERVICE. The manager is cached across calls,
     * but the adapter is fetched again each time.
     */
    public boolean initialize() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
            if (this.bluetoothManager == null) {
                Log.i(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter != null) {
            return true;
        }
        Log.i(TAG, "Unable to obtain a BluetoothAdapter.");
        return false;
    }

    /**
     * Sets the manual flag before the request, so the resulting state change is broadcast instead
     * of retried. Sync state is reset, and the connection object stays open so that connect() to
     * the same address can reuse it.
     */
    public void disconnect() {
        cancelReconnect();
        this.manuallyDisconnected = true;
        resetSyncState();

        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else {
            this.bluetoothGatt.disconnect();
        }
    }

    private void broadcastSleepData(StatusTime data) {
        Intent intent = new Intent(ACTION_SLEEP_SYNC_DATA);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Returns true once a connection attempt has started, not once connected; the outcome arrives
     * as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. The protocol flag is stored here
     * because initRingCharacteristics reads it during discovery. reconnectAttempts is not reset
     * here.
     */
    public boolean connect(String address, boolean useAdvancedProtocol) {
        this.deviceAddress = address;
        this.useAdvancedProtocol = useAdvancedProtocol;
        this.manuallyDisconnected = false;

        if (this.bluetoothAdapter != null && address != null) {
            // Reuse applies only to the address of the last new connection, and only while that
            // object is still open. After close() has nulled it, a new connection is made.
            if (lastDeviceAddress != null && address.equals(lastDeviceAddress) && this.bluetoothGatt != null) {
                Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (this.bluetoothGatt.connect()) {
                    return true;
                }
                return false;
            }
            final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // Once the field is replaced, events from the old object fail the gatt check in
            // onConnectionStateChange.
            if (this.bluetoothGatt != null) {
                this.bluetoothGatt.close();
            }
            if (Build.VERSION.SDK_INT >= 23) {
                this.bluetoothGatt = device.connectGatt(this, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                this.bluetoothGatt = device.connectGatt(this, false, this.gattCallback);
            }
            Log.d(TAG, "Trying to create a new connection.");
            this.lastDeviceAddress = address;

            return true;
        }
        Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        return false;
    }

    /**
     * Writes a 7-byte command: the offset as a little-endian UINT32 in bytes 0-3, 255 in byte 4
     * and 2 as a UINT16 in bytes 5-6. An offset of 3600 gives 10 0E 00 00 FF 02 00. The zeroed
     * array is set first so the later setValue calls have room.
     */
    private void writeCommand(final BluetoothGattCharacteristic characteristic, final int timeOffsetInSeconds) {
        if (characteristic != null) {
            if( (characteristic.getProperties() | BluetoothGattCharacteristic.PERMISSION_WRITE) > 0) {
                characteristic.setValue(ByteBuffer.allocate(7).array());
                characteristic.setValue(timeOffsetInSeconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                characteristic.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                characteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT16, 5);
                this.bluetoothGatt.writeCharacteristic(characteristic);
                // Arms the timer here only if an earlier sync left syncTimestamp non-negative.
                scheduleSyncTimeout();
            }
        }
    }

    /**
     * Decodes the whole value from offset 0 as a string; the characteristic routed here is the one
     * matching BleUuids.manufacturerName.
     */
    private void broadcastFirmware(BluetoothGattCharacteristic characteristic) {
        final String stringValue = characteristic.getStringValue(0);
        final Intent intent = new Intent(ACTION_FIRMWARE);
        intent.putExtra(EXTRA_FIRMWARE, stringValue);
        sendBroadcast(intent);
    }

    /**
     * Holds the same monitor as scheduleReconnect.
     */
    private void cancelReconnect() {
        synchronized (reconnectHandler) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
    }

    /**
     * Called from onUnbind. Nulling the field makes later callbacks fail the gatt check, and
     * pending retries and posted discovery steps are cancelled.
     */
    public void close() {
        cancelReconnect();
        callbackHandler.removeCallbacksAndMessages(null);
        if (this.bluetoothGatt == null) {
            return;
        }
        // A closed object cannot be reused, and the null field makes connect() open a new
        // connection.
        this.bluetoothGatt.close();
        this.bluetoothGatt = null;
        Log.v("BluetoothGatt", "close");
    }

    /**
     * The result arrives in onCharacteristicRead, which dispatches it and moves the queue on. With
     * no adapter or connection nothing is requested, and the chain stops.
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else {
            this.bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Enabling takes two steps: the local subscription, then a write of ENABLE_NOTIFICATION_VALUE
     * to the descriptor matching BleUuids.cccdUuid. onDescriptorWrite then advances the queue.
     * Disabling writes no descriptor, so it triggers no callback.
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (enabled) {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.cccdUuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes 8 bytes: the timestamp as a little-endian UINT32 in bytes 0-3, zero as a UINT16 in
     * bytes 4-5, and bytes 6-7 left zero by the new array. A successful write callback starts the
     * queue.
     */
    private void writeTime(final BluetoothGattCharacteristic characteristic, final int timestamp) {
        if (characteristic != null) {
            if( (characteristic.getProperties() | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0) {
                characteristic.setValue(ByteBuffer.allocate(8).array());
                characteristic.setValue(timestamp, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT16, 4);
                this.bluetoothGatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Call this after ACTION_GATT_SERVICES_DISCOVERED. In the advanced protocol, the offset is
     * kept for the later command and the time write's callback starts the queue.
     * timeCharacteristic is then nulled, so a second call writes nothing and starts nothing. In
     * the basic protocol the queue starts at once.
     */
    public void startTimeSync(final int timestamp, final int timeOffsetInSeconds) {
        Log.i(TAG, "registerCharacteristicListener");
        if (useAdvancedProtocol) {
            this.syncTimeOffset = timeOffsetInSeconds;

            Log.i(TAG, "write time");
            this.writeTime(timeCharacteristic, timestamp);
            timeCharacteristic = null;
        } else {
            processNextCharacteristic();
        }
    }

    /**
     * Lets an in-process client reach this instance after binding.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
