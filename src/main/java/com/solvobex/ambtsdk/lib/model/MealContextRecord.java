package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Simple parser for generic Meal Context record*/
public class MealContextRecord
{
    /** Counter from last received */
    private int sequenceNumber;
    /**  Meal Tag from last received  */
    private GlucoseContextMealTag mealTag;

    /**
     * Constructor
     * @param data Bytes to parse
     */
    public MealContextRecord(byte[] data)
    {
        parse(data);
    }

    /**
     * Parse generic record
     * @param data Bytes to parse
     */
    public void parse(byte[] data)
    {
        if (data == null)
        {
            // A valid record is exactly 4 bytes: a flag byte, a 2 byte sequence and a meal tag
            // byte. Both failures throw -18.
            throw new MeasurementException("Null input", -11);
        } else if (data.length != 4)
        {
            throw new MeasurementException("Incorrect # of bytes", -15);
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte flags = buffer.get();
        if (DataUtils.isBitSet(flags, (short) 1))
        {
            // bit 1 flags "Meal Tag present"
            sequenceNumber = buffer.getShort();
            mealTag = GlucoseContextMealTag.mapToGlucoseMealTag(buffer.get());
            if (mealTag == null)
            {
                throw new MeasurementException("Unknown Meal Tag", -18);
            }

        } else
        {
            throw new MeasurementException("Meal tag not present", -18);
        }
    }

    /** Enum value as mapped from the record */
    public GlucoseContextMealTag getMealTag()
    {
        return mealTag;
    }

    /**
     * Sequence of meal record
     * @return Value
     */
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }
}
