/*
 * Parses one command response frame: the first byte is the op code, and that code selects how the
 * rest becomes a single payload object, which is read back through the getters. For op codes 3, 6
 * and 9 through 24, the frame's exact length is checked first. When the peripheral supports
 * feature 12, a trailing CRC is also verified. Parsing runs once, from the constructor, so a bad
 * frame surfaces as an exception from construction.
 */
package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses command response frames by their op code.
 */
public class CommandParser
{
    public static byte PROTOCOL_VERSION =  0x01;
    private Object payload;
    private byte opCode;

    /** Constructor + Parser */
    public CommandParser(byte[] bytes, FeatureSupport support)
    {
        parse(bytes, support);
    }

    /** Generic Parser */
    private void parse(byte[] bytes, FeatureSupport support)
    {
        // This line runs before the null check on bytes, so support must be non-null even when
        // bytes is null.
        boolean crcIncluded = support.supports(12);  // feature 12 means a trailing CRC is present
        if (bytes == null)
        {
            throw new IllegalArgumentException("byte buffer can't be null");
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        opCode = buffer.get();
        switch (opCode)
        {
            case 3:
                // Op code 3 carries a one-byte payload: op code plus payload is 2 bytes, or 4 with
                // the CRC.
                MeasurementException.validateFrame(bytes, crcIncluded ? 4 : 2, crcIncluded);

                payload = buffer.get();
                break;
            case 6:
                // The 11 bytes are the op code plus the 10 header bytes that SessionHeader reads
                // (2+2+1+2+2+1).
                MeasurementException.validateFrame(bytes, crcIncluded ? 13 : 11, crcIncluded);
                SessionHeader header = new SessionHeader(buffer);
                header.verify(bytes);
                payload = header;
                break;
            // op codes carrying a value in hundredths
            case 9:
            case 12:
            case 15:
            case 18:
            case 21:
            case 24:
                // The 3 bytes are the op code plus a 16-bit little-endian value. For example,
                // bytes 0x38 0x16 give 0x1638 = 5688, and the payload becomes 56.88f.
                MeasurementException.validateFrame(bytes, crcIncluded ? 5 : 3, crcIncluded);
                float value = DataUtils.parseFloatHundredths(buffer.getShort());
                payload = value;
                break;
            case 28:
                payload = buffer.get();
                break;
            default:
                throw new MeasurementException("Op Code Not Supported: " + opCode, -6);
        }
        // The CRC was already compared in validateFrame; it is read here only to move the buffer
        // past it.
        if (crcIncluded)
        {
            DataUtils.unsigned16(buffer.getShort());
        }
    }

    public byte getOpCode()
    {
        return this.opCode;
    }

    public Object getPayload()
    {
        return this.payload;
    }
}
