package com.solvobex.nimbus.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The decimal separator of the device's locale, for number entry and formatting.
 */
public class DecimalUtil
{
    public static DecimalFormatSymbols getDecimalFormatSymbols()
    {
        // Read on every call, so a change of locale takes effect on the next call.
        return DecimalFormatSymbols.getInstance(Locale.getDefault());
    }

    public static String getDecimalSeparator()
    {
        return String.valueOf(getDecimalFormatSymbols().getDecimalSeparator());
    }

    // digits with at most one decimal after the locale's separator
    public static String getDecimalRegex()
    {
        // The separator is quoted because "." would otherwise match any character. Empty text
        // matches, and so do "12." and "12.5" in a "." locale.
        return "^\\d*(" + Pattern.quote(getDecimalSeparator()) + "\\d?)?$";
    }
}
