/*
 * Runs the real database on Robolectric in three ways. One glucose, insulin, carbs and weight
 * entry is saved, and each is read back by id through its list. Three saved carbs entries set the
 * per-hour and per-day chart maxima. A database cut back to the version-4 schema is upgraded on
 * its next open. Each test loads the settings first, and the helper singleton is released after
 * each test so the next one opens it anew.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The data layer: the real database made by NimbusDatabaseHelper, one entry of each type saved
 * as the entry screens save it and read back as the card screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class NimbusDatabaseHelperTest {

    @After
    public void tearDown() {
        NimbusDatabaseHelper.releaseInstance();
    }

    @Test
    public void savesAndReadsBackOneEntryOfEachType() {
        AppPreferences.loadSettings();
        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();
        assertEquals("nimbus.db", helper.getDatabaseName());
        // Version 6 is the schema the upgrade test below also expects to reach.
        assertEquals(6, helper.getReadableDatabase().getVersion());

        long time = 1_700_000_000_000L;
        String zone = TimeZone.getDefault().getID();
        // The true passed last is what isFasting() must return below.
        Glucose glucose = new Glucose(123f, time, zone, MealPeriod.PRE_LUNCH, "before lunch", null, true);
        glucose.saveNewAndSyncChanges();
        Insulin insulin = new Insulin(4.5f, InsulinType.LONG, time, zone, MealPeriod.PRE_DINNER, "basal");
        insulin.saveNewAndSyncChanges();
        Carbs carbs = new Carbs(60f, time, zone, Meal.LUNCH, "sandwich");
        carbs.saveNewAndSyncChanges();
        Weight weight = new Weight(180f, time, zone, "morning");
        weight.saveNewAndSyncChanges();

        // Each entry is fetched by the id it got when saved, through a list created just for the
        // lookup.
        Glucose storedGlucose = GlucoseList.newInstance().getGlucoseById(glucose.getID());
        assertEquals(123f, storedGlucose.getValue(), 0.001f);
        assertEquals(MealPeriod.PRE_LUNCH, storedGlucose.getMealTag());
        assertTrue(storedGlucose.isFasting());
        // The guid must survive the round trip as well as the id.
        assertEquals(glucose.getGuid(), storedGlucose.getGuid());
        assertEquals(time, storedGlucose.getTimestamp());
        // a new entry waits for its upload
        assertTrue(storedGlucose.isModified());
        assertFalse(storedGlucose.isAdded());
        assertFalse(storedGlucose.isDeleted());

        Insulin storedInsulin = InsulinList.newInstance().getInsulinById(insulin.getID());
        assertEquals(4.5f, storedInsulin.getValue(), 0.001f);
        assertEquals(InsulinType.LONG, storedInsulin.getInsulinType());
        assertEquals(insulin.getGuid(), storedInsulin.getGuid());

        Carbs storedCarbs = CarbsList.newInstance().getCarbById(carbs.getID());
        assertEquals(60f, storedCarbs.getValue(), 0.001f);
        assertEquals(Meal.LUNCH, storedCarbs.getMeal());
        assertEquals("sandwich", storedCarbs.getNote());

        Weight storedWeight = WeightList.newInstance().getWeightById(weight.getID());
        assertEquals(180f, storedWeight.getValue(), 0.001f);
        // The stored day number must equal the one computed from the same timestamp.
        assertEquals(Weight.calculateDaysSinceRefDate(time), storedWeight.getDaysSinceRefDate());
    }

    @Test
    public void carbsChartMaximaFollowTheLargestHourAndDay() {
        AppPreferences.loadSettings();
        Calendar tenAm = Calendar.getInstance();
        // Calendar.set keeps the current milliseconds. Even so, the first two entries are one
        // minute apart within the 10 o'clock hour, and the third falls at 15:00.
        tenAm.set(2023, Calendar.NOVEMBER, 14, 10, 0, 0);
        long time = tenAm.getTimeInMillis();
        String zone = TimeZone.getDefault().getID();
        new Carbs(45.5f, time, zone, Meal.LUNCH, "").saveNewAndSyncChanges();
        new Carbs(30f, time + 60_000L, zone, Meal.LUNCH, "").saveNewAndSyncChanges();
        new Carbs(40f, time + 5 * 3_600_000L, zone, Meal.DINNER, "").saveNewAndSyncChanges();

        // The maxima are read from ProfileSettings only after this recalculation.
        Carbs.forceUpdateGlobalMinMax(false);
        // the largest hour holds 75.5 g and the day 115.5 g; the charts keep whole grams
        assertEquals(75, ProfileSettings.instance.getCarbsMaxPerHour(), 0.001);
        assertEquals(115, ProfileSettings.instance.getCarbsMaxPerDay(), 0.001);
    }

    @Test
    public void aVersion4DatabaseTakesEveryLaterUpgradeStep() {
        AppPreferences.loadSettings();
        SQLiteDatabase db = NimbusDatabaseHelper.getInstance().getWritableDatabase();
        // the schema of version 4: no connected partners and no day index yet
        db.execSQL("DROP TABLE connectedpartner");
        // Each dated table loses its index before its column, since SQLite refuses to drop a
        // column that an index still uses.
        for (String table : new String[]{"glucose", "insulin", "carbs", "weight", "sharedglucose"}) {
            db.execSQL("DROP INDEX IF EXISTS " + table + "_days_since_ref_idx");
            db.execSQL("ALTER TABLE " + table + " DROP COLUMN days_since_ref");
        }
        // Marking version 4 and then releasing the helper makes the next getInstance() open the
        // file as an old database, so the steps from 4 to 6 run.
        db.setVersion(4);
        NimbusDatabaseHelper.releaseInstance();

        long time = 1_700_000_000_000L;
        Glucose glucose = new Glucose(123f, time, TimeZone.getDefault().getID(), MealPeriod.PRE_LUNCH, "", null, false);
        // Saving is the first use after the release, so it goes through the upgraded schema.
        glucose.saveNewAndSyncChanges();
        assertEquals(6, NimbusDatabaseHelper.getInstance().getReadableDatabase().getVersion());
        Glucose stored = GlucoseList.newInstance().getGlucoseById(glucose.getID());
        // A reading saved after the upgrade must get its day number like any other.
        assertEquals(Glucose.calculateDaysSinceRefDate(time), stored.getDaysSinceRefDate());
    }
}
