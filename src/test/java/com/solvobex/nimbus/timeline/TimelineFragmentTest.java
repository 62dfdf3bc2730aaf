package com.solvobex.nimbus.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import app.database.NimbusDatabaseHelper;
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
import com.solvobex.nimbus.timeline.charts.NimbusChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The timeline as HomeActivity lands on it: each page draws the four charts of its day, week or
 * month from the entries in the database, and a tap on a point opens that entry's card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineFragmentTest {

    private HomeActivity activity;
    private Glucose normal;
    private long midnight;

    @Before
    public void setUp() throws Exception {
        AppPreferences.loadSettings();
        ProfileSettings.instance.setHomeScreen(1);
        ProfileSettings.instance.setCountry("US");
        for (Class<?> type : new Class<?>[]{Glucose.class, Insulin.class, Carbs.class, Weight.class}) {
            TableUtils.clearTable(NimbusDatabaseHelper.getInstance().getConnectionSource(), type);
        }
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        midnight = day.getTimeInMillis();
        String tz = TimeZone.getDefault().getID();
        normal = new Glucose(110f, at(8), tz, MealPeriod.PRE_BREAKFAST, "", null, false);
        normal.saveNewAndSyncChanges();
        new Glucose(250f, at(12), tz, MealPeriod.PRE_LUNCH, "", null, false).saveNewAndSyncChanges();
        new Glucose(45f, at(18), tz, MealPeriod.PRE_DINNER, "", null, false).saveNewAndSyncChanges();
        new Insulin(4f, InsulinType.RAPID, at(8), null, MealPeriod.PRE_BREAKFAST, tz).saveNewAndSyncChanges();
        new Insulin(3f, InsulinType.LONG, at(22), null, MealPeriod.LATE_NIGHT, tz).saveNewAndSyncChanges();
        new Carbs(12f, at(8), null, Meal.BREAKFAST, tz).saveNewAndSyncChanges();
        new Carbs(6f, at(18), null, Meal.DINNER, tz).saveNewAndSyncChanges();
        new Weight(80f, at(7), null, tz).saveNewAndSyncChanges();
    }

    private long at(int hour) {
        return midnight + hour * 3_600_000L;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lands on the timeline and waits until the current page has drawn its entries. */
    private TimelineFragment2 open() throws InterruptedException {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return loadedPage();
    }

    private TimelineFragment2 loadedPage() throws InterruptedException {
        idle();
        ViewPager pager = activity.findViewById(R.id.pager_scrolling_timeline);
        TimelineFragment2 page = ((TimelineFragment.TimelinePagerAdapter) pager.getAdapter()).currentPage();
        for (int i = 0; i < 200 && page.getView().findViewById(R.id.loadingProgressView).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, page.getView().findViewById(R.id.loadingProgressView).getVisibility());
        return page;
    }

    private Bitmap screen(String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp", "timeline-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** Where a chart value shows in the window. */
    private static PointF pixel(NimbusChartView chart, double x, double y) {
        PointF point = new PointF();
        Transformer transformer = Transformer.create(chart.getAreas().get(0));
        transformer.transform(x, y, point);
        Transformer.recycle(transformer);
        int[] location = new int[2];
        chart.getLocationInWindow(location);
        point.offset(location[0], location[1]);
        return point;
    }

    private int color(int res) {
        return activity.getResources().getColor(res);
    }

    private void assertColor(Bitmap screen, int res, PointF at) {
        assertEquals(Integer.toHexString(color(res)), Integer.toHexString(screen.getPixel(Math.round(at.x), Math.round(at.y))));
    }

    private void assertCharts(TimelineFragment2 page, Bitmap screen, double glucoseX, double insulinX, double carbsX, double weightX) {
        NimbusChartView bg = page.getView().findViewById(R.id.bg_chart);
        assertColor(screen, R.color.glucose_normal, pixel(bg, glucoseX, normal.getTimelineValue()));
        NimbusChartView insulin = page.getView().findViewById(R.id.insulin_chart);
        assertColor(screen, R.color.insulin_rapid, pixel(insulin, insulinX, 2));
        NimbusChartView carbs = page.getView().findViewById(R.id.carb_chart);
        assertColor(screen, R.color.carbs_breakfast, pixel(carbs, carbsX, 6));
        NimbusChartView weight = page.getView().findViewById(R.id.weight_chart);
        assertColor(screen, R.color.weight_spark_line, pixel(weight, weightX, 80));
    }

    @Test
    public void timelineDrawsTheEntriesOfDayWeekAndMonth() throws Exception {
        TimelineFragment2 page = open();
        Bitmap day = screen("day");
        assertCharts(page, day, 8, 8, 8, 7);
        NimbusChartView bg = page.getView().findViewById(R.id.bg_chart);
        assertColor(day, R.color.glucose_hyper, pixel(bg, 12, 250));

        Calendar today = Calendar.getInstance();
        int weekday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        ((Spinner) activity.findViewById(R.id.spinner_time_period)).setSelection(1);
        page = loadedPage();
        assertCharts(page, screen("week"), weekday, weekday, weekday, weekday);

        int dayOfMonth = today.get(Calendar.DAY_OF_MONTH) - 1;
        ((Spinner) activity.findViewById(R.id.spinner_time_period)).setSelection(2);
        page = loadedPage();
        assertCharts(page, screen("month"), dayOfMonth, dayOfMonth - 0.5, dayOfMonth - 0.5, dayOfMonth);
    }

    @Test
    public void tapOnAPointOpensItsCard() throws Exception {
        TimelineFragment2 page = open();
        screen("tap");
        NimbusChartView bg = page.getView().findViewById(R.id.bg_chart);
        PointF point = pixel(bg, 8, normal.getTimelineValue());
        int[] location = new int[2];
        bg.getLocationInWindow(location);
        bg.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                point.x - location[0], point.y - location[1], 0));
        bg.performClick();
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CardViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("card_type", 0));
        Glucose tapped = started.getParcelableExtra("card_datum");
        assertNotNull(tapped);
        assertEquals(normal.getTimestamp(), tapped.getTimestamp());
        assertTrue(tapped.getValue() == 110f);
    }
}
