/*
 * Every method is static and keeps no state. Each one passes through to one of three SDK calls:
 * tagEvent with an attribute map, tagScreen, or setProfileAttribute. Many methods are aliases with
 * identical bodies, so an event looks the same whichever name sent it. The attributes helper turns
 * an alternating key, value list into the map that every attributed event uses.
 */
package app.profile.settings;

import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics calls: events with their attributes, screens and profile attributes, handed
 * on to the Localytics SDK. The user can opt out (see ProfileSettings.setAnalyticsDisabled).
 */
public class Analytics
{
    /**
     * Pairs up its arguments in order: ("a", "1", "b", "2") gives {a=1, b=2}. The loop needs a
     * partner for each key, so an odd trailing key is dropped; ("a", "1", "b") gives {a=1}. A
     * repeated key keeps its last value.
     */
    private static Map<String, String> attributes(String... keysAndValues)
    {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static void setEnabled(boolean enabled)
    {
        // The SDK takes an opt-out flag, so the meaning is flipped: enabled true means not opted
        // out.
        Localytics.setOptedOut(!enabled);
    }

    // events
    public static void logEvent(String event)
    {
        // A null map sends the event with no attributes at all.
        Localytics.tagEvent(event, null);
    }

    public static void logEvent(String event, String value)
    {
        // The attribute key is always "value", whatever the event.
        Localytics.tagEvent(event, attributes("value", value));
    }

    public static void logEvent(String event, String attribute, String value)
    {
        Localytics.tagEvent(event, attributes(attribute, value));
    }

    // a failed call to the cloud: its endpoint, method, HTTP code and error name
    public static void logEvent(String event, String endpoint, String method, String code, String error)
    {
        // For example, ("fail", "/data", "POST", "500", "timeout") sends {endpoint=/data,
        // method=POST, code=500, error=timeout}.
        Localytics.tagEvent(event, attributes("endpoint", endpoint, "method", method, "code", code, "error", error));
    }

    /**
     * This and the forwarders below add nothing of their own; each forwards to the logEvent
     * overload with the same argument count.
     */
    public static void trackEvent(String event) { logEvent(event); }

    public static void trackEvent(String event, String attribute, String value) { logEvent(event, attribute, value); }

    public static void trackEvent(String event, String endpoint, String method, String code, String error)
    {
        logEvent(event, endpoint, method, code, error);
    }

    public static void logCardEvent(String event, String section, String card) { logEvent(event, section, card); }

    public static void c(String event, String section, String card) { logEvent(event, section, card); }

    public static void e(String event, String attribute, String value) { logEvent(event, attribute, value); }

    public static void logError(String event, String endpoint, String method, String code, String error)
    {
        logEvent(event, endpoint, method, code, error);
    }

    public static void logNetworkError(String event, String endpoint, String method, String code, String error)
    {
        logEvent(event, endpoint, method, code, error);
    }

    public static void trackNetworkEvent(String event, String endpoint, String method, String code, String error)
    {
        logEvent(event, endpoint, method, code, error);
    }

    public static void trackAction(String action) { logEvent(action); }

    public static void logAction(String action) { logEvent(action); }

    public static void logCount(String event, String count)
    {
        // The count travels as a string under the key "count".
        Localytics.tagEvent(event, attributes("count", count));
    }

    // meter downloads
    public static void trackErrorDatum(String event, String errorValue, String firmware, String serialPrefix)
    {
        // The serial prefix is stored under the key "serial", and the same key is used in
        // trackDatumDownload and trackDownload.
        Localytics.tagEvent(event, attributes("error", errorValue, "firmware", firmware, "serial", serialPrefix));
    }

    public static void trackDatumDownload(String event, String datumType, String source, String firmware, String serialPrefix, String timeTaken)
    {
        Localytics.tagEvent(event, attributes("type", datumType, "source", source, "firmware", firmware, "serial", serialPrefix, "time", timeTaken));
    }

    public static void trackDownload(String event, String source, String count, String serialPrefix)
    {
        Localytics.tagEvent(event, attributes("source", source, "count", count, "serial", serialPrefix));
    }

    // screens
    public static void logScreen(String screen) { Localytics.tagScreen(screen); }

    /**
     * All five screen methods make the same tagScreen call.
     */
    public static void trackScreen(String screen) { Localytics.tagScreen(screen); }

    public static void tagScreen(String screen) { Localytics.tagScreen(screen); }

    public static void trackScreenView(String screen) { Localytics.tagScreen(screen); }

    public static void logScreenView(String screen) { Localytics.tagScreen(screen); }

    // profile
    public static void setUserProperty(String attribute, String value) { Localytics.setProfileAttribute(attribute, value); }

    /**
     * This is the same call as setUserProperty.
     */
    public static void setProfileAttribute(String attribute, String value) { Localytics.setProfileAttribute(attribute, value); }
}
