package com.solvobex.nimbus.util;

/**
 * Checks and trims of text typed by the user.
 */
public class StringUtils
{
    public static String trimWhitespace(String text)
    {
        return text == null ? null : text.trim();
    }

    public static boolean hasLeadingOrTrailingSpace(String text)
    {
        // Null is never reported as having spaces.
        return text != null && !text.equals(text.trim());
    }
}
