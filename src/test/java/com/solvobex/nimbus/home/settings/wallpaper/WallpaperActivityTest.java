/*
 * Tests of the wallpaper picker: choosing a built-in or a gallery image, confirming with Set, and
 * checking what the profile stores. start builds the activity and lets posted work run. set
 * presses Set, then checks that no fragment is left on the back stack and that the result is
 * RESULT_OK. The built-in test then opens HomeActivity and expects it to have a current wallpaper.
 * The custom test answers the gallery request and expects a preview fragment before Set.
 */
package com.solvobex.nimbus.home.settings.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;
import com.solvobex.nimbus.shared.widgets.CheckableImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The wallpaper picker: a built-in or a custom image, previewed, then Set stores it and Home
 * shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    @Rule
    public final HomeScreens homeScreens = new HomeScreens();

    /**
     * settle() runs what the activity posted while starting, so the image views are ready to be
     * clicked.
     */
    private static WallpaperActivity start() {
        WallpaperActivity picker = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        settle();
        return picker;
    }

    private static void set(WallpaperActivity picker) {
        // Set must be visible before it is pressed; performClick alone would click a hidden view
        // too.
        assertTrue(picker.findViewById(R.id.btnSet).isShown());
        picker.findViewById(R.id.btnSet).performClick();
        settle();
        // An empty back stack shows that any preview fragment was closed by Set.
        assertEquals(0, picker.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void aBuiltInWallpaperIsSetAndHomeShowsIt() {
        WallpaperActivity picker = start();
        // bgImage2 starts out checked, so choosing bgImage4 changes the selection.
        assertTrue(((CheckableImageView) picker.findViewById(R.id.bgImage2)).isChecked());
        picker.findViewById(R.id.bgImage4).performClick();
        settle();
        set(picker);
        // Choosing bgImage4 stores wallpaper id 3 and a URI whose path ends in "/bg2".
        assertEquals(3, ProfileSettings.instance.getWallpaperId());
        assertTrue(ProfileSettings.instance.getWallpaperUri().getPath().endsWith("/bg2"));
        assertTrue(((CheckableImageView) picker.findViewById(R.id.bgImage4)).isChecked());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(home.getCurrentWallpaper());
    }

    @Test
    public void aCustomImageFromTheGalleryIsSet() {
        // Image read permission is granted up front; in this test, tapping bgImage1 then leads to
        // a gallery pick request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        WallpaperActivity picker = start();
        picker.findViewById(R.id.bgImage1).performClick();
        settle();
        // The request to start the gallery is only recorded by the shadow, so the test reads it
        // and answers it itself.
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());

        // The picked image is given as a resource URI of a drawable packaged with the app.
        Uri image = Uri.parse(WallpaperActivity.RESOURCE_URI_PREFIX + "com.solvobex.nimbus/drawable/bg5");
        // Delivering the result as the gallery would makes the activity open the custom preview
        // that the next line looks for by class name.
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
        settle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag(CustomWallpaperPreviewFragment.class.getName()));
        set(picker);
        // Id 0 marks a custom wallpaper; its URI is both the custom URI and the one in use.
        assertEquals(0, ProfileSettings.instance.getWallpaperId());
        assertEquals(image, ProfileSettings.instance.getCustomWallpaperUri());
        assertEquals(image, ProfileSettings.instance.getWallpaperUri());
    }
}
