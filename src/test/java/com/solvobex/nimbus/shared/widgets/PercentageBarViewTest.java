/*
 * Builds a PercentageBarView, sets five shares and checks each fill view's background level and
 * visibility.
 */
package com.solvobex.nimbus.shared.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LevelListDrawable;
import android.view.View;

import com.solvobex.nimbus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bar of glucose segments: end segments keep their rounded drawable, unused segments hide.
 */
@RunWith(RobolectricTestRunner.class)
public class PercentageBarViewTest {

    @Test
    public void endSegmentsKeepTheirShapeAndUnusedSegmentsHide() {
        PercentageBarView bar = new PercentageBarView(RuntimeEnvironment.getApplication());
        // All five shares are non-zero, so every segment is in use.
        bar.setPercentages(10, 20, 40, 20, 10);
        View first = bar.findViewById(R.id.fill1);
        // A LevelListDrawable picks its image by level, so the segment's shape is read from
        // getLevel below.
        assertTrue(first.getBackground() instanceof LevelListDrawable);
        // As the first of several segments, fill1 is expected at level 0; the last one, fill5, at
        // level 2.
        assertEquals(0, first.getBackground().getLevel());
        assertEquals(2, bar.findViewById(R.id.fill5).getBackground().getLevel());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.fill5).getVisibility());

        // With a single non-zero share, fill1 is expected at level 3, not the 0 it had as the
        // first of five, while fill2 and fill5 must be hidden.
        bar.setPercentages(0, 0, 100, 0, 0);
        assertEquals(3, first.getBackground().getLevel());
        assertEquals(View.GONE, bar.findViewById(R.id.fill2).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.fill5).getVisibility());
    }
}
