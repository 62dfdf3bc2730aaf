/*
 * Draws carbohydrate entries as four bar series, one for each meal: snack, breakfast, lunch and
 * dinner. setData keeps the list as a CarbsList and then passes the original list to the base
 * class. populateData rebuilds the four series, fills each with per-slot totals from
 * buildMealPoints, and adds them in breakfast, snack, lunch, dinner order so they line up with the
 * palette. datumAt and getSeriesForDatum map entries back to the stored list and their meal
 * series. getYMax picks the profile ceiling that fits the current time period.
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
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.shared.Nimbus;

import java.util.Date;

public class CarbsChart extends ColumnChartView {
    /**
     * Field initializers run in textual order, so these labels are resolved before the Series
     * fields below read them.
     */
    private final String mSnackLabel = Nimbus.getResourceString(R.string.snack);
    private final String mBreakfastLabel = Nimbus.getResourceString(R.string.breakfast_header);
    private final String mLunchLabel = Nimbus.getResourceString(R.string.lunch_header);
    private final String mDinnerLabel = Nimbus.getResourceString(R.string.dinner_header);

    /**
     * These series exist from construction, so seriesForMeal has a series to return even before
     * populateData replaces them.
     */
    private Series mSnackSeries = new Series(mSnackLabel, TypeFactory.BAR_TYPE);
    private Series mBreakfastSeries = new Series(mBreakfastLabel, TypeFactory.BAR_TYPE);
    private Series mLunchSeries = new Series(mLunchLabel, TypeFactory.BAR_TYPE);
    private Series mDinnerSeries = new Series(mDinnerLabel, TypeFactory.BAR_TYPE);

    private CarbsList mCarbsList;

    public CarbsChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tests whether the text of each Meal constant contains the given series name, in snack,
     * breakfast, lunch, dinner order, and returns the first match's color resource. If nothing
     * matches, it logs and returns 0.
     */
    private int colorForMealTag(String seriesName) {
        if (Meal.SNACK.toString().contains(seriesName)) {
            return R.color.carbs_snack;
        }
        if (Meal.BREAKFAST.toString().contains(seriesName)) {
            return R.color.carbs_breakfast;
        }
        if (Meal.LUNCH.toString().contains(seriesName)) {
            return R.color.carbs_lunch;
        }
        if (Meal.DINNER.toString().contains(seriesName)) {
            return R.color.carbs_dinner;
        }
        Log.e("Nimbus", "Unknown Mealtag for Carb entry: " + seriesName);
        return 0;
    }

    /**
     * Returns whichever series object a field holds at the time of the call, so after populateData
     * it is the rebuilt series. It returns null, after logging, for a null or unlisted meal.
     */
    private Series seriesForMeal(Meal mealType) {
        if (Meal.SNACK.equals(mealType)) {
            return mSnackSeries;
        }
        if (Meal.BREAKFAST.equals(mealType)) {
            return mBreakfastSeries;
        }
        if (Meal.LUNCH.equals(mealType)) {
            return mLunchSeries;
        }
        if (Meal.DINNER.equals(mealType)) {
            return mDinnerSeries;
        }
        Log.e("Nimbus", "Unknown Mealtag for Carb entry: " + mealType);
        return null;
    }

    /**
     * Sums the values of one meal's entries per x slot and returns exactly one point per slot,
     * with 0 for empty slots. For example, lunch entries of 20 and 15 in slot 3 give a value of 35
     * at index 3. getDatumXValue must land in 0 to getXMAx()-1, or the array write throws.
     */
    private DataPoint[] buildMealPoints(Meal mealType) {
        double[] dataPointValues = new double[(int) timePeriod
                .getXMAx()];
        DataPoint[] dataPoints = new DataPoint[(int) timePeriod.getXMAx()];
        for (Carbs carbs : mCarbsList.getEntries()) {
            if (carbs.getMeal().equals(mealType)) {
                dataPointValues[(int) getDatumXValue(carbs)] += carbs.getValue();
            }
        }
        // Points step by 1 from the start position. In month view that gives x = -0.5, 0.5, 1.5
        // and so on, while other periods start at seriesOffset.
        double seriesStart = seriesOffset;
        if (timePeriod == NimbusChartView.TimePeriod.Month) {//month series start half a slot early
            seriesStart = -.5;
        }
        for (int i = 0; i < timePeriod.getXMAx(); ++i) {
            dataPoints[i] = new DataPoint(seriesStart, dataPointValues[i]);
            seriesStart += 1;
        }
        return dataPoints;
    }

    @Override
    public void setData(DatumList<? extends Datum> list,
            NimbusChartView.TimePeriod timePeriod, Date[] xAxisLabels) {
        try {
            // If the list is not a CarbsList, the cast fails and mCarbsList comes from
            // CarbsList.newInstance(). The base class still receives the original list.
            mCarbsList = (CarbsList) list;
        }
        catch (ClassCastException classCastExp) {
            mCarbsList = CarbsList.newInstance();
        }
        super.setData(list, timePeriod, xAxisLabels);
    }

    @Override
    protected int getSeriesColor(String seriesName) {
        return colorForMealTag(seriesName);
    }

    @Override
    public Datum datumAt(int index) {
        if (mCarbsList != null) {
            try {
                // An index outside the stored list is logged and falls through to return null.
                return mCarbsList.getEntries().get(index);
            }
            catch (IndexOutOfBoundsException e) {
                Log.e("Nimbus", "Caught ArrayIndexOutOfBoundsException trying to get datum at index " + index + " for click event\n" + e);
            }
        }
        return null;
    }

    @Override
    protected Series getSeriesForDatum(Datum datum) {
        // The cast assumes every datum given to this chart is a Carbs.
        return seriesForMeal(((Carbs) datum).getMeal());
    }

    @Override
    protected void populateData() {
        // Palette order follows the series add order in populateData: breakfast, snack, lunch,
        // dinner after the transparent entry of the x-axis label series.
        setPalette(new Direction(new int[] {resolveColor(R.color.transparent),
                resolveColor(R.color.carbs_breakfast),
                resolveColor(R.color.carbs_snack),
                resolveColor(R.color.carbs_lunch),
                resolveColor(R.color.carbs_dinner)}));

        // Fresh series on each call mean that points from an earlier populateData are not added
        // again to the same objects.
        mSnackSeries = new Series(
                Nimbus.getResourceString(R.string.snack), TypeFactory.BAR_TYPE);
        mBreakfastSeries = new Series(Nimbus.getResourceString(R.string.breakfast_header),
                TypeFactory.BAR_TYPE);
        mLunchSeries = new Series(
                Nimbus.getResourceString(R.string.lunch_header), TypeFactory.BAR_TYPE);
        mDinnerSeries = new Series(
                Nimbus.getResourceString(R.string.dinner_header), TypeFactory.BAR_TYPE);
        mSnackSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);
        mBreakfastSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);
        mLunchSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);
        mDinnerSeries.setAttribute(SeriesType.BAR_WIDTH, barWidth);

        // build series
        DataPoint[] mSnackItem = buildMealPoints(Meal.SNACK);
        DataPoint[] breakfastItem = buildMealPoints(Meal.BREAKFAST);
        DataPoint[] lunchItem = buildMealPoints(Meal.LUNCH);
        DataPoint[] dinnerItem = buildMealPoints(Meal.DINNER);

        PointList snackSnackPoints = mSnackSeries.getPoints();
        PointList snackBreakfastPoints = mBreakfastSeries.getPoints();
        PointList snackLunchPoints = mLunchSeries.getPoints();
        PointList snackDinnerPoints = mDinnerSeries.getPoints();

        // populate series with points
        for (int i = 0; i < timePeriod.getXMAx(); ++i) {
            DataPoint mSnackData = mSnackItem[i];
            DataPoint breakfastData = breakfastItem[i];
            DataPoint lunchData = lunchItem[i];
            DataPoint dinnerData = dinnerItem[i];

            snackSnackPoints.add(mSnackData);
            snackBreakfastPoints.add(breakfastData);
            snackLunchPoints.add(lunchData);
            snackDinnerPoints.add(dinnerData);
        }

        // Add order decides which palette color each series takes. Reordering these calls without
        // reordering setPalette's colors would swap the meal colors.
        addSeries(mBreakfastSeries);
        addSeries(mSnackSeries);
        addSeries(mLunchSeries);
        addSeries(mDinnerSeries);
    }

    @Override
    protected double getYMax() {
        // Day view uses the carbs-per-hour ceiling; every other period takes the per-day ceiling.
        if (timePeriod == NimbusChartView.TimePeriod.Day) {
            return ProfileSettings.instance.getCarbsMaxPerHour();
        }
        else {
            return ProfileSettings.instance.getCarbsMaxPerDay();
        }
    }
}
