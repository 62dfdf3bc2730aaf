package com.solvobex.ambtsdk.lib.model;

/**
 * Enum to hold the bluetooth defined meal tag and flag values
 */
public enum GlucoseContextMealTag
{
    MEAL_TAG_RESERVED((byte) 0),
    MEAL_TAG_BEFORE_MEAL((byte) 1),
    MEAL_TAG_AFTER_MEAL((byte) 2),
    MEAL_TAG_FASTING((byte) 3),
    MEAL_TAG_CASUAL((byte) 4),
    MEAL_TAG_BEDTIME((byte) 5);

    /** Numeric flag used by bluetooth spec */
    byte mealFlag;

    /**
     * Constructor
     *
     * @param mealFlag Byte to map
     */
    GlucoseContextMealTag(byte mealFlag)
    {
        this.mealFlag = mealFlag;
    }

    /**
     * Utility to get enum from byte value
     *
     * @param input Byte from spec
     * @return Enum
     */
    @SuppressWarnings("unused") static GlucoseContextMealTag mapToGlucoseMealTag(byte input)
    {
        GlucoseContextMealTag retVal = null;
        for (GlucoseContextMealTag gmt : values())
        {
            if (gmt.mealFlag == input)
            {
                retVal = gmt;
                break;
            }
        }
        return retVal;
    }
}
