/*
 * Drives HomeActivity in landscape with the logbook as the home screen. Two readings are saved for
 * today, and the activity is started and polled until the logbook's list has rows. Today's
 * pre-breakfast cell is then checked for its text and colours. A tap on the 50 opens its card.
 * After that card is removed, a tap on yesterday's empty post-lunch cell opens an editor, and the
 * value saved there must land on yesterday's date.
 */
package app.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.j256.ormlite.table.TableUtils;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.glucose.GlucoseCardFragment;
import com.solvobex.nimbus.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The logbook as HomeActivity shows it in landscape: one row per day, readings in their meal
 * period's column coloured by range, a tap on a value opening its card and a tap on an empty cell
 * adding a reading there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LogbookFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppPreferences.loadSettings();
        // US selects mg/dL, so the cells are expected to read as whole numbers such as "120".
        ProfileSettings.instance.setCountry("US");
        ProfileSettings.instance.setHomeScreen(1);
        // Emptying the glucose table makes the final count of three hold only this test's two
        // readings and the added one.
        TableUtils.clearTable(NimbusDatabaseHelper.getInstance().getConnectionSource(), Glucose.class);
    }

    private static void glucose(float mgdl, int hour, MealPeriod tag) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, hour);
        today.set(Calendar.MINUTE, 0);
        // Math.min stops a reading from being dated after now, as would happen for an hour later
        // than the current one. Seconds and milliseconds stay those of the current time.
        new Glucose(mgdl, Math.min(today.getTimeInMillis(), System.currentTimeMillis()), TimeZone.getDefault().getID(),
                tag, "", null, false).saveNewAndSyncChanges();
    }

    /** Starts the home screen and waits until the logbook's loader has delivered its rows. */
    private LogbookFragment logbook() throws InterruptedException {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LogbookFragment logbook = (LogbookFragment) activity.getSupportFragmentManager().findFragmentByTag(LogbookFragment.TAG);
        assertNotNull(logbook);
        // The rows can arrive after the first idle, so the loop sleeps 50 ms and drains the main
        // looper up to 100 times, about 5 seconds, until the adapter has rows.
        for (int i = 0; i < 100 && logbook.getListAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return logbook;
    }

    @Test
    public void logbookShowsReadingsByDayAndPeriodAndOpensOrAddsCards() throws Exception {
        glucose(50f, 0, MealPeriod.PRE_BREAKFAST);
        glucose(120f, 0, MealPeriod.PRE_BREAKFAST);
        LogbookFragment logbook = logbook();
        ListView list = logbook.getListView();
        // A second row, yesterday's, is needed for the add step below.
        assertTrue(list.getAdapter().getCount() > 1);

        View today = list.getAdapter().getView(0, null, list);
        TextView cell = today.findViewById(R.id.pre_breakfast);
        // Both readings sit in one cell, one per line, with 120 above 50.
        assertEquals("120\n50", cell.getText().toString());
        Spanned spanned = (Spanned) cell.getText();
        ForegroundColorSpan[] colours = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        // The spans follow the lines: 120 lies within the user's limits and 50 below the hypo
        // limit.
        assertEquals(logbook.getResources().getColor(R.color.glucose_normal), colours[0].getForegroundColor());
        assertEquals(logbook.getResources().getColor(R.color.glucose_hypo), colours[1].getForegroundColor());

        // Each click comes a second after the last, well past DebouncedClickListener's 250 ms, so
        // a debounced handler would not drop it as a repeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Span 1 belongs to the second line, the 50, so its card must show 50.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[1].onClick(cell);
        shadowOf(Looper.getMainLooper()).idle();
        GlucoseCardFragment card = (GlucoseCardFragment) logbook.getChildFragmentManager().findFragmentByTag(GlucoseCardFragment.CLASS_NAME);
        assertEquals("50", ((TextView) card.getView().findViewById(R.id.text_card_scroll_main_value)).getText().toString());

        logbook.getChildFragmentManager().beginTransaction().remove(card).commitNow();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        View yesterday = list.getAdapter().getView(1, null, list);
        // Row 1 is yesterday, and its post-lunch cell holds no reading, so the click opens the
        // editor for a new one.
        yesterday.findViewById(R.id.post_lunch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View editor = logbook.getChildFragmentManager().findFragmentByTag(TimestampedCard.CLASS_NAME).getView();
        ((EditText) editor.findViewById(R.id.text_card_edit_main_value)).setText("100");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        editor.findViewById(R.id.button_card_edit_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The new reading is dated on the tapped row's day, yesterday.
        List<Glucose> readings = GlucoseList.newInstance().nonDeleted().getEntries();
        // The two saved readings plus the one just added.
        assertEquals(3, readings.size());
        // The test expects the added reading first in the list.
        Glucose added = readings.get(0);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(added.getTimestamp());
        Calendar yesterdayDate = Calendar.getInstance();
        yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(100f, added.getValue(), 0.01f);
        assertEquals(yesterdayDate.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }
}
