/*
 * Common view of a discovered meter: its address, display name and platform device object.
 */
package com.solvobex.ambtsdk.lib;

public interface DeviceIdentity {
    String getAddress();

    Object getDevice();

    String getName();
}
