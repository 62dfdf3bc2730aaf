package com.solvobex.ambtsdk.lib;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Methods to parse byte arrays and convert to named values
 */
public class DataUtils
{
    /** Map of time zone offset values to user readable names  */
    public static Map<Integer, String> timeZoneNames = new HashMap<Integer, String>();

    static {
        // Keys are offsets in 15 minute steps, so the name's hours are key / 4; for example -38 is
        // -9.5 hours and 23 is 5.75 hours. Keys missing from the map return null from get.
        timeZoneNames.put(-48, "GMT-12:00");
        timeZoneNames.put(-44, "GMT-11:00");
        timeZoneNames.put(-40, "GMT-10:00");
        timeZoneNames.put(-38, "GMT-9:30");
        timeZoneNames.put(-36, "GMT-9:00");
        timeZoneNames.put(-32, "GMT-8:00");
        timeZoneNames.put(-28, "GMT-7:00");
        timeZoneNames.put(-24, "GMT-6:00");
        timeZoneNames.put(-20, "GMT-5:00");
        timeZoneNames.put(-18, "GMT-4:30");
        timeZoneNames.put(-16, "GMT-4:00");
        timeZoneNames.put(-14, "GMT-3:30");
        timeZoneNames.put(-12, "GMT-3:00");
        timeZoneNames.put(-8, "GMT-2:00");
        timeZoneNames.put(-4, "GMT-1:00");
        timeZoneNames.put(0, "GMT+0:00");
        timeZoneNames.put(4, "GMT+1:00");
        timeZoneNames.put(8, "GMT+2:00");
        timeZoneNames.put(12, "GMT+3:00");
        timeZoneNames.put(14, "GMT+3:30");
        timeZoneNames.put(16, "GMT+4:00");
        timeZoneNames.put(18, "GMT+4:30");
        timeZoneNames.put(20, "GMT+5:00");
        timeZoneNames.put(22, "GMT+5:30");
        timeZoneNames.put(23, "GMT+5:45");
        timeZoneNames.put(24, "GMT+6:00");
        timeZoneNames.put(26, "GMT+6:30");
        timeZoneNames.put(28, "GMT+7:00");
        timeZoneNames.put(32, "GMT+8:00");
        timeZoneNames.put(35, "GMT+8:45");
        timeZoneNames.put(36, "GMT+9:00");
        timeZoneNames.put(38, "GMT+9:30");
        timeZoneNames.put(40, "GMT+10:00");
        timeZoneNames.put(42, "GMT+10:30");
        timeZoneNames.put(44, "GMT+11:00");
        timeZoneNames.put(46, "GMT+11:30");
        timeZoneNames.put(48, "GMT+12:00");
        timeZoneNames.put(51, "GMT+12:45");
        timeZoneNames.put(52, "GMT+13:00");
        timeZoneNames.put(56, "GMT+14:00");
        // -128 is mapped to GMT+0:00 as well, so a lookup for it never returns null.
        timeZoneNames.put(-128, "GMT+0:00");
    }

    /**
     * Parse IEEE 11073 16 bit float
     * @param sfloat SFLOAT is coded as a 16 bit value.
     * 4 bit signed exponent value followed by 12 bit signed mantissa
     * @return Value as a floating point number
     */
    public static float parseSfloat(short sfloat)
    {
        float retVal;
        short NaN = 0x07FF;
        short NRes = 0x0800;
        short positiveInfinity = 0x07FE;
        short reservedValue = 0x0801;
        short negativeInfinity = 0x0802;

        // The low 12 bits are kept unsigned here and sign-extended further down; the shift on the
        // next line is arithmetic, so the top nibble arrives already signed from -8 to 7.
        short mantissa = (short) (sfloat & 0x0FFF);
        short exponent = (short) (sfloat >> 12);

        if (sfloat == positiveInfinity)
        {
            retVal = Float.POSITIVE_INFINITY;
        } else if ((sfloat >= (short) NaN) && (sfloat <= (short) reservedValue))
        {
            retVal = Float.NaN;
        } else if (sfloat == negativeInfinity)
        {
            retVal = Float.NEGATIVE_INFINITY;
        } else
        {
            // convert 12 bit twos complement number
            if (mantissa >= NRes)
            {
                // This maps the 12 bit two's complement range 0x800..0xFFF onto -2048..-1; for
                // example 0xFFE becomes 4096 - 4094 = 2, negated to -2.
                mantissa = (short) ((4096 - mantissa) * -1);
            }
            // The value is mantissa * 10^exponent; for example 0xE072 gives exponent -2 and
            // mantissa 114, which is 1.14.
            retVal = mantissa * (float) Math.pow(10, exponent);
        }
        return retVal;
    }

    /**
     * Convert byte array to hex with spaces
     * @param buffer Byte array
     * @return the String
     */
    public static String toHexString(byte[] buffer)
    {
        StringBuilder sb = new StringBuilder();
        if ((buffer != null) && (buffer.length > 0))
        {
            sb.append("0x");
            for (int i = 0; i < buffer.length; i++)
            {
                // A space goes before every fourth byte after the first, so 6 bytes print as
                // "0x01020304 0506". Null or empty input gives "".
                if (i % 4 == 0 && i > 1)
                {
                    sb.append(" ");
                }
                sb.append(String.format("%02x", buffer[i]));
            }
        }
        return sb.toString();
    }

    /**
     * Helper method for logging
     * @param tag Tag for Logger
     * @param message Message for logger (pass null not to prefix)
     * @param buffer Byte array to log to hex
     */
    public static void logBytes(String tag, String message, byte[] buffer)
    {
        // Nothing is logged when the tag is null or empty, and the hex text is not built in that
        // case.
        if ((null != tag) && !tag.isEmpty())
        {
            if (null == message)
            {
                message = "";
            }
            Logger.log(tag, message + toHexString(buffer));
        }
    }

    /**
     * Process date time record in GLS
     * @param buffer Bytes to process
     * @param useGmt Interpret the fields as UTC
     * @return Parsed date
     */
    public static Date readDateTime(ByteBuffer buffer, boolean useGmt)
    {
        // Reads 7 bytes: a 2 byte year, then month, day, hour, minute and second at one byte each.
        // The buffer's byte order decides how the year is read.
        Calendar cal = Calendar.getInstance();
        short year = buffer.getShort();
        // A year or day of 0 falls back to today's value from the default time zone.
        if (0 == year)
        {
            year = (short) cal.get(Calendar.YEAR);
        }
        byte month = (byte) cal.get(Calendar.MONTH);
        // Only month values from 1 to 12 are mapped; 0 or any other value keeps the current month.
        switch (buffer.get())
        {
            // Spec says Jan = 1, java says Jan = 0
            case 1:
                month = (byte) Calendar.JANUARY;
                break;
            case 2:
                month = (byte) Calendar.FEBRUARY;
                break;
            case 3:
                month = (byte) Calendar.MARCH;
                break;
            case 4:
                month = (byte) Calendar.APRIL;
                break;
            case 5:
                month = (byte) Calendar.MAY;
                break;
            case 6:
                month = (byte) Calendar.JUNE;
                break;
            case 7:
                month = (byte) Calendar.JULY;
                break;
            case 8:
                month = (byte) Calendar.AUGUST;
                break;
            case 9:
                month = (byte) Calendar.SEPTEMBER;
                break;
            case 10:
                month = (byte) Calendar.OCTOBER;
                break;
            case 11:
                month = (byte) Calendar.NOVEMBER;
                break;
            case 12:
                month = (byte) Calendar.DECEMBER;
        }
        byte date = buffer.get();
        if (0 == date)
        {
            date = (byte) cal.get(Calendar.DATE);
        }
        byte hour = buffer.get();
        byte minute = buffer.get();
        byte second = buffer.get();
        // Clear all fields before setting the parsed values
        Calendar parsed = Calendar.getInstance();
        if (useGmt)
        {
            parsed.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        // clear() resets milliseconds and the other fields, so two equal records map to the same
        // Date.
        parsed.clear();
        parsed.set((int) year, month, date, (int) hour, (int) minute, (int) second);
        Logger.log("Utility", "Date: " + parsed.getTime());
        return parsed.getTime();
    }

    /**
     * Get unsigned value of a byte
     * @param x Byte value
     * @return Integer unsigned value
     */
    public static int unsigned8(byte x)
    {
        return ((int) x) & 0x000000FF;
    }

    /**
     * Get unsigned value of a short.  Typically used for 16 bit int
     * @param x Short value
     * @return Integer unsigned value
     */
    public static int unsigned16(short x)
    {
        return ((int) x) & 0x0000FFFF;
    }

    /**
     * Test the flag if a bit is set
     * @param flag Byte to test
     * @param bit Bit to test
     * @return true if set
     */
    public static boolean isBitSet(int flag, short bit)
    {
        // The shift applies before the mask, so this tests bit number "bit" counted from the least
        // significant bit.
        return (flag >> bit & 1) == 1;
    }

    /**
     * Convert 16 bit value to float where the number is expressed in
     * hundredths e.g. 5680 => 56.80
     * Value 32766 is returned as {@link Float#NaN} if present in input
     * @param compact 16 bit value
     * @return Float with 2 decimal places or {@link Float#NaN} if not valid
     */
    public static float parseFloatHundredths(short compact)
    {
        float retVal;
        // The input is signed, so 32766 is the largest valid magnitude, and negative inputs give
        // negative results.
        if (compact == 32766)
        {
            retVal = Float.NaN;
        } // invalid value
        else
        {
            retVal = ((float) compact) / 100.0f;
        }
        return retVal;
    }

    /**
     * Convert 16 bit unsigned value to float where the number is expressed in
     * hundredths e.g. 5680 => 56.80
     * Value 0xFFFE is returned as {@link Float#NaN} if present in input
     * @param compact 16 bit unsigned int value
     * @return Float with 2 decimal places or {@link Float#NaN} if not valid
     */
    public static float readCompactFloat(int compact)
    {
        float retVal;
        // only the lower 16 bits are used, read as unsigned
        int value = unsigned16((short) compact);
        if (value == 0xFFFE)
        {
            retVal = Float.NaN;
        } // invalid value
        else
        {
            retVal = ((float) value) / 100.0f;
        }
        return retVal;
    }

    /**
     * Convert byte array into UUID notation<br>
     * Either 8-4-4-4-12<br>
     * Or expects 16 bit UUID as 2 bytes
     * @param buffer 128 bit UUID
     * @return String formatted UUID (Or null if unexpected length)
     */
    public static String toUuidString(byte[] buffer)
    {
        StringBuilder retVal = new StringBuilder();
        if (null != buffer)
        {
            if (16 == buffer.length)
            {
                // Bytes are printed in array order, with no reordering for endianness.
                retVal.append(String.format("%02x%02x%02x%02x", buffer[0], buffer[1], buffer[2], buffer[3]));
                retVal.append("-");
                retVal.append(String.format("%02x%02x", buffer[4], buffer[5]));
                retVal.append("-");
                retVal.append(String.format("%02x%02x", buffer[6], buffer[7]));
                retVal.append("-");
                retVal.append(String.format("%02x%02x", buffer[8], buffer[9]));
                retVal.append("-");
                retVal.append(String.format("%02x%02x%02x%02x%02x%02x", buffer[10], buffer[11], buffer[12], buffer[13], buffer[14],
                        buffer[15]));
            } else if (2 == buffer.length)
            {
                // The 16 bit value 0x181f maps to a fixed 128 bit UUID
                if (buffer[0] == 24 && buffer[1] == 31)
                {
                    retVal.append("852b5751-e8e6-47cc-8ad6-da5fb9c5cf2c");
                } else
                {
                    // Any other 2 byte value is placed in the Bluetooth base UUID; for example
                    // 0x2a18 gives 00002a18-0000-1000-8000-00805f9b34fb. Lengths other than 2 or
                    // 16 give null.
                    retVal.append(String.format("0000%02x%02x", buffer[0], buffer[1]));
                    retVal.append("-0000-1000-8000-00805f9b34fb");
                }
            }
        }
        return ((retVal.length() > 0) ? retVal.toString() : null);
    }

    /**
     * Write Date/Time record to bytes
     * @param input Date to format, written in GMT
     * @param timeZOffset Offset written after the date (0 if null)
     * @param outputBuffer Output buffer to write to, should have position set
     */
    public static void writeDateTime(Date input, Short timeZOffset, ByteBuffer outputBuffer)
    {
        // The fields are formatted in GMT and parsed back as numbers, so the calendar fields come
        // from UTC and not from the local zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateStr = sdf.format(input);
        String[] dateParts = dateStr.split(",");
        // Writes 9 bytes in all: a 2 byte year, five single bytes, then a 2 byte offset. The
        // buffer needs that much room left from its position, or put throws.
        outputBuffer.putShort(Short.valueOf(dateParts[0]));
        outputBuffer.put(Byte.valueOf(dateParts[1]));
        outputBuffer.put(Byte.valueOf(dateParts[2]));
        outputBuffer.put(Byte.valueOf(dateParts[3]));
        outputBuffer.put(Byte.valueOf(dateParts[4]));
        outputBuffer.put(Byte.valueOf(dateParts[5]));
        if (null != timeZOffset)
        {
            outputBuffer.putShort(timeZOffset.shortValue());
        } else
        {
            outputBuffer.putShort((short) 0);
        }
    }

}
