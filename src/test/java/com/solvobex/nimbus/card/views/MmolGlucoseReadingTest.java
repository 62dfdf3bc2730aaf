/*
 * Checks glucose handling for a CA profile whose limits and target band are entered in mmol/L. The
 * first test stores two meter readings directly in mg/dL and adds a third through the editor. It
 * then checks conversion, the 30-day summary and the GlucoseUnits range, colour and format
 * helpers. The second test checks how setting target high, in mmol/L or raw mg/dL, moves the
 * timeline's target ceiling. The figures follow from 18.0182 mg/dL per mmol/L.
 */
package com.solvobex.nimbus.card.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.j256.ormlite.table.TableUtils;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.util.GlucoseUnits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/**
 * Glucose in a mmol/L country (CA): typed and shown in mmol/L, stored in mg/dL, and counted and
 * coloured against the user's limits.
 */
@RunWith(RobolectricTestRunner.class)
public class MmolGlucoseReadingTest {

    private CardViewActivity activity;

    @Before
    public void setUp() throws Exception {
        AppPreferences.loadSettings();
        // Only the glucose table is cleared, since this class stores no other entries.
        ProfileSettings.instance.setCountry("CA");
        ProfileSettings.instance.setHypoLimit("3.9", false);
        ProfileSettings.instance.setHyperLimit("10", false);
        ProfileSettings.instance.setTargetLow("4.4", false);
        ProfileSettings.instance.setTargetHigh("7.2", false);
        TableUtils.clearTable(NimbusDatabaseHelper.getInstance().getConnectionSource(), Glucose.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String detail(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A meter reading, stored as given in mg/dL. */
    private static void meterReading(float mgdl) {
        // The reading is dated an hour ago, so a reading added now sorts after it. The value is
        // stored as given, with no unit conversion.
        new Glucose(mgdl, System.currentTimeMillis() - 3_600_000L, TimeZone.getDefault().getID(), MealPeriod.PRE_LUNCH,
                "", "SN1", String.valueOf(mgdl), "false", 100, false, null, false).saveNewAndSyncChanges();
    }

    @Test
    public void readingTypedInMmolIsStoredInMgdlAndCountedAgainstTheLimits() {
        assertEquals("mmol/L", GlucoseUnits.getUnitLabel());
        // 3.9 mmol/L is kept as 3.9 × 18.0182 ≈ 70.3 mg/dL and shown back as "3.9".
        assertEquals(70.3f, GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimit()).floatValue(), 0.05f);
        assertEquals("3.9", ProfileSettings.instance.getHypoLimitDisplay());
        // 50 mg/dL lies below the hypo limit of 70.3, and 250 lies above the hyper limit of 10 ×
        // 18.0182 ≈ 180.2.
        meterReading(50f);
        meterReading(250f);

        activity = Robolectric.buildActivity(CardViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CardViewActivity.class).putExtra("card_type", 1)).setup().get();
        idle();
        activity.findViewById(R.id.image_add_card_icon).performClick();
        idle();
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(TimestampedCard.CLASS_NAME);
        ((EditText) editor.getView().findViewById(R.id.text_card_edit_main_value)).setText("5.5");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        editor.getView().findViewById(R.id.button_card_edit_done).performClick();
        idle();

        List<Glucose> saved = GlucoseList.newInstance().nonDeleted().getEntries();
        assertEquals(3, saved.size());
        // The last entry is taken as the typed one because its time is now, after the two readings
        // from an hour ago.
        Glucose typed = GlucoseList.newInstance().getGlucoseById(saved.get(saved.size() - 1).getID());
        // 5.5 mmol/L is stored as 5.5 × 18.0182 ≈ 99.1 mg/dL.
        assertEquals(99.1f, typed.getValue(), 0.05f);
        assertEquals("5.5", typed.getGlucoseDisplayValue());

        // 30-day summary: average of 2.8, 13.9 and 5.5 mmol/L; one hypo, one normal, one hyper
        assertEquals("3 readings", detail(R.id.text_detail_view_right_title));
        // 50 and 250 mg/dL are about 2.78 and 13.88 mmol/L, so (2.78 + 13.88 + 5.5) / 3 ≈ 7.38 is
        // shown as "7.4".
        assertEquals("7.4", detail(R.id.text_detail_view_left_value));
        assertEquals("1", detail(R.id.text_detail_view_right_value_a));
        assertEquals("1", detail(R.id.text_detail_view_right_value_b));
        assertEquals("1", detail(R.id.text_detail_view_right_value_c));

        // the dashboard's target band and the logbook's and recent entries' colours
        assertTrue(GlucoseUnits.isInTargetRange(typed.getValue()));
        assertTrue(GlucoseUnits.isBelowHypoThreshold(50f));
        assertTrue(GlucoseUnits.isAboveHighThreshold(250f));
        assertEquals(R.color.glucose_normal, GlucoseUnits.getGlucoseColor(typed.getValue()));
        assertEquals(R.color.glucose_hyper, GlucoseUnits.getGlucoseColor(250f));
        assertEquals("5.5 mmol/L", GlucoseUnits.formatWithUnit(typed.getValue()));
    }

    @Test
    public void targetHighAboveTheTimelineCeilingRaisesIt() {
        // With target high at 7.2 the ceiling starts below 17. Setting 18 mmol/L raises it to
        // exactly 18.
        assertTrue(ProfileSettings.instance.getTargetCeiling() < 17);
        ProfileSettings.instance.setTargetHigh("18", false);
        assertEquals(18.0, ProfileSettings.instance.getTargetCeiling(), 0.01);
        // from the server, in mg/dL
        ProfileSettings.instance.setTargetHighRaw("400", false);
        // A raw 400 mg/dL is converted to 400 / 18.0182 ≈ 22.2 mmol/L before becoming the ceiling.
        assertEquals(400 / 18.0182, ProfileSettings.instance.getTargetCeiling(), 0.01);
    }
}
