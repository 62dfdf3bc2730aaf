/*
 * Lists the kinds of meter-sync alerts, each with a display name and a flag that marks it as a
 * warning rather than an error; only SIGNIFICANT_TIME_CHANGE is a warning.
 */
package com.solvobex.nimbus.kronos;

/**
 * Enum for indicating device alerts.
 */

public enum MeterSyncAlert {

    GLUCOSE_READING_ERROR("Glucose Measurement", false),
    BATTERY_READING_ERROR("Battery Reading", false),
    SIGNIFICANT_TIME_CHANGE("Significat Time Change", true),
    TIME_UPDATE_ERROR("Time Update", false),
    DEVICE_NAME_ERROR("Device Name", false),
    SETTINGS_ERROR("Brightmeter Settings", false),;

    public static final String KEY_METER_SYNC_ERROR = "key_meter_error";
    private final boolean mIsWarning;
    private final String mName;
    /**
     * Mutable and starts at 0; each constant is a single shared instance, so a code set anywhere
     * is seen by every user.
     */
    private int mErrorCode;

    MeterSyncAlert(String name, boolean isWarning) {
        mIsWarning = isWarning;
        mName = name;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getName() {
        return mName;
    }

    public boolean isWarning() {
        return mIsWarning;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }


}
