/*
 * Stand-in for a Bluetooth glucose meter, the device the SDK (GlucoseMeterClient/GattDeviceConnection)
 * talks to. A meter can't be had under Robolectric, so this plays one to the SDK through Robolectric's
 * Bluetooth shadows and the two shadows beside it (ShadowMeterDevice, ShadowMeterGatt, registered in
 * robolectric.properties). It advertises the glucose service and its serial as name, pairs with its
 * PIN (a wrong PIN is refused), accepts connections while it is on, exposes the services the SDK uses
 * (glucose with RACP and context, device information, battery, and the vendor authorization, settings
 * and time services), answers the authorization status and compares the auth key the app writes with
 * the first key written after pairing (it decodes nothing), streams the readings it holds as Glucose
 * Measurement records answering the record access control point as the Glucose profile does, and
 * turns itself off once the app clears its authorization at the end of a session.
 * Tests and the start install one with StandInMeter.install(serial, pin).
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class StandInMeter {

    private static final Map<String, StandInMeter> meters = new HashMap<>();
    private static int count;

    public final String serial;
    public final String address;
    private final String pin;
    private final TreeMap<Integer, byte[]> records = new TreeMap<>();
    private final Map<Integer, byte[]> contexts = new HashMap<>();
    private int bondState = BluetoothDevice.BOND_NONE;
    private byte[] pairedKey;
    private boolean authorized;
    private boolean on = true;
    private BluetoothGatt link;
    private final List<BluetoothGatt> waiting = new ArrayList<>();
    private final Map<UUID, byte[]> written = new HashMap<>();
    private int battery = 87;
    private final Set<UUID> unreadable = new HashSet<>();

    private StandInMeter(String serial, String pin, String address) {
        this.serial = serial;
        this.pin = pin;
        this.address = address;
    }

    /** Turns Bluetooth on and puts a meter within reach of the app; it is on and not paired. */
    public static synchronized StandInMeter install(String serial, String pin) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setState(BluetoothAdapter.STATE_ON);
        StandInMeter meter = new StandInMeter(serial, pin, String.format("C0:FF:EE:00:00:%02X", ++count));
        meters.put(meter.address, meter);
        return meter;
    }

    static synchronized StandInMeter at(String address) {
        return address == null ? null : meters.get(address.toUpperCase());
    }

    /** Forgets every installed meter; tests call it after each run. */
    public static synchronized void reset() {
        meters.clear();
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    // ---- the meter's own state -------------------------------------------------------------

    /**
     * Stores a reading taken at the given time, in mg/dL, with an optional meal context (1 before,
     * 2 after, 3 fasting, 4 casual, 5 bedtime; 0 for none).
     */
    public void addReading(int sequence, long time, int mgdl, int meal) {
        addReading(sequence, time, mgdl, meal, 1, 0);
    }

    /**
     * The same with a sample type (1 capillary blood, 10 control solution) and the sensor status
     * annunciation (bit 5 result too high, bit 6 too low, others e.g. bit 2 sample too small),
     * which is sent only when not 0.
     */
    public synchronized void addReading(int sequence, long time, int mgdl, int meal, int type, int status) {
        // the date fields in UTC with the zone's offset beside them, as the app sets the meter's
        // clock (KronosSyncManager)
        int offset = TimeZone.getDefault().getOffset(time) / 60000;
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(time);
        ByteBuffer frame = ByteBuffer.allocate(status == 0 ? 15 : 17).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) (status == 0 ? 0x03 : 0x0B)).putShort((short) sequence);
        frame.putShort((short) utc.get(Calendar.YEAR)).put((byte) (utc.get(Calendar.MONTH) + 1))
                .put((byte) utc.get(Calendar.DAY_OF_MONTH)).put((byte) utc.get(Calendar.HOUR_OF_DAY))
                .put((byte) utc.get(Calendar.MINUTE)).put((byte) utc.get(Calendar.SECOND));
        // SFLOAT in kg/L: exponent -5, mantissa mg/dL; the type in the upper nibble, where the SDK
        // reads it (GlucoseReading), location 1 (finger).
        frame.putShort((short) (offset)).putShort((short) (0xB000 | mgdl)).put((byte) (type << 4 | 1));
        if (status != 0) {
            frame.putShort((short) status);
        }
        records.put(sequence, frame.array());
        if (meal != 0) {
            contexts.put(sequence, new byte[]{0x02, (byte) sequence, (byte) (sequence >> 8), (byte) meal});
        }
    }

    /** A meter whose firmware doesn't let this characteristic be read (found, but no read property). */
    public synchronized void makeUnreadable(UUID characteristic) {
        unreadable.add(characteristic);
    }

    /** The key this meter was paired with, e.g. by another phone. */
    public synchronized void setPairedKey(byte[] key) {
        pairedKey = key;
    }

    public synchronized boolean isOn() {
        return on;
    }

    /** The meter wakes (a reading was taken): connections the app left pending go through. */
    public void turnOn() {
        List<BluetoothGatt> pending;
        synchronized (this) {
            on = true;
            pending = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (BluetoothGatt gatt : pending) {
            if (!((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
                gatt.connect();
            }
        }
    }

    public synchronized boolean isConnected() {
        return link != null;
    }

    /** The last time the app set on the meter's clock (9 bytes), or null. */
    public synchronized byte[] clock() {
        return written.get(BleUuids.SOLVOBEX_TIME_UPDATE);
    }

    public int getBondState() {
        return bondState;
    }

    // ---- pairing ---------------------------------------------------------------------------

    boolean startPairing(BluetoothDevice device) {
        if (bondState == BluetoothDevice.BOND_BONDED) {
            return false;
        }
        setBondState(device, BluetoothDevice.BOND_BONDING);
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        request.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        request.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        RuntimeEnvironment.getApplication().sendBroadcast(request);
        return true;
    }

    boolean enterPin(BluetoothDevice device, byte[] entered) {
        if (bondState != BluetoothDevice.BOND_BONDING) {
            return false;
        }
        setBondState(device, Arrays.equals(entered, pin.getBytes()) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return true;
    }

    boolean unbond(BluetoothDevice device) {
        if (bondState != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        pairedKey = null;
        setBondState(device, BluetoothDevice.BOND_NONE);
        return true;
    }

    private void setBondState(BluetoothDevice device, int state) {
        int previous = bondState;
        bondState = state;
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        adapter.setBondedDevices(bonded);
        Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        changed.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        changed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        changed.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
    }

    // ---- advertising -----------------------------------------------------------------------

    /** Sends one advertisement to every running LE scan: flags, the glucose service, the serial. */
    public void advertise() {
        byte[] name = serial.getBytes();
        ByteBuffer record = ByteBuffer.allocate(31);
        record.put(new byte[]{2, 0x01, 0x06, 3, 0x02, 0x08, 0x18, (byte) (name.length + 1), 0x09}).put(name);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            // Every advertisement reports the same signal strength, -52 dBm, where a real meter's
            // varies with distance and from one advertisement to the next.
            callback.onLeScan(device(), -52, record.array());
        }
    }

    // ---- the GATT server -------------------------------------------------------------------

    /** A new GATT client: give it the meter's services; it connects now or when the meter wakes. */
    void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service(BleUuids.GLUCOSE_SERVICE, shadow,
                notify(BleUuids.GLUCOSE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                notify(BleUuids.GLUCOSE_MEASUREMENT_CONTEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                notify(BleUuids.RECORD_ACCESS_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE)));
        shadow.addDiscoverableService(service(BleUuids.DEVICE_INFO_SERVICE, shadow,
                read(BleUuids.MANUFACTURER_NAME, "SolvoBex".getBytes()), read(BleUuids.MODEL_NUMBER, "Kronos".getBytes()),
                read(BleUuids.SERIAL_NUMBER, serial.getBytes()), read(BleUuids.FIRMWARE_REVISION, "1.04".getBytes())));
        // The battery level stays 87 for every meter and never drops, as a real meter's does.
        shadow.addDiscoverableService(service(BleUuids.BATTERY_SERVICE, shadow,
                read(BleUuids.BATTERY_LEVEL, new byte[]{(byte) battery})));
        shadow.addDiscoverableService(service(BleUuids.AUTHORIZATION_SERVICE, shadow,
                write(BleUuids.AUTHORIZATION_CONTROL), read(BleUuids.AUTHORIZATION_STATUS, new byte[]{0}),
                write(BleUuids.CLEAR_AUTH_CHARACTERISTIC)));
        shadow.addDiscoverableService(service(BleUuids.SETTINGS_SERVICE, shadow,
                read(BleUuids.CGM_TREND_SETTING, new byte[]{0}), read(BleUuids.SIGNAL_QUALITY_SETTING, new byte[]{0}),
                read(BleUuids.CONTEXT_SETTING, new byte[]{1})));
        shadow.addDiscoverableService(service(BleUuids.TIME_UPDATE_SERVICE, shadow, write(BleUuids.SOLVOBEX_TIME_UPDATE)));
    }

    /** Whether a connect goes through now; otherwise it waits for the meter to wake. */
    synchronized boolean accept(BluetoothGatt gatt) {
        if (!on || bondState == BluetoothDevice.BOND_BONDING) {
            if (!waiting.contains(gatt)) {
                waiting.add(gatt);
            }
            return false;
        }
        link = gatt;
        authorized = false;
        return true;
    }

    synchronized void detach(BluetoothGatt gatt) {
        if (link == gatt) {
            link = null;
            authorized = false;
        }
        waiting.remove(gatt);
    }

    /** Before a read: the authorization status tells whether this link wrote the paired key. */
    synchronized void beforeRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(BleUuids.AUTHORIZATION_STATUS)) {
            characteristic.setValue(new byte[]{(byte) (authorized ? 1 : 0)});
        }
    }

    /** A write from the app; returns the GATT status the meter answers with. */
    synchronized int onWrite(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        written.put(uuid, value == null ? null : value.clone());
        if (uuid.equals(BleUuids.AUTHORIZATION_CONTROL)) {
            // The first key written after pairing becomes the meter's key; later ones must match it.
            if (pairedKey == null && bondState == BluetoothDevice.BOND_BONDED) {
                pairedKey = value.clone();
            }
            authorized = pairedKey != null && Arrays.equals(pairedKey, value);
        } else if (uuid.equals(BleUuids.RECORD_ACCESS_CONTROL_POINT)) {
            if (pairedKey != null && !authorized) {
                return 8; // GATT_INSUFFICIENT_AUTHORIZATION
            }
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** After the write was answered: a RACP request streams records; clearing authorization ends the session. */
    void afterWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        if (characteristic.getUuid().equals(BleUuids.RECORD_ACCESS_CONTROL_POINT)) {
            answerRecordAccess(gatt, characteristic, characteristic.getValue());
        } else if (characteristic.getUuid().equals(BleUuids.CLEAR_AUTH_CHARACTERISTIC)) {
            synchronized (this) {
                on = false;
            }
            gatt.disconnect();
        }
    }

    private void answerRecordAccess(BluetoothGatt gatt, BluetoothGattCharacteristic racp, byte[] request) {
        List<byte[]> frames = new ArrayList<>();
        List<byte[]> frameContexts = new ArrayList<>();
        byte op = request[0];
        byte operator = request.length > 1 ? request[1] : 0;
        byte responseCode;
        synchronized (this) {
            Map<Integer, byte[]> selected = new TreeMap<>();
            if (operator == 1) {
                selected.putAll(records);
            } else if (operator == 3 && request.length == 5 && request[2] == 1) {
                selected.putAll(records.tailMap(((request[3] & 0xFF) | (request[4] & 0xFF) << 8)));
            } else if (operator == 2 && request.length == 5 && request[2] == 1) {
                selected.putAll(records.headMap(((request[3] & 0xFF) | (request[4] & 0xFF) << 8), true));
            } else if (operator == 5 && !records.isEmpty()) {
                selected.put(records.firstKey(), records.firstEntry().getValue());
            } else if (operator == 6 && !records.isEmpty()) {
                selected.put(records.lastKey(), records.lastEntry().getValue());
            } else if (op != 3) {
                indicate(gatt, racp, new byte[]{0x06, 0x00, op, 0x03}); // operator not supported
                return;
            }
            if (op == 4) {
                indicate(gatt, racp, new byte[]{0x05, 0x00, (byte) selected.size(), (byte) (selected.size() >> 8)});
                return;
            }
            if (op == 3) {
                indicate(gatt, racp, new byte[]{0x06, 0x00, 0x03, 0x01});
                return;
            }
            if (op != 1) {
                indicate(gatt, racp, new byte[]{0x06, 0x00, op, 0x02}); // op code not supported
                return;
            }
            for (Map.Entry<Integer, byte[]> entry : selected.entrySet()) {
                frames.add(entry.getValue());
                frameContexts.add(contexts.get(entry.getKey()));
            }
            responseCode = (byte) (frames.isEmpty() ? 0x06 : 0x01);
        }
        BluetoothGattService glucose = gatt.getService(BleUuids.GLUCOSE_SERVICE);
        for (int i = 0; i < frames.size(); i++) {
            notify(gatt, glucose.getCharacteristic(BleUuids.GLUCOSE_MEASUREMENT), frames.get(i));
            if (frameContexts.get(i) != null) {
                notify(gatt, glucose.getCharacteristic(BleUuids.GLUCOSE_MEASUREMENT_CONTEXT), frameContexts.get(i));
            }
        }
        indicate(gatt, racp, new byte[]{0x06, 0x00, 0x01, responseCode});
    }

    /**
     * This goes out just as a notification: nothing waits for the app to confirm it, unlike a BLE
     * indication, which the client acknowledges before the next one is sent.
     */
    private void indicate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        notify(gatt, characteristic, value);
    }

    /** Sends a value only when the app enabled notifications or indications on its descriptor. */
    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] config = characteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG).getValue();
        if (config == null || (config[0] & 0x03) == 0) {
            return;
        }
        characteristic.setValue(value);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static BluetoothGattService service(UUID uuid, ShadowBluetoothGatt shadow, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
            if (characteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG) != null) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        return service;
    }

    private static BluetoothGattCharacteristic notify(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private BluetoothGattCharacteristic read(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | (unreadable.contains(uuid) ? 0 : BluetoothGattCharacteristic.PROPERTY_READ), 0);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattCharacteristic write(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    }
}
