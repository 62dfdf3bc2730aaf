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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.profile.settings.ProfileSettings;

@RunWith(RobolectricTestRunner.class)
public class CustomReminderFragmentTest {

    private static final int ADD_OR_FIRST_CUSTOM_ROW = 5;
    private static final int MONTH_GROUP = 8;

    private BaseReminderFragment mReminders;

    /** Opens the reminder screens on Monday 2 March 2026, 6:00, in the given zone. */
    private ExpandableListView openReminders(String zone) {
        ReminderClock.setNow(zone, 2026, 3, 2, 6, 0);
        ProfileSettings.instance.resetNotifications();
        mReminders = ReminderScreens.open();
        return mReminders.getView().findViewById(R.id.listview_time_based_reminder);
    }

    private CustomReminderFragment customScreen() {
        return (CustomReminderFragment) mReminders.getChildFragmentManager().findFragmentByTag(CustomReminderFragment.TAG);
    }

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

    @Test
    public void weeklyReminderFiresOnItsDaysAtItsTime() {
        ExpandableListView list = openReminders("America/New_York");
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        CustomReminderFragment custom = customScreen();
        ((EditText) custom.getView().findViewById(R.id.custom_reminders_description)).setText("Take vitamin D");
        custom.getView().findViewById(R.id.custom_reminders_time).performClick();
        ReminderScreens.settle();
        ReminderScreens.pickTime(8, 15);
        ExpandableListView days = openRepeatScreen(custom);
        for (int day : new int[]{1, 3, 4, 5, 6}) {
            ReminderScreens.toggleGroup(days, day);
        }
        pressActionBarButton();
        pressActionBarButton();

        assertEquals(ReminderClock.at(2026, 3, 2, 8, 15), ReminderClock.scheduled().get(0).getTriggerAtMs());
        ReminderClock.fireNext();
        Notification notification = ReminderClock.notifications().get(0);
        assertEquals("reminders", notification.getChannelId());
        assertEquals("Take vitamin D", ReminderClock.text(notification));
        assertEquals(ReminderClock.at(2026, 3, 4, 8, 15), ReminderClock.scheduled().get(0).getTriggerAtMs());
        // Daylight saving time starts on Sunday 8 March; the reminder keeps its time of day.
        ReminderClock.fireNext();
        assertEquals(ReminderClock.at(2026, 3, 9, 8, 15), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void monthlyReminderOnThe31stFallsOnTheLastDayOfShorterMonths() {
        ExpandableListView list = openReminders("UTC");
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        CustomReminderFragment custom = customScreen();
        ((EditText) custom.getView().findViewById(R.id.custom_reminders_description)).setText("Order test strips");
        ExpandableListView days = openRepeatScreen(custom);
        for (int day = 0; day < 7; day++) {
            ReminderScreens.toggleGroup(days, day);
        }
        ReminderScreens.toggleGroup(days, MONTH_GROUP);
        ReminderScreens.clickChild(days, MONTH_GROUP, 0);
        ReminderScreens.pickNumber(30);
        pressActionBarButton();
        pressActionBarButton();

        assertEquals(ReminderClock.at(2026, 3, 31, 7, 0), ReminderClock.scheduled().get(0).getTriggerAtMs());
        ReminderClock.fireNext();
        assertEquals("Order test strips", ReminderClock.text(ReminderClock.notifications().get(0)));
        assertEquals(ReminderClock.at(2026, 4, 30, 7, 0), ReminderClock.scheduled().get(0).getTriggerAtMs());
    }

    @Test
    public void deletingAReminderCancelsItsAlarm() {
        ExpandableListView list = openReminders("UTC");
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        ((EditText) customScreen().getView().findViewById(R.id.custom_reminders_description)).setText("Walk");
        pressActionBarButton();
        assertEquals(1, ReminderClock.scheduled().size());

        list = mReminders.getView().findViewById(R.id.listview_time_based_reminder);
        ReminderScreens.clickGroup(list, ADD_OR_FIRST_CUSTOM_ROW);
        customScreen().getView().findViewById(R.id.custom_reminders_delete).performClick();
        ReminderScreens.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ReminderScreens.settle();

        assertTrue(ReminderClock.scheduled().isEmpty());
        assertTrue(ProfileSettings.instance.getNotifications().isEmpty());
    }
}
