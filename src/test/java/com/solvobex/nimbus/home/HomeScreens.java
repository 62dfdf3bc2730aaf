package com.solvobex.nimbus.home;

import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Test helper: as a rule, starts each test from a profile just set up in the US (the settings
 * store is process-wide) and releases the databases after it; starts Home and picks its drawer
 * items as a tap does.
 */
public final class HomeScreens extends ExternalResource {

    @Override
    protected void before() {
        // Reset first, then set the country, so the reset can't undo it.
        AppPreferences.resetAll();
        ProfileSettings.instance.setCountry("US");
    }

    @Override
    protected void after() {
        // Released after every test, so the next test doesn't reuse a helper tied to the last
        // test's application.
        NimbusDatabaseHelper.releaseInstance();
        ModulesDatabaseHelper.releaseInstance();
    }

    public static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** Picks a drawer item and returns whether the menu handled it. */
    public static boolean pick(HomeActivity home, int itemId) {
        // Menu.performIdentifierAction returns false when no item has this id or nothing handled
        // it; openDrawerItem ignores the result.
        boolean handled = ((NimbusNavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        settle();
        return handled;
    }

    public static HomeActivity openDrawerItem(int itemId) {
        HomeActivity home = startHome();
        pick(home, itemId);
        return home;
    }
}
