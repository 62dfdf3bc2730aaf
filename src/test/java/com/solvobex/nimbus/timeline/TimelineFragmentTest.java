/*
 * Tests the timeline of HomeActivity with native graphics, so the charts really draw to pixels.
 * setUp empties the four entry tables and stores a fixed set of entries at given hours of today.
 * open starts HomeActivity, sends SyncComplete and waits for the current page, and loadedPage does
 * the same wait after every change of period or page. screen draws the window into a bitmap, and
 * pixel maps a chart value to window coordinates, so assertColor can check the colour found at a
 * value. tap and share each advance the shadow clock before clicking and then read the intent they
 * started.
 */
package com.solvobex.nimbus.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.NimbusDatabaseHelper;
import app.dialog.CardPickerDialog;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import chart.series.Transformer;

import com.j256.ormlite.table.TableUtils;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.CardViewActivity;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;
import com.solvobex.nimbus.kronos.KronosSyncManager;
import com.solvobex.nimbus.timeline.charts.NimbusChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The timeline as HomeActivity lands on it: each page draws the four charts of its day, week or
 * month from the entries in the database (the PNGs are left under /tmp), paging back and jumping
 * to now, a tap on a point or bar opens that entry's card, and the share button sends the CSV and
 * HTML reports of the entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineFragmentTest {

    /**
     * Set by open, or by tests that build HomeActivity themselves. normal and weight are kept for
     * their value and timestamp, and midnight is the start of today in the default time zone.
     */
    private HomeActivity activity;
    private Glucose normal;
    private Weight weight;
    private long midnight;

    @Before
    public void setUp() throws Exception {
        AppPreferences.loadSettings();
        ProfileSettings.instance.setHomeScreen(1);
        ProfileSettings.instance.setCountry("US");
        for (Class<?> type : new Class<?>[]{Glucose.class, Insulin.class, Carbs.class, Weight.class}) {
            TableUtils.clearTable(NimbusDatabaseHelper.getInstance().getConnectionSource(), type);
        }
        // Midnight is computed in the default calendar, so at(hour) falls on local hours of today.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        midnight = day.getTimeInMillis();
        String tz = TimeZone.getDefault().getID();
        normal = new Glucose(110f, at(8), tz, MealPeriod.PRE_BREAKFAST, "before a \"big\" run, fine", null, false);
        normal.saveNewAndSyncChanges();
        // 250 and 45 are the readings that must draw in the hyper and hypo colours respectively.
        new Glucose(250f, at(12), tz, MealPeriod.PRE_LUNCH, "", null, false).saveNewAndSyncChanges();
        new Glucose(45f, at(18), tz, MealPeriod.PRE_DINNER, "", null, false).saveNewAndSyncChanges();
        // The entry constructors take the time zone before the tag and the note last.
        new Insulin(4f, InsulinType.RAPID, at(8), tz, MealPeriod.PRE_BREAKFAST, "").saveNewAndSyncChanges();
        new Insulin(3f, InsulinType.LONG, at(22), tz, MealPeriod.LATE_NIGHT, "").saveNewAndSyncChanges();
        new Carbs(12f, at(8), tz, Meal.BREAKFAST, "").saveNewAndSyncChanges();
        new Carbs(6f, at(18), tz, Meal.DINNER, "").saveNewAndSyncChanges();
        weight = new Weight(80f, at(7), tz, "");
        weight.saveNewAndSyncChanges();
    }

    private long at(int hour) {
        // Example: at(8) is midnight + 28,800,000 ms.
        return midnight + hour * 3_600_000L;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lands on the timeline after a sync and waits until the current page has drawn its entries. */
    private TimelinePageFragment open() throws InterruptedException {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The entries came in with a sync, whose end makes the timeline take their ranges and reload.
        SyncMessage.SyncComplete.send(null);
        // After the page has loaded, the loop that follows empties the queue of started
        // activities, so that tap and share later read their own intent first.
        TimelinePageFragment page = loadedPage();
        // Landing asks for the app's permissions first.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return page;
    }

    private TimelinePageFragment loadedPage() throws InterruptedException {
        idle();
        ViewPager pager = activity.findViewById(R.id.pager_scrolling_timeline);
        TimelinePageFragment page = ((TimelineFragment.TimelinePagerAdapter) pager.getAdapter()).currentPage();
        // Polls at most 500 times, 10 ms apart (about 5 seconds), until the progress view is GONE;
        // the assertion that follows fails if it never is.
        for (int i = 0; i < 500 && page.getView().findViewById(R.id.loadingProgressView).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, page.getView().findViewById(R.id.loadingProgressView).getVisibility());
        return page;
    }

    private Bitmap screen(String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        // Each call writes /tmp/timeline-<name>.png, for example timeline-day.png.
        try (FileOutputStream out = new FileOutputStream(new File("/tmp", "timeline-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The charts are checked as they draw: the floating Now button lies over the last columns
        // of the weight chart.
        View pager = activity.findViewById(R.id.pager_scrolling_timeline);
        int[] location = new int[2];
        pager.getLocationInWindow(location);
        // The offset places the current page where it sits in the window, and the pager's scroll
        // is subtracted because the pager draws all its pages side by side. Drawing the pager
        // again over the window image leaves only the charts' own pixels under the Now button.
        canvas.translate(location[0] - pager.getScrollX(), location[1]);
        pager.draw(canvas);
        return bitmap;
    }

    /** Where a chart value shows in the window. */
    private static PointF pixel(NimbusChartView chart, double x, double y) {
        PointF point = new PointF();
        // The transformer comes from the chart's first area and goes back to its pool after one
        // use.
        Transformer transformer = Transformer.create(chart.getAreas().get(0));
        transformer.transform(x, y, point);
        Transformer.recycle(transformer);
        int[] location = new int[2];
        chart.getLocationInWindow(location);
        // Adding the chart's location turns chart coordinates into window coordinates, the same
        // frame as the bitmap from screen.
        point.offset(location[0], location[1]);
        return point;
    }

    private int color(int res) {
        return activity.getResources().getColor(res);
    }

    private void assertColor(Bitmap screen, int res, PointF at) {
        // Comparing hex strings makes a failed colour check readable.
        assertEquals(Integer.toHexString(color(res)), Integer.toHexString(screen.getPixel(Math.round(at.x), Math.round(at.y))));
    }

    private void assertCharts(TimelinePageFragment page, Bitmap screen, double glucoseX, double insulinX, double carbsX, double weightX) {
        NimbusChartView bg = page.getView().findViewById(R.id.bg_chart);
        // The y values aim inside the shapes. 2 is half of the 4-unit rapid bar, 6 is half of the
        // 12 g breakfast bar, and the glucose and weight checks use their own plotted values.
        assertColor(screen, R.color.glucose_normal, pixel(bg, glucoseX, normal.getTimelineValue()));
        NimbusChartView insulin = page.getView().findViewById(R.id.insulin_chart);
        assertColor(screen, R.color.insulin_rapid, pixel(insulin, insulinX, 2));
        NimbusChartView carbs = page.getView().findViewById(R.id.carb_chart);
        assertColor(screen, R.color.carbs_breakfast, pixel(carbs, carbsX, 6));
        NimbusChartView weightChart = page.getView().findViewById(R.id.weight_chart);
        assertColor(screen, R.color.weight_spark_line, pixel(weightChart, weightX, weight.getDisplayValue()));
    }

    @Test
    public void timelineDrawsTheEntriesOfDayWeekAndMonth() throws Exception {
        Calendar today = Calendar.getInstance();
        // A Monday-first index: DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday (2)
        // gives (2 + 5) % 7 = 0 and Sunday (1) gives 6.
        int weekday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The same morning entries on the Sunday before this week, the last column of last week's page.
        long sunday = at(8) - (weekday + 1) * 86_400_000L;
        String tz = TimeZone.getDefault().getID();
        new Glucose(110f, sunday, tz, MealPeriod.PRE_BREAKFAST, "", null, false).saveNewAndSyncChanges();
        new Insulin(4f, InsulinType.RAPID, sunday, tz, MealPeriod.PRE_BREAKFAST, "").saveNewAndSyncChanges();
        new Carbs(12f, sunday, tz, Meal.BREAKFAST, "").saveNewAndSyncChanges();
        new Weight(80f, sunday, tz, "").saveNewAndSyncChanges();
        TimelinePageFragment page = open();
        Bitmap day = screen("day");
        // On the day page, x is the hour: 8 for the morning entries and 7 for the weight.
        assertCharts(page, day, 8, 8, 8, 7);
        NimbusChartView bg = page.getView().findViewById(R.id.bg_chart);
        assertColor(day, R.color.glucose_hyper, pixel(bg, 12, 250));
        // Every reading after the first draws its own unnamed highlight segment, the last one too.
        assertColor(day, R.color.glucose_hypo, pixel(bg, 15, (250 + 45) / 2.0));

        ((Spinner) activity.findViewById(R.id.spinner_time_period)).setSelection(1);
        // Selection 1 of the period spinner is the week; each change reloads the page, so the wait
        // is repeated.
        page = loadedPage();
        Bitmap week = screen("week");
        // On the week page, x is the weekday index of today's column.
        assertCharts(page, week, weekday, weekday, weekday, weekday);
        // The long-acting dose of the same day stands on the rapid one: 4 + 3 units.
        assertColor(week, R.color.insulin_long, pixel(page.getView().findViewById(R.id.insulin_chart), weekday, 6));

        // Zero-based, so the 1st of the month is column 0.
        int dayOfMonth = today.get(Calendar.DAY_OF_MONTH) - 1;
        ((Spinner) activity.findViewById(R.id.spinner_time_period)).setSelection(2);
        page = loadedPage();
        // In the month view, insulin and carb bars sit half a column to the left. On the 10th, for
        // example, readings are checked at 9 and bars at 8.5.
        assertCharts(page, screen("month"), dayOfMonth, dayOfMonth - 0.5, dayOfMonth - 0.5, dayOfMonth);

        // Markers and bars of the last column are drawn whole, whatever the weekday of the run.
        ((Spinner) activity.findViewById(R.id.spinner_time_period)).setSelection(1);
        loadedPage();
        swipeBack();
        page = loadedPage();
        // On last week's page, the Sunday entries from the start of this test fill the final
        // column, index 6.
        assertCharts(page, screen("last-week"), 6, 6, 6, 6);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.spinner_textview)).getText().toString();
    }

    /** Drags the timeline to the right, back by one page. */
    private void swipeBack() {
        // Six drags of a tenth of the width each move the page 60% of the way, past half, so the
        // pager settles on the previous page. The second of idle time lets it finish settling.
        ViewPager pager = activity.findViewById(R.id.pager_scrolling_timeline);
        pager.beginFakeDrag();
        for (int i = 0; i < 6; i++) {
            pager.fakeDragBy(pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipingBackShowsTheDayBeforeAndJumpGoesBackToNow() throws Exception {
        open();
        ViewPager pager = activity.findViewById(R.id.pager_scrolling_timeline);
        // The newest page is the last one, and the timeline lands on it.
        int newest = pager.getAdapter().getCount() - 1;
        assertEquals(newest, pager.getCurrentItem());
        assertTrue(title(), title().startsWith("Today, "));

        swipeBack();
        assertEquals(newest - 1, pager.getCurrentItem());
        assertTrue(title(), title().startsWith("Yesterday, "));

        // The shadow clock moves a second before the click, as before the chart taps and the share
        // button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(R.id.jump_widget).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(newest, pager.getCurrentItem());
        assertTrue(title(), title().startsWith("Today, "));
    }

    /** Taps the chart at a value and returns the card screen it opens. */
    private Intent tap(NimbusChartView chart, double x, double y) {
        PointF point = pixel(chart, x, y);
        int[] location = new int[2];
        chart.getLocationInWindow(location);
        // As the framework does, the event is recycled after dispatch and its object reused.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x - location[0], point.y - location[1], 0);
        chart.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        // Taps of the charts are debounced, as a user's are spaced.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The click that follows the touch is what opens the card at the touched point.
        chart.performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardViewActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tapOnAPointOrBarOpensItsCard() throws Exception {
        TimelinePageFragment page = open();
        Intent card = tap(page.getView().findViewById(R.id.bg_chart), 8, normal.getTimelineValue());
        assertEquals(1, card.getIntExtra("card_type", 0));
        Glucose glucose = card.getParcelableExtra("card_datum");
        assertEquals(normal.getTimestamp(), glucose.getTimestamp());
        // The parcelled value must come back exactly 110.
        assertTrue(glucose.getValue() == 110f);

        // y = 3 lies in the middle of the 6 g dinner bar at hour 18.
        card = tap(page.getView().findViewById(R.id.carb_chart), 18, 3);
        assertEquals(3, card.getIntExtra("card_type", 0));
        Carbs carbs = card.getParcelableExtra("card_datum");
        assertEquals(Meal.DINNER, carbs.getMeal());
        assertEquals(at(18), carbs.getTimestamp());
    }

    @Test
    public void aReadingThatComesWhileTheTimelineIsAwayShowsWhenItIsBack() throws Exception {
        open();
        // The timeline is left first, so the reading arrives while another screen is showing.
        HomeScreens.pick(activity, R.id.item_drawer_profile);
        // the meter's sync stores a reading and announces it, as KronosSyncHandler does
        Glucose reading = new Glucose(180f, at(10), TimeZone.getDefault().getID(), MealPeriod.POST_BREAKFAST, "", null, false);
        reading.saveNewAndSyncChanges();
        Intent added = new Intent(KronosSyncManager.ACTION_NEW_METER_READING);
        added.putExtra("card_datum", reading);
        added.putExtra("com.solvobex.nimbus.AnimateData", true);
        added.putExtra("card_type", 1);
        activity.sendBroadcast(added);
        idle();

        HomeScreens.pick(activity, R.id.item_drawer_timeline);
        TimelinePageFragment page = loadedPage();
        // The new 180 reading at hour 10 must be drawn and tappable once the timeline is picked
        // again.
        Glucose shown = tap(page.getView().findViewById(R.id.bg_chart), 10, 180).getParcelableExtra("card_datum");
        assertEquals(at(10), shown.getTimestamp());
    }

    @Test
    public void aCardPickedAfterTheScreenIsRebuiltGivesTheTimelineItsTurningBack() throws Exception {
        // The controller is kept so that the activity can be rebuilt while the picker dialog is
        // up.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.add_datum_button).performClick();
        idle();
        // a change such as night mode builds the screen again while the picker is up
        home.recreate();
        idle();
        activity = home.get();
        // After the rebuild, the picker dialog is found again among the new activity's fragments
        // and glucose is picked from it.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CardPickerDialog) {
                ((CardPickerDialog) f).getDialog().findViewById(R.id.square_add_glucose).performClick();
            }
        }
        idle();
        // While the card is open, the orientation is fixed with NOSENSOR; cancelling it brings
        // back SENSOR.
        assertEquals("the card holds the screen still", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
        activity.findViewById(R.id.button_card_edit_cancel).performClick();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    /** The report file behind a shared uri: the provider serves the root of the files directory. */
    private String read(Uri uri) throws Exception {
        assertEquals("com.solvobex.nimbus", uri.getAuthority());
        // Only the last segment of the uri names the file, which is read from the root of
        // getFilesDir as UTF-8.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    /** Shares through the status bar's button and the range dialog; returns the two files' uris. */
    private ArrayList<Uri> share(int choice) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(R.id.btnShare).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The range dialog offers five choices; 0 is the first and 4 is "All".
        assertEquals(5, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, choice, choice);
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The CSV comes first and the HTML report second, the order read and tested below.
        assertEquals(2, files.size());
        return files;
    }

    @Test
    public void shareSendsCsvAndHtmlReportsOfTheEntries() throws Exception {
        // A 321 reading dated 200 days before today lies outside range 0 and past the HTML's 90
        // days, but inside "All".
        new Glucose(321f, midnight - 200 * 86_400_000L, TimeZone.getDefault().getID(), MealPeriod.PRE_LUNCH, "", null, false)
                .saveNewAndSyncChanges();
        open();
        ArrayList<Uri> files = share(0);

        String csv = read(files.get(0));
        assertTrue(csv, csv.contains("\"110\",\"false\""));
        // Inside a quoted CSV field, quotes are doubled, so "big" appears as ""big"".
        assertTrue(csv, csv.contains(",\"before a \"\"big\"\" run, fine\""));
        assertTrue(csv, csv.contains("\"4\",\"" + MealPeriod.PRE_BREAKFAST + "\",\"" + InsulinType.RAPID.getLongName() + "\""));
        assertTrue(csv, csv.contains("\"12\",\"" + Meal.BREAKFAST + "\""));
        assertTrue(csv, csv.contains("\"80\""));

        String html = read(files.get(1));
        assertTrue(html, html.contains(">110</span>"));
        assertTrue(html, html.contains(">250</span>"));
        assertTrue(html, html.contains(">45</span>"));
        // Only the three glucose readings of today count, since the 321 reading falls outside
        // range 0.
        assertTrue(html, html.contains("<td>Total readings</td><td>3 "));
        assertTrue(csv, !csv.contains("\"321\""));

        // "All" puts every entry in the CSV, while the HTML logbook stops at 90 days.
        files = share(4);
        // The old reading appears only once "All" is chosen.
        assertTrue(read(files.get(0)).contains("\"321\""));
        html = read(files.get(1));
        assertTrue(html, html.contains("(90 days)"));
        assertTrue(html, !html.contains(">321<"));
    }
}
