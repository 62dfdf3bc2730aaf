/*
 * Plots glucose readings as markers on a single transparent dataSeries and colors each marker by
 * level. styleChart parses the hypo and hyper limits into lowThreshold and highThreshold and
 * chooses the marker drawable for the period. populateData's marker levels read those values.
 * populateData adds each reading as a point tagged with its index in glucoseList, styles it, sets
 * the y-axis maximum and its label, and adds threshold labels and reference lines from the target
 * high and low settings. findDatumAt and datumAt turn positions and indexes back into entries of
 * the stored list.
 */
package com.solvobex.nimbus.timeline.charts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import app.profile.settings.ProfileSettings;
import com.solvobex.nimbus.card.models.DatumList;
import chart.series.Axis;
import chart.series.DataPoint;
import chart.series.Element;
import chart.series.PointList;
import chart.series.Series;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.DecimalUtil;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GlucoseChart extends MarkerChartView {
    /**
     * Limits in display units, parsed in styleChart and compared with getDisplayValue to choose
     * the marker level.
     */
    private double lowThreshold;
    private double highThreshold;
    private GlucoseList glucoseList;
    /**
     * Parses with US conventions unless styleChart replaces it with a default-locale format.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * styleChart swaps this for the small drawable in month view.
     */
    private int pointDrawableRes = R.drawable.glucose_chart_point;

    public GlucoseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a separate line series, 5 wide in colorRes, from the point before dataPoint to
     * dataPoint itself, so the segment into a reading takes that reading's color. index is the
     * point's x, so a point at x 0 gets no segment. If the point is first in the list, an empty
     * line series is still added.
     */
    private void addHighlightLine(int colorRes, int index, DataPoint dataPoint){
        if(index > 0){
            Series line = new Series(dataSeries.getType());
            line.setLineWidth(5);
            line.setColor(resolveColor(colorRes));
            int prevIndex = dataSeries.getPoints().pointIndex(dataPoint) - 1;
            if(prevIndex >= 0){
                DataPoint dataPoint1 = dataSeries.getPoints().get(prevIndex);
                DataPoint dataPoint2 = dataSeries.getPoints().get(prevIndex + 1);
                line.getPoints().addPoint(dataPoint1.getX(), dataPoint1.getYValues()[0]);
                line.getPoints().addPoint(dataPoint2.getX(), dataPoint2.getYValues()[0]);
            }
            addSeries(line);
        }
    }

    /**
     * Sets level 2 above highThreshold, 0 below lowThreshold and 1 otherwise, so a value equal to
     * a limit counts as normal. With a high limit of 180, 181 gives level 2 and the hyper color,
     * while 180 gives level 1.
     */
    private void applyPointStyle(DataPoint dataPoint, double displayValue){
        Drawable markerDrawable = getDrawableOrNull(pointDrawableRes);
        int lineColor = R.color.glucose_normal;
        if (displayValue > highThreshold) {
            markerDrawable.setLevel(2);
            lineColor = R.color.glucose_hyper;
        }
        else if (displayValue < lowThreshold) {
            markerDrawable.setLevel(0);
            lineColor = R.color.glucose_hypo;
        }
        else {
            markerDrawable.setLevel(1);
        }
        dataPoint.setMarkerDrawable(markerDrawable);

        if(timePeriod == NimbusChartView.TimePeriod.Day){
            addHighlightLine(lineColor, (int)dataPoint.getX(), dataPoint);
        }
    }

    /**
     * Sets the axis top to the lower of the target ceiling and the upper display limit, plus 5%.
     * For example, a ceiling of 300 with a limit of 400 gives a maximum of 300, padding of 15 and
     * an axis top of 315, with the label "300" placed at 292.5. The fixed maximum is cleared and
     * the chart refreshed before the new one is set.
     */
    private void addMaxLabel(){
        DecimalFormat decimalFormat = new DecimalFormat("####.0");
        yAxis.getScale().setMaximum(null);
        chartArea.refresh();
        double maxValue = ProfileSettings.instance.getTargetCeiling() > GlucoseUnits.getUpperDisplayLimit() ? GlucoseUnits.getUpperDisplayLimit() : ProfileSettings.instance.getTargetCeiling();
        double padding = maxValue * .05;//5% headroom above the max
        yAxis.getScale().setMaximum(maxValue + padding);
        double labelOffset = padding / 2;

        // mg/dL shows a whole number through valueFormat, while other units use one decimal place,
        // so 10 shows as "10.0".
        String labelValue = BuildConfigProperties.getInstance().usesMgDl() ? valueFormat.format((int)maxValue) : decimalFormat.format(maxValue);
        Axis.TextLabel mTextLabel = new Axis.TextLabel(labelValue, maxValue - labelOffset);

        yAxis.getCustomLabels().add(mTextLabel);
        chartArea.refresh();
    }

    @Override
    public void setData(DatumList<? extends Datum> list, NimbusChartView.TimePeriod timePeriod, Date[] xAxisLabels) {
        try {
            // Same fallback as in the other charts: a non-GlucoseList input becomes
            // GlucoseList.newInstance() here, while super gets the original list.
            glucoseList = (GlucoseList) list;
        }
        catch (ClassCastException classCastExp) {
            glucoseList = GlucoseList.newInstance();
        }
        super.setData(list, timePeriod, xAxisLabels);
    }

    @Override
    protected Drawable createMarkerDrawable(Datum datum) {
        // Uses the same three level bands as applyPointStyle, but adds no highlight line.
        // createPointView uses this for its background.
        Drawable clone = getDrawableOrNull(pointDrawableRes);
        double datumDisplayValue = datum.getDisplayValue();
        if (datumDisplayValue > highThreshold) {
            clone.setLevel(2);
        }
        else if (datumDisplayValue < lowThreshold) {
            clone.setLevel(0);
        }
        else {
            clone.setLevel(1);
        }
        return clone;
    }

    @Override
    public Datum datumAt(int index) {
        if (glucoseList != null) {
            try {
                return glucoseList.getEntries().get(index);
            }
            catch (IndexOutOfBoundsException e) {
                Log.e("Nimbus", "Caught ArrayIndexOutOfBoundsException trying to get datum at index " + index + " for click event\n" + e);
            }
        }
        return null;
    }

    @Override
    protected void populateData() {
        // The series line itself is invisible. Readings show through their marker drawables and,
        // in day view, the colored highlight segments.
        dataSeries.setColor(resolveColor(R.color.transparent));
        PointList dataPoints = dataSeries.getPoints();

        // Get thresholds
        Number hyperNumber = null;
        Number hypoNumber = null;
        try {
            // These are the target high and low settings, which drive the labels and reference
            // lines. Marker colors come from the separate hypo and hyper limits parsed in
            // styleChart.
            hyperNumber = numberFormat.parse(ProfileSettings.instance.getTargetHighDisplay());
            hypoNumber = numberFormat.parse(ProfileSettings.instance.getTargetLowDisplay());
        } catch (ParseException e) {
            Log.e("Nimbus", "Parser Exception: ", e);
        }
        double hyperThreshold = hyperNumber.doubleValue();
        double hypoThreshold = hypoNumber.doubleValue();

        // Plot the data points
        List<Glucose> glucoseList = this.glucoseList.getEntries();
        for (int i = 0; i < glucoseList.size(); i++) {
            Glucose glucose = glucoseList.get(i);
            double datumXvalue = getDatumXValue(glucose);
            double timelineValue = glucose.getTimelineValue();
            if (timePeriod == NimbusChartView.TimePeriod.Day) {// day view plots every datum
                DataPoint dp = dataPoints.addPoint(datumXvalue, timelineValue);
                // The tag holds the index into glucoseList, which findDatumAt uses to return the
                // tapped entry.
                dp.setTag(i);
                applyPointStyle(dp, glucose.getDisplayValue());

            }
            else if (datumXvalue >= 0) {//other periods skip negative x values
                DataPoint dp = dataPoints.addPoint(datumXvalue, timelineValue);
                dp.setTag(i);
                applyPointStyle(dp, glucose.getDisplayValue());
            }
        }
        addSeries(dataSeries);
        // For example, hyper 8.0, hypo 7.5 and a ceiling of 15 give 0.5 < 1.5, so shouldShiftLine
        // is 1. Hyper 180, hypo 70 and a ceiling of 300 give 110, which is not < 30, so it is 0.
        int shouldShiftLine = (hyperThreshold - hypoThreshold) < (0.1 * ProfileSettings.instance.getTargetCeiling()) ? 1 : 0;
        addMaxLabel();

        // Add our threshold labels
        // if the diff between the hypo and hyper is less than 10% of the max scale then both threshold labels are left blank
        String hyperDisplay = shouldShiftLine != 0 ? "" : ProfileSettings.instance.getTargetHighDisplay();
        String hypoDisplay = shouldShiftLine == 0 ? ProfileSettings.instance.getTargetLowDisplay() : "";

        Axis.TextLabel hyperTextLabel = new Axis.TextLabel(hyperDisplay, hyperThreshold);
        Axis.TextLabel hypoTextLabel = new Axis.TextLabel(hypoDisplay, hypoThreshold);

        yAxis.getCustomLabels().add(hyperTextLabel);
        yAxis.getCustomLabels().add(hypoTextLabel);
        // The reference lines are drawn at both thresholds even when their labels are blank.
        addReferenceLine(hypoThreshold);
        addReferenceLine(hyperThreshold);
    }

    @Override
    protected View createPointView(Datum datum, double xMin, double xMax, double yMin, double yMax) {
        View pointView = new View(getContext());
        pointView.setBackground(createMarkerDrawable(datum));
        int size = pointView.getBackground().getCurrent().getIntrinsicHeight();
        int halfSize = size / 2;

        double datumDisplayValue = GlucoseUnits.toDisplayFloatAsDouble(datum.getValue());
        int topMargin = getTop() + (int) getYPixelForValue(datumDisplayValue) - halfSize;

        double datumXValue = getDatumXValue(datum);
        int xPixel = (int) getXPixelForValue(datumXValue);

        int leftMargin = xPixel - halfSize;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.setMargins(leftMargin, topMargin, 0, 0);
        pointView.setLayoutParams(layoutParams);
        return pointView;
    }

    @Override
    protected Datum findDatumAt(double xPixel, double yPixel) {
        Element closestDataPoint = null;
        double closestYDistance = 99999;

        for (DataPoint point : dataSeries.getPoints()) {
            if (point.getX() == Math.round(xPixel)) {
                double yDistance = Math.abs(yPixel - point.getY(0));
                if (yDistance < closestYDistance) {
                    closestYDistance = yDistance;
                    closestDataPoint = point;
                }
            }
        }

        if (closestDataPoint != null) {
            Object index = closestDataPoint.getTag();
            return glucoseList.getEntries().get((Integer) index);
        }
        return null;
    }

    @Override
    protected void styleChart() {
        super.styleChart();
        numberFormat.setGroupingUsed(false);
        Number hypoNumber = null;
        Number hyperNumber = null;
        try {
            // With a comma separator, a default-locale format with at least one fraction digit
            // replaces the US one. Because it stays in the field, populateData's later parses use
            // it too.
            if (DecimalUtil.getDecimalSeparator().equals(",")) {
                numberFormat = NumberFormat.getInstance(Locale.getDefault());
                numberFormat.setMinimumFractionDigits(1);
                numberFormat.setGroupingUsed(false);
            }
            hypoNumber = numberFormat.parse(ProfileSettings.instance.getHypoLimitDisplay());
            hyperNumber = numberFormat.parse(ProfileSettings.instance.getHyperLimitDisplay());
        }
        catch (ParseException parserException) {
            Log.e("Nimbus", "Parser Exception: ", parserException);
        }
        lowThreshold = hypoNumber.doubleValue();
        highThreshold = hyperNumber.doubleValue();

        //using smaller indicator for month view
        pointDrawableRes = timePeriod == NimbusChartView.TimePeriod.Month ? R.drawable.glucose_chart_point_small : R.drawable.glucose_chart_point;
    }

    @Override
    protected String getSeriesName() {
        return "GlucoseSeries";
    }

    @Override
    protected int getTopOfChart() {
        return 0;
    }
}
