/*
 * Holds a device's manufacturer and model names, each an empty string until set. Only these two
 * are kept in fields and returned by getters.
 */
package com.solvobex.ambtsdk.lib.model;

/**
 * Encapsulates device information.
 */
public class DeviceInformation
{
    private String manufacturer = "";
    private String model = "";

    public DeviceInformation()
    {
    }

    public void setSerial(String serial)
    {
    }

    public void setFirmware(String firmware)
    {
    }

    public void setHardware(String hardware)
    {
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getModel()
    {
        return model;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    /** Container for single entry */
    public enum DeviceInfoProperty
    {
        /**
         * Names which device property a single information entry carries.
         */
        MANUFACTURER,
        MODEL,
        SERIAL,
        FIRMWARE,
        HARDWARE
    }
}
