package com.localytics.android;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK, which no package registry serves. It keeps the
 * members the app calls and sends nothing anywhere: events, screens and profile attributes are
 * only written to the debug log, and not at all once the user has opted out.
 */
public final class Localytics
{
    private static final String TAG = "Localytics";
    private static boolean optedOut = false;

    private Localytics() {}

    public static void autoIntegrate(Application application)
    {
        Log.d(TAG, "integrated with " + application.getPackageName());
    }

    public static void setOptedOut(boolean optOut)
    {
        optedOut = optOut;
    }

    public static boolean isOptedOut()
    {
        return optedOut;
    }

    public static void tagEvent(String eventName, Map<String, String> attributes)
    {
        if (!optedOut) Log.d(TAG, "event " + eventName + " " + attributes);
    }

    public static void tagScreen(String screenName)
    {
        if (!optedOut) Log.d(TAG, "screen " + screenName);
    }

    public static void setProfileAttribute(String attributeName, String attributeValue)
    {
        if (!optedOut) Log.d(TAG, "profile " + attributeName + "=" + attributeValue);
    }
}
