/*
 * Checks that a daily fasting reminder fired three seconds before 07:00 on a Saturday is next
 * scheduled for 07:00 on the following Sunday, with the test clock reset after each run.
 */
package com.solvobex.nimbus.notifications;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.profile.settings.ProfileSettings;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {

    @After
    public void tearDown() {
        // Undoes setNow so the fixed time doesn't carry over into other tests.
        ReminderClock.restore();
    }

    @Test
    public void dailyReminderKeepsItsTimeWhenTheClocksGoForward() throws InterruptedException {
        LocalDate sunday = ReminderClock.nextMonday().plusDays(6);
        ReminderClock.setNow(sunday.minusDays(1).atTime(6, 59, 57), sunday);
        // Starts from default notification settings so leftovers from other tests don't change
        // what gets scheduled.
        ProfileSettings.instance.resetNotifications();
        ReminderManager.getInstance().setTypeEnabledNow(NotificationType.DAILY_FASTING, true);

        ReminderClock.fireNext();

        // The first scheduled entry must land on Sunday's 07:00 wall-clock time, turned into epoch
        // milliseconds by ReminderClock.at.
        assertEquals(ReminderClock.at(sunday.atTime(7, 0)), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }
}
