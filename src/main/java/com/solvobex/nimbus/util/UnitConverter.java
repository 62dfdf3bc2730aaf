/*
 * Converts weights between pounds and kilograms and lengths between inches and centimetres, and
 * supplies limits and fixed panel sizes. Most methods read ProfileSettings.instance on each call,
 * so results follow the current weight and height unit flags. The int helpers use fixed factors
 * and ignore the settings.
 */
package com.solvobex.nimbus.util;

import app.profile.settings.ProfileSettings;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;

import java.text.DecimalFormat;

public class UnitConverter
{
    /**
     * Multiplies by 2.20462262 only when isWeightInLbs() is false and returns the value unchanged
     * otherwise. toKilograms divides under the same condition, so 70 becomes about 154.32 and
     * back.
     */
    public static float toPoundsFloat(float weight)
    {
        float kgWeight = weight;
        if (!ProfileSettings.instance.isWeightInLbs())
        {
            // Convert to imperial
            kgWeight *= 2.20462262;
        }

        return kgWeight;
    }

    public static int toKilogramsRounded(double weight)
    {
        return (int)Math.round(toKilograms(weight));
    }

    /**
     * Divides by 2.54 only when isHeightInches() is false, the inverse of toMetric: 180 gives
     * about 70.87.
     */
    public static float toInchesFloat(float height)
    {
        float inches = height;
        if (!ProfileSettings.instance.isHeightInches())
            inches /= 2.54;
        return inches;
    }

    private static double toMetric(double originalUserValue)
    {
        double newVal = originalUserValue;

        if (ProfileSettings.instance.isHeightInches())
        {
            // User is in inches, no conversion necessary
            return newVal;
        }

        // Convert to metric
        return newVal * 2.54;
    }

    public static int roundToMetric(double originalUserValue)
    {
        return (int)Math.round(toMetric(originalUserValue));
    }

    /**
     * Computes in double, narrows to float and rounds to the nearest int: 70 kg gives 154.32,
     * returned as 154, and 154 lb gives 69.85, returned as 70.
     */
    public static int kilogramsToPounds(int kilograms)
    {
        return Math.round(Double.valueOf(2.20462262 * kilograms).floatValue());
    }

    public static int poundsToKilograms(int pounds)
    {
        return Math.round(Double.valueOf(pounds / 2.20462262).floatValue());
    }

    public static int centimetersToInches(int centimeters)
    {
        return Math.round(Double.valueOf(centimeters / 2.54).floatValue());
    }

    public static int inchesToCentimeters(int inches)
    {
        return Math.round(Double.valueOf(2.54 * inches).floatValue());
    }

    public static double toKilograms(double weight)
    {
        double kgWeight = weight;
        if (!ProfileSettings.instance.isWeightInLbs())
        {
            // Convert to metric
            kgWeight /= 2.20462262;
        }

        return kgWeight;
    }

    /**
     * The weight goes through toKilograms, so it is converted only when isWeightInLbs() is false.
     * It then prints with at most one decimal and no grouping, followed by the settings' unit
     * label; 70.04 prints as "70".
     */
    public static String formatWeight(float userWeight)
    {
        String weightLabel = ProfileSettings.instance.getWeightUnitLabel();

        DecimalFormat metricDecimalFormat = new DecimalFormat("###0.#");

        double kilograms = toKilograms(userWeight);

        return Nimbus.getFormattedString(R.string.strings_with_space, metricDecimalFormat.format(kilograms), weightLabel);
    }

    public static float getMaxWeight()
    {
        if (ProfileSettings.instance.isWeightInLbs())
        {
            return 999.9f;
        }
        else
        {
            return 453.5f;
        }
    }

    /**
     * Heights depend on isHeightInches(), while widths and getMaxDistance depend on
     * isWeightInLbs().
     */
    public static int getWeightPanelHeight()
    {
        return ProfileSettings.instance.isHeightInches()
                ? 68
                : 175;
    }

    public static int getWeightPanelWidth()
    {
        return ProfileSettings.instance.isWeightInLbs()
                ? 180
                : 80;
    }

    public static int getWeightDisplayHeight()
    {
        return ProfileSettings.instance.isHeightInches()
                ? 96
                : 245;
    }

    public static int getMaxDistance()
    {
        return ProfileSettings.instance.isWeightInLbs()
                ? 990
                : 440;
    }

    public static int getDistancePanelHeight()
    {
        return ProfileSettings.instance.isHeightInches()
                ? 24
                : 60;
    }

    public static int getDistancePanelWidth()
    {
        return ProfileSettings.instance.isWeightInLbs()
                ? 40
                : 20;
    }

    /**
     * These fixed sizes repeat values from the unit-dependent getters above, such as 990 and 440
     * in getMaxDistance, but are separate literals, so changing one leaves the other unchanged.
     */
    public static int getLargePanelWidth()
    {
        return 990;
    }

    public static int getMediumPanelHeight()
    {
        return 440;
    }

    public static int getSmallPanelMargin()
    {
        return 40;
    }

    public static int getMediumPanelWidth()
    {
        return 245;
    }

    public static int getSmallPanelHeight()
    {
        return 60;
    }

    public static int getTinyPanelHeight()
    {
        return 24;
    }

    public static int getSmallPanelWidth()
    {
        return 96;
    }

    public static int getTinyPanelWidth()
    {
        return 20;
    }
}
