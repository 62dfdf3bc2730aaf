package com.solvobex.nimbus.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Test helper: sets Robolectric's clock in a given zone, and fires the alarms that the app set
 * with AlarmManager the way the system would at their time.
 */
public final class ReminderClock {

    private ReminderClock() {
    }

    /** Sets the default zone and moves the clock (which only goes forward) to the given time. */
    public static void setNow(String zone, int year, int month, int day, int hour, int minute) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        SystemClock.setCurrentTimeMillis(at(year, month, day, hour, minute));
    }

    /** Milliseconds of the given local time in the default zone. */
    public static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The alarms that are set, soonest first. */
    public static List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return alarms().getScheduledAlarms();
    }

    /** Moves the clock a second past the soonest alarm, fires it and lets its broadcast run. */
    public static ShadowAlarmManager.ScheduledAlarm fireNext() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs() + 1000);
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
