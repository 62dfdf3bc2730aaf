package com.solvobex.ambtsdk.lib.callbacks;

/**
 * Listener for when the connection to the meter is established.
 */
public interface ConnectionEstablishedListener {
    /**
     * Called once the connection attempt ends; success is false when it failed.
     */
    void onConnectionEstablished(boolean success);
}
