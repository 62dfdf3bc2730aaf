package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.solvobex.nimbus.R;

/**
 * The timeline's "jump to now" button. It lights up while the user pages forward towards now and
 * goes back to its resting look when the user pages back, reaches the newest page or jumps.
 */
public class JumpWidget extends TextView {

    public JumpWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.jump_to_now);
        setTextColor(getResources().getColor(android.R.color.white));
        setGravity(Gravity.CENTER);
        // 8 dp in pixels. At density 2.0 this is 16 px, giving 16 px top and bottom and 32 px left
        // and right.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(2 * padding, padding, 2 * padding, padding);
        setBackgroundResource(R.drawable.jump_widget_background);
    }

    /**
     * Called when the timeline moved one or more pages towards now.
     */
    public void advance() {
        // Only the activated flag changes. Calling this again while lit has no further effect.
        setActivated(true);
    }

    /**
     * Called when the timeline moved back, reached now or jumped.
     */
    public void reset() {
        setActivated(false);
    }
}
