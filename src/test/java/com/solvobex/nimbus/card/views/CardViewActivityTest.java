/*
 * Drives CardViewActivity through its own views, as a user would, and then checks both the rows
 * stored, read back through the list models, and the text shown on screen. Each test clears the
 * four entry tables and opens the activity with a card_type extra. The tests use 1 for glucose, 2
 * for insulin, 3 for carbs and 4 for weight, matching the list each one checks. After every click
 * the main looper is idled, because fragment changes and posted work only run there.
 */
package com.solvobex.nimbus.card.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.j256.ormlite.table.TableUtils;
import com.solvobex.nimbus.R;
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
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.shared.widgets.PagerContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/**
 * The entry jobs as CardViewActivity runs them: add through its "+", browse with the 30-day
 * summary, edit and delete from a card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardViewActivityTest {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Set by open and used by every helper that looks up views or fragments.
     */
    private CardViewActivity activity;

    @Before
    public void setUp() throws Exception {
        AppPreferences.loadSettings();
        // US profile with hypo and hyper limits of 70 and 180 mg/dL, against which the summary
        // counts below are made.
        ProfileSettings.instance.setCountry("US");
        ProfileSettings.instance.setHypoLimit("70", false);
        ProfileSettings.instance.setHyperLimit("180", false);
        // Tables are cleared so rows left by other tests do not show in pagers or summary counts.
        for (Class<?> type : new Class<?>[]{Glucose.class, Insulin.class, Carbs.class, Weight.class}) {
            TableUtils.clearTable(NimbusDatabaseHelper.getInstance().getConnectionSource(), type);
        }
    }

    private ActivityController<CardViewActivity> open(int cardType, Glucose selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardViewActivity.class)
                .putExtra("card_type", cardType);
        if (selected != null) {
            // card_datum names the reading whose page should open first.
            intent.putExtra("card_datum", selected);
        }
        ActivityController<CardViewActivity> controller = Robolectric.buildActivity(CardViewActivity.class, intent).setup();
        activity = controller.get();
        // Idling lets the activity's posted work finish before a test reads its views.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types a value into the open editor and taps Done, as the user does. */
    private void typeAndSave(Fragment editor, String value) {
        ((EditText) editor.getView().findViewById(R.id.text_card_edit_main_value)).setText(value);
        // The clock moves a second before Done, so saving happens at a later time than opening the
        // editor.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        editor.getView().findViewById(R.id.button_card_edit_done).performClick();
        idle();
    }

    private Fragment openAddCard() {
        // The "+" icon opens the editor fragment tagged TimestampedCard.CLASS_NAME.
        activity.findViewById(R.id.image_add_card_icon).performClick();
        idle();
        Fragment editor = fragment(TimestampedCard.CLASS_NAME);
        assertNotNull(editor);
        return editor;
    }

    /** Taps the middle of a view through the window, as the user does. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a view at (100, 200) sized 80 × 40 is tapped
        // at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        // Down and up are sent through the decor view 50 ms apart, so the view's touch handling
        // runs rather than only its click listener.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Glucose glucose(float mgdl, long age) {
        // Reading taken age ms before now with a PRE_LUNCH tag, stored through
        // saveNewAndSyncChanges.
        Glucose glucose = new Glucose(mgdl, System.currentTimeMillis() - age, TimeZone.getDefault().getID(),
                MealPeriod.PRE_LUNCH, "", null, false);
        glucose.saveNewAndSyncChanges();
        return glucose;
    }

    private ViewPager pager() {
        // The ViewPager sits inside a PagerContainer and is reached through it.
        return ((PagerContainer) activity.findViewById(R.id.pagercontainer_scrolling_card)).getViewPager();
    }

    private String detail(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addGlucoseRefusesOutOfRangeValueThenSavesReading() {
        open(1, null);
        Fragment editor = openAddCard();
        View done = editor.getView().findViewById(R.id.button_card_edit_done);

        // 5 mg/dL is refused: afterwards the Done button is not visible and no row is stored. The
        // same editor then takes the next value.
        typeAndSave(editor, "5");
        assertTrue(done.getVisibility() != View.VISIBLE);
        assertTrue(GlucoseList.newInstance().nonDeleted().getEntries().isEmpty());

        typeAndSave(editor, "120");
        List<Glucose> saved = GlucoseList.newInstance().nonDeleted().getEntries();
        assertEquals(1, saved.size());
        assertEquals(120f, saved.get(0).getValue(), 0.01f);
        // A newly saved entry carries the modified flag.
        assertTrue(saved.get(0).isModified());
        assertNull(fragment(TimestampedCard.CLASS_NAME));
        // The result intent carried the new reading back to the pager, which now shows it.
        assertEquals(saved.get(0).getTimestamp(), ScrollingCardViewFragment.consumePendingTimestamp());
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals("1 reading", detail(R.id.text_detail_view_right_title));
    }

    @Test
    public void addInsulinSavesDoseWithDefaultType() {
        // Insulin type index 1 is expected to give InsulinType.LONG, and saving must leave the
        // profile index unchanged.
        ProfileSettings.instance.setInsulinTypeIndex(1);
        open(2, null);
        typeAndSave(openAddCard(), "4.5");

        List<Insulin> saved = InsulinList.newInstance().nonDeleted().getEntries();
        assertEquals(1, saved.size());
        assertEquals(4.5f, saved.get(0).getValue(), 0.001f);
        assertEquals(InsulinType.LONG, saved.get(0).getInsulinType());
        assertEquals(1, ProfileSettings.instance.getInsulinTypeIndex());
    }

    @Test
    public void addCarbsSavesGramsAndMeal() {
        open(3, null);
        Fragment editor = openAddCard();
        // The meal label the editor shows by default is read before saving and must match the
        // stored meal.
        String meal = ((TextView) editor.getView().findViewById(R.id.text_card_edit_mealtag)).getText().toString();
        typeAndSave(editor, "45");

        List<Carbs> saved = CarbsList.newInstance().nonDeleted().getEntries();
        assertEquals(1, saved.size());
        assertEquals(45f, saved.get(0).getValue(), 0.001f);
        assertEquals(Meal.fromString(meal), saved.get(0).getMeal());
    }

    @Test
    public void addWeightSavesValueInProfileUnit() {
        open(4, null);
        typeAndSave(openAddCard(), "80");

        List<Weight> saved = WeightList.newInstance().nonDeleted().getEntries();
        assertEquals(1, saved.size());
        // Weight is compared through getDisplayValue, the value in the profile's unit.
        assertEquals(80f, saved.get(0).getDisplayValue(), 0.01f);
    }

    @Test
    public void browseGlucoseShowsPagerAndThirtyDaySummary() {
        // Readings of 50, 100 and 250 mg/dL, taken 3, 2 and 1 hours ago.
        glucose(50f, 3 * HOUR);
        glucose(100f, 2 * HOUR);
        glucose(250f, HOUR);
        open(1, null);

        assertEquals(3, pager().getAdapter().getCount());
        // The newest reading sits at the last page, index 2 of 3.
        assertEquals(2, pager().getCurrentItem());
        assertEquals("3 readings", detail(R.id.text_detail_view_right_title));
        // Average (50 + 100 + 250) / 3 = 133.33, shown as "133.3". Against 70 and 180, one reading
        // is below, one within and one above, hence three counts of "1".
        assertEquals("133.3", detail(R.id.text_detail_view_left_value));
        assertEquals("1", detail(R.id.text_detail_view_right_value_a));
        assertEquals("1", detail(R.id.text_detail_view_right_value_b));
        assertEquals("1", detail(R.id.text_detail_view_right_value_c));
    }

    @Test
    public void editGlucoseSavesValueAndMealTag() {
        Glucose reading = glucose(100f, HOUR);
        open(1, null);

        // Clicking the main value on the card opens the editor fragment tagged
        // TimestampCardEditFragment.FRAGMENT_TAG.
        activity.findViewById(R.id.row_card_scroll_main_value).performClick();
        idle();
        Fragment editor = fragment(TimestampCardEditFragment.FRAGMENT_TAG);
        assertNotNull(editor);
        ((EditText) editor.getView().findViewById(R.id.text_card_edit_main_value)).setText("150");
        // The meal tag row is tapped through the window, so the picker opens as it does for a
        // touch.
        tap(editor.getView().findViewById(R.id.row_card_edit_mealtag));
        // the picker opens under the card's rows, within the screen
        View frame = editor.getView().findViewById(R.id.content_frame_editable_card);
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        assertTrue(frame.getHeight() > 0 && at[1] + frame.getHeight() <= activity.getWindow().getDecorView().getHeight());
        NumberPicker picker = editor.getView().findViewById(R.id.numberpicker_mealtags);
        // NumberPicker.setValue does not call the change listener, so the listener is invoked by
        // hand with the PRE_LUNCH to POST_LUNCH ordinals.
        picker.setValue(MealPeriod.POST_LUNCH.ordinal());
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, MealPeriod.PRE_LUNCH.ordinal(), MealPeriod.POST_LUNCH.ordinal());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        editor.getView().findViewById(R.id.button_card_edit_done).performClick();
        idle();

        Glucose edited = GlucoseList.newInstance().getGlucoseById(reading.getID());
        assertEquals(150f, edited.getValue(), 0.01f);
        assertEquals(MealPeriod.POST_LUNCH, edited.getMealTag());
        assertTrue(edited.isModified());
        // The scroll card shows the edited value once the editor closes.
        assertEquals("150", ((EditText) activity.findViewById(R.id.text_card_scroll_main_value)).getText().toString());
    }

    @Test
    public void deleteGlucoseMarksItAndEmptiesPagerAndSummary() {
        Glucose reading = glucose(100f, HOUR);
        open(1, null);

        activity.findViewById(R.id.imagebutton_card_scroll_delete).performClick();
        // The delete button shows a confirmation dialog, and only its positive button deletes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Glucose deleted = GlucoseList.newInstance().getGlucoseById(reading.getID());
        // The row stays in the table, flagged as deleted and modified.
        assertTrue(deleted.isDeleted());
        assertTrue(deleted.isModified());
        // Deleted rows are left out of the pager and the summary, and the missing-data hint
        // appears.
        assertEquals(0, pager().getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.missing_data_hint_view).getVisibility());
        assertEquals("0 readings", detail(R.id.text_detail_view_right_title));
    }

    @Test
    public void openingTheOldestReadingShowsItsPage() {
        Glucose oldest = glucose(90f, 2 * HOUR);
        glucose(110f, HOUR);
        // Passing the older of two readings opens the pager on page 0 instead of the newest page.
        open(1, oldest);

        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void leavingCarbsAfterAnAddStoresTheCarbsChartMaximum() {
        ActivityController<CardViewActivity> controller = open(3, null);
        typeAndSave(openAddCard(), "45");

        // The carbs chart maximum is stored when the activity pauses while finishing; one entry of
        // 45 g gives a maximum of 45.0.
        activity.finish();
        controller.pause();
        assertEquals(45.0, ProfileSettings.instance.getCarbsMaxPerHour(), 0.001);
    }

    @Test
    public void fastingPickerReopensOnThePendingChoice() {
        glucose(100f, HOUR);
        open(1, null);
        // Tapping the insulin or fasting text opens the editor with its picker at 1. The listener
        // call from 1 to 0 leaves 0 as the pending choice.
        activity.findViewById(R.id.text_card_scroll_insulin_or_fasting).performClick();
        idle();
        View editor = fragment(TimestampCardEditFragment.FRAGMENT_TAG).getView();
        NumberPicker picker = editor.findViewById(R.id.numberpicker_insulin_or_fasting);
        assertEquals(1, picker.getValue());
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 0);

        // Focus moves to the note and back to the insulin type, which brings the picker back.
        editor.findViewById(R.id.text_card_edit_note).requestFocus();
        idle();
        editor.findViewById(R.id.text_card_edit_insulin_type).requestFocus();
        idle();
        picker = editor.findViewById(R.id.numberpicker_insulin_or_fasting);
        // The reopened picker shows the pending 0, not the stored 1.
        assertEquals(0, picker.getValue());
    }

    @Test
    public void noteWithApostropheIsShownAsTyped() {
        open(1, null);
        Fragment editor = openAddCard();
        ((EditText) editor.getView().findViewById(R.id.text_card_edit_note)).setText("it's late");
        typeAndSave(editor, "120");

        assertEquals("it's late", ((EditText) activity.findViewById(R.id.text_card_scroll_note)).getText().toString());
    }
}
