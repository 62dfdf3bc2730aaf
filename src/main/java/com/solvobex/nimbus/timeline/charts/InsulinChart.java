/*
 * Draws insulin doses as three bar series, one for each type: rapid, long and premix. setData
 * keeps the list as an InsulinList, and populateData rebuilds the series from per-slot totals made
 * by buildInsulinPoints. The series are added in rapid, long, premix order to match the palette.
 * datumAt and getSeriesForDatum map entries back to the stored list and their type series. getYMax
 * picks the profile insulin ceiling that fits the current time period.
 */
package com.solvobex.nimbus.timeline.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import app.profile.settings.ProfileSettings;
import com.solvobex.nimbus.card.models.DatumList;
import chart.render.TypeFactory;
import chart.series.DataPoint;
import chart.series.Direction;
import chart.series.PointList;
import chart.series.Series;
import chart.series.SeriesType;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.InsulinType;

import java.util.Date;

public class InsulinChart extends ColumnChartView {
    private InsulinList insulinList;

    /**
     * These series exist from construction, so seriesForType has something to return before
     * populateData replaces them.
     */
    private Series rapidSeries = new Series(InsulinType.RAPID.getShortName(), TypeFactory.BAR_TYPE);
    private Series longSeries = new Series(InsulinType.LONG.getShortName(), TypeFactory.BAR_TYPE);
    private Series premixSeries = new Series(InsulinType.PREMIX.getShortName(), TypeFactory.BAR_TYPE);

    /**
     * Pairs each InsulinType with its color resource. colorForInsulinType and populateData read
     * the colors from here.
     */
    private enum InsulinTypeColor {
        Rapid(InsulinType.RAPID, R.color.insulin_rapid),
        LongActing(InsulinType.LONG, R.color.insulin_long),
        Premix(InsulinType.PREMIX, R.color.insulin_premix);

        final InsulinType mInsulinType;
        final int mColorResId;

        InsulinTypeColor(InsulinType insulinType, int colorResId) {
            mInsulinType = insulinType;
            mColorResId = colorResId;
        }

        int getColorResId() {
            return mColorResId;
        }

        String getInsulinType() {
            return mInsulinType.getShortName();
        }
    }

    public InsulinChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Compares each type's short name with the series name, ignoring case. It returns 0, without
     * logging, when no type matches.
     */
    private int colorForInsulinType(String seriesName) {
        if (InsulinType.RAPID.getShortName().equalsIgnoreCase(seriesName)) {
            return InsulinTypeColor.Rapid.getColorResId();
        }
        if (InsulinType.LONG.getShortName().equalsIgnoreCase(seriesName)) {
            return InsulinTypeColor.LongActing.getColorResId();
        }
        if (InsulinType.PREMIX.getShortName().equalsIgnoreCase(seriesName)) {
            return InsulinTypeColor.Premix.getColorResId();
        }
        return 0;
    }

    /**
     * Converts the name with InsulinType.fromString and returns the current field for that type.
     * Any other result is logged and gives null.
     */
    private Series seriesForType(String insulinType) {
        InsulinType insulinTypeEnum = InsulinType.fromString(insulinType);
        if (insulinTypeEnum.equals(InsulinType.PREMIX)) {
            return premixSeries;
        }
        if (insulinTypeEnum.equals(InsulinType.LONG)) {
            return longSeries;
        }
        if (insulinTypeEnum.equals(InsulinType.RAPID)) {
            return rapidSeries;
        }
        Log.e("Nimbus", "Unknown Insulin Type for Insulin entry: " + insulinTypeEnum);
        return null;
    }

    /**
     * Sums one type's doses per x slot and returns exactly one point per slot, with 0 where there
     * are no doses. For example, rapid doses of 4 and 6 in slot 2 give 10 at index 2.
     * getDatumXValue must fall in 0 to getXMAx()-1, or the array write throws.
     */
    private DataPoint[] buildInsulinPoints(InsulinType insulinType) {
        double[] dataPointValues = new double[(int) timePeriod
                .getXMAx()];
        DataPoint[] dataPoints = new DataPoint[(int) timePeriod.getXMAx()];

        for (Insulin insulin : insulinList.getEntries()) {
            if (insulin.getInsulinType().equals(insulinType)) {
                dataPointValues[(int) getDatumXValue(insulin)] += insulin.getValue();
            }
        }

        // In non-month views the points run from seriesOffset in steps of 1.
        double seriesStart = seriesOffset;
        if (timePeriod == NimbusChartView.TimePeriod.Month) {//month series start half a slot early
            seriesStart = -.5;
        }
        for (int i = 0; i < timePeriod.getXMAx(); ++i) {
            dataPoints[i] = new DataPoint(seriesStart, dataPointValues[i]);
            seriesStart += 1;// next slot
        }

        return dataPoints;
    }

    @Override
    public void setData(DatumList<? extends Datum> list,
            NimbusChartView.TimePeriod timePeriod, Date[] xAxisLabels) {
        try {
            // A non-InsulinList input is replaced here by InsulinList.newInstance(), while super
            // still receives the original list.
            insulinList = (InsulinList) list;
        }
        catch (ClassCastException classCastExp) {
            insulinList = InsulinList.newInstance();
        }
        super.setData(list, timePeriod, xAxisLabels);
    }

    @Override
    protected int getSeriesColor(String seriesName) {
        return colorForInsulinType(seriesName);
    }

    @Override
    public Datum datumAt(int index) {
        if (insulinList != null) {
            try {
                // An out-of-range index is logged and falls through to return null.
                return insulinList.getEntries().get(index);
            }
            catch (IndexOutOfBoundsException e) {
                Log.e("Nimbus", "Caught ArrayIndexOutOfBoundsException trying to get datum at index " + index + " for click event\n" + e);
            }
        }
        return null;
    }

    @Override
    protected Series getSeriesForDatum(Datum datum) {
        // The cast assumes every datum is an Insulin. The type goes to seriesForType as its short
        // name, which fromString converts back.
        Insulin insulin = (Insulin) datum;
        return seriesForType(insulin.getInsulinType().getShortName());
    }

    @Override
    protected void populateData() {
        // Palette entries after the transparent one of the x-axis label series follow the series
        // add order: rapid, long, premix.
        setPalette(new Direction(new int[] {resolveColor(R.color.transparent),
                resolveColor(InsulinTypeColor.Rapid.getColorResId()),//rapid
                resolveColor(InsulinTypeColor.LongActing.getColorResId()),//long
                resolveColor(InsulinTypeColor.Premix.getColorResId())}));//premix

        // Rebuilt on each call so points from an earlier populateData are not added again to the
        // same series.
        rapidSeries = new Series(InsulinType.RAPID.getShortName(), TypeFactory.BAR_TYPE);
        longSeries = new Series(InsulinType.LONG.getShortName(), TypeFactory.BAR_TYPE);
        premixSeries = new Series(InsulinType.PREMIX.getShortName(), TypeFactory.BAR_TYPE);
        longSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);
        premixSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);
        rapidSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);

        // build series
        DataPoint[] rapidItem = buildInsulinPoints(InsulinType.RAPID);
        DataPoint[] longItem = buildInsulinPoints(InsulinType.LONG);
        DataPoint[] premixItem = buildInsulinPoints(InsulinType.PREMIX);

        PointList rapidSeriesPoints = rapidSeries.getPoints();
        PointList longSeriesPoints = longSeries.getPoints();
        PointList premixSeriesPoints = premixSeries.getPoints();

        // populate series with points
        for (int i = 0; i < timePeriod.getXMAx(); ++i) {
            DataPoint rapidData = rapidItem[i];
            DataPoint longData = longItem[i];
            DataPoint premixData = premixItem[i];

            rapidSeriesPoints.add(rapidData);
            longSeriesPoints.add(longData);
            premixSeriesPoints.add(premixData);
        }

        // This order must match palette entries 2 to 4 above, or the types take each other's
        // colors.
        addSeries(rapidSeries);
        addSeries(longSeries);
        addSeries(premixSeries);
    }

    @Override
    protected double getYMax() {
        // Day view uses the per-hour ceiling; every other period takes the per-day ceiling.
        if (timePeriod == NimbusChartView.TimePeriod.Day) {
            return ProfileSettings.instance.getInsulinMaxPerHour();
        }
        else {
            return ProfileSettings.instance.getInsulinMaxPerDay();
        }
    }
}
