/*
 * Decides from raw advertisement bytes whether a scanned device counts as Isens, and keeps its
 * name and platform device. The check walks the length-prefixed structures of the advertisement
 * and tests every 16-, 32- and 128-bit service UUID list for the glucose service or
 * VENDOR_SERVICE_E. It separately requires a Flags structure with one of its two lowest bits set,
 * and both conditions must hold.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class IsensDeviceIdentity implements DeviceIdentity {
    private String name;
    private BluetoothDevice device;

    public class NotIsensDeviceException extends Exception {
        public NotIsensDeviceException(String message, int internalErrorCode) {
            super(message);
        }
    }

    private static boolean matchesEndOfServiceData(String uuidString, byte[] raw, int i, int i2) {
        // Reads the last 16 bits of a 128-bit entry, bytes 12 and 13 in little-endian order, which
        // hold the digits at characters 4 to 8 of the string form; for 00001808-... they are 08
        // 18.
        return Integer.toHexString(readUint16(raw, (i + i2) - 4)).equals(uuidString.substring(4, 8));
    }

    private static boolean matchesStartOfServiceData(String uuidString, byte[] raw, int i, int i2) {
        // Compares the unpadded hex of the little-endian value, e.g. bytes 08 18 give 1808, which
        // matches GLUCOSE_SERVICE.
        return Integer.toHexString(readUint16(raw, i)).equals(uuidString.substring(4, 8));
    }

    private static boolean matchesEndOfServiceDataShort(String uuidString, byte[] raw, int i, int i2) {
        // With length 4 this reads at the entry's start, the low 16 bits of a little-endian 32-bit
        // UUID.
        return Integer.toHexString(readUint16(raw, (i + i2) - 4)).equals(uuidString.substring(4, 8));
    }

    private static int readUint16(byte[] data, int i) {
        // Little-endian unsigned 16-bit read; every caller's loop bound keeps index i + 1 inside
        // the current structure.
        return (data[i] & 255) | ((data[i + 1] & 255) << 8);
    }

    public static boolean isIsensAdvertisement(byte[] advertisement) {
        // Only characters 4 to 8 of each string take part: 1808 and a010.
        UUID[] uuids = {BleUuids.GLUCOSE_SERVICE, BleUuids.VENDOR_SERVICE_E};
        boolean hasFlags = false;
        boolean hasIsens = false;
        if (advertisement != null) {
            int length = advertisement.length;
            int i = 0;
            while (i < length) {
                // Each structure is a length byte, counting the type byte and data, followed by
                // that many bytes.
                int element = advertisement[i] & 255;
                if (element != 0) {
                    // A structure reaching past the last byte stops the walk; whatever was found
                    // so far decides the result.
                    if (i + element >= length) {
                        break;
                    }
                    int i2 = i + 1;
                    byte b = advertisement[i2];
                    int i3 = 0;
                    while (i3 < uuids.length) {
                        String uuidString = uuids[i3].toString();
                        if (uuidString != null) {
                            // Types 2 and 3 list 16-bit UUIDs, 4 and 5 32-bit ones, 6 and 7
                            // 128-bit ones, as in the Bluetooth advertising format; each loop
                            // steps by the UUID size over the data bytes.
                            if (b == 2 || b == 3) {
                                for (int j = i2 + 1; j < (i2 + element) - 1; j += 2) {
                                    // Once hasIsens is true it stays true, so a single matching
                                    // UUID of either service is enough.
                                    if (!hasIsens && !matchesStartOfServiceData(uuidString, advertisement, j, 2)) {
                                        hasIsens = false;
                                    } else {
                                        hasIsens = true;
                                    }
                                }
                            } else if (b == 4 || b == 5) {
                                for (int j = i2 + 1; j < (i2 + element) - 1; j += 4) {
                                    if (!hasIsens && !matchesEndOfServiceDataShort(uuidString, advertisement, j, 4)) {
                                        hasIsens = false;
                                    } else {
                                        hasIsens = true;
                                    }
                                }
                            } else if (b == 6 || b == 7) {
                                // The extra bound keeps the reads at j + 12 and j + 13 inside the
                                // structure.
                                for (int j = i2 + 1; j < (i2 + element) - 1 && j + 13 < i2 + element; j += 16) {
                                    if (!hasIsens && !matchesEndOfServiceData(uuidString, advertisement, j, 16)) {
                                        hasIsens = false;
                                    } else {
                                        hasIsens = true;
                                    }
                                }
                            }
                        }
                        i3++;
                    }
                    // Type 1 is the Flags structure; only the first one that sets hasFlags counts.
                    if (!hasFlags && b == 1 && i2 + 1 < length) {
                        hasFlags = (advertisement[i2 + 1] & 3) > 0;
                    }
                    i++;
                    // Skips the length byte and the structure, e.g. at i 0 with length 2 the next
                    // length byte is at index 3.
                    i += element;
                } else if (hasFlags && hasIsens) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return hasFlags && hasIsens;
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

    /**
     * Stores name and device before checking, then throws if isIsensAdvertisement fails; a null
     * advertisement is accepted without any check.
     */
    public IsensDeviceIdentity(BluetoothDevice device, byte[] advertisement, String name, ParcelUuid[] parcelUuids) throws NotIsensDeviceException {
        this.name = name;
        this.device = device;
        boolean checkedValue = true;
        if (parcelUuids != null) {
            new ArrayList<>(Arrays.asList(parcelUuids));
        }
        if (advertisement != null) {
            checkedValue = isIsensAdvertisement(advertisement);
        }
        if (!checkedValue) {
            throw new NotIsensDeviceException("Device is not an iSENS device", -32);
        }
    }
}
