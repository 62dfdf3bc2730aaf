/*
 * Checks the Help screen's two sub-pages and the two ways back from them: the user's guide is left
 * with the back key, troubleshooting with its up-navigation text. Both pages are child fragments
 * of HelpFragment, so their presence is checked through its child fragment manager. After each
 * return the action bar title must read Help again, and every click or back press is followed by
 * settle() before any assertion.
 */
package com.solvobex.nimbus.home.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;
import static com.solvobex.nimbus.home.HomeScreens.openDrawerItem;

import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Help (drawer "Help"): the user's guide and the troubleshooting page, each with its way back.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Rule
    public final HomeScreens homeScreens = new HomeScreens();

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void helpOpensTheGuideAndTroubleshootingAndComesBack() {
        HomeActivity home = openDrawerItem(R.id.item_drawer_help);
        HelpFragment help = (HelpFragment) home.getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
        assertEquals(home.getString(R.string.help), text(home, R.id.text_actionbar_title));

        home.findViewById(R.id.text_users_guide).performClick();
        settle();
        assertTrue(help.getChildFragmentManager().findFragmentByTag(UsersGuideFragment.TAG).isVisible());
        assertEquals(home.getString(R.string.users_guide_text), text(home, R.id.text_help_body));
        // Back pops the guide off Help's child back stack; the null lookup below shows it was
        // removed rather than hidden.
        home.onBackPressed();
        settle();
        assertNull(help.getChildFragmentManager().findFragmentByTag(UsersGuideFragment.TAG));
        assertEquals(home.getString(R.string.help), text(home, R.id.text_actionbar_title));

        home.findViewById(R.id.text_troubleshooting).performClick();
        settle();
        assertTrue(help.getChildFragmentManager().findFragmentByTag(TroubleshootingFragment.TAG).isVisible());
        // The up-navigation text names the parent page, so it reads Help while troubleshooting is
        // open.
        assertEquals(home.getString(R.string.help), text(home, R.id.txt_up_navigation));
        home.findViewById(R.id.txt_up_navigation).performClick();
        settle();
        assertNull(help.getChildFragmentManager().findFragmentByTag(TroubleshootingFragment.TAG));
        assertEquals(home.getString(R.string.help), text(home, R.id.text_actionbar_title));
    }
}
