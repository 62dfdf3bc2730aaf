package com.solvobex.nimbus.home.settings.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.ExpandableListView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.profile.settings.ProfileSettings;

@RunWith(RobolectricTestRunner.class)
public class TimeBasedReminderFragmentTest {

    private static final int DAILY_FASTING_GROUP = 1;
    private static final int THREE_PER_DAY_GROUP = 2;

    private ExpandableListView mList;

    @Before
    public void setUp() {
        ReminderClock.setNow("UTC", 2026, 3, 2, 6, 0);
        ProfileSettings.instance.resetNotifications();
        mList = ReminderScreens.open().getView().findViewById(R.id.listview_time_based_reminder);
    }

    @Test
    public void dailyReminderFiresAtTheSetTimeAndArmsTheNextDay() {
        ReminderScreens.toggleGroup(mList, DAILY_FASTING_GROUP);
        ReminderScreens.clickChild(mList, DAILY_FASTING_GROUP, 0);
        ReminderScreens.pickTime(6, 30);

        assertEquals(1, ReminderClock.scheduled().size());
        assertEquals(ReminderClock.at(2026, 3, 2, 6, 30), ReminderClock.scheduled().get(0).getTriggerAtMs());

        ReminderClock.fireNext();

        Notification notification = ReminderClock.notifications().get(0);
        assertEquals("reminders", notification.getChannelId());
        assertEquals("Time for your daily fasting glucose test.", ReminderClock.text(notification));
        assertEquals(ReminderClock.at(2026, 3, 3, 6, 30), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void threeTimesADaySwitchArmsEachTestOfTheDay() {
        ReminderScreens.toggleGroup(mList, THREE_PER_DAY_GROUP);
        ReminderScreens.clickChild(mList, THREE_PER_DAY_GROUP, 1);
        ReminderScreens.pickTime(13, 0);

        assertEquals(3, ReminderClock.scheduled().size());
        assertEquals(ReminderClock.at(2026, 3, 2, 13, 0), ReminderClock.scheduled().get(1).getTriggerAtMs());
        ReminderClock.fireNext();
        assertEquals("Time for glucose test 1 of 3.", ReminderClock.text(ReminderClock.notifications().get(0)));
    }

    @Test
    public void timeSetWhileSwitchedOffArmsNoAlarm() {
        ReminderScreens.clickGroup(mList, DAILY_FASTING_GROUP);
        ReminderScreens.clickChild(mList, DAILY_FASTING_GROUP, 0);
        ReminderScreens.pickTime(6, 30);

        assertTrue(ReminderClock.scheduled().isEmpty());
        assertEquals(6 * 60 + 30, ProfileSettings.instance.getNotificationPriority(NotificationType.DAILY_FASTING));
    }
}
