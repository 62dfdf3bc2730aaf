package com.solvobex.nimbus.util;

import com.solvobex.nimbus.R;

import app.profile.settings.ProfileSettings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Glucose is stored in mg/dL and shown in the units of the user's country (mg/dL or mmol/L).
 * Thresholds and limits named "display" are in display units; the threshold checks and colours
 * take stored mg/dL values and compare them with the user's limits from ProfileSettings.
 */
public class GlucoseUnits
{
    public static final String MGDL = "mg/dL";
    public static final String MMOLL = "mmol/L";
    // mg/dL in one mmol/L of glucose
    private static final float MGDL_PER_MMOLL = 18.0182f;

    private static boolean isMgdl()
    {
        // Checked on every call, so a change of the user's country switches all conversions at
        // once.
        return BuildConfigProperties.getInstance().usesMgDl();
    }

    private static float inDisplayUnits(float mgdl, float mmoll)
    {
        return isMgdl() ? mgdl : mmoll;
    }

    public static String getUnitsForCountry(String countryCode)
    {
        return BuildConfigProperties.getInstance().usesMgDl(countryCode) ? MGDL : MMOLL;
    }

    public static String getUnitLabel()
    {
        return isMgdl() ? MGDL : MMOLL;
    }

    public static String getUnitsLabel()
    {
        return getUnitLabel();
    }

    // default limits, in display units
    public static float getLowThreshold() { return inDisplayUnits(70f, 3.9f); }

    public static float getHighThreshold() { return inDisplayUnits(180f, 10.0f); }

    public static float getTargetLow() { return inDisplayUnits(80f, 4.4f); }

    public static float getTargetHigh() { return inDisplayUnits(130f, 7.2f); }

    public static float getVeryHighThreshold() { return inDisplayUnits(300f, 16.7f); }

    public static float getLowerDisplayLimit() { return inDisplayUnits(20f, 1.1f); }

    public static float getUpperDisplayLimit() { return inDisplayUnits(600f, 33.3f); }

    public static float getDefaultTargetCeiling() { return getVeryHighThreshold(); }

    public static float getDefaultGlucoseMin() { return getLowerDisplayLimit(); }

    // conversions
    public static float toMgdlFloat(float displayValue)
    {
        return isMgdl() ? displayValue : displayValue * MGDL_PER_MMOLL;
    }

    public static String toMgdlString(String displayValue)
    {
        // Text that doesn't parse gives null. The result keeps at most one decimal.
        Number number = parseNumber(displayValue);
        if (number == null) return null;
        return new DecimalFormat("##.#").format(toMgdlFloat(number.floatValue()));
    }

    public static float toDisplayFloat(float mgdl)
    {
        return isMgdl() ? mgdl : mgdl / MGDL_PER_MMOLL;
    }

    public static double toDisplayFloatAsDouble(float mgdl)
    {
        return toDisplayFloat(mgdl);
    }

    public static double toDisplayValue(double mgdl)
    {
        // The same conversion as toDisplayFloat, kept in double precision.
        return isMgdl() ? mgdl : mgdl / MGDL_PER_MMOLL;
    }

    // the display value of a stored reading, held within the display limits
    public static float clampToDisplayRange(float mgdl)
    {
        // A stored 700 mg/dL is 38.8 mmol/L and shows as 33.3.
        return Math.max(getLowerDisplayLimit(), Math.min(getUpperDisplayLimit(), toDisplayFloat(mgdl)));
    }

    // parsing and formatting, for the device's locale
    public static Number parseNumber(String value)
    {
        return parseNumberForLocale(Locale.getDefault(), value);
    }

    public static Number parseNumberForLocale(Locale locale, String value)
    {
        if (value == null) return null;
        try {
            // NumberFormat reads the leading number and ignores trailing text, so "5.5 x" gives
            // 5.5. Empty or non-numeric text throws ParseException and gives null.
            return NumberFormat.getInstance(locale).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static DecimalFormat createDecimalFormat()
    {
        // Whole numbers in mg/dL, one decimal in mmol/L. A stored 100 mg/dL shows as "5.5".
        DecimalFormat format = new DecimalFormat(isMgdl() ? "0" : "0.0");
        format.setDecimalFormatSymbols(DecimalUtil.getDecimalFormatSymbols());
        return format;
    }

    public static String formatValue(float mgdl)
    {
        return createDecimalFormat().format(toDisplayFloat(mgdl));
    }

    // readings outside what a meter shows read "LO" and "HI"
    public static String formatValueWithBounds(float mgdl)
    {
        float displayValue = toDisplayFloat(mgdl);
        // The bounds are checked in display units. In mmol/L a stored 15 mg/dL is 0.83 and reads
        // "LO".
        if (displayValue < getLowerDisplayLimit()) return "LO";
        if (displayValue > getUpperDisplayLimit()) return "HI";
        return formatValue(mgdl);
    }

    public static String formatWithUnit(float mgdl)
    {
        return formatValueWithBounds(mgdl) + " " + getUnitLabel();
    }

    // a stored mg/dL string shown in display units
    public static String formatDisplayString(String mgdlString)
    {
        Number number = parseNumber(mgdlString);
        // Text that doesn't parse is shown unchanged.
        return number == null ? mgdlString : formatValue(number.floatValue());
    }

    public static String getEmptyValuePattern()
    {
        // The placeholder has the shape of a formatted value: three digits, or two and one
        // decimal.
        return isMgdl() ? "---" : "--" + DecimalUtil.getDecimalSeparator() + "-";
    }

    // what may be typed in a glucose field: whole mg/dL, or mmol/L with one decimal
    public static String getGlucoseRegex()
    {
        // Empty text matches, so a field can be cleared while typing.
        return isMgdl() ? "^\\d{0,3}$" : "^\\d{0,2}(" + Pattern.quote(DecimalUtil.getDecimalSeparator()) + "\\d?)?$";
    }

    // checks of stored mg/dL values against the user's limits
    private static float limit(String mgdlString)
    {
        // The stored limit must parse in the device's locale. A null from parseNumber throws here.
        return parseNumber(mgdlString).floatValue();
    }

    public static boolean isInTargetRange(float mgdl)
    {
        return mgdl >= limit(ProfileSettings.instance.getTargetLow()) && mgdl <= limit(ProfileSettings.instance.getTargetHigh());
    }

    public static boolean isBelowLowThreshold(float mgdl)
    {
        // Compares with the target low, not the hypo limit that isBelowHypoThreshold uses.
        return mgdl < limit(ProfileSettings.instance.getTargetLow());
    }

    public static boolean isBelowHypoThreshold(float mgdl)
    {
        return mgdl < limit(ProfileSettings.instance.getHypoLimit());
    }

    public static boolean isAboveHighThreshold(float mgdl)
    {
        return mgdl > limit(ProfileSettings.instance.getHyperLimit());
    }

    public static int getGlucoseColor(float mgdl)
    {
        // Checked from the bottom: a value equal to the hyper limit is still normal, and only
        // values above it are hyper.
        if (mgdl < limit(ProfileSettings.instance.getHypoLimit())) return R.color.glucose_hypo;
        if (mgdl <= limit(ProfileSettings.instance.getHyperLimit())) return R.color.glucose_normal;
        return R.color.glucose_hyper;
    }
}
