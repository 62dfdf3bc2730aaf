/*
 * Tests the dashboard inside HomeActivity against the real entry and module databases, with
 * Robolectric's main looper drained by hand. setUp sets US glucose limits (hypo 70, hyper 180,
 * target 80 to 130). It also empties the glucose, insulin, carbs and weight tables and the
 * dashboard module table, then sets load_default_modules. Each test saves its own entries, calls
 * dashboard() to build the activity, clicks through views and reads back views, fragments or
 * stored entries. idle() follows each click because the resulting fragment changes and view
 * updates are posted to the main looper and only run when it is drained.
 */
package com.solvobex.nimbus.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solvobex.nimbus.authentication.AndroidHost.fullSync;
import static com.solvobex.nimbus.authentication.AndroidHost.performRequestedSync;
import static com.solvobex.nimbus.authentication.AndroidHost.requestedSync;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.j256.ormlite.table.TableUtils;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.AndroidHost;
import com.solvobex.nimbus.authentication.ShadowSyncHost;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;
import com.solvobex.nimbus.host.StratusServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimeZone;

/**
 * The dashboard as HomeActivity shows it: its modules from the modules database, percent in
 * target, recent entries, and adding a reading through its "+" and the card picker.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /**
     * One hour in milliseconds, used to date entries back from now.
     */
    private static final long HOUR = 3_600_000L;

    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        AppPreferences.loadSettings();
        ProfileSettings.instance.setCountry("US");
        // These limits put a 50 reading below target and a 100 reading inside the 80 to 130
        // target, which the percent-in-target check relies on.
        ProfileSettings.instance.setHypoLimit("70", false);
        ProfileSettings.instance.setHyperLimit("180", false);
        ProfileSettings.instance.setTargetLow("80", false);
        ProfileSettings.instance.setTargetHigh("130", false);
        ProfileSettings.instance.setHomeScreen(0);
        // as at the start of the app's process
        HomeActivity.mCurrentMenuItem = HomeActivity.DrawerItem.DASHBOARD;
        // Clearing the tables by class means each test sees only the entries it saves itself.
        // Entries live in NimbusDatabaseHelper's database, while the module layout lives in
        // ModulesDatabaseHelper's.
        for (Class<?> type : new Class<?>[]{Glucose.class, Insulin.class, Carbs.class, Weight.class}) {
            TableUtils.clearTable(NimbusDatabaseHelper.getInstance().getConnectionSource(), type);
        }
        TableUtils.clearTable(ModulesDatabaseHelper.getInstance().getConnectionSource(), DashboardModule.class);
        AppPreferences.setBooleanPref("load_default_modules", true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a pre-lunch glucose reading dated age milliseconds before now, in the default time
     * zone. For example, glucose(50f, 3 * HOUR) is a reading of 50 taken three hours ago.
     */
    private static void glucose(float mgdl, long age) {
        new Glucose(mgdl, System.currentTimeMillis() - age, TimeZone.getDefault().getID(),
                MealPeriod.PRE_LUNCH, "", null, false).saveNewAndSyncChanges();
    }

    /**
     * Builds a new HomeActivity and takes it through its full start. It drains the looper so the
     * landing fragment is attached, then fails the test unless the dashboard is found by its tag.
     */
    private DashboardFragment dashboard() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        DashboardFragment dashboard = (DashboardFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DashboardFragment.CLASS_NAME);
        assertNotNull(dashboard);
        return dashboard;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsModulesPercentInTargetAndRecentEntries() {
        glucose(50f, 3 * HOUR);
        glucose(100f, 2 * HOUR);
        new Carbs(30f, System.currentTimeMillis() - HOUR, TimeZone.getDefault().getID(), Meal.LUNCH, "").saveNewAndSyncChanges();
        DashboardFragment dashboard = dashboard();

        assertEquals(1, modules(GlucoseAveragesModule.class));
        assertEquals(1, modules(PercentInTargetView.class));
        assertEquals(1, modules(RecentEntriesModule.class));
        // Two glucose readings were saved and the carbs entry is not counted. Only 100 lies within
        // 80 to 130, so 1 of 2 gives 50%.
        assertEquals("2 readings", text(R.id.total_readings_text));
        assertEquals("50%", text(R.id.target_percent_text));

        // The newest entry comes first; tapping it opens its card over the dashboard.
        View first = activity.findViewById(R.id.recent_item_1).findViewById(R.id.datum_history_cell);
        // The carbs entry is one hour old, newer than both glucose readings (two and three hours
        // old), so the first recent row carries it as its tag.
        assertTrue(first.getTag() instanceof Carbs);
        first.performClick();
        idle();
        // The tapped entry's card is a child of the dashboard, tagged with CardScrollFragment's
        // simple name.
        Fragment card = dashboard.getChildFragmentManager().findFragmentByTag(CardScrollFragment.class.getSimpleName());
        assertNotNull(card);
    }

    @Test
    public void dashboardPlusAddsReadingThroughCardPicker() {
        DashboardFragment dashboard = dashboard();
        activity.findViewById(R.id.add_datum_button).performClick();
        idle();
        FragmentManager children = dashboard.getChildFragmentManager();
        // The picker is taken to be the last child fragment of the dashboard, the one the plus
        // click just added.
        DialogFragment picker = (DialogFragment) children.getFragments().get(children.getFragments().size() - 1);
        picker.getDialog().findViewById(R.id.square_add_glucose).performClick();
        idle();

        Fragment editor = children.findFragmentByTag(TimestampedCard.CLASS_NAME);
        // A positive height shows the card editor was laid out, not merely added.
        assertTrue(editor.getView().getHeight() > 0);
        ((EditText) editor.getView().findViewById(R.id.text_card_edit_main_value)).setText("95");
        editor.getView().findViewById(R.id.row_card_edit_mealtag).performClick();
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Done with the meal-tag picker still open; the picker goes with the card
        editor.getView().findViewById(R.id.button_card_edit_done).performClick();
        idle();
        // Going to the timeline and back means the count below is read from the dashboard shown
        // again after the save.
        HomeScreens.pick(activity, R.id.item_drawer_timeline);
        HomeScreens.pick(activity, R.id.item_drawer_dashboard);

        // Exactly one non-deleted glucose entry with value 95 shows that pressing Done with the
        // meal-tag picker open saved the reading once.
        assertEquals(1, GlucoseList.newInstance().nonDeleted().getEntries().size());
        assertEquals(95f, GlucoseList.newInstance().nonDeleted().getEntries().get(0).getValue(), 0.01f);
        assertNull(children.findFragmentByTag(TimestampedCard.CLASS_NAME));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.CLASS_NAME));
        assertEquals("1 reading", text(R.id.total_readings_text));
    }

    @Test
    public void editingLayoutAndModuleChangesWhatTheDashboardShows() {
        // A carbs entry is the only entry saved, so unticking carbohydrates in the recent entries
        // module leaves that module with nothing to show.
        new Carbs(30f, System.currentTimeMillis() - HOUR, TimeZone.getDefault().getID(), Meal.LUNCH, "").saveNewAndSyncChanges();
        DashboardFragment dashboard = dashboard();

        activity.findViewById(R.id.edit_layout_button).performClick();
        idle();
        // Turns off percent in target in the layout editor first, then opens the recent entries
        // module's own editor and turns off carbohydrates there.
        uncheck(DashboardModulesFragment.DASHBOARD_MODULES_TAG, dashboard, R.string.percent_in_target_module_title);
        activity.findViewById(R.id.recent_entries_module_nav_button).performClick();
        idle();
        uncheck(ModuleEditFragment.MODULE_EDIT_TAG, dashboard, R.string.carbohydrates);

        assertEquals(0, modules(PercentInTargetView.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_entries_text).getVisibility());
    }

    @Test
    @Config(shadows = ShadowSyncHost.class)
    public void cloudButtonShowsSyncBubbleThatSyncsByHand() throws Exception {
        // The server is started inside this test and stopped in finally, so it is stopped even
        // when an assertion fails.
        StratusServer.start();
        try {
            Account account = AndroidHost.signIn("dash@example.com", "dashpass1");
            // Runs the sync that sign-in requested before the dashboard opens.
            performRequestedSync(account);
            dashboard();
            activity.findViewById(R.id.btnSync).performClick();
            idle();
            activity.findViewById(R.id.btnStatusSync).performClick();
            // The status-bubble tap must have requested a sync for the account that fullSync
            // accepts.
            assertTrue(fullSync(requestedSync(account)));
        } finally {
            StratusServer.stop();
        }
    }

    /** Unticks the labelled switch of an editor screen and leaves it with back. */
    private void uncheck(String tag, DashboardFragment dashboard, int label) {
        // The editor is found by its tag among the dashboard's child fragments, and its rows are
        // read from module_list_container.
        ViewGroup list = dashboard.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.module_list_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is read as a TextView for its label and unticked as a CheckBox, so the
            // label and the box belong to the same view. If no row matches, every row keeps its
            // state.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(activity.getString(label))) {
                ((CheckBox) list.getChildAt(i)).setChecked(false);
            }
        }
        // Back closes the editor, and the null check after idling proves it is gone from the
        // dashboard's children.
        activity.onBackPressed();
        idle();
        assertNull(dashboard.getChildFragmentManager().findFragmentByTag(tag));
    }

    /** Counts the module views of one kind in the dashboard's module section. */
    private int modules(Class<?> type) {
        ViewGroup section = activity.findViewById(R.id.module_section);
        int n = 0;
        // Only direct children of the section are checked, with isInstance, so the count is how
        // many modules of that class the section shows directly.
        for (int i = 0; i < section.getChildCount(); i++) {
            n += type.isInstance(section.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }
}
