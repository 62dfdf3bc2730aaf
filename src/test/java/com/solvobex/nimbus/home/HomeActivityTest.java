/*
 * Tests the home shell through the HomeScreens rule, which resets the profile to the US before
 * each test and releases the databases after it. Some tests start Home, pick drawer items through
 * the navigation menu and check which fragment is shown for each. Others send a sign-out message,
 * check that the exact-alarm prompt stays away, or downgrade the database to version 5 so Home
 * must wait for its upgrade.
 */
package com.solvobex.nimbus.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;
import static com.solvobex.nimbus.home.HomeScreens.pick;
import static com.solvobex.nimbus.home.HomeScreens.startHome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.firstrun.FirstRunActivity;
import com.solvobex.nimbus.dashboard.DashboardFragment;
import com.solvobex.nimbus.home.about.AboutFragment;
import com.solvobex.nimbus.home.help.HelpFragment;
import com.solvobex.nimbus.home.meter.MeterFragment;
import com.solvobex.nimbus.home.profile.ProfileFragment;
import com.solvobex.nimbus.home.settings.SettingsFragment;
import com.solvobex.nimbus.sharing.StratusRequiredFragment;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.timeline.TimelineFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The home shell: its toolbar, drawer and the screen each drawer item opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * As a JUnit rule, HomeScreens runs its before and after steps around every test in this
     * class.
     */
    @Rule
    public final HomeScreens homeScreens = new HomeScreens();

    /** Picks a drawer item as a tap on it does, and returns the screen shown for it. */
    static Fragment open(HomeActivity home, int itemId, HomeActivity.DrawerItem item) {
        // The test fails if the menu did not handle the id. The static mCurrentMenuItem is then
        // checked so the returned fragment is known to belong to that item.
        assertTrue(pick(home, itemId));
        assertEquals(item, HomeActivity.mCurrentMenuItem);
        return home.getSupportFragmentManager().findFragmentByTag(item.getTag());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        HomeActivity home = startHome();
        assertTrue(home.getSupportActionBar() != null && home.getSupportActionBar().isShowing());
        // With the home screen setting left as the rule reset it, Home lands on the dashboard.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.DrawerItem.DASHBOARD.getTag()) instanceof DashboardFragment);

        assertTrue(open(home, R.id.item_drawer_timeline, HomeActivity.DrawerItem.TIMELINE) instanceof TimelineFragment);
        assertTrue(open(home, R.id.item_drawer_meter, HomeActivity.DrawerItem.METER) instanceof MeterFragment);
        assertTrue(open(home, R.id.item_drawer_profile, HomeActivity.DrawerItem.PROFILE) instanceof ProfileFragment);
        assertTrue(open(home, R.id.item_drawer_settings, HomeActivity.DrawerItem.SETTINGS) instanceof SettingsFragment);
        assertTrue(open(home, R.id.item_drawer_help, HomeActivity.DrawerItem.HELP) instanceof HelpFragment);
        assertTrue(open(home, R.id.item_drawer_about, HomeActivity.DrawerItem.ABOUT) instanceof AboutFragment);
        // without an account the account-only screens ask for one
        assertTrue(open(home, R.id.item_drawer_sharing, HomeActivity.DrawerItem.SHARING) instanceof StratusRequiredFragment);
        assertTrue(open(home, R.id.item_drawer_inbox, HomeActivity.DrawerItem.INBOX) instanceof StratusRequiredFragment);
        assertTrue(open(home, R.id.item_drawer_connected_partners, HomeActivity.DrawerItem.CONNECTED_PARTNERS) instanceof StratusRequiredFragment);
        assertTrue(open(home, R.id.item_drawer_dashboard, HomeActivity.DrawerItem.DASHBOARD) instanceof DashboardFragment);
    }

    @Test
    public void theLandingScreenFollowsTheHomeScreenSetting() {
        // The setting is changed before startHome, so Home starts on the timeline rather than the
        // dashboard.
        ProfileSettings.instance.setHomeScreen(1);
        HomeActivity home = startHome();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.DrawerItem.TIMELINE.getTag()) instanceof TimelineFragment);
    }

    @Test
    public void signingOutHandsOffToFirstRunWhichWipesTheUsersData() throws Exception {
        // A saved weight gives the data wipe something to remove.
        new Weight(180f, System.currentTimeMillis(), TimeZone.getDefault().getID(), "").saveNewAndSyncChanges();
        HomeActivity home = startHome();
        // Sending UserSigningOut with null must make Home finish and start FirstRunActivity with
        // wipe_data set.
        SyncMessage.UserSigningOut.send(null);
        settle();
        assertTrue(home.isFinishing());
        Intent handOff = shadowOf(home).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), handOff.getComponent().getClassName());
        assertTrue(handOff.getBooleanExtra("wipe_data", false));

        // The hand-off intent is passed unchanged, so FirstRunActivity starts with wipe_data set.
        // The weight count of zero below shows the wipe ran.
        FirstRunActivity firstRun = Robolectric.buildActivity(FirstRunActivity.class, handOff).setup().get();
        settle();
        assertTrue(firstRun.findViewById(R.id.button_first_run_continue).isShown());
        assertEquals(0, WeightList.newInstance().nonDeletedMostRecent(-1).size());
    }

    @Test
    public void exactAlarmsAreAskedForOnlyWithActiveReminders() {
        // With exact alarms reported as not allowed, any prompt for them would be shown on start.
        // The loop checks that no shown dialog carries that prompt's message.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // an entry not yet synced is no reason to ask
        new Weight(180f, System.currentTimeMillis(), TimeZone.getDefault().getID(), "").saveNewAndSyncChanges();
        startHome();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.grant_exact_alarms),
                    shadowOf((AlertDialog) dialog).getMessage().toString());
        }
    }

    @Test
    public void homeWaitsForTheDatabaseUpgrade() {
        // a database of version 5, whose entry tables lack days_since_ref
        SQLiteDatabase db = NimbusDatabaseHelper.getInstance().getWritableDatabase();
        // Each table's index on days_since_ref is dropped before the column itself, since SQLite
        // will not drop a column that an index still uses.
        for (String table : new String[]{"insulin", "glucose", "carbs", "weight", "sharedglucose"}) {
            db.execSQL("DROP INDEX IF EXISTS `" + table + "_days_since_ref_idx`");
            db.execSQL("ALTER TABLE `" + table + "` DROP COLUMN days_since_ref");
        }
        // Setting version 5 and releasing the helper means the next getInstance opens the file
        // afresh and has to upgrade it.
        db.setVersion(5);
        NimbusDatabaseHelper.releaseInstance();
        // the upgrade's background fill waits until the test lets it run
        List<Runnable> background = new ArrayList<>();
        // Async tasks are queued in background instead of being run, so Home starts while the
        // upgrade is still in progress.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        HomeActivity home = startHome();
        assertTrue(NimbusDatabaseHelper.isUpgrading());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(DatabaseUpgradingFragment.class.getName()).isVisible());
        assertFalse(home.getSupportActionBar().isShowing());

        // An index loop reads size() on each pass, so tasks queued by a running task are also run.
        // A for-each over the growing list would throw ConcurrentModificationException.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
        }
        settle();
        // With the queued work done and the looper settled, the upgrade flag, the waiting fragment
        // and the hidden action bar must all be back to normal.
        assertFalse(NimbusDatabaseHelper.isUpgrading());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(DatabaseUpgradingFragment.class.getName()));
        assertTrue(home.getSupportActionBar().isShowing());
    }
}
