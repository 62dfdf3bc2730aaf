/*
 * Accepts a scanned device when its advertised service UUIDs include any of four known services,
 * or when no UUID list is given, and keeps the name, device and UUID list. Rejection comes as
 * NotSolvoBexDeviceException from the constructor, thrown after the fields are already set.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Identity of a scanned device accepted as an SolvoBex meter.
 */
public class SolvoBexDeviceIdentity implements DeviceIdentity {
    private String name;
    private ArrayList<ParcelUuid> uuids;
    private BluetoothDevice device;

    public class NotSolvoBexDeviceException extends Exception {
        public NotSolvoBexDeviceException(String message, int internalErrorCode) {
            super(message);
        }
    }

    /**
     * True if any one of the four is present, so a device advertising only device information
     * passes; duplicates and unknown UUIDs change nothing.
     */
    private boolean hasSolvoBexUuid(ArrayList<ParcelUuid> uuids) {
        boolean hasDeviceInfo = false;
        boolean hasGlucoseService = false;
        boolean hasVendorServiceA = false;
        boolean hasVendorServiceB = false;
        Iterator<ParcelUuid> it = uuids.iterator();
        while (it.hasNext()) {
            // UUID.toString yields lower-case text, matching these literals; they equal
            // DEVICE_INFO_SERVICE, GLUCOSE_SERVICE, VENDOR_SERVICE_A and VENDOR_SERVICE_B in
            // BleUuids but are not linked to them.
            switch (it.next().getUuid().toString()) {
                case "0000180a-0000-1000-8000-00805f9b34fb":
                    hasDeviceInfo = true;
                    break;
                case "00001808-0000-1000-8000-00805f9b34fb":
                    hasGlucoseService = true;
                    break;
                case "852b5751-e8e6-47cc-8ad6-da5fb9c5cf2c":
                    hasVendorServiceA = true;
                    break;
                case "b12e821d-b904-47bb-9225-446a98ae6aa9":
                    hasVendorServiceB = true;
                    break;
            }
        }
        return hasDeviceInfo || hasVendorServiceA || hasVendorServiceB || hasGlucoseService;
    }

    @Override // com.solvobex.ambtsdk.lib.DeviceIdentity
    public String getName() {
        return this.name;
    }

    @Override // com.solvobex.ambtsdk.lib.DeviceIdentity
    public String getAddress() {
        BluetoothDevice bluetoothDevice = this.device;
        if (bluetoothDevice == null) {
            return null;
        }
        return bluetoothDevice.getAddress();
    }

    @Override // com.solvobex.ambtsdk.lib.DeviceIdentity
    public BluetoothDevice getDevice() {
        return this.device;
    }

    public SolvoBexDeviceIdentity(BluetoothDevice device) throws NotSolvoBexDeviceException {
        // Passes no UUID list, so this form never throws, and it names the device Unknown.
        this(device, null, "Unknown");
    }

    public SolvoBexDeviceIdentity(BluetoothDevice device, ParcelUuid[] uuids, String name) throws NotSolvoBexDeviceException {
        boolean checkedValue = true;
        this.name = name;
        this.device = device;
        // A null array skips the check and leaves uuids null; an empty array fails the check and
        // throws.
        if (uuids != null) {
            this.uuids = new ArrayList<>(Arrays.asList(uuids));
            checkedValue = hasSolvoBexUuid(this.uuids);
        }
        if (!checkedValue) {
            throw new NotSolvoBexDeviceException("Device is not an SolvoBex device", -32);
        }
    }
}
