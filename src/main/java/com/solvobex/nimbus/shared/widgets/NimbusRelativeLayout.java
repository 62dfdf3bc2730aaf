/*
 * Adds no behaviour; both constructors pass straight to RelativeLayout, the AttributeSet one
 * serving inflation from XML layouts.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The app's base for its RelativeLayout views.
 */
public class NimbusRelativeLayout extends RelativeLayout
{
    public NimbusRelativeLayout(Context context)
    {
        super(context);
    }

    public NimbusRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
