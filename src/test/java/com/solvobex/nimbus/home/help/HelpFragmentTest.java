package com.solvobex.nimbus.home.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.NimbusNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Help (drawer "Help"): the user's guide and the troubleshooting page, each with its way back.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Before
    public void setUpProfile() {
        AppPreferences.resetAll();
        ProfileSettings.instance.setCountry("US");
    }

    @After
    public void releaseDatabases() {
        NimbusDatabaseHelper.releaseInstance();
        ModulesDatabaseHelper.releaseInstance();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void helpOpensTheGuideAndTroubleshootingAndComesBack() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((NimbusNavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.item_drawer_help, 0);
        settle();
        HelpFragment help = (HelpFragment) home.getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
        assertEquals(home.getString(R.string.help), text(home, R.id.text_actionbar_title));

        home.findViewById(R.id.text_users_guide).performClick();
        settle();
        assertTrue(help.getChildFragmentManager().findFragmentByTag(UsersGuideFragment.TAG).isVisible());
        assertEquals(home.getString(R.string.users_guide_text), text(home, R.id.text_help_body));
        home.onBackPressed();
        settle();
        assertNull(help.getChildFragmentManager().findFragmentByTag(UsersGuideFragment.TAG));
        assertEquals(home.getString(R.string.help), text(home, R.id.text_actionbar_title));

        home.findViewById(R.id.text_troubleshooting).performClick();
        settle();
        assertTrue(help.getChildFragmentManager().findFragmentByTag(TroubleshootingFragment.TAG).isVisible());
        assertEquals(home.getString(R.string.help), text(home, R.id.txt_up_navigation));
        home.findViewById(R.id.txt_up_navigation).performClick();
        settle();
        assertNull(help.getChildFragmentManager().findFragmentByTag(TroubleshootingFragment.TAG));
        assertEquals(home.getString(R.string.help), text(home, R.id.text_actionbar_title));
    }
}
