/*
 * Holds the Bluetooth LE service and characteristic UUIDs the SDK works with, each parsed once
 * when the class loads. The first block lists raw values: standard 16-bit assigned numbers
 * expanded on the Bluetooth base UUID, plus vendor 128-bit values. The second block gives role
 * names that point at the same UUID objects, so reference and equals comparisons agree between a
 * role name and its raw constant. SolvoBexDeviceIdentity repeats four of these values as string
 * literals, so a change here does not reach that class.
 */
package com.solvobex.ambtsdk.lib;

import java.util.UUID;

class BleUuids {

    /**
     * Standard services: generic access, glucose, device information and battery, all in the
     * 0000xxxx-0000-1000-8000-00805f9b34fb form.
     */
    public static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_SERVICE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /**
     * SolvoBexDeviceIdentity matches this value and VENDOR_SERVICE_B as separate string literals.
     */
    public static final UUID VENDOR_SERVICE_A = UUID.fromString("852b5751-e8e6-47cc-8ad6-da5fb9c5cf2c");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID VENDOR_SERVICE_B = UUID.fromString("b12e821d-b904-47bb-9225-446a98ae6aa9");
    public static final UUID VENDOR_SERVICE_C = UUID.fromString("d5dcbb7b-7d7e-4361-98a7-6b109025af1c");
    public static final UUID VENDOR_SERVICE_D = UUID.fromString("682283f5-3918-4159-8533-f5899a949a47");
    /**
     * IsensDeviceIdentity looks for this and GLUCOSE_SERVICE in advertisements, comparing only
     * characters 4 to 8 of the string form, here a010 and 1808.
     */
    public static final UUID VENDOR_SERVICE_E = UUID.fromString("c4dea010-5a9d-11e9-8647-d663bd873d93");
    /**
     * Standard characteristics of the generic access and device information services.
     */
    public static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * Standard glucose measurement, measurement context and record access control point
     * characteristics.
     */
    public static final UUID GLUCOSE_MEASUREMENT = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_MEASUREMENT_CONTEXT = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
    public static final UUID RECORD_ACCESS_CONTROL_POINT = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    /**
     * Vendor characteristics; the block below gives them role names.
     */
    public static final UUID VENDOR_CHARACTERISTIC_T = UUID.fromString("19d94ce1-6532-43a0-8923-a6bfca6043bd");
    public static final UUID VENDOR_CHARACTERISTIC_U = UUID.fromString("0600455a-190f-4ca1-bbbb-f68105a0e6fa");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID VENDOR_CHARACTERISTIC_W = UUID.fromString("783f700c-8152-4ea2-9a80-3cbd51c50a40");
    public static final UUID VENDOR_CHARACTERISTIC_X = UUID.fromString("c909a031-f513-4e21-8c2d-817c9fc2e46b");
    public static final UUID VENDOR_CHARACTERISTIC_Y = UUID.fromString("9a14aa21-3907-456a-a43d-3387de01a02a");
    public static final UUID VENDOR_CHARACTERISTIC_Z = UUID.fromString("5ec7ec13-0479-47fc-9d97-01e17afb4642");
    public static final UUID VENDOR_CHARACTERISTIC_A = UUID.fromString("5d90e5d2-e240-4503-a824-19b1eeab6b87");
    public static final UUID VENDOR_CHARACTERISTIC_B = UUID.fromString("521cd437-67bb-4acc-9ff8-d2d39c5ca158");
    /**
     * Client characteristic configuration descriptor, the standard descriptor written to turn
     * notifications or indications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Vendor services and characteristics by role; the meter stand-in uses the same constants.
    public static final UUID CGM_SERVICE = VENDOR_SERVICE_A;
    public static final UUID AUTHORIZATION_SERVICE = VENDOR_SERVICE_B;
    public static final UUID SETTINGS_SERVICE = VENDOR_SERVICE_C;
    public static final UUID TIME_UPDATE_SERVICE = VENDOR_SERVICE_D;
    public static final UUID AUTHORIZATION_CONTROL = VENDOR_CHARACTERISTIC_T;
    public static final UUID AUTHORIZATION_STATUS = VENDOR_CHARACTERISTIC_U;
    public static final UUID CLEAR_AUTH_CHARACTERISTIC = VENDOR_CHARACTERISTIC_W;
    public static final UUID CGM_TREND_SETTING = VENDOR_CHARACTERISTIC_X;
    public static final UUID SIGNAL_QUALITY_SETTING = VENDOR_CHARACTERISTIC_Y;
    public static final UUID CONTEXT_SETTING = VENDOR_CHARACTERISTIC_Z;
    public static final UUID SOLVOBEX_TIME_UPDATE = VENDOR_CHARACTERISTIC_A;
    public static final UUID CGM_MEASUREMENT = VENDOR_CHARACTERISTIC_B;
    /**
     * Second aliases, so the authorization service and control characteristic each have three
     * names for one object.
     */
    public static final UUID AUTH_SERVICE = AUTHORIZATION_SERVICE;
    public static final UUID AUTH_KEY_CHARACTERISTIC = AUTHORIZATION_CONTROL;

    // Parsed but not retained.
    static {
        // Each call only validates its literal at class load; a malformed string would throw and
        // fail initialization of the whole class, so no constant here could be used. fromString
        // accepts the upper-case hex of the last literal.
        UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000181f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
        UUID.fromString("073bb480-db93-47ad-ab7d-c0419e121856");
        UUID.fromString("c4dea3bc-5a9d-11e9-8647-d663bd873d93");
        UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002aa8-0000-1000-8000-00805f9b34fb");
        UUID.fromString("bd3d80fc-97c3-457b-92ff-cc60b0d78552");
        UUID.fromString("00002aaa-0000-1000-8000-00805f9b34fb");
        UUID.fromString("d406629c-0a83-442b-b83b-633eb5f9eb4a");
        UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("ca312059-b749-466d-9fc2-3b23f03bd3c4");
        UUID.fromString("bc68fdfa-f10f-454c-98a7-88d6c65fcc77");
        UUID.fromString("83cdbbba-dbed-476e-a14d-79ecf60485db");
        UUID.fromString("e002d2fd-3ed2-4be1-bb2d-7655678c8f7c");
        UUID.fromString("00464f29-1a79-431a-8052-cacf52ca3992");
        UUID.fromString("ad6042d0-907c-4165-90a4-242f04f01976");
        UUID.fromString("651cf7da-a354-473a-92ec-19c2345dc917");
        UUID.fromString("96e644f5-9b0c-4eda-8e83-77b97e9f6ca5");
        UUID.fromString("7bff398e-b282-4f3e-bcea-50850f28f755");
        UUID.fromString("128a1da2-3d48-4ed2-89ec-3d3d63454413");
        UUID.fromString("61C8849C-F639-4765-946E-5C3419BEBB2A");
    }
}
