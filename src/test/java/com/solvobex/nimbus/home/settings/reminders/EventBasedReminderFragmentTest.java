/*
 * Robolectric tests that walk the event-based reminder list the way a user does and check which
 * alarms get armed. setUp clears the stored reminder settings, opens the reminder screens and
 * keeps the list view of the event-based tab. Each test flips a row's switch or leaves it off,
 * taps the row, picks a delay in the number dialog, and then inspects the alarms and notifications
 * that ReminderClock reads.
 */
package com.solvobex.nimbus.home.settings.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderClock;
import com.solvobex.nimbus.notifications.ReminderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.profile.settings.ProfileSettings;

@RunWith(RobolectricTestRunner.class)
public class EventBasedReminderFragmentTest {

    /**
     * Adapter positions of the post-hypo and no-reading rows; they must follow the adapter's row
     * order, or the tests work the wrong reminder.
     */
    private static final int POST_HYPO_ROW = 1;
    private static final int NO_BG_ROW = 4;

    private ListView mList;

    @Before
    public void setUp() {
        ProfileSettings.instance.resetNotifications();
        // The tab is found by type among the reminder screen's child fragments; if none matches,
        // mList stays null and every row() call fails.
        for (Fragment tab : ReminderScreens.open().getChildFragmentManager().getFragments()) {
            if (tab instanceof EventBasedReminderFragment) {
                mList = tab.getView().findViewById(R.id.listview_event_based_reminder);
            }
        }
    }

    /**
     * Passing null as the view to reuse makes the adapter build the row afresh on each call, so a
     * row reflects the current settings.
     */
    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    /** Logs a low glucose reading taken at the given time. */
    private static void lowReadingAt(long time) {
        // The reading is committed to the database, where the reminder code looks for the last low
        // reading when the delay is picked.
        new Glucose(50f, time, "UTC", MealPeriod.NO_TAG, "", "", false).commitToDatabase();
    }

    @Test
    public void postHypoReminderFiresOnceAtTheChosenDelayAfterTheLowReading() throws InterruptedException {
        ((SwitchCompat) row(POST_HYPO_ROW).findViewById(R.id.view_switch)).setChecked(true);
        row(POST_HYPO_ROW).performClick();
        ReminderScreens.settle();
        // The reading is 20 minutes minus 3 seconds old, so an alarm 20 minutes after it falls 3 s
        // from now. With now T, the reading is T − 1,197,000 ms and the trigger is T + 3,000,
        // which fireNext waits for.
        long lowReadingTime = System.currentTimeMillis() - 20 * 60000 + 3000;
        lowReadingAt(lowReadingTime);
        // Index 3 has to stand for the 20-minute delay that the trigger assertion below expects.
        ReminderScreens.pickNumber(3);

        assertEquals(1, ReminderClock.scheduled().size());
        assertEquals(lowReadingTime + 20 * 60000, ReminderClock.scheduled().get(0).getTriggerAtMs());

        ReminderClock.fireNext();

        assertEquals("Time to test your glucose again after your low reading.",
                ReminderClock.text(ReminderClock.notifications().get(0)));
        // No alarm is left after firing, so this reminder does not re-arm itself.
        assertTrue(ReminderClock.scheduled().isEmpty());
    }

    @Test
    public void delayChosenWhileSwitchedOffArmsNoAlarm() {
        // A recent low reading exists, so an alarm would be due here if the switch were on.
        lowReadingAt(System.currentTimeMillis());
        row(NO_BG_ROW).performClick();
        ReminderScreens.settle();
        ReminderScreens.pickNumber(0);

        assertTrue(ReminderClock.scheduled().isEmpty());
        // The choice is still stored: picker index 0 is saved as 1 minute for the no-reading type.
        assertEquals(1, ReminderManager.getInstance().getTypeMinutes(NotificationType.NO_BG_READING));
    }
}
