/*
 * Forwards every touch it receives to its first child, a ViewPager, shifting the coordinates so
 * each gesture appears to start at the container's centre.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A view container class that will correctly pass touch move events back up to the viewPager inside.
 * Requires that pagerContainer be the direct parent of viewPager.
 */
public class PagerContainer extends FrameLayout {

    private final Point centerPoint = new Point();
    private final Point touchPoint = new Point();
    private ViewPager viewPager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Lets children draw outside their own bounds, so pager content can show beyond the
        // pager's area.
        setClipChildren(false);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            viewPager = (ViewPager) getChildAt(0);
        } catch (Exception e) {
            // Any failure of the cast becomes an IllegalStateException that states the layout
            // rule.
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerPoint.x = w / 2;
        centerPoint.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.x = (int) ev.getX();
            touchPoint.y = (int) ev.getY();
        }
        // Only ACTION_DOWN records a touch point, and every event of the gesture is shifted by the
        // same offset, so relative motion is kept. Example: on a 400x200 container the centre is
        // (200,100); a down at (50,80) gives an offset of (150,20) and arrives at (200,100), and a
        // later move to (30,80) arrives at (180,100).
        ev.offsetLocation(centerPoint.x - touchPoint.x, centerPoint.y - touchPoint.y);
        return viewPager.dispatchTouchEvent(ev);
    }
}
