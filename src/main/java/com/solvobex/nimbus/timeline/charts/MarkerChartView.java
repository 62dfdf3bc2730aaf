package com.solvobex.nimbus.timeline.charts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import chart.render.TypeFactory;
import chart.series.DataPoint;
import chart.series.Series;

import com.solvobex.nimbus.card.models.Datum;

/**
 * Timeline chart that draws its entries as markers on a line, one point per entry
 */
public abstract class MarkerChartView extends NimbusChartView {

    public MarkerChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param datum the entry to draw
     * @return the marker for the entry's point
     */
    protected abstract Drawable createMarkerDrawable(Datum datum);

    /**
     * @param index position of the entry in the loaded list
     * @return the entry, or null if there is none at that position
     */
    public abstract Datum datumAt(int index);

    /**
     * Fills dataSeries with a point per entry and adds it to the chart
     */
    protected abstract void populateData();

    /**
     * Name of the line series that each load creates.
     */
    protected abstract String getSeriesName();

    /**
     * Every load draws into a new series, so no point of an earlier load stays
     */
    @Override
    void onDataLoaded() {
        dataSeries = new Series(getSeriesName(), TypeFactory.LINE);
        populateData();
    }

    /**
     * The entry of the point in the touched column nearest to the touched value; points are added
     * in entry order, so a point's position in the series is its entry's position in the list.
     */
    @Override
    Datum findDatumAt(double touchValue, double yValue) {
        DataPoint closest = null;
        // dataSeries is null before the first load, and a touch then finds nothing.
        if (dataSeries != null) {
            for (DataPoint point : dataSeries.getPoints()) {
                // Only points in the column of the rounded touch are checked, so a touch at 2.4
                // looks at x = 2. On a tie the first point found stays, because the comparison is
                // strict.
                if (point.getX() == Math.round(touchValue)
                        && (closest == null || Math.abs(yValue - point.getY(0)) < Math.abs(yValue - closest.getY(0)))) {
                    closest = point;
                }
            }
        }
        // A point's index in the series is its entry's index in the list, because points are added
        // in entry order.
        return closest == null ? null : datumAt(dataSeries.getPoints().pointIndex(closest));
    }
}
