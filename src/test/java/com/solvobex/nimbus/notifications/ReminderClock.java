package com.solvobex.nimbus.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Test helper: the app reads the real clock (through Calendar and System.currentTimeMillis, which
 * Robolectric leaves alone), so the local time that it sees is set by giving the default time zone
 * the offset that makes the real clock show that time. The zone may also move its clocks forward an
 * hour, at 2:00 on a given day. An alarm is fired once the real clock has reached it, the way the
 * system fires it.
 */
public final class ReminderClock {

    /**
     * This is read when the class loads, before any setNow, so restore brings back the zone the
     * run started with.
     */
    private static final TimeZone SYSTEM_ZONE = TimeZone.getDefault();

    private ReminderClock() {
    }

    /** Gives the default time zone back, for the tests that follow. */
    public static void restore() {
        TimeZone.setDefault(SYSTEM_ZONE);
    }

    /** The Monday after today. */
    public static LocalDate nextMonday() {
        // next() never returns the given day, so the Monday is 1 to 7 days after today's UTC date.
        return LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY));
    }

    /** Makes the local time now the given one, in a zone without daylight saving time. */
    public static void setNow(LocalDateTime time) {
        setNow(time, null);
    }

    /** Makes the local time now the given one, in a zone whose clocks go forward on the given day. */
    public static void setNow(LocalDateTime time, LocalDate clocksGoForward) {
        // The offset is the wanted wall time read as UTC minus the real now. For example, a wanted
        // 06:00 with the real clock at 05:30 UTC gives +1,800,000 ms. An int holds about ±24.8
        // days of milliseconds, which is well beyond the eight days or so used here.
        int offset = (int) (time.toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis());
        if (clocksGoForward == null) {
            TimeZone.setDefault(new SimpleTimeZone(offset, "Test"));
        } else {
            // SimpleTimeZone needs an end rule too, so the clocks go back six months later on the
            // same day of the month.
            LocalDate back = clocksGoForward.plusMonths(6);
            // SimpleTimeZone months are 0-based. A day-of-week of 0 makes the day of month an
            // exact date. 2 * 3600000 ms is 2:00 wall time, and the saving is one hour.
            TimeZone.setDefault(new SimpleTimeZone(offset, "Test", clocksGoForward.getMonthValue() - 1,
                    clocksGoForward.getDayOfMonth(), 0, 2 * 3600000, back.getMonthValue() - 1, back.getDayOfMonth(),
                    0, 2 * 3600000));
        }
    }

    /** Milliseconds of the given local time. */
    public static long at(LocalDateTime time) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so the result lands on the whole
        // minute.
        calendar.clear();
        // The date is read in the default zone that setNow installed, so a date after the clocks
        // go forward uses the shifted offset.
        calendar.set(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth(), time.getHour(), time.getMinute());
        return calendar.getTimeInMillis();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The alarms that are set, soonest first. */
    public static List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(alarms().getScheduledAlarms());
        // The list is sorted so that get(0) is the soonest alarm, which fireNext relies on.
        alarms.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        return alarms;
    }

    /** Waits until the real clock has reached the soonest alarm, then fires it and lets its broadcast run. */
    public static void fireNext() throws InterruptedException {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(0);
        // The 50 ms margin puts the real clock past the trigger, so code comparing with
        // currentTimeMillis sees the alarm as due. The wait is never negative.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() + 50 - System.currentTimeMillis()));
        alarms().fireAlarm(alarm);
        // This runs what the alarm's broadcast posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    public static String text(Notification notification) {
        // valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
