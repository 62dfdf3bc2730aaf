package com.solvobex.nimbus.util;

import android.util.Log;
import android.widget.Toast;

import com.solvobex.nimbus.shared.Nimbus;

/**
 * The app's logging calls, written to the Android log under the caller's tag or "Nimbus".
 */
public class NimbusLog
{
    private static final String TAG = "Nimbus";

    public static void log(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void logInfo(String message)
    {
        Log.i(TAG, message);
    }

    public static void logWarning(String tag, String message)
    {
        Log.w(tag, message);
    }

    // logs the message and shows it to the user
    public static void showToast(String message)
    {
        Log.w(TAG, message);
        // The application instance is the context, so no activity is needed. Toasts must be made
        // on a thread with a Looper, normally the main thread.
        Toast.makeText(Nimbus.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
