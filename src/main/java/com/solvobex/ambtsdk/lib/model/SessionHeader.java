/*
 * Reads the 10-byte announce header from a buffer positioned just after the op code, advancing it
 * by 2+2+1+2+2+1 bytes without keeping any value in fields.
 */
package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.DataUtils;

import java.nio.ByteBuffer;

/**
 * Represents information contained in the announce record
 */
public class SessionHeader
{

    /**
     * Constructor
     */
    public SessionHeader(ByteBuffer buffer)
    {
        parseHeader(buffer);
    }

    private void parseHeader(ByteBuffer buffer)
    {
        // Byte order comes from the caller's buffer; CommandParser sets it to little-endian before
        // this runs.
        DataUtils.readCompactFloat(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        buffer.get();
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        buffer.get();
    }

    /**
     * @param data Original bytes received
     */
    public void verify(byte[] data)
    {
    }

}
