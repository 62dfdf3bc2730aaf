/*
 * Validates and walks one variable-length record. The first byte must equal the total length, and
 * a trailing CRC is checked when feature 12 is supported. A flag byte then decides which sequence
 * bytes, trend field and quality field are present. Most fields are read only to advance the
 * buffer. The flags, assembled sequence and declared length are stored, and only the
 * context-present bit is exposed.
 */
package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordParser
{
    public RecordParser(byte[] data, FeatureSupport support)
    {
        parse(data, support);
    }

    /**
     * These are bit positions in the flag byte, tested with isBitSet; bit 3 has no field here.
     */
    private short trendBit = 0;
    private short qualityBit = 1;
    private short contextBit = 2;
    private boolean contextPresent;
    private short seq32Bit = 4;
    private short seq24Bit = 5;
    private short seq16Bit = 6;
    private short seq8Bit = 7;
    private byte flags;
    private int sequence;
    private byte declaredLength;

    private void parse(byte[] data, FeatureSupport support)
    {
        // This runs before the data check, so support must be non-null.
        boolean crcIncluded = support.supports(12);  // feature 12 means a trailing CRC is present
        if (data == null || data.length == 0)
        {
            throw new MeasurementException("No Data", -11);
        }

        int dataLen = data.length;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // First byte of the record is the record length
        declaredLength = buffer.get();
        // declaredLength is a signed byte, so this check can only pass for records shorter than
        // 128 bytes.
        if (declaredLength != dataLen)
        {
            // A difference of exactly 2 gets code -15 (for example, 20 bytes with a declared
            // length of 18); any other mismatch gets -14.
            int diff = dataLen - declaredLength;
            if (diff == 2)
            {
                throw new MeasurementException("Incorrect Byte Length", -15);
            } else
            {
                throw new MeasurementException("Specified Length does not match", -14);
            }
        }
        // The CRC covers every byte except the last two, including the length byte.
        if (!Crc16.checkCrc(data, crcIncluded))
        {
            throw new MeasurementException("CRC Check failure!", -12);
        }
        // Flag byte
        this.flags = buffer.get();
        boolean hasTrendInfo = DataUtils.isBitSet(this.flags, trendBit);
        boolean hasQuality = DataUtils.isBitSet(this.flags, qualityBit);
        boolean has8bit = DataUtils.isBitSet(this.flags, seq8Bit);
        boolean has16bit = DataUtils.isBitSet(this.flags, seq16Bit);
        boolean has24bit = DataUtils.isBitSet(this.flags, seq24Bit);
        boolean has32bit = DataUtils.isBitSet(this.flags, seq32Bit);

        // These three reads skip 6 bytes in a fixed position after the flag byte.
        DataUtils.readCompactFloat(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());

        this.contextPresent = DataUtils.isBitSet(this.flags, contextBit);

        this.sequence = 0;
        // The sequence is built little-endian from up to four bytes, each present only if its flag
        // bit is set. For example, bits 7 and 6 set with bytes 0x34 0x12 give 0x1234 = 4660.
        if (has8bit)
        {
            int in8 = buffer.get() & 0x000000FF;
            sequence = in8 & 0xFF;
        }
        if (has16bit)
        {
            // Shifting a signed byte at 0x80 or above sets high bits; the mask keeps only 16 bits.
            int in16 = buffer.get() << 8 | sequence;
            sequence = in16 & 0xFFFF;
        }
        if (has24bit)
        {
            int in24 = buffer.get() << 16 | sequence;
            sequence = in24 & 0xFFFFFF;
        }
        if (has32bit)
        {
            int in32 = buffer.get() << 24 | sequence;
            // There is no mask here, so a top byte of 0x80 or above makes the sequence negative.
            sequence = in32;
        }

        if (hasTrendInfo)
        {
            // A trend field requires feature 15 and a quality field requires feature 16; otherwise
            // code -13 is thrown.
            if (support.supports(15))
            {
                DataUtils.parseFloatHundredths(buffer.getShort());
            } else
            {
                throw new MeasurementException("Trend Information Present but not supported!", -13);
            }
        }
        if (hasQuality)
        {
            if (support.supports(16))
            {
                DataUtils.readCompactFloat(buffer.getShort());
            } else
            {
                throw new MeasurementException("Quality Present but not supported!", -13);
            }
        }

        // This fixed tail is 17 bytes: seven shorts, another short and a byte. A record too short
        // for its flagged fields makes ByteBuffer throw BufferUnderflowException instead of a
        // MeasurementException.
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        DataUtils.unsigned16(buffer.getShort());
        buffer.getShort();
        DataUtils.unsigned8(buffer.get());
        // The CRC was already checked above; it is read here only to consume it.
        if (crcIncluded)
        {
            // trailing CRC
            DataUtils.unsigned16(buffer.getShort());
        }
    }

    public boolean getContextPresent()
    {
        return (contextPresent);
    }
}
