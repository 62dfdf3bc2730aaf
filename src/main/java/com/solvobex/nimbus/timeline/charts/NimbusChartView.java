package com.solvobex.nimbus.timeline.charts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.solvobex.nimbus.card.models.DatumList;
import chart.SyncScheduler;
import chart.style.Align;
import chart.render.TypeFactory;
import chart.series.Axis;
import chart.series.Dataset;
import chart.series.NamedList;
import chart.series.PointList;
import chart.series.Series;
import chart.series.StripLine;
import chart.series.Transformer;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DecimalUtil;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Timeline chart view component
 * Draws domain (x) axis, labels for each and allows option of creating animated draw effect for loading new data points
 */
public class NimbusChartView extends SyncScheduler implements View.OnTouchListener {

    private static float yAxisTextSize;
    private static float xAxisTextSize;

    /**
     * Formatter for pretty string conversion
     */
    DecimalFormat valueFormat = new DecimalFormat("####.#");

    public NimbusChartView(Context context) {
        super(context);
        init();
    }

    public NimbusChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, so axes and resources stay unconfigured there and any
        // later call that touches xAxis or chartArea would fail.
        if(!isInEditMode()) init();
    }

    TimePeriod timePeriod;

    /**
     * X-Axis
     */
    Axis xAxis;

    /**
     * Y-Axis
     */
    Axis yAxis;
    Series dataSeries = null;

    /**
     * Cleared by styleChart before the check in setTimePeriod, so the strip line and axis labels
     * added there never run through this path.
     */
    private boolean initialized = true;
    private MotionEvent lastTouchEvent;
    Dataset chartArea;
    private Date[] dates = new Date[2];

    /**
     * Sets the chart area background and adds the strip line that highlights
     * part of the current time period
     */
    private void addPeriodStripLine() {
        chartArea.setBackground(getColorDrawable(R.color.semi_transparent_chart_bg));
        yAxis.setGridlineColor(resolveColor(R.color.light_grey));

        StripLine periodStripLine = new StripLine();
        periodStripLine.setFill(getColorDrawable(R.color.white_transparent));

        switch(timePeriod) {
            case Day:
                double striplineOffset = getStriplineOffset();
                // The highlight covers hours 8 to 20, shifted by getStriplineOffset; with the
                // default offset of 0 that is 8:00 to 20:00.
                periodStripLine.setStart(8 + striplineOffset);
                periodStripLine.setEnd(20 + striplineOffset);

                chartArea.setPadding(0, 0, 10, 0);
                xAxis.setEnabled(true);
                xAxis.setGridlineColor(resolveColor(R.color.chart_gridline_color));
                break;
            case Week:
                // Week points sit at whole indices 0 to 6, so edges at half values cover the first
                // five days; the minimum of -0.5 keeps the first column fully visible.
                periodStripLine.setStart(-0.5);
                periodStripLine.setEnd(4.5);
                xAxis.getRange().setMinimum(-0.5);

                addDailyGridLines();
                break;
            case Month:
                // The band starts at the first Monday of the month and repeats every 7 units with
                // width 5, covering weekdays only, and ends at the month's day count.
                periodStripLine.setStart(getMonthStriplineStart());
                periodStripLine.setWidth(7);
                periodStripLine.setOffset(5);
                periodStripLine.setEnd(getDaysInMonth());

                addDailyGridLines();
                break;
            default:
                Log.e("Nimbus", "Unknown Time period - " + timePeriod.name());
        }
        xAxis.getStripLines().add(periodStripLine);
    }

    /**
     * Configure x and y axis
     */
    private void configureAxes() {
        if (getId() == R.id.timeline_x_axis_chart)
            setPadding(0, getResources().getDimensionPixelSize(R.dimen.x_axis_label_vertical_padding), 0, 0);
        else {
            int padding = getResources().getInteger(R.integer.y_axis_top_padding);
            setPadding(0, padding, 0, padding);
        }

        xAxis.setVisible(true);
        xAxis.setEnabled(true);
        xAxis.setPosition(Axis.Position.Top);
        xAxis.setGridlineColor(resolveColor(R.color.chart_gridline_color));
        xAxis.getRange().setOffset(0);

        yAxis.setEnabled(true);
        yAxis.setLabelsVisible(true);
        yAxis.getRange().setOffset(0);
        yAxis.setLabelOffset(0);
        yAxis.setPosition(Axis.Position.Right);
        yAxis.setLabelAlign(Align.Far);
        yAxis.setTickPlacement(Axis.Placement.Outside);
        yAxis.setBackground(getColorDrawable(R.color.transparent));
        yAxis.setGridlineColor(resolveColor(R.color.light_grey));
        yAxis.getAxisPaint().setColor(resolveColor(R.color.transparent));
        yAxis.getLabelPaint().setColor(resolveColor(R.color.chart_Y_axis_text_color));
        yAxis.getLabelPaint().setTextSize(yAxisTextSize);
        yAxis.getRange().setMinimum(0.5);
    }

    /**
     * Data points representing the X-axis fully populated
     * A label is placed every "mLabelInterval" units (hours for Day, days for Month)
     */
    private void buildXAxisLabels() {
        Series series = new Series("XAxisLabelSeries", TypeFactory.LINE);
        series.setColor(resolveColor(R.color.transparent));
        PointList points = series.getPoints();
        // Day uses x from 0 while Month labels show day numbers, so x value i is labelled i+1 for
        // Month.
        int startOffset = (timePeriod == TimePeriod.Day) ? 0 : 1;
		boolean is24hr = DateFormat.is24HourFormat(getContext());
        String amPmLabel = " " + getStringOrEmpty(R.string.PM);
        int days = getDaysInMonth();

        if(timePeriod == TimePeriod.Month) {
            // The first day has no slot in the loop below, which starts at 1, so its label is
            // added explicitly at x 0.
            points.addPoint(0, 0).setLabel("1");
        }
        for (int i = startOffset, c = startOffset; i < timePeriod.getXMAx(); i++, c++) {
            // c counts units since the last label; with an interval of 4 on Day, labels fall at
            // hours 4, 8, 12 and so on, and with 7 on Month, at days 8, 15, 22 and 29.
            if (c == timePeriod.mLabelInterval) { // Display a label every "mLabelInterval" units
                if (timePeriod == TimePeriod.Day) {
                    int labelValue = i + startOffset;
					// In 12-hour format, 12 keeps its value and later hours subtract 12, so 16
					// shows as 4 with the PM suffix; hours before 12 show bare.
					if(labelValue >= 12 && !is24hr)
					// 12, 1, 2, 3, etc = PM, otherwise = AM
                    {
						if(labelValue>12)
						{
							points.addPoint(i,0).setLabel(String.valueOf(labelValue - 12) + amPmLabel);
						}
						else {
							points.addPoint(i,0).setLabel(String.valueOf(labelValue) + amPmLabel);
						}
                    }
                    else {
                        //AM or 24hr time
                        points.addPoint(i,0).setLabel(String.valueOf(labelValue));
                    }
                } else {
                    int labelValue = i + startOffset;
                    // Labels past the month's length are dropped, so day 29 is skipped in a 28-day
                    // month.
                    if(labelValue <= days) {
                        points.addPoint(i,0).setLabel(String.valueOf(labelValue));
                    }
                }
                c = 0;
            } else {
                // Unlabelled slots still get a blank point so the x range covers every unit.
                points.addPoint(i,0).setLabel(" ");
            }
        }

        addSeries(series);
    }

    /**
     * Adds the given x-axis marker to the chart
     * and provides styling...
     * @param xMarker the given domain value
     */
    private void addGridLine(double xMarker) {
        StripLine highlight = new StripLine();
        highlight.setStart(xMarker);
        // The line width scales with the axis length, so 24 hours gives 0.072 units and 31 days
        // gives 0.093, keeping lines similar on screen.
        highlight.setEnd(xMarker + timePeriod.getXMAx() * 0.003);
        highlight.setFill(getColorDrawable(R.color.chart_custom_gridline_color));
        xAxis.getStripLines().add(highlight);
    }

    /**
     * All fields representing chart data are cleared
     */
    private void clearChartData() {
        getSeries().clear();
        // Strip lines persist across periods unless removed, so the old highlight would stay
        // visible.
        xAxis.getStripLines().clear(); // Clear the x-axis ranges, otherwise it will stay in effect no matter what
        yAxis.getStripLines().clear();
        // Labels of the previous load (thresholds, ranges) would otherwise stay after a settings change
        yAxis.getLabels().clear();
        yAxis.getCustomLabels().clear();
    }

    /**
     * Map the touch coordinate of the last touch to the x/y values of the components data sets.
     * @return a double [] representing the x and y values of the previous touch event, or null if none was recorded
     */
    private double[] getClickEventInfo() {
        if (lastTouchEvent != null) {
            Transformer t = Transformer.create(chartArea);
            // Each coordinate is inverted on its own axis, passing 0 for the other, since only one
            // component of each result is used.
            double xValue = t.invertX(lastTouchEvent.getX(), 0);
            double yValue = t.invertY(0, lastTouchEvent.getY());
            // Transformers come from a pool and must be returned after use.
            Transformer.recycle(t);

            return new double[] { xValue, yValue };
        }
        return null;
    }

    private int getDaysInMonth() {
        Calendar currentDate = Calendar.getInstance();
        // dates[0] must be set before any call; the month is taken from the start date.
        currentDate.setTime(dates[0]);

        return currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private double getMonthStriplineStart() {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(dates[0].getTime());
        double start = -.5;
        int startDay = startCal.get(Calendar.DAY_OF_WEEK);

        // Counts days forward to the next Monday; when more than two days remain, start moves back
        // a week so the band begins before the first day, for example 4.5 becomes -2.5.
        if(startDay != Calendar.MONDAY) {
            while(startCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                ++start;
                // roll only changes the day of the year and does not carry into the next year,
                // which is enough to find the weekday.
                startCal.roll(Calendar.DAY_OF_YEAR, 1);
            }
            if(start > 2.0) {
                start -= 7;
            }
        }
        return start;
    }

    private void buildWeekLabels() {
        Series series = new Series("XAxisLabelSeries", TypeFactory.LINE);
        series.setColor(resolveColor(R.color.transparent));
        String[] labels = getResources().getStringArray(R.array.week_chart_x_axis_labels);
        yAxis.setLabelOffset(getResources().getDimensionPixelSize(R.dimen.x_axis_offset));
        xAxis.getRange().setMinimum(-.5);

        for (int i = 0; i < labels.length; i++) {
            series.getPoints().addPoint(i, 0).setLabel(labels[i]);
        }
        addSeries(series);
    }

    private int getDayOfWeekIndex(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Shifts Calendar days so Monday is 0 and Sunday, which would be -1, becomes 6.
        int dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (dayIndex < 0) {
            dayIndex = 6;
        }
        return dayIndex;
    }

    private String getStringOrEmpty(int id) {
        String label = "";

        // Resource IDs are positive, so 0 or a negative value returns an empty string.
        if (id > 0) {
            label = getResources().getString(id);
        }
        return label;
    }

    private double getXValue(long time) {
        return timePeriod == TimePeriod.Day
                ? DateUtils.getHourOfDay(time)
                : (timePeriod == TimePeriod.Week ? getDayOfWeekIndex(time)
                : DateUtils.getDayOfMonth(time) - 1);
    }

    /**
     * Setup default styling for GraphView
     */
    private void init() {
        valueFormat.setDecimalFormatSymbols(DecimalUtil.getDecimalFormatSymbols());
        valueFormat.setGroupingUsed(false);
        // Both sizes are static, so resources are read only by the first instance; later charts
        // reuse the cached pixel values.
        if(yAxisTextSize == 0 || xAxisTextSize == 0) {
            yAxisTextSize = getResources().getDimension(R.dimen.y_axis_text_size);
            xAxisTextSize = getResources().getDimension(R.dimen.x_axis_text_size);
        }
        setOnTouchListener(this);
        // The cast assumes the first area is a Dataset; the null fallback is never attached to the
        // chart, so axes configured on it would not be drawn.
        chartArea = (Dataset) getAreas().get(0);

        if(chartArea == null) chartArea = new Dataset("MainArea");
        xAxis = chartArea.getXAxis();
        yAxis = chartArea.getYAxis();
        configureAxes();
    }

    /**
     * Update the time range and refresh the entire time period
     */
    public void refresh() {
        if(timePeriod != null) {
            setTimePeriod(timePeriod, dates);
            onDataLoaded();
            addYAxisWidthLabel();
        }
    }

    /**
     * Wipes chart if present and configures for the given range
     * @param period the new time period
     * @param dates the date boundaries of the chart
     */
    public void setTimePeriod(TimePeriod period, Date[] dates) {
        // Defensive copy
        this.dates = dates.clone();
        timePeriod = period;
        // Must precede styleChart, which adds label series by name; addSeries skips names already
        // present, so stale series would otherwise block the new ones.
        clearChartData();
        styleChart();

        if(initialized) {
            addPeriodStripLine();
            buildAxisLabels();
        }
    }

    /**
     * Disables the x-axis and adds a vertical grid line between each unit of the time period
     */
    void addDailyGridLines() {
        xAxis.setEnabled(false);
        double max = timePeriod.getXMAx();
        if (timePeriod == TimePeriod.Month) {
            max = getDaysInMonth();
        }
        // Lines sit between units at 0.5, 1.5 and so on; Month stops at the actual day count
        // instead of 31.
        for (double i = 0.5; i < max; i++) {
            addGridLine(i);
        }
    }

    /**
     * Refresh the entire view object with the given data.
     * Set timePeriod to update grid components and resize the graph.
     * Preconditions : timePeriod must equal one of the valid values set
     * in the TimePeriod enum of this instance
     * @param records the data as a datum list to be added (optional)
     * @param timePeriod TimePeriod value representing a none-null view-able range
     * @param dates The range of dates to be viewed, records should be in this range
     */
    void setData(DatumList<? extends Datum> records, TimePeriod timePeriod, Date[] dates) {
        setTimePeriod(timePeriod, dates);
        onDataLoaded();
        addYAxisWidthLabel();
    }

    /**
     * Add a new series given the series object, unless one with the same name is already present;
     * series without a name, such as the highlight segments, are always added
     * @param series the new series to add to the dataset
     */
    void addSeries(Series series) {
        NamedList<Series> seriesList = getSeries();
        if (seriesList != null && (series.getName() == null || !seriesList.contains(series.getName()))) {
            seriesList.add(series);
        }
    }

    /**
     * Calculate and set line in correct position and draw on Y-axis
     */
    @SuppressWarnings("deprecation")
    void addReferenceLine(double yValue) {
        StripLine refLine = new StripLine();
        // The line thickness is 0.6% of the axis maximum; for example a maximum of 300 gives a
        // thickness of 1.8.
        double lineWidth = yAxis.getRange().getMaximum() * 0.006;
        refLine.setStart(yValue);
        refLine.setEnd(yValue + lineWidth);
        refLine.setFill(new ColorDrawable(getResources().getColor(R.color.grey)));
        // Inserted first so other strip lines added later stay after it in the list.
        yAxis.getStripLines().add(0, refLine);
    }

    /**
     * Restore and return the customized animation
     * @return the loaded animation
     */
    AnimationSet getNewPointAnimation() {
        AnimationSet animations = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.scale_up_and_down);
        animations.setStartOffset(500);

        return animations;
    }

    public final Collection<StripLine> getStripLines() {
        return xAxis.getStripLines();
    }

    /**
     * Determines the y offset value for the top of the chart area.
     * @return the y-axis offset of the GraphView
     */
    int getTopOfChart() {
        int[] gvTopCoords = new int[2];
        getLocationOnScreen(gvTopCoords);
        int graphTop = gvTopCoords[1];
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics);
        // Subtracts the space above the content view, such as the status bar, to turn the screen y
        // into a y within the content; this requires the context to be an Activity.
        return graphTop - (metrics.heightPixels - ((Activity) getContext()).findViewById(android.R.id.content).getMeasuredHeight());
    }

    /**
     * This is the interface used to get the touched datum and timestamp
     * for a given adapter item.
     * @return a bundle holding the touched datum (or null) and, if no datum was touched, the x-axis value
     */
    public Bundle getTouchEventInfo() {
        double[] values = getClickEventInfo();
        Bundle packaged = new Bundle();
        if(values == null) {
            packaged.putParcelable("card_datum", null);
            // Set to current time & date of the app
            packaged.putDouble("touch_event_x_axis_value", getXValue(Calendar.getInstance().getTimeInMillis()));
        } else {
            double value = values[0];
            Datum point = findDatumAt(value, values[1]);

            packaged.putParcelable("card_datum", point);
            if (point == null) {
				switch(timePeriod)
				{
					case Day:
						// Do nothing
						break;

					case Week:
						// Turns the 0-based Monday index into Calendar.DAY_OF_WEEK, where Sunday
						// is 1: index 0 gives 2 (Monday), and index 6 would give 8, which wraps to
						// 1.
						value += 2;
						if ((int) value > 7) {
							value = 1;
						}
						break;

					case Month:
						// Turns the 0-based day index into the day of the month.
						++value;
						break;

					default:
						Log.e("Nimbus", "Unknown Time period - " + timePeriod.name());
				}
                packaged.putDouble("touch_event_x_axis_value", value);
            }
        }

        return packaged;
    }

    Datum findDatumAt(double touchValue, double yValue) {
        return null;
    }

    void onDataLoaded() {
        // Let any sub-classes contain further instructions to execute after data is loaded
    }

    /**
     * A simple abstracted factory method, use it to create the point (or marker) views
     * @param datum the datum to use for reference
     * @param left left coordinate of created rectangle (view's position)
     * @param top top coordinate of created rectangle (view's position)
     * @param width width of created rectangle (view's position and size)
     * @param height height of created rectangle (view's position and size)
     * @return the created view with given properties
     */
    View createPointView(final Datum datum, double left, double top, double width, double height) {
        final View view = new View(getContext());

        return view;
    }

    /**
     * Hides the x-axis line and labels, fills the x-axis with blank labels
     * and, for the day chart, adds a grid line every four hours
     */
    void buildAxisLabels() {
        xAxis.setVisible(false);
        xAxis.setLabelsVisible(false);
        xAxis.getAxisPaint().setColor(resolveColor(R.color.transparent));
        xAxis.setGridlineColor(resolveColor(R.color.chart_gridline_color));
        xAxis.setMode(Axis.DEFAULT_MODE);

        Series seriesAxis = new Series("XAxisLabelSeries", TypeFactory.LINE);
        int calCount = getDaysInMonth();
        for (int i = 0; i < timePeriod.getXMAx(); i++) {
            if (timePeriod == TimePeriod.Month) {
                if (i >= calCount) {
                    seriesAxis.getPoints().addPoint(i, 0).setLabel(" ");
                } else {
                    seriesAxis.getPoints().addPoint(i, 0).setLabel(" ");
                }
            } else {
                seriesAxis.getPoints().addPoint(i, 0).setLabel(" ");
            }
        }
        addSeries(seriesAxis);

        if (timePeriod == TimePeriod.Day) {
            // A grid line is placed every fourth hour, at hours 3, 7, 11, 15, 19 and 23.
            for (int i = 0, count = 0; i < timePeriod.getXMAx() + 0.05; i++, count++) {
                if (count == 4) {
                    StripLine highlight = new StripLine();
                    highlight.setStart(i);
                    highlight.setEnd(i + 0.05);
                    highlight.setFill(getColorDrawable(R.color.chart_custom_gridline_color));
                    xAxis.getStripLines().add(highlight);
                    count = 0;
                }
            }
        }
    }

    /**
     * Removes all listeners/references and states saved within the class
     */
    public final void release() {
        setOnTouchListener(null);

        // Release references and clear the lists to allow for cleanup during Garbage Collection
        for(StripLine stripLine : xAxis.getStripLines()) {
            stripLine.setFill(null);
        }
        for(StripLine stripLine : yAxis.getStripLines()) {
            stripLine.setFill(null);
        }
        xAxis.getStripLines().clear();
        yAxis.getStripLines().clear();
        xAxis.getLabels().clear();

        // After this release, the axis and area fields are null, so any later call that uses them
        // throws.
        if(dataSeries != null) dataSeries.release();

        for(Series series : getSeries()) {
            series.getPoints().clear();
            series.release();
        }
        getSeries().clear();

        for(Dataset area : getAreas()) {
            area.getSeriesList().clear();
            area.setBackground(null);
            area.update();
        }

        //release local variables
        dataSeries = null;
        chartArea = null;
        xAxis = null;
        yAxis = null;

        destroyDrawingCache();
    }

    /**
     * Creates a point view for the datum through createPointView, with an animation
     * that hides the view when it ends
     * @param datum the datum to use for reference
     * @return the created view with given properties
     */
    public View createAnimatedPointView(Datum datum) {
        double graphLeft = chartArea.getBounds().left;
        double graphWidth = yAxis.getBounds().left - chartArea.getBounds().left;
        double graphHeight = chartArea.getBounds().bottom - chartArea.getBounds().top;

        double xRange = xAxis.getRange().getUpperBound() - xAxis.getRange().getLowerBound();
        double yRange = yAxis.getRange().getUpperBound() - yAxis.getRange().getLowerBound();
        double scaleX = graphWidth / xRange;
        // The y range is cut to a whole number before dividing, so a fractional span changes the
        // scale, and a span under 1 divides by zero.
        double scaleY = graphHeight / (int) yRange;

        double x = graphLeft + ((getDatumXValue(datum) - xAxis.getRange().getLowerBound()) * scaleX);
        double value = (datum instanceof Glucose)
                ? GlucoseUnits.toDisplayFloatAsDouble(datum.getValue())
                : (datum instanceof Weight
                    ? ((Weight)datum).getDisplayValue() : datum.getValue());
        // Screen y grows downward, so the value's height is subtracted from the bottom edge.
        double y = Math.abs(chartArea.getBounds().bottom - (value * scaleY));

        final View view = createPointView(datum, x, y, scaleX, scaleY);

        Animation animation = getNewPointAnimation();
        view.setAnimation(animation);
        view.setContentDescription(getStringOrEmpty(R.string.desc_new_point_animation));

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return view;
    }

    /**
     * UI utility method used to resolve color resource
     * @param resId color resource ID
     * @return the resolved color value, or 0 if the resource ID is not positive
     */
    int resolveColor(int resId) {
        return resId > 0 ? getResources().getColor(resId) : 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first finger's press is kept, so getTouchEventInfo maps the last primary tap. The
        // framework recycles the event it hands in, so a copy is kept.
        if(event.getAction() == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
            if (lastTouchEvent != null) lastTouchEvent.recycle();
            lastTouchEvent = MotionEvent.obtain(event);
        }
        return false;
    }

    /**
     * Wraps a color resource in a drawable
     * @param resId color resource ID
     * @return the color drawable, or null if the resource ID is not positive
     */
    ColorDrawable getColorDrawable(int resId) {
        return resId > 0 ? new ColorDrawable(resolveColor(resId)) : null;
    }

    /**
     * Loads a drawable resource
     * @param resId drawable resource ID
     * @return the drawable, or null if the resource ID is not positive
     */
    Drawable getDrawableOrNull(int resId) {
        return resId > 0 ? (Drawable)getResources().getDrawable(resId, null) : null;
    }

    /**
     * Returns the starting offset for the stripline as it will be determined
     * at initialization of the chart view.
     * @return the domain value of the start of the strip line
     */
    double getStriplineOffset() {
        // Offset of the start of the stripline by default is 0
        // Extended classes can override this behavior
        return 0;
    }

    double getDatumXValue(Datum datum) {
        return timePeriod == TimePeriod.Day
                ? DateUtils.getHourOfDay(datum.getTimestamp())
                : (timePeriod == TimePeriod.Week ? getDayOfWeekIndex(datum.getTimestamp())
                : DateUtils.getDayOfMonth(datum.getTimestamp()) - 1);
    }

    /**
     * Accepts a time value in milliseconds and returns the corresponding pixel x position
     * based on the current timePeriod
     * @param time the timestamp in ms
     * @return the chart area pixel position
     */
    public final float getXPixelForTime(long time) {
        double domainValue = getXValue(time);
        Transformer transformer = Transformer.create(chartArea);
        PointF converted = new PointF();
        transformer.transform(domainValue, 0, converted);
        Transformer.recycle(transformer);

        return converted.x;
    }

    /**
     * @param x the domain value to transform
     * @return the converted x value
     */
    final float getXPixelForValue(double x) {
        Transformer transformer = Transformer.create(chartArea);
        PointF converted = new PointF();
        transformer.transform(x, 0, converted);
        Transformer.recycle(transformer);

        return converted.x;
    }

    /**
     * @param y the range value to transform
     * @return the converted y value offset by the top of the chart
     */
    final float getYPixelForValue(double y) {
        Transformer transformer = Transformer.create(chartArea);
        PointF converted = new PointF();
        transformer.transform(0, y, converted);
        Transformer.recycle(transformer);

        return getTopOfChart() + converted.y;
    }

    void styleChart() {
        // Resetting this flag makes setTimePeriod skip the period strip line and axis labels after
        // styling.
        initialized = false;

        xAxis.setVisible(true);
        xAxis.setEnabled(false);
        xAxis.setPosition(Axis.Position.Top);
        xAxis.setLabelAlign(Align.Center);
        xAxis.setMode(Axis.DEFAULT_MODE);
        xAxis.getLabelPaint().setColor(resolveColor(android.R.color.white));
        xAxis.getLabelPaint().setTextSize(xAxisTextSize);
        xAxis.setLabelOffset(getResources().getInteger(R.integer.day_chart_x_label_offset));

        yAxis.setVisible(true);
        // The width label uses the y-axis paint as it stands before it is made transparent below.
        addYAxisWidthLabel();
        yAxis.setEnabled(false);
        yAxis.getLabelPaint().setTextSize(yAxisTextSize);
        yAxis.getLabelPaint().setColor(resolveColor(R.color.transparent));
        yAxis.getAxisPaint().setColor(resolveColor(R.color.transparent));

        switch (timePeriod) {
            case Day:
                chartArea.setPadding(0, 0, 10, 0);
                buildXAxisLabels();
                break;
            case Week:
                buildWeekLabels();
                chartArea.setPadding(0, 0, 10, 0);
                break;
            case Month:
                buildXAxisLabels();
                break;
        }
    }

    /**
     * This adds a five character label to force
     * the y-axis to the correct width in the end.
     */
    private void addYAxisWidthLabel()
    {
        // The five-digit label reserves the widest space for the y-axis labels; alpha 1 keeps it
        // almost invisible.
        Axis.Label maxLabel = new Axis.Label("55555", 5);
        Paint textPaint = new Paint();
        textPaint.setTextSize(yAxis.getLabelPaint().getTextSize());
        textPaint.setColor(yAxis.getLabelPaint().getColor());
        textPaint.setTextAlign(yAxis.getLabelPaint().getTextAlign());
        textPaint.setFlags(yAxis.getLabelPaint().getFlags());
        textPaint.setAlpha(1);
        maxLabel.applyPaint(textPaint);
        yAxis.getLabels().add(maxLabel);
    }

    /**
     * Time span shown by a chart, with its x-axis length, label interval and calendar field.
     */
    public enum TimePeriod {
        /**
         * Holds the x-axis length, the interval between labels, and the Calendar field for the
         * period.
         */
        Day(24., 4, Calendar.DAY_OF_YEAR),
        Week(7., 1, Calendar.WEEK_OF_YEAR),
        Month(31., 7, Calendar.MONTH);

        private final double mXMAx;
        private final int mLabelInterval;
        private final int mCalendarField;

        private TimePeriod(double xMax, int lInterval, int calField) {
            mXMAx = xMax;
            mLabelInterval = lInterval;
            mCalendarField = calField;
        }
        public final int getCalendarField() {
            return mCalendarField;
        }
        public final double getXMAx() {
            return mXMAx;
        }
    }
}
