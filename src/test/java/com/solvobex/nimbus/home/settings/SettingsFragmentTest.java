/*
 * Walks the Settings screen through three jobs in one test: the wallpaper row starts
 * WallpaperActivity for a result, and delivering that result makes Home reload its wallpaper; the
 * reminders row opens a reminder fragment as a child of SettingsFragment; the home-screen row
 * switches the landing screen to the timeline, which a freshly started Home then shows. The
 * wallpaper is stored in ProfileSettings before the result is delivered, because the result
 * carries no data.
 */
package com.solvobex.nimbus.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;
import static com.solvobex.nimbus.home.HomeScreens.openDrawerItem;
import static com.solvobex.nimbus.home.HomeScreens.startHome;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.TextView;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;
import com.solvobex.nimbus.home.settings.reminders.BaseReminderFragment;
import com.solvobex.nimbus.home.settings.wallpaper.WallpaperActivity;
import com.solvobex.nimbus.timeline.TimelineFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Settings (drawer "Settings"): the wallpaper picker with its result, the reminder screens and the
 * landing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public final HomeScreens homeScreens = new HomeScreens();

    @Test
    public void settingsOpenTheWallpaperPickerTheRemindersAndSetTheLandingScreen() {
        HomeActivity home = openDrawerItem(R.id.item_drawer_settings);
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        home.findViewById(R.id.text_settings_wallpaper).performClick();
        // The picker is started for a result, so it is read from the shadow's queue of for-result
        // intents along with its request code.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WallpaperActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(WallpaperActivity.REQUEST_SET_WALLPAPER, picker.requestCode);
        // the picker's result has Home reload the wallpaper that was set
        Drawable before = home.getCurrentWallpaper();
        ProfileSettings.instance.setWallpaper(3, Uri.parse(WallpaperActivity.RESOURCE_URI_PREFIX + "com.solvobex.nimbus/drawable/bg2"));
        // receiveResult finds the pending request by its intent and delivers RESULT_OK with null
        // data to Home.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertNotNull(home.getCurrentWallpaper());
        // A different Drawable object shows Home loaded the wallpaper again rather than keeping
        // the old one.
        assertNotSame(before, home.getCurrentWallpaper());

        home.findViewById(R.id.text_settings_reminders).performClick();
        settle();
        assertNotNull(settings.getChildFragmentManager().findFragmentByTag(BaseReminderFragment.TAG));
        // Pops the reminder fragment so the home-screen row of Settings is in front for the next
        // click.
        settings.getChildFragmentManager().popBackStackImmediate();
        settle();

        home.findViewById(R.id.layout_settings_home_screen).performClick();
        // One click sets the landing screen to 1, which the value text shows as the timeline.
        assertEquals(1, ProfileSettings.instance.getHomeScreen());
        assertEquals(home.getString(R.string.timeline), ((TextView) home.findViewById(R.id.text_settings_home_screen_value)).getText().toString());
        // A new Home reads the stored setting at start and lands on the timeline fragment.
        HomeActivity next = startHome();
        assertTrue(next.getSupportFragmentManager().findFragmentByTag(HomeActivity.DrawerItem.TIMELINE.getTag()) instanceof TimelineFragment);
    }
}
