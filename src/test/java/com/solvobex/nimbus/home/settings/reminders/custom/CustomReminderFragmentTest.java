/*
 * Tests of custom reminders: creating one from the time-based list, giving it a text, time and
 * repeat rule, saving it, and checking its alarms. openReminders resets the clock and settings and
 * must run first, because customScreen and pressActionBarButton go through the mReminders it
 * stores. The repeat screen is a child of the custom screen, and the same action bar button
 * confirms it and then saves the reminder. Weekly firing across a daylight-saving jump, monthly
 * firing on the 31st, and deletion are covered.
 */
package com.solvobex.nimbus.home.settings.reminders.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.settings.reminders.BaseReminderFragment;
import com.solvobex.nimbus.home.settings.reminders.ReminderScreens;
import com.solvobex.nimbus.notifications.ReminderClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.profile.settings.ProfileSettings;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;

@RunWith(RobolectricTestRunner.class)
public class CustomReminderFragmentTest {

    /**
     * With no custom reminders this row adds one; once one is saved, the same position holds that
     * reminder.
     */
    private static final int ADD_OR_FIRST_CUSTOM_ROW = 5;
    /**
     * Group in the repeat list that holds the day-of-month setting; groups 0 to 6 are the days of
     * the week.
     */
    private static final int MONTH_GROUP = 8;

    private final LocalDate mMonday = ReminderClock.nextMonday();
    private BaseReminderFragment mReminders;

    private ExpandableListView openReminders() {
        // The time is set before the screens open, so everything they schedule sees Monday 6:00.
        ReminderClock.setNow(mMonday.atTime(6, 0));
        ProfileSettings.instance.resetNotifications();
        mReminders = ReminderScreens.open();
        return mReminders.getView().findViewById(R.id.listview_time_based_reminder);
    }

    private CustomReminderFragment customScreen() {
        return (CustomReminderFragment) mReminders.getChildFragmentManager().findFragmentByTag(CustomReminderFragment.TAG);
    }

    /**
     * The repeat screen is looked up after settle(), since the click only posts its fragment
     * transaction.
     */
    private ExpandableListView openRepeatScreen(CustomReminderFragment custom) {
        custom.getView().findViewById(R.id.custom_reminders_repeat).performClick();
        ReminderScreens.settle();
        RepeatFragment repeat = (RepeatFragment) custom.getChildFragmentManager().findFragmentByTag(RepeatFragment.TAG);
        return repeat.getView().findViewById(R.id.listview_repeat_reminders);
    }

    /** Presses the action bar's right button: Done on the repeat screen, Save on the reminder. */
    private void pressActionBarButton() {
        mReminders.getActivity().findViewById(R.id.text_actionbar_save).performClick();
        ReminderScreens.settle();
    }

    @After
    public void tearDown() {
        ReminderClock.restore();
    }

    @Test
    public void weeklyReminderFiresOnItsDaysAtItsTime() throws InterruptedException {
        ExpandableListView list = openReminders();
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        CustomReminderFragment custom = customScreen();
        ((EditText) custom.getView().findViewById(R.id.custom_reminders_description)).setText("Take vitamin D");
        custom.getView().findViewById(R.id.custom_reminders_time).performClick();
        ReminderScreens.settle();
        ReminderScreens.pickTime(8, 15);
        ExpandableListView days = openRepeatScreen(custom);
        // Firing on Saturday and then next on Monday requires these groups to include Saturday and
        // to leave out Sunday.
        for (int day : new int[]{1, 2, 3, 4, 6}) {
            ReminderScreens.toggleGroup(days, day);
        }
        // This press is Done on the repeat screen; the reminder is only saved by the next press.
        pressActionBarButton();
        // Saved on a Saturday; the clocks go forward on the Sunday after.
        LocalDate saturday = mMonday.plusDays(5);
        // Local time is set 3 s before 8:15 on Saturday, in a zone whose clocks jump from 2:00 to
        // 3:00 on Sunday.
        ReminderClock.setNow(saturday.atTime(8, 14, 57), saturday.plusDays(1));
        pressActionBarButton();

        assertEquals(ReminderClock.at(saturday.atTime(8, 15)), ReminderClock.scheduled().get(0).getTriggerAtMs());
        ReminderClock.fireNext();
        Notification notification = ReminderClock.notifications().get(0);
        assertEquals("reminders", notification.getChannelId());
        assertEquals("Take vitamin D", ReminderClock.text(notification));
        // at() builds the expected time through Calendar in the same default zone, so Monday 8:15
        // already includes the lost hour and the reminder keeps its local time.
        assertEquals(ReminderClock.at(saturday.plusDays(2).atTime(8, 15)), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void monthlyReminderOnThe31stFiresOnTheLastDayOfEachMonth() throws InterruptedException {
        ExpandableListView list = openReminders();
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        CustomReminderFragment custom = customScreen();
        ((EditText) custom.getView().findViewById(R.id.custom_reminders_description)).setText("Order test strips");
        ExpandableListView days = openRepeatScreen(custom);
        // All seven day switches are flipped before the monthly group is switched on.
        for (int day = 0; day < 7; day++) {
            ReminderScreens.toggleGroup(days, day);
        }
        ReminderScreens.toggleGroup(days, MONTH_GROUP);
        ReminderScreens.clickChild(days, MONTH_GROUP, 0);
        // Index 30 of the day picker is the 31st, which is what the month-end expectations need.
        ReminderScreens.pickNumber(30);
        pressActionBarButton();
        // Saved on the last day of a month, just before the reminder's time (7:00 unless set).
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // The nearer month end is used: when today is the 10th, the end of last month; when it is
        // the 20th, the end of this month. This keeps it within about 16 days of now, so the
        // millisecond offset that setNow casts to int stays well inside its range of about 24.8
        // days.
        LocalDate monthEnd = (today.getDayOfMonth() <= 15 ? today.minusMonths(1) : today)
                .with(TemporalAdjusters.lastDayOfMonth());
        ReminderClock.setNow(monthEnd.atTime(6, 59, 57));
        pressActionBarButton();

        assertEquals(ReminderClock.at(monthEnd.atTime(7, 0)), ReminderClock.scheduled().get(0).getTriggerAtMs());
        ReminderClock.fireNext();
        assertEquals("Order test strips", ReminderClock.text(ReminderClock.notifications().get(0)));
        // Taking the last day after adding a month moves from a short month to the end of the
        // next; for example, February 28 gives March 28, and then March 31.
        assertEquals(ReminderClock.at(monthEnd.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).atTime(7, 0)),
                ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void deletingAReminderCancelsItsAlarm() {
        ExpandableListView list = openReminders();
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        ((EditText) customScreen().getView().findViewById(R.id.custom_reminders_description)).setText("Walk");
        // With only a text set, saving arms a single alarm, at the default time.
        pressActionBarButton();
        assertEquals(1, ReminderClock.scheduled().size());

        // The list is fetched again from the reminder screen's current view before tapping the
        // row, which now holds the saved reminder.
        list = mReminders.getView().findViewById(R.id.listview_time_based_reminder);
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        customScreen().getView().findViewById(R.id.custom_reminders_delete).performClick();
        ReminderScreens.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ReminderScreens.settle();

        assertTrue(ReminderClock.scheduled().isEmpty());
        // Deleting removes the stored reminder as well as cancelling its alarm.
        assertTrue(ProfileSettings.instance.getNotifications().isEmpty());
    }
}
