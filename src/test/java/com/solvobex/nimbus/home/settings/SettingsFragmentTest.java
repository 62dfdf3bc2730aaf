package com.solvobex.nimbus.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.NimbusNavigationView;
import com.solvobex.nimbus.home.settings.reminders.BaseReminderFragment;
import com.solvobex.nimbus.home.settings.wallpaper.WallpaperActivity;
import com.solvobex.nimbus.timeline.TimelineFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Settings (drawer "Settings"): the wallpaper picker with its result, the reminder screens and the
 * landing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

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

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static HomeActivity openSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((NimbusNavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.item_drawer_settings, 0);
        settle();
        return home;
    }

    @Test
    public void settingsOpenTheWallpaperPickerTheRemindersAndSetTheLandingScreen() {
        HomeActivity home = openSettings();
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        home.findViewById(R.id.text_settings_wallpaper).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WallpaperActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(WallpaperActivity.REQUEST_SET_WALLPAPER, picker.requestCode);
        // the picker's result has Home reload the wallpaper that was set
        Drawable before = home.getCurrentWallpaper();
        ProfileSettings.instance.setWallpaper(3, Uri.parse(WallpaperActivity.RESOURCE_URI_PREFIX + "com.solvobex.nimbus/drawable/bg2"));
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertNotNull(home.getCurrentWallpaper());
        assertNotSame(before, home.getCurrentWallpaper());

        home.findViewById(R.id.text_settings_reminders).performClick();
        settle();
        assertNotNull(settings.getChildFragmentManager().findFragmentByTag(BaseReminderFragment.TAG));
        settings.getChildFragmentManager().popBackStackImmediate();
        settle();

        home.findViewById(R.id.layout_settings_home_screen).performClick();
        assertEquals(1, ProfileSettings.instance.getHomeScreen());
        assertEquals(home.getString(R.string.timeline), ((TextView) home.findViewById(R.id.text_settings_home_screen_value)).getText().toString());
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        assertTrue(next.getSupportFragmentManager().findFragmentByTag(HomeActivity.DrawerItem.TIMELINE.getTag()) instanceof TimelineFragment);
    }
}
