package com.solvobex.ambtsdk.lib.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a Crc16 checker utility
 *
 * CRC-16 with reversed polynomial 0x8408 and seed 0xFFFF.
 * A byte-swapped form of the result is accepted as well.
 */
public class Crc16
{
    /** Flag used to keep track of canonical form used */
    public static AtomicBoolean altCrcUsed = new AtomicBoolean(false);

    /**
     * Compute CRC from byte array
     * @param data Bytes to compute from
     * @return CRC value
     */
    public static int computeCrc(byte[] data)
    {
        int crc;
        crc = 0xFFFF;
        for (int i = 0; i < data.length; i++)
        {
            // Bits are processed least significant first with the reflected polynomial, and the
            // result has no final XOR. Empty input returns 0xFFFF.
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++)
            {
                if ((crc & 0x0001) != 0)
                {
                    crc = (crc >> 1) ^ 0x8408;
                } else
                {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Compute CRC from byte array, with the two result bytes swapped
     * @param data Bytes to use
     * @return CRC value
     */
    public static int computeCrcSwapped(byte[] data)
    {
        int crc;
        crc = 0xFFFF;
        for (int i = 0; i < data.length; i++)
        {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++)
            {
                if ((crc & 0x0001) != 0)
                {
                    crc = (crc >> 1) ^ 0x8408;
                } else
                {
                    crc >>= 1;
                }
            }
        }
        // Swaps the two result bytes; for example 0x1234 becomes 0x3412.
        return ((crc << 8 & 0xff00) |
                (crc >> 8) & 0x00ff);
    }

    /**
     * Compare to CRC checksum of input
     * @param buffer Data to use
     * @param hasCrc Does last 2 bytes contain CRC
     * @return True if validated (or if no CRC is present)
     */
    public static boolean checkCrc(byte[] buffer, boolean hasCrc)
    {
        boolean retVal = true;
        if (hasCrc == true)
        {
            // The buffer must be at least 2 bytes long when hasCrc is set, or the index is
            // negative and this throws.
            int receivedCrc = readLeShort(buffer, buffer.length - 2);
            boolean result = (receivedCrc == computeCrc(
                    Arrays.copyOfRange(buffer, 0, buffer.length - 2)));
            if (!result)
            {
                // Try swapped form
                result = (receivedCrc == computeCrcSwapped(
                        Arrays.copyOfRange(buffer, 0, buffer.length - 2)));
                if (result)
                {
                    // Remember that the swapped form was used
                    altCrcUsed.set(true);
                }
            }
            retVal = result;
        }
        return retVal;
    }

    /**
     * Read a little endian unsigned short
     * @param data  Bytes to copy
     * @param start Offset
     * @return Converted int
     */
    private static int readLeShort(byte data[], int start)
    {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data[start]);
        bb.put(data[start + 1]);
        // getShort sign-extends, and the mask brings the value back to 0..65535.
        int val = bb.getShort(0);
        return val & 0xFFFF;
    }

}
