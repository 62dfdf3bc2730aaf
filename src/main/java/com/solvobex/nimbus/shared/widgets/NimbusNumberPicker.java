/*
 * Adds no behaviour; both constructors pass straight to NumberPicker, the AttributeSet one serving
 * inflation from XML layouts.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The app's base for its NumberPicker views.
 */
public class NimbusNumberPicker extends NumberPicker
{
    public NimbusNumberPicker(Context context)
    {
        super(context);
    }

    public NimbusNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
