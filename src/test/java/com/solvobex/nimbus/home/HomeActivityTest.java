package com.solvobex.nimbus.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.connectedpartners.ConnectedPartnersFragment;
import com.solvobex.nimbus.dashboard.DashboardFragment;
import com.solvobex.nimbus.home.about.AboutFragment;
import com.solvobex.nimbus.home.help.HelpFragment;
import com.solvobex.nimbus.home.meter.MeterFragment;
import com.solvobex.nimbus.home.profile.ProfileFragment;
import com.solvobex.nimbus.home.settings.SettingsFragment;
import com.solvobex.nimbus.sharing.StratusRequiredFragment;
import com.solvobex.nimbus.timeline.TimelineFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The home shell: its toolbar, drawer and the screen each drawer item opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    // the settings store is process-wide: each test starts from a profile just set up in the US
    @Before
    public void setUpProfile() {
        AppPreferences.resetAll();
        ProfileSettings.instance.setCountry("US");
    }

    @After
    public void releaseDatabases() {
        NimbusDatabaseHelper.releaseInstance();
        ModulesDatabaseHelper.releaseInstance();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** Picks a drawer item as a tap on it does, and returns the screen shown for it. */
    static Fragment open(HomeActivity home, int itemId, HomeActivity.DrawerItem item) {
        NimbusNavigationView navigation = home.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().performIdentifierAction(itemId, 0));
        settle();
        assertEquals(item, HomeActivity.mCurrentMenuItem);
        return home.getSupportFragmentManager().findFragmentByTag(item.getTag());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        HomeActivity home = startHome();
        assertTrue(home.getSupportActionBar() != null && home.getSupportActionBar().isShowing());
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
}
