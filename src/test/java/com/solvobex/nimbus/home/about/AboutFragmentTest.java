/*
 * Drives the About screen under Robolectric: the HomeScreens rule sets up each test,
 * openDrawerItem opens About, and one test clicks each of the four list rows in turn and checks
 * what it starts. Each row click goes through clickRow, which calls settle() before the assertions
 * read the result. The order matters: the EULA is agreed away and the privacy policy popped before
 * the next row is clicked, because both are child fragments of the About screen and the list must
 * be back in front for the following click.
 */
package com.solvobex.nimbus.home.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;
import static com.solvobex.nimbus.home.HomeScreens.openDrawerItem;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.PrivacyPolicyFragment;
import com.solvobex.nimbus.firstrun.EulaFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * About (drawer "About"): its rows open the EULA with the analytics opt-out, the privacy policy,
 * a feedback mail and the store page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Rule
    public final HomeScreens homeScreens = new HomeScreens();

    private static void clickRow(ListView rows, int position) {
        // Passes the visible child at the same index as the adapter position, which matches only
        // while the list's first visible position is 0; the id argument is not checked by these
        // tests.
        rows.performItemClick(rows.getChildAt(position), position, 0);
        settle();
    }

    @Test
    public void rowsDoWhatTheySay() {
        HomeActivity home = openDrawerItem(R.id.item_drawer_about);
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        ListView rows = home.findViewById(R.id.listview_about);
        // All four rows are laid out as children, so getChildAt(0) through getChildAt(3) reach
        // each row directly.
        assertEquals(4, rows.getChildCount());
        assertEquals(home.getString(R.string.eula), ((TextView) rows.getChildAt(0).findViewById(R.id.text_item_left)).getText().toString());

        clickRow(rows, 0);
        // The EULA is added to the About fragment's child fragment manager, not to Home's, so it
        // is looked up there.
        assertTrue(about.getChildFragmentManager().findFragmentByTag(EulaFragment.TAG).isVisible());
        Switch optOut = home.findViewById(R.id.analytics_opt_out_switch);
        assertTrue(optOut.isShown());
        // Flips the switch from whatever state it starts in, then reloads the preferences, so the
        // assertion shows the change was stored and not only held in the view.
        optOut.setChecked(!optOut.isChecked());
        AppPreferences.loadSettings();
        assertEquals(optOut.isChecked(), ProfileSettings.instance.isAnalyticsDisabled());
        home.findViewById(R.id.button_agree).performClick();
        settle();
        // A null lookup shows the EULA fragment was removed, not just hidden.
        assertEquals(null, about.getChildFragmentManager().findFragmentByTag(EulaFragment.TAG));

        clickRow(rows, 1);
        assertTrue(about.getChildFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG) != null);
        // Pops the privacy policy at once so the next click lands on the About list again.
        about.getChildFragmentManager().popBackStackImmediate();

        clickRow(rows, 2);
        // getNextStartedActivity takes the oldest unread started intent off the shadow's queue, so
        // each row's intent is read right after its own click.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 is the MIME type of a mail message.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(home.getString(R.string.intent_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        clickRow(rows, 3);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.solvobex.nimbus", rate.getDataString());
    }
}
