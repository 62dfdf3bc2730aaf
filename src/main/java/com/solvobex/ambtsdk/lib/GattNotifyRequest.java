/*
 * Describes a request to switch notifications or indications on or off for one characteristic. It
 * carries the listener that receives completion, error and changed-value callbacks. The done flag
 * starts false and changes only through setDone.
 */
package com.solvobex.ambtsdk.lib;

import java.util.UUID;

class GattNotifyRequest extends GattEndpoint {
    private boolean done;
    private boolean enabled;
    private GattNotifyListener listener;

    interface GattNotifyListener {
        void onComplete(GattNotifyRequest request, int status);

        void onError(GattNotifyRequest request, int status);

        void onValueChanged(GattNotifyRequest request, byte[] value);
    }

    GattNotifyRequest(UUID serviceUuid, UUID characteristicUuid, boolean indicate, boolean enabled, GattNotifyListener listener) {
        // An indication request gets kind 2 and a notification request kind 3.
        this.type = indicate ? 2 : 3;
        this.listener = listener;
        this.enabled = enabled;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.done = false;
    }

    GattNotifyListener getListener() {
        return this.listener;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    boolean isDone() {
        return this.done;
    }

    void setDone(boolean done) {
        this.done = done;
    }
}
