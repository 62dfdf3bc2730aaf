/*
 * An IllegalArgumentException that also carries a numeric error code. validateFrame throws it with
 * -11 for null data, -15 for a length other than expected, and -12 for a failed CRC, checked in
 * that order.
 */
package com.solvobex.ambtsdk.lib.model;

public class MeasurementException extends IllegalArgumentException
{
    public final int errorCode;

    public MeasurementException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    static void validateFrame(byte[] data, int expectedLen, boolean crcIncluded)
    {

        if (data == null)
        {
            throw new MeasurementException("No Data", -11);
        }

        int dataLen = data.length;
        if (dataLen != expectedLen)
        {
            throw new MeasurementException("Incorrect Byte Length", -15);
        }
        if (!Crc16.checkCrc(data, crcIncluded))
        {
            throw new MeasurementException("CRC Check failure!", -12);
        }
    }
}
