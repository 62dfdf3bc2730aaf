/*
 * Draws weight entries on the timeline chart. setData keeps the records as a WeightList, or as an
 * empty one if they are another list type, and then runs the parent's setData. populateData turns
 * each entry into a point at its period x value and display weight, then sets the y range from the
 * profile's weight limits, with a reference line and label at the midpoint. styleChart picks the
 * point drawable that both the series and createMarkerDrawable use.
 */
package com.solvobex.nimbus.timeline.charts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import app.profile.settings.ProfileSettings;
import com.solvobex.nimbus.card.models.DatumList;
import chart.series.Axis;
import chart.series.DataPoint;
import chart.series.PointList;
import chart.series.StripLine;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;

import java.util.Date;
import java.util.List;

public class WeightChart extends MarkerChartView {

    private WeightList weightList;
    private Drawable pointDrawable;

    public WeightChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateYAxisRange() {
        // The maximum is cleared and the area updated before the new bounds are set.
        yAxis.getRange().setMaximum(null);
        chartArea.update();
        // The top of the range is built from the profile's maximum weight and the bottom from its
        // minimum, each moved by 5 lb or 2.5 kg; the range is then capped at 1000 and floored at
        // 0.
        double maxRange = ProfileSettings.instance.getWeightMax()
                + (ProfileSettings.instance.isWeightInLbs() ? 5f : 2.5f);
        double minRange = ProfileSettings.instance.getWeightMin()
                - (!ProfileSettings.instance.isWeightInLbs() ? 2.5f : 5f);

        // Any maximum above 999.9 becomes 1000, and a negative minimum becomes 0.
        if(maxRange > 999.9) {
            maxRange = 1000.0;
        }
        if(minRange < 0.0) {
            minRange = 0.;
        }
        yAxis.getRange().setMaximum(maxRange);
        yAxis.getRange().setMinimum(minRange);

        chartArea.update();

        double t = (minRange + maxRange) / 2;
        // The max label sits 7.5% of the span below the top. With a profile of 150–200 lb, the
        // range is 145–205, the midpoint is 175, and the max label is placed at 205 - 60 * 0.075 =
        // 200.5.
        Axis.Label yMaxLabel = new Axis.Label(valueFormat.format(maxRange), maxRange - (yAxis.getRange().getMaximum() - yAxis.getRange().getMinimum()) * 0.075);
        Axis.Label yMidLabel = new Axis.Label(valueFormat.format(t), t);
        addReferenceLine(t);
        yAxis.getLabels().add(yMidLabel);
        yAxis.getLabels().add(yMaxLabel);
    }

    @Override
    public void setData(DatumList<? extends Datum> records, TimePeriod timePeriod, Date[] dates) {
        try {
            // If the cast fails, an empty list is used, but the original records are still passed
            // to the parent.
            weightList = (WeightList) records;
        } catch(ClassCastException cce) {
            weightList = WeightList.newInstance();
        }
        super.setData(records, timePeriod, dates);
    }

    @Override
    protected Drawable createMarkerDrawable(Datum item) {
        return pointDrawable;
    }

    @Override
    public Datum datumAt(int cacheIndex) {
        try
        {
            // A null list gives null. An index past the entries is logged and also gives null.
            return (weightList != null
                    ? (Datum)weightList.getEntries().get(cacheIndex)
                    : null);
        } catch (IndexOutOfBoundsException aioobe) {
            Log.e("Nimbus", "Caught ArrayIndexOutOfBoundsException trying to get datum at index " + cacheIndex + " for click event\n" + aioobe);
        }
        return null;
    }

    @Override
    protected void populateData() {
        dataSeries.setMarkerDrawable(pointDrawable);
        dataSeries.setColor(resolveColor(R.color.weight_spark_line));
        PointList points = dataSeries.getPoints();
        List<Weight> entries = weightList.getEntries();
        for(int i = 0; i < entries.size(); ++i) {
            Weight item = entries.get(i);
            double x = getDatumXValue(item);
            double y = item.getDisplayValue();
            DataPoint point = new DataPoint(x, y);
            // The point's index equals the entry's position in getEntries, which is the index
            // datumAt reads.
            point.setIndex(i);

            points.add(point);
        }
        addSeries(dataSeries);
        updateYAxisRange();
    }

    @Override
    void addReferenceLine(double yValue) {
        StripLine refLine = new StripLine();
        double lineWidth = (yAxis.getRange().getMaximum() - yAxis.getRange().getMinimum()) * 0.006;
        refLine.setStart(yValue);
        refLine.setEnd(yValue + lineWidth);
        refLine.setFill(new ColorDrawable(getResources().getColor(R.color.grey)));
        yAxis.getStripLines().add(0, refLine);
    }

    @Override
    protected void styleChart() {
        super.styleChart();
        // The month period uses the small point drawable, and every other period uses the regular
        // one.
        pointDrawable = (Drawable) getDrawableOrNull(timePeriod == TimePeriod.Month
                ? R.drawable.weight_chart_point_small : R.drawable.weight_chart_point);
    }

    @Override
    protected String getSeriesName() {
        return "WeightSeries";
    }
}
