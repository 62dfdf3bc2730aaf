/*
 * Callbacks for trend, context and quality bytes, each doing nothing unless overridden.
 */
package com.solvobex.ambtsdk.lib.model;

public class RecordListener
{
    public void onTrend(byte trend)
    {
    }

    public void onContext(byte context)
    {
    }

    public void onQuality(byte quality)
    {
    }
}
