/*
 * Declares the operations a Bluetooth LE link to one meter offers: connecting, disconnecting,
 * service discovery and lookup, reading an endpoint, switching notifications, sending commands,
 * and registering listeners for connection state, bonding and writes. ConnectionFactory hands out
 * GattDeviceConnection instances through this type.
 */
package com.solvobex.ambtsdk.lib;

import com.solvobex.ambtsdk.lib.callbacks.BondingListener;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionStateListener;
import com.solvobex.ambtsdk.lib.callbacks.SyncListener;

import java.util.UUID;

public interface BleConnection {
    boolean hasCharacteristic(UUID serviceUuid, UUID characteristicUuid);

    boolean hasService(UUID serviceUuid);

    boolean isBusy();

    boolean isConnected();

    boolean isReady();

    void readAttribute(GattEndpoint endpoint);

    byte[] readValue();

    void refreshServices();

    void sendCommand(String command);

    void setCallback(ConnectionStateListener connectionStateListener);

    void setNotifications(boolean enabled);

    void setStatusListener(BondingListener bondingListener);

    void setWriteListener(SyncListener syncListener);

    void shutdown();

    void connect();

    void disconnect();

    void discoverServices();
}
