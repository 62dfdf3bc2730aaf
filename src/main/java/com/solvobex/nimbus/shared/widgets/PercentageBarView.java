/*
 * Draws a horizontal bar split into up to five coloured segments, one for each positive
 * percentage, in the order hypo, low, normal, high, hyper. setPercentages stores the five values
 * and sizes the fill views from the bar width. dispatchDraw runs it again with the stored values
 * whenever the drawn width changes, so widths set before the first layout are corrected once a
 * real width is known. A zero or negative value gets no segment.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvobex.nimbus.R;

import java.util.ArrayList;

public class PercentageBarView extends NimbusLinearLayout {

    private double hyperPercent;
    /**
     * Holds the value passed as highPercent, and leftPercent holds lowPercent; dispatchDraw passes
     * them back in those positions.
     */
    private double rightPercent;
    private double normalPercent;
    private double leftPercent;
    private double hypoPercent;
    private View fillView1;
    private View fillView2;
    private View fillView3;
    private View fillView4;
    private View fillView5;
    private View[] fillViews;
    /**
     * Last width seen in dispatchDraw. It is zero until the first draw, so an earlier
     * setPercentages call gives every segment a width of zero.
     */
    private int barWidth;

    public PercentageBarView(Context context) {
        super(context);
        inflateViews(null, 0);
    }

    public PercentageBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(attrs, 0);
    }

    private void inflateViews(AttributeSet attrs, int defStyleAttr) {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.percentage_bar_view, this);

        fillView1 = v.findViewById(R.id.fill1);
        fillView2 = v.findViewById(R.id.fill2);
        fillView3 = v.findViewById(R.id.fill3);
        fillView4 = v.findViewById(R.id.fill4);
        fillView5 = v.findViewById(R.id.fill5);

        // Indexed by segment position, so the i-th positive value fills the i-th view, whatever
        // band it comes from.
        fillViews = new View[] {fillView1, fillView2, fillView3, fillView4, fillView5};
    }

    public void setPercentages(double hypoPercent, double lowPercent, double normalPercent, double highPercent, double hyperPercent) {

        this.hypoPercent = hypoPercent;
        this.normalPercent = normalPercent;
        this.rightPercent = highPercent;
        this.leftPercent = lowPercent;
        this.hyperPercent = hyperPercent;

        // The order of the checks below sets the order on screen. Low and high share one colour.
        ArrayList<Segment> nonZeroPercents = new ArrayList<Segment>();
        int totalNonZeroFields = 0;

        if (hypoPercent > 0) {
            nonZeroPercents.add(new Segment(R.color.glucose_hypo, 0, hypoPercent));
            totalNonZeroFields++;
        }
        if (lowPercent > 0) {
            nonZeroPercents.add(new Segment(R.color.deep_aqua, 0, lowPercent));
            totalNonZeroFields++;
        }
        if (normalPercent > 0) {
            nonZeroPercents.add(new Segment(R.color.glucose_normal, 0, normalPercent));
            totalNonZeroFields++;
        }
        if (highPercent > 0) {
            nonZeroPercents.add(new Segment(R.color.deep_aqua, 0, highPercent));
            totalNonZeroFields++;
        }
        if (hyperPercent > 0) {
            nonZeroPercents.add(new Segment(R.color.glucose_hyper, 0, hyperPercent));
            totalNonZeroFields++;
        }

        if (totalNonZeroFields > 0) {

            for (int i = 0; i < nonZeroPercents.size(); i++) {

                Segment percent = nonZeroPercents.get(i);

                // Drawable level: 0 for the first segment, 2 for the last, 3 for a single segment,
                // 1 (plain colour, no drawable) for the segments in between.
                int level = 1;
                // With three positive values the segments get levels 0, 1 and 2.
                if (totalNonZeroFields == 1) {
                    level = 3;
                } else if (i == 0) {
                    level = 0;
                } else if (i == totalNonZeroFields - 1) {
                    level = 2;
                }

                ViewGroup.LayoutParams layoutParams = fillViews[i].getLayoutParams();
                // Each width is a share of the full bar: 50 percent of a 300 px bar gives 150. The
                // cast drops fractions, so the widths can add up to a few pixels less than the
                // bar.
                layoutParams.width = (int) (barWidth * (percent.percent / 100));
                fillViews[i].setLayoutParams(layoutParams);

                // Middle segments use a plain colour background.
                if (level == 1) {
                    fillViews[i].setBackground(null);
                    fillViews[i].setBackgroundColor(getResources().getColor(percent.color, null));
                } else {
                    // A fresh drawable is loaded for each end view. Its state is mutated before
                    // tinting so the tint stays with this view and does not reach other views
                    // using the same resource.
                    fillViews[i].setBackground(getResources().getDrawable(R.drawable.percentage_fill_drawable, null));
                    // The colour tints the drawable just set, so the setLevel call below picks its
                    // rounded ends.
                    fillViews[i].getBackground().mutate().setTint(getResources().getColor(percent.color, null));
                    fillViews[i].getBackground().setLevel(level);
                }

                fillViews[i].setVisibility(View.VISIBLE);
            }

            // The views past the non-zero segments are hidden.
            if (totalNonZeroFields < 5) {
                // With two positive values, indexes 2 to 4 are set to GONE.
                for (int i = totalNonZeroFields; i < 5; i++) {
                    fillViews[i].setVisibility(View.GONE);
                }
            }

        } else {
            // No values: show the first fill as a single grey bar.
            fillView1.getBackground().setLevel(3);
            fillView1.getBackground().setTint(getResources().getColor(R.color.grey, null));
            fillView2.setVisibility(View.GONE);
            fillView3.setVisibility(View.GONE);
            fillView4.setVisibility(View.GONE);
            fillView5.setVisibility(View.GONE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Only a positive width that differs from the stored one triggers a recompute, so the
        // layout changes made inside setPercentages lead to another pass only if the width itself
        // changes.
        if (canvas.getWidth() > 0 && canvas.getWidth() != barWidth) {
            barWidth = canvas.getWidth();
            setPercentages(hypoPercent, leftPercent, normalPercent, rightPercent, hyperPercent);
        }
    }

    private class Segment {
        int color;
        double percent;

        public Segment(int color, int value, double percent) {
            this.color = color;
            this.percent = percent;
        }
    }
}
