package com.solvobex.nimbus.util;

public interface CompletionListener
{
    // Callback invoked when the work has completed
    public void onComplete();
}
