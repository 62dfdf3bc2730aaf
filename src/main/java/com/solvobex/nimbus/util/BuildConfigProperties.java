package com.solvobex.nimbus.util;

import app.profile.settings.ProfileSettings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What this build supports: its countries, their default units and formats, and the cloud account.
 * The first country is the build's default.
 */
public class BuildConfigProperties
{
    /**
     * Parallel arrays: the code at index i names the country at index i. The first entry is the
     * build default, so the two arrays must keep the same length and order.
     */
    private static final String[] supportedCountryCodes = {"US", "CA", "GB"};
    private static final String[] supportedCountries = {"United States", "Canada", "United Kingdom"};
    // countries whose glucose meters show mg/dL; the others show mmol/L
    private static final List<String> mgdlCountries = Arrays.asList("US");
    // countries that write dates month first and use pounds and inches
    private static final List<String> usCountries = Arrays.asList("US");

    /**
     * Created eagerly when the class loads, so every caller shares one map.
     */
    private static final BuildConfigProperties instance = new BuildConfigProperties();

    /**
     * A LinkedHashMap keeps the arrays' order, so the default country comes first.
     */
    private final Map<String, String> countryCodeMap = new LinkedHashMap<>();

    private BuildConfigProperties()
    {
        for (int i = 0; i < supportedCountryCodes.length; i++)
        {
            countryCodeMap.put(supportedCountryCodes[i], supportedCountries[i]);
        }
    }

    public static BuildConfigProperties getInstance()
    {
        return instance;
    }

    public String[] getSupportedCountryCodes()
    {
        // Returns copies, so callers can't change the static arrays.
        return supportedCountryCodes.clone();
    }

    public String[] getSupportedCountries()
    {
        return supportedCountries.clone();
    }

    // country code -> country name
    public Map<String, String> getCountryCodeMap()
    {
        // Returns the map itself, not a copy, so a change made by a caller is seen by everyone.
        return countryCodeMap;
    }

    public boolean isStratusSupported()
    {
        return true;
    }

    public String getDefaultWeightUnit()
    {
        // Follows the build's default country, not the user's. With US first this gives "lbs".
        return usCountries.contains(supportedCountryCodes[0]) ? "lbs" : "kg";
    }

    public String getDefaultWeightUnits()
    {
        return getDefaultWeightUnit();
    }

    public String getDefaultHeightUnit()
    {
        return usCountries.contains(supportedCountryCodes[0]) ? "inches" : "cm";
    }

    public String getDefaultHeightUnits()
    {
        return getDefaultHeightUnit();
    }

    // by the user's country, or the build's default before one is chosen
    public boolean usesMgDl()
    {
        return usesMgDl(ProfileSettings.instance.getCountryCode());
    }

    public boolean usesUsTimeFormat()
    {
        String countryCode = ProfileSettings.instance.getCountryCode();
        // Codes are compared in upper case, so "us" matches. A null code falls back to the build
        // default.
        return usCountries.contains(countryCode != null ? countryCode.toUpperCase() : supportedCountryCodes[0]);
    }

    boolean usesMgDl(String countryCode)
    {
        // Same rule as the time format: upper-cased code, or the build default when the code is
        // null.
        return mgdlCountries.contains(countryCode != null ? countryCode.toUpperCase() : supportedCountryCodes[0]);
    }
}
