/*
 * Receives a readiness signal and decides whether a scanned device's advertised UUIDs are
 * acceptable.
 */
package com.solvobex.ambtsdk.lib;

import com.solvobex.ambtsdk.lib.callbacks.LeScanListener;

import java.util.UUID;

public interface ConnectionListener {
    void onReady();

    boolean shouldAccept(LeScanListener scanListener, UUID[] uuids);
}
