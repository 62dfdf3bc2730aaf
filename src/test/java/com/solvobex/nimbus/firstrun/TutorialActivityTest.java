/*
 * Tests TutorialActivity started directly with isFirstRun set to true. start builds the activity
 * and advances the main looper by one second. The tests then press Next or Skip and check the two
 * pagers' positions, the last page's indicator, and that the activity finishes and starts
 * HomeActivity. Preferences are reset before each test.
 */
package com.solvobex.nimbus.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import app.profile.settings.AppPreferences;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The tutorial after setup: two linked pagers, Next through the pages, Skip, then home.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void freshInstall() {
        AppPreferences.resetAll();
    }

    private static TutorialActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("isFirstRun", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        settle();
        return tutorial;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nextGoesThroughTheLinkedPagesThenHome() {
        TutorialActivity tutorial = start();
        assertFalse(tutorial.getSupportActionBar().isShowing());
        ViewPager top = tutorial.findViewById(R.id.pager_top_tutorial);
        ViewPager bottom = tutorial.findViewById(R.id.pager_bottom_tutorial);
        // the reminders page names its icon by number, which the build keeps
        assertEquals(2131231135, R.drawable.icon_reminders);
        // Five Next presses move from page 0 to page 5. After each press both pagers must show the
        // same page, which shows that they move together.
        for (int page = 1; page < 6; page++) {
            tutorial.findViewById(R.id.btnTutorialNext).performClick();
            settle();
            assertEquals(page, top.getCurrentItem());
            assertEquals(page, bottom.getCurrentItem());
        }
        // The indicator of the sixth page (index 5) must use the current-page drawable. The two
        // are compared by constant state because getDrawable and getBackground return separate
        // instances.
        assertEquals(tutorial.getDrawable(R.drawable.page_indicator_current).getConstantState(),
                tutorial.findViewById(R.id.page6_indicator).getBackground().getConstantState());
        assertTrue(tutorial.findViewById(R.id.txtImageInfo).isShown());
        // Next on the last page leaves the tutorial instead of moving on.
        tutorial.findViewById(R.id.btnTutorialNext).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipGoesHome() {
        TutorialActivity tutorial = start();
        tutorial.findViewById(R.id.btnSkip).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
