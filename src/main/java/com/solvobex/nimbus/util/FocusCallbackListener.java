package com.solvobex.nimbus.util;

import android.view.View;

/**
 * Runs its callback when the field loses focus, e.g. to validate what was typed.
 */
public class FocusCallbackListener implements View.OnFocusChangeListener
{
    private CompletionListener callback;

    public void setCallback(CompletionListener callback)
    {
        this.callback = callback;
    }

    public void invokeCallback()
    {
        if (callback != null) callback.onComplete();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Runs only when focus is lost. Without a callback nothing happens.
        if (!hasFocus) invokeCallback();
    }
}
