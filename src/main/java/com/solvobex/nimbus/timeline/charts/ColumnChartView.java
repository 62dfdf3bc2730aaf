package com.solvobex.nimbus.timeline.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import chart.render.TypeFactory;
import chart.series.Series;

import com.solvobex.nimbus.card.models.Datum;

/**
 * Timeline chart that draws the entries of each time slot as stacked bars, one bar series per kind
 */
public abstract class ColumnChartView extends NimbusChartView {

    /**
     * Domain x of the first slot's bars; slot i is drawn at seriesOffset + i
     */
    protected double seriesOffset = 0;

    /**
     * Width of a bar as a fraction of a slot
     */
    protected Float barWidth = 0.6f;

    public ColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param seriesName the name of a bar series
     * @return the color resource of the series
     */
    protected abstract int getSeriesColor(String seriesName);

    /**
     * @param index position of the entry in the loaded list
     * @return the entry, or null if there is none at that position
     */
    public abstract Datum datumAt(int index);

    /**
     * @return the bar series that holds the entry
     */
    protected abstract Series getSeriesForDatum(Datum datum);

    /**
     * Builds and adds the bar series
     */
    protected abstract void populateData();

    /**
     * @return the top of the y axis for the current period
     */
    protected abstract double getYMax();

    @Override
    void onDataLoaded() {
        // The range is set before populateData builds the series, so the bars stand on zero and
        // the axis reaches the period's maximum.
        yAxis.getRange().setMinimum(0.0);
        yAxis.getRange().setMaximum(getYMax());
        populateData();
    }

    /**
     * The entry whose bar holds the touched point: the bars of a slot stack in series order, and
     * the touched bar gives the first entry of its series in that slot.
     */
    @Override
    Datum findDatumAt(double touchValue, double yValue) {
        // Running top of the stack in the touched column. Only bars within reach of the touch add
        // to it, so it stacks in series order. For example, values 3 and 2 with a touch at y = 4
        // give base 3 and top 5, which is the second series.
        double base = 0;
        for (Series series : getSeries()) {
            if (series.getType() != TypeFactory.BAR_TYPE) {
                continue;
            }
            for (int slot = 0; slot < series.getPoints().size(); slot++) {
                double x = series.getPoints().get(slot).getX();
                // A bar spans half its width either side of its slot's x. With barWidth 0.6, a
                // touch up to 0.3 from x counts.
                if (Math.abs(touchValue - x) > barWidth / 2) {
                    continue;
                }
                double top = base + series.getPoints().get(slot).getY(0);
                if (yValue >= base && yValue < top) {
                    // Scans the loaded entries until datumAt returns null. The entry's x value,
                    // truncated to int, is compared with the slot's position in the series.
                    for (int i = 0; datumAt(i) != null; i++) {
                        Datum datum = datumAt(i);
                        if (getSeriesForDatum(datum) == series && (int) getDatumXValue(datum) == slot) {
                            return datum;
                        }
                    }
                }
                // When the touch is above this bar, the next series' bar in the slot stacks on top
                // of it.
                base = top;
            }
        }
        return null;
    }

    /**
     * A bar in the entry's series color, standing on the bottom of the chart up to the entry's value
     */
    @Override
    View createPointView(Datum datum, double left, double top, double width, double height) {
        View view = new View(getContext());
        Series series = getSeriesForDatum(datum);
        view.setBackgroundColor(resolveColor(getSeriesColor(series == null ? null : series.getName())));
        // At least one pixel wide. A slot 50 pixels wide gives a 30 pixel bar.
        int barPixels = Math.max(1, (int) (barWidth * width));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(barPixels,
                Math.max(1, chartArea.getBounds().bottom - (int) top));
        // left is the bar's centre. With left 100 and a 30 pixel bar, the margin is 85.
        layoutParams.setMargins((int) left - barPixels / 2, getTop() + (int) top, 0, 0);
        view.setLayoutParams(layoutParams);
        return view;
    }
}
