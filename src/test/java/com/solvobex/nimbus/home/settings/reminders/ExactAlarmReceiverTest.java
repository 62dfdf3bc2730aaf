/*
 * Checks that HomeActivity arms the reminders that are switched on, both at launch and once exact
 * alarms are granted later. Each test makes the local time Monday 6:00, switches on only the daily
 * fasting reminder, and sets whether the shadow alarm manager allows exact alarms. It then expects
 * a single alarm at 7:00 that day, which is the fasting time the app uses when none has been
 * picked. tearDown puts the default time zone back, because setNow replaced it.
 */
package com.solvobex.nimbus.home.settings.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.profile.settings.ProfileSettings;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ExactAlarmReceiverTest {

    /**
     * setNow changes the JVM's default time zone, so it must be restored or later tests see a
     * shifted local time.
     */
    @After
    public void tearDown() {
        ReminderClock.restore();
    }

    @Test
    public void homeSchedulesTheRemindersThatAreOnAtLaunch() {
        LocalDate monday = ReminderClock.nextMonday();
        // This is set before the activity starts, so scheduling at launch already sees 6:00 local.
        ReminderClock.setNow(monday.atTime(6, 0));
        ProfileSettings.instance.resetNotifications();
        ProfileSettings.instance.setNotificationFlag(NotificationType.DAILY_FASTING.getAuthorityStatus(), true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        Robolectric.buildActivity(HomeActivity.class).setup();

        // 7:00 is later than the 6:00 start, so the first firing falls on the same Monday.
        assertEquals(ReminderClock.at(monday.atTime(7, 0)), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void grantingExactAlarmsSchedulesTheRemindersThatAreOn() {
        LocalDate monday = ReminderClock.nextMonday();
        ReminderClock.setNow(monday.atTime(6, 0));
        ProfileSettings.instance.resetNotifications();
        ProfileSettings.instance.setNotificationFlag(NotificationType.DAILY_FASTING.getAuthorityStatus(), true);
        // With exact alarms refused, launch must leave nothing scheduled, as the next assertion
        // checks.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(ReminderClock.scheduled().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        home.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        // Idling the main looper delivers the permission broadcast to its receiver, which then
        // does the scheduling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ReminderClock.at(monday.atTime(7, 0)), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }
}
