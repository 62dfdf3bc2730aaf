/*
 * Tests the screen opened from the reminder alarm, which shows the time of the next reminder.
 * setUp makes the local time Monday 6:00 and clears the reminder settings; tearDown gives the time
 * zone back. One test switches on the daily fasting reminder at 7:05, then starts the activity
 * with the show intent of the alarm clock that this sets. The other starts the activity with no
 * intent and expects a blank time.
 */
package com.solvobex.nimbus.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvobex.nimbus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.profile.settings.ProfileSettings;

@RunWith(RobolectricTestRunner.class)
public class PendingRemindersActivityTest {

    @After
    public void tearDown() {
        ReminderClock.restore();
    }

    @Before
    public void setUp() {
        ReminderClock.setNow(ReminderClock.nextMonday().atTime(6, 0));
        ProfileSettings.instance.resetNotifications();
    }

    @Test
    public void alarmOpensTheScreenShowingTheNextReminderTime() {
        // The time is given in minutes after midnight: 7 × 60 + 5 = 425, which is 7:05.
        ProfileSettings.instance.setNotificationPriority(NotificationType.DAILY_FASTING, 7 * 60 + 5);
        ReminderManager.getInstance().setTypeEnabledNow(NotificationType.DAILY_FASTING, true);

        // The alarm is set as an alarm clock, and its show intent is the one the system would use
        // to open this screen.
        Intent show = shadowOf(ReminderClock.alarms().peekNextScheduledAlarm().getAlarmClockInfo()
                .getShowIntent()).getSavedIntent();
        PendingRemindersActivity activity =
                Robolectric.buildActivity(PendingRemindersActivity.class, show).setup().get();

        // The expected text is in 12-hour form with AM, for 7:05.
        assertEquals("7:05 AM", ((TextView) activity.findViewById(R.id.txtReminderTime)).getText().toString());
    }

    @Test
    public void showsNoTimeWhenNoAlarmIsSet() {
        PendingRemindersActivity activity =
                Robolectric.buildActivity(PendingRemindersActivity.class).setup().get();

        // Started without the alarm's intent, the screen leaves the time empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.txtReminderTime)).getText().toString());
    }
}
