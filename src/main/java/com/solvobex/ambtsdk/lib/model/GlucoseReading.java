/*
 * Decodes one glucose measurement record from little-endian bytes. A flag byte decides which
 * optional fields follow, and the total length must match exactly. The fields are then read in a
 * fixed order: sequence, UTC date-time, optional time offset, optional concentration with the
 * sample byte, and optional status word. A meal context record can be attached afterwards through
 * setContext; parsing never sets it.
 */
package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Glucose measurement record
 */
public class GlucoseReading
{
    //############## Glucose field ###############
    private Date timestamp;
    private short timeOffset;
    private int sequence;
    private byte upperNibble;
    private byte lowerNibble;
    private short extraValue;
    private MealContextRecord context;
    private float glucoseValue;

    /** Constructor for parse */
    public GlucoseReading(byte[] data)
    {
        parse(data);
    }

    /**
     * Parse input to fields
     *
     * @param buffer Bytes to parse
     */
    public void parse(byte[] buffer)
    {
        if (buffer == null)
        {
            throw new MeasurementException("Null input", -11);
        } else if (buffer.length < 10)
        {
            // The mandatory part is 10 bytes: flags 1, sequence 2, date-time 7.
            throw new MeasurementException("Too few bytes", -15);
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte flags = byteBuffer.get();

        boolean timeOffsetPresent = ((flags & 0x01) > 0x00);
        boolean glucoseConcentrationPresent = ((flags & 0x02) > 0x00);
        boolean glucoseConcentrationMol = ((flags & 0x04) > 0x00);
        boolean status = ((flags & 0x08) > 0x00);

        // For example, flags 0x03 (time offset and concentration present) require 10 + 2 + 3 = 15
        // bytes.
        int expectedLength = 10;
        if (timeOffsetPresent)
        {
            expectedLength = expectedLength + 2;
        }
        if (glucoseConcentrationPresent)
        {
            expectedLength = expectedLength + 3;
        }
        if (status)
        {
            expectedLength = expectedLength + 2;
        }

        if (buffer.length != expectedLength)
        {
            // This throws a plain IllegalArgumentException with no error code, unlike the other
            // checks in this method.
            throw new IllegalArgumentException("Wrong byte count");
        }
        sequence = byteBuffer.getShort();
        // The sequence is unsigned 16-bit: bytes 0xFF 0xFF read as -1 and become 65535.
        sequence = (sequence < 0) ? sequence + 0x10000 : sequence;
        // This consumes 7 bytes. A zero year or day is replaced by the current one.
        timestamp = DataUtils.readDateTime(byteBuffer, true);
        if (timeOffsetPresent)
        {
            timeOffset = byteBuffer.getShort();
        } else
        {
            timeOffset = 0;
        }
        if (glucoseConcentrationPresent)
        {
            float glucoseC = DataUtils.parseSfloat(byteBuffer.getShort());
            if (glucoseConcentrationMol)
            {
                // A mol/L reading becomes mg/dL. For example, SFLOAT 0.0055 gives 5.5 × 18.0182 ≈
                // 99.1.
                glucoseC = (float) glucoseC * 1000 * (float) 18.0182;
            } else
            {
                // A kg/L reading becomes mg/dL, rounded to a whole number. For example, 0.00099 ×
                // 1e6 / 10 = 99.
                glucoseC = Math.round((((float) glucoseC * 1e6f) / 10));
            }
            glucoseValue = glucoseC;
            byte sampleTypeLoc = byteBuffer.get();
            // The mask drops the sign extension of the shift. For example, 0x51 gives upper 5 and
            // lower 1.
            upperNibble = (byte) (sampleTypeLoc >> 4 & 0x0F);
            lowerNibble = (byte) (sampleTypeLoc & 0x0F);
        }
        if (status)
        {
            short statusFlags = byteBuffer.getShort();
            extraValue = statusFlags;
        }
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public short getTimeOffset()
    {
        return timeOffset;
    }

    public int getSequence()
    {
        return this.sequence;
    }

    public short getExtraValue()
    {
        return this.extraValue;
    }

    public byte getUpperNibble()
    {
        return this.upperNibble;
    }

    public byte getLowerNibble()
    {
        return this.lowerNibble;
    }

    public MealContextRecord getContext()
    {
        return context;
    }

    public float getGlucoseValue()
    {
        return this.glucoseValue;
    }

    public void setContext(MealContextRecord context)
    {
        this.context = context;
    }
}
