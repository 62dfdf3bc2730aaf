package com.solvobex.ambtsdk.lib.model;

/**
 * Used to provide feature enable state.
 */
public abstract class FeatureSupport
{
    /**
     * Is feature supported by the peripheral?
     * @param featureFlag to see if a feature is supported.
     * @return True if supported
     */
    public abstract boolean supports(int featureFlag);
}
