package com.solvobex.nimbus.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming within DEBOUNCE_MILLIS of the last one it handled,
 * so a double tap can't run the action twice.
 */
public abstract class DebouncedClickListener implements View.OnClickListener
{
    private static final long DEBOUNCE_MILLIS = 250;
    /**
     * Starts one window in the past, so the first click passes even when elapsedRealtime is still
     * below 250.
     */
    private long lastClickTime = -DEBOUNCE_MILLIS;

    public abstract void onDebounceClick(View v);

    @Override
    public void onClick(View v)
    {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < DEBOUNCE_MILLIS) {
            return;
        }
        // Only handled clicks restart the window. Taps at 0, 200 and 300 ms run the action at 0
        // and 300.
        lastClickTime = now;
        onDebounceClick(v);
    }
}
