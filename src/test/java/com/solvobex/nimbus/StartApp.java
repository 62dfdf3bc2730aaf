package com.solvobex.nimbus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;

import com.solvobex.ambtsdk.lib.StandInMeter;

import com.solvobex.nimbus.firstrun.FirstRunActivityTest;
import com.solvobex.nimbus.host.StratusServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app as Android would under its host, Robolectric. It starts the manifest's
 * launcher activity with the real Application, shows its first screen, saves a PNG of the window
 * under target/ and prints the texts it shows; then the same after the first-run setup, when it
 * goes straight home. Not a test of its own (the name keeps it out of
 * the plain test run):
 *
 *   mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The stand-ins of outside services and devices the app talks to are brought up here, before
     * the app starts (see stubs/host).
     */
    private void startStandIns() {
        StratusServer.start();
        // The app can only look up this care provider once StratusServer is running.
        StratusServer.addCareProvider("CLINIC01", "clinic", "Lakeside Clinic", "Diabetes care",
                "lakeside.example", "555-0100", "care@lakeside.example");
        // Granted up front so no permission request stands between the start and the first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        StandInMeter meter = StandInMeter.install("DA1234567", "246810");
        // One reading, 3600000 ms = one hour old.
        meter.addReading(1, System.currentTimeMillis() - 3600000L, 112, 1);
    }

    // the settings store lives as long as the process: each start begins on a fresh install
    @Before
    public void freshInstall() {
        AppPreferences.resetAll();
    }

    @After
    public void releaseDatabases() {
        // Everything started for one run is stopped, and both database singletons are released, so
        // the next start reuses nothing.
        StratusServer.stop();
        StandInMeter.reset();
        NimbusDatabaseHelper.releaseInstance();
        ModulesDatabaseHelper.releaseInstance();
    }

    /** A fresh install: the launcher shows the first-run Title. */
    @Test
    public void start() throws Exception {
        startStandIns();
        show(FirstRunActivityTest.launch(), "start");
    }

    /** After the first-run setup has been gone through, the launcher goes straight home. */
    @Test
    public void startAfterSetup() throws Exception {
        startStandIns();
        FirstRunActivityTest.runSetup();
        Intent home = shadowOf(FirstRunActivityTest.launch()).getNextStartedActivity();
        // Robolectric records the launcher's intent but does not start the activity, so it is
        // built here from that intent.
        Activity activity = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        // One second of main-looper time lets posted start-up work finish before the window is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(activity, "start-after-setup");
    }

    private static void show(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        File png = new File("target", name + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // createBitmap throws on a width or height of 0, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; the quality 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Started " + activity.getClass().getName() + ", window saved to " + png.getAbsolutePath());
        for (String text : texts(window, new ArrayList<>())) {
            System.out.println("  " + text);
        }
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println("  " + text);
            }
        }
    }

    private static List<String> texts(View view, List<String> found) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Only non-empty texts are kept. They are collected depth first, in view-tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
