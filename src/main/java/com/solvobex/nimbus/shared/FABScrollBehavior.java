/*
 * Hides a floating action button with a scale-down animation while content scrolls down, and
 * brings it back with a scale-up when the user scrolls up or when a scroll ends with the summed
 * scroll at most 1. CoordinatorLayout calls layoutDependsOn before any scroll callback, and that
 * call captures the button in the fab field. The animation listeners need that field, because they
 * set the final visibility once their animation ends. Two atomic flags record whether each
 * animation is running. onNestedScroll reads the hide flag and onStopNestedScroll reads the show
 * flag.
 */
package com.solvobex.nimbus.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.solvobex.nimbus.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.atomic.AtomicBoolean;

public class FABScrollBehavior extends FloatingActionButton.Behavior {
    /**
     * Set once from the child in layoutDependsOn; both listeners dereference it, so it must be set
     * before either animation ends.
     */
    private View fab;
    private AtomicBoolean showAnimationRunning = new AtomicBoolean(false);
    private AtomicBoolean hideAnimationRunning = new AtomicBoolean(false);
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Net consumed vertical scroll in pixels, positive downward; nothing here resets it, so
     * scrolling down 30 then up 40 leaves -10.
     */
    private int scrollDistance = 0;

    private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            hideAnimationRunning.set(true);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The scaled-down frame stays drawn because of setFillAfter; INVISIBLE is the state
            // that the visibility checks in onNestedScroll and onStopNestedScroll read.
            fab.setVisibility(View.INVISIBLE);
            hideAnimationRunning.set(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            showAnimationRunning.set(true);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            fab.setVisibility(View.VISIBLE);
            showAnimationRunning.set(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The (Context, AttributeSet) constructor lets the behavior be named in layout XML.
     */
    public FABScrollBehavior(Context context, AttributeSet attrs) {
        super();
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
        // Fill-after keeps the last animation frame applied after it ends, so the button stays
        // shrunk until the show animation runs.
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(hideAnimationListener);

        showAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up);
        showAnimation.setFillAfter(true);
        showAnimation.setAnimationListener(showAnimationListener);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target,
                                       int axes, int type) {
        // Accepting every nested scroll means horizontal scrolls also reach onNestedScroll, where
        // only dyConsumed is acted on.
        return true;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if (fab == null) {
            fab = child;
        }

        // Only a RecyclerView sibling counts as a dependency; the return value does not depend on
        // the fab capture above.
        return dependency instanceof RecyclerView;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        scrollDistance += dyConsumed;

        // Hides only on a downward scroll while the button is visible and no hide is already
        // running; resetting the show animation lets it start again later.
        if (!hideAnimationRunning.get() && dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.startAnimation(hideAnimation);
            showAnimation.reset();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // Drops whatever animation is attached to the button before the show animation starts.
            child.clearAnimation();
            child.startAnimation(showAnimation);
            hideAnimation.reset();
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        // Example: the user scrolls down 200 and then up 200, so the sum is 0; the button is
        // hidden and no show is running, so it scales back up.
        if(scrollDistance <= 1 && child.getVisibility() != View.VISIBLE && !showAnimationRunning.get()) {
            child.startAnimation(showAnimation);
        }
    }
}
