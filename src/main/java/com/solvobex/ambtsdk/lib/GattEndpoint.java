/*
 * Base for GATT operations, holding the target service and characteristic UUIDs and an integer
 * kind that each subclass sets in its constructor.
 */
package com.solvobex.ambtsdk.lib;

import android.util.Pair;

import java.util.UUID;

abstract class GattEndpoint {
    protected UUID characteristicUuid;
    protected UUID serviceUuid;
    /**
     * Kind: 0 read, 2 indication, 3 notification, 4 request without UUIDs.
     */
    protected int type;

    GattEndpoint() {
    }

    UUID getCharacteristicUuid() {
        return this.characteristicUuid;
    }

    UUID getServiceUuid() {
        return this.serviceUuid;
    }

    int getType() {
        return this.type;
    }

    /**
     * Both elements are null for a GattRequest.
     */
    Pair<UUID, UUID> getUuidPair() {
        return new Pair<>(this.serviceUuid, this.characteristicUuid);
    }
}
