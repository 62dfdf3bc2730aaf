/*
 * Tests of the time-based reminder list: switching a reminder group on, setting its time in the
 * picker, and checking the alarms that follow. setUp makes the local time Monday 6:00, clears the
 * reminder settings and opens the list. A daily alarm is fired for real and must re-arm for the
 * next day. The three-per-day group arms one alarm per test time. A time set while the switch is
 * off is stored but arms nothing.
 */
package com.solvobex.nimbus.home.settings.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.ExpandableListView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.profile.settings.ProfileSettings;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class TimeBasedReminderFragmentTest {

    /**
     * Group positions in the expandable list; they must follow the adapter's group order.
     */
    private static final int DAILY_FASTING_GROUP = 1;
    private static final int THREE_PER_DAY_GROUP = 2;

    /**
     * JUnit makes a new instance for each test, so the date is worked out once per test, before
     * setUp uses it.
     */
    private final LocalDate mMonday = ReminderClock.nextMonday();
    private ExpandableListView mList;

    @After
    public void tearDown() {
        ReminderClock.restore();
    }

    @Before
    public void setUp() {
        ReminderClock.setNow(mMonday.atTime(6, 0));
        ProfileSettings.instance.resetNotifications();
        mList = ReminderScreens.open().getView().findViewById(R.id.listview_time_based_reminder);
    }

    @Test
    public void dailyReminderFiresAtTheSetTimeAndArmsTheNextDay() throws InterruptedException {
        ReminderScreens.toggleGroup(mList, DAILY_FASTING_GROUP);
        ReminderScreens.clickChild(mList, DAILY_FASTING_GROUP, 0);
        // The clock is moved to 3 s before the time about to be picked, so the 6:30 alarm is still
        // in the future and fireNext only waits about 3 s.
        ReminderClock.setNow(mMonday.atTime(6, 29, 57));
        ReminderScreens.pickTime(6, 30);

        assertEquals(1, ReminderClock.scheduled().size());
        // The picked time is still ahead today, so the alarm lands on Monday rather than Tuesday.
        assertEquals(ReminderClock.at(mMonday.atTime(6, 30)), ReminderClock.scheduled().get(0).getTriggerAtMs());

        ReminderClock.fireNext();

        Notification notification = ReminderClock.notifications().get(0);
        assertEquals("reminders", notification.getChannelId());
        assertEquals("Time for your daily fasting glucose test.", ReminderClock.text(notification));
        // After firing, the only alarm left is 6:30 on Tuesday: one day later, at the same local
        // time.
        assertEquals(ReminderClock.at(mMonday.plusDays(1).atTime(6, 30)), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void threeTimesADaySwitchArmsEachTestOfTheDay() {
        ReminderScreens.toggleGroup(mList, THREE_PER_DAY_GROUP);
        ReminderScreens.clickChild(mList, THREE_PER_DAY_GROUP, 1);
        // Child 1 sets the second of the day's three times; the other two keep the times they
        // already have.
        ReminderScreens.pickTime(13, 0);

        assertEquals(3, ReminderClock.scheduled().size());
        // The alarms are sorted soonest first, so 13:00 at index 1 means one alarm sorts before it
        // and one after.
        assertEquals(ReminderClock.at(mMonday.atTime(13, 0)), ReminderClock.scheduled().get(1).getTriggerAtMs());
    }

    @Test
    public void timeSetWhileSwitchedOffArmsNoAlarm() {
        // clickGroup taps the group without touching its switch, so the reminder stays off.
        ReminderScreens.clickGroup(mList, DAILY_FASTING_GROUP);
        ReminderScreens.clickChild(mList, DAILY_FASTING_GROUP, 0);
        ReminderScreens.pickTime(6, 30);

        assertTrue(ReminderClock.scheduled().isEmpty());
        // The time is stored as minutes after midnight: 6 × 60 + 30 = 390.
        assertEquals(6 * 60 + 30, ProfileSettings.instance.getNotificationPriority(NotificationType.DAILY_FASTING));
    }
}
