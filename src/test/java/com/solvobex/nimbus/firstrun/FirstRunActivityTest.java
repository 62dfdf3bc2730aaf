/*
 * Tests the first-run setup by launching whatever activity the manifest names as launcher, then
 * clicking through the country, gender, birth year, weight and height screens and checking what
 * gets saved. Each step is a click followed by settle, which advances the main looper by one
 * second so screen changes and delayed posts finish before the next step looks at views. runSetup
 * is public and stops at the point where the tutorial is started. Every test begins with
 * preferences reset and ends by releasing both database helpers.
 */
package com.solvobex.nimbus.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * The start and the first-run setup, from the manifest's launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    // the settings store and the database helpers are process-wide: each test starts from a fresh
    // install
    @Before
    public void freshInstall() {
        // With all settings cleared, launch finds no finished first run and shows the title
        // screen.
        AppPreferences.resetAll();
    }

    @After
    public void releaseDatabases() {
        // Releasing both helpers drops their open instances, so the next test opens its databases
        // anew.
        NimbusDatabaseHelper.releaseInstance();
        ModulesDatabaseHelper.releaseInstance();
    }

    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is read from the package's launch intent rather than named in the
        // test, so the test follows the manifest. The same intent is then passed to the activity
        // it starts.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // Idling for one second of looper time, rather than only the tasks already due, also runs
        // work posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when the view has a click listener, so the assert catches
        // a click that did nothing.
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    /**
     * Opens a picker by clicking the given row, accepts its preselected value with the positive
     * button, and settles. The setup test shows what these defaults come to, for example 1990 for
     * birth year.
     */
    private static void pickDefault(Activity activity, int id) {
        click(activity, id);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Walks the setup through to the tutorial, picking Canada, Male and the pickers' defaults. */
    public static Activity runSetup() throws Exception {
        // the answers are saved on a background task: run it in step with the screens
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = launch();
        click(activity, R.id.button_first_run_continue);
        RecyclerView countries = activity.findViewById(R.id.layout_countries_available);
        View canada = countries.getChildAt(1);
        // The check on the country name guards index 1 before the test clicks it.
        assertEquals("Canada", ((TextView) canada.findViewById(R.id.text_selection_name)).getText().toString());
        canada.performClick();
        click(activity, R.id.button_country_continue);
        activity.findViewById(R.id.layout_gender_male).performClick();
        click(activity, R.id.button_gender_continue);
        pickDefault(activity, R.id.layout_birth_year_entered);
        click(activity, R.id.button_birth_year_continue);
        pickDefault(activity, R.id.layout_weight_entered);
        click(activity, R.id.button_weight_continue);
        pickDefault(activity, R.id.layout_height_ft_entered);
        click(activity, R.id.button_height_continue);
        return activity;
    }

    @Test
    public void freshInstallShowsTitle() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof FirstRunActivity);
        assertTrue(activity.findViewById(R.id.button_first_run_continue).isShown());
        assertNotNull(((FirstRunActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame_first_run));
    }

    @Test
    public void setupStoresTheAnswersAndOneWeightThenTheNextStartGoesHome() throws Exception {
        Activity activity = runSetup();
        // The last setup step starts the tutorial with isFirstRun set to true.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("isFirstRun", false));

        // read back from the preferences file
        AppPreferences.loadSettings();
        ProfileSettings profile = ProfileSettings.instance;
        // Canada with the pickers' defaults yields CA, weight in pounds, height in inches at 68,
        // and a single stored weight of 180.
        assertEquals("CA", profile.getCountryCode());
        assertEquals("Male", profile.getGender());
        assertEquals("1990", profile.getBirthYear());
        assertTrue(profile.isWeightInLbs());
        assertTrue(profile.isHeightInches());
        assertEquals(68f, profile.getHeight(), 0.01f);
        assertTrue(profile.isFirstRunComplete());
        assertEquals(1, WeightList.newInstance().nonDeletedMostRecent(-1).size());
        assertEquals(180f, WeightList.newInstance().nonDeletedMostRecent(-1).get(0).getValue(), 0.01f);

        // Once setup is complete, a second launch finishes the launcher at once and starts
        // HomeActivity.
        Activity second = launch();
        assertTrue(second.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWeightScreenKeepsTheChosenUnitWhenComingBackToIt() throws Exception {
        Activity activity = launch();
        click(activity, R.id.button_first_run_continue);
        ((RecyclerView) activity.findViewById(R.id.layout_countries_available)).getChildAt(0).performClick();
        click(activity, R.id.button_country_continue);
        activity.findViewById(R.id.layout_gender_female).performClick();
        click(activity, R.id.button_gender_continue);
        pickDefault(activity, R.id.layout_birth_year_entered);
        click(activity, R.id.button_birth_year_continue);
        // The unit switch is tapped before the weight is picked, so the default weight is chosen
        // in kilograms.
        click(activity, R.id.txtSwitchWeightUnits);
        pickDefault(activity, R.id.layout_weight_entered);
        click(activity, R.id.button_weight_continue);
        // Going back from height to weight must still show kilograms, the offer to switch to
        // pounds, and the picked value 80.
        click(activity, R.id.button_height_previous);
        assertEquals(activity.getString(R.string.kg), ((TextView) activity.findViewById(R.id.txtWeightUnits)).getText().toString());
        assertEquals(activity.getString(R.string.measure_in_pounds), ((TextView) activity.findViewById(R.id.txtSwitchWeightUnits)).getText().toString());
        assertEquals("80", ((TextView) activity.findViewById(R.id.txtWeight)).getText().toString());
    }
}
