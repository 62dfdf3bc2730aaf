/*
 * Stands for a step with no characteristic of its own, kind 4 with null UUIDs, whose listener is
 * told when the step completes.
 */
package com.solvobex.ambtsdk.lib;

class GattRequest extends GattEndpoint {
    private GattRequestListener listener;

    interface GattRequestListener {
        void onComplete(GattRequest request);
    }

    GattRequest(GattRequestListener listener) {
        this.listener = listener;
        this.type = 4;
        this.serviceUuid = null;
        this.characteristicUuid = null;
    }

    GattRequestListener getListener() {
        return this.listener;
    }
}
