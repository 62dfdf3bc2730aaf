/*
 * Adds no behaviour; both constructors pass straight to LinearLayout, the AttributeSet one serving
 * inflation from XML layouts.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The app's base for its LinearLayout views.
 */
public class NimbusLinearLayout extends LinearLayout
{
    public NimbusLinearLayout(Context context)
    {
        super(context);
    }

    public NimbusLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
