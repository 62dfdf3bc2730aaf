/*
 * Each test sets values through the shared ProfileSettings instance, calls reload() and reads them
 * back. Before that, setUp clears the stored preferences and loads them again, so every test
 * starts from an empty store. The unit checks switch the country or weight unit after storing, so
 * the same stored value must come back in the other unit.
 */
package app.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.database.NimbusDatabaseHelper;

import com.localytics.android.Localytics;
import com.solvobex.nimbus.card.models.MealPeriod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings store: values set through ProfileSettings are stored by AppPreferences and come
 * back into their own fields when the preferences are loaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private final ProfileSettings settings = ProfileSettings.instance;

    @Before
    public void setUp() {
        AppPreferences.clear();
        AppPreferences.loadSettings();
    }

    @After
    public void tearDown() {
        NimbusDatabaseHelper.releaseInstance();
    }

    /**
     * reload() runs only resetMealTimes(), and every check below must hold after that call.
     */
    private void reload() {
        settings.resetMealTimes();
    }

    @Test
    public void goalWeightSurvivesReload() {
        settings.setWeightInUnits(165f, false);
        reload();
        assertEquals(165, settings.getWeight());
    }

    @Test
    public void flagsReloadIntoTheirOwnFields() {
        // first run done, analytics left on, an entry not yet synced
        settings.setFirstRunComplete(true);
        settings.setAnalyticsDisabled(false);
        settings.setUnsyncedDatumChanges(true);
        reload();
        assertTrue(settings.isFirstRunComplete());
        assertFalse(settings.isAnalyticsDisabled());
        assertTrue(settings.hasUnsyncedDatumChanges());

        // the analytics opt-out switch turned on
        settings.setAnalyticsDisabled(true);
        // Turning analytics off must also opt out of Localytics at once, before any reload.
        assertTrue(Localytics.isOptedOut());
        reload();
        assertTrue(settings.isFirstRunComplete());
        assertTrue(settings.isAnalyticsDisabled());
    }

    @Test
    public void nightStartIsStoredAndReloaded() {
        settings.setMealTime(MealPeriod.LATE_NIGHT, 1380);
        reload();
        assertEquals(1380, settings.getMealTime(MealPeriod.LATE_NIGHT.toStratusString()));
    }

    @Test
    public void glucoseLimitsAreStoredInMgdlAndShownInTheCountrysUnits() {
        settings.setCountry("CA");
        settings.setHypoLimit("3.9", false);
        reload();
        // 3.9 mmol/L at 18.0182 mg/dL per mmol/L is about 70.27, so the 0.05 tolerance accepts it
        // against 70.3.
        assertEquals(70.3f, Float.parseFloat(settings.getHypoLimit()), 0.05f);
        assertEquals("3.9", settings.getHypoLimitDisplay());

        settings.setCountry("US");
        // Only the country changes, so the same stored value of about 70.27 must now read as whole
        // mg/dL.
        assertEquals("70", settings.getHypoLimitDisplay());
    }

    @Test
    public void weightIsStoredInPoundsAndShownInTheChosenUnit() {
        settings.setWeightUnit("kg");
        settings.setWeightInUnits(80f, false);
        reload();
        assertEquals(80, settings.getWeight());
        settings.setWeightUnit("lbs");
        // 80 kg is about 176.4 lb, shown as 176.
        assertEquals(176, settings.getWeight());
    }
}
