/*
 * Exercises the Profile list through its rows, found by the tag of each BaseListItem rather than
 * by position: tapRow clicks a row and returns the latest dialog, rowText reads the right-hand
 * text of a freshly built row view, and done confirms a dialog. The tests check that each edit
 * reaches ProfileSettings and shows in its row, that empty or non-numeric glucose entries leave
 * stored values unchanged, and that signing out removes the app's account, finishes Home and
 * starts FirstRunActivity with wipe_data set. Every tap and confirm is followed by settle().
 */
package com.solvobex.nimbus.home.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvobex.nimbus.home.settings.reminders.ReminderScreens.settle;
import static com.solvobex.nimbus.home.HomeScreens.openDrawerItem;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.firstrun.FirstRunActivity;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListEditItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Profile (drawer "Profile"): the rows of ProfileListAdapter and the edits they offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Rule
    public final HomeScreens homeScreens = new HomeScreens();

    /** Taps the row with the given tag and returns the dialog it opens. */
    private static AlertDialog tapRow(HomeActivity home, int tag) {
        ListView rows = home.findViewById(R.id.listview_profile);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((BaseListItem) rows.getItemAtPosition(i)).getTag() == tag) {
                // Builds a new view through the adapter instead of taking a visible child, so rows
                // scrolled off screen can still be clicked.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
                settle();
                // Returns the latest dialog shown, which is an earlier one if this row opens none.
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // An unknown tag fails the test rather than returning null.
        throw new AssertionError("no row " + tag);
    }

    private static String rowText(HomeActivity home, int tag) {
        ListView rows = home.findViewById(R.id.listview_profile);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((BaseListItem) rows.getItemAtPosition(i)).getTag() == tag) {
                // A freshly bound view shows the adapter's current data, not what a recycled child
                // last displayed.
                return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_item_right)).getText().toString();
            }
        }
        throw new AssertionError("no row " + tag);
    }

    private static void done(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void rowsEditTheProfile() {
        HomeActivity home = openDrawerItem(R.id.item_drawer_profile);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG).isVisible());

        // Picks the second choice of the gender list, which the assertions expect to store "Male".
        shadowOf(tapRow(home, ProfileListAdapter.GENDER_TAG)).clickOnItem(1);
        settle();
        assertEquals("Male", ProfileSettings.instance.getGender());
        assertEquals(home.getString(R.string.male), rowText(home, ProfileListAdapter.GENDER_TAG));

        AlertDialog year = tapRow(home, ProfileListAdapter.YEAR_TAG);
        ((NumberPicker) shadowOf(year).getView()).setValue(1985);
        done(year);
        assertEquals("1985", ProfileSettings.instance.getBirthYear());
        assertEquals("1985", rowText(home, ProfileListAdapter.YEAR_TAG));

        AlertDialog range = tapRow(home, ProfileListAdapter.TARGET_RANGE);
        ((EditText) ((ViewGroup) shadowOf(range).getView()).getChildAt(0)).setText("80");
        ((EditText) ((ViewGroup) shadowOf(range).getView()).getChildAt(1)).setText("140");
        done(range);
        assertEquals("80", ProfileSettings.instance.getTargetLowDisplay());
        assertEquals("140", ProfileSettings.instance.getTargetHighDisplay());
        // The row reads low-high followed by a space and the unit.
        assertTrue(rowText(home, ProfileListAdapter.TARGET_RANGE).startsWith("80-140 "));

        AlertDialog goal = tapRow(home, ProfileListAdapter.GOAL_WEIGHT);
        ((NumberPicker) shadowOf(goal).getView()).setValue(170);
        done(goal);
        assertEquals("170 lbs", rowText(home, ProfileListAdapter.GOAL_WEIGHT));
    }

    @Test
    public void glucoseDialogsRefuseWhatIsNotANumber() {
        HomeActivity home = openDrawerItem(R.id.item_drawer_profile);
        // Values read before the edits, compared after the settings are reloaded.
        String hyper = ProfileSettings.instance.getHyperLimit();
        String low = ProfileSettings.instance.getTargetLow();
        String row = rowText(home, ProfileListAdapter.TARGET_RANGE);

        AlertDialog limit = tapRow(home, ProfileListAdapter.HYPER_LIMIT);
        ((EditText) shadowOf(limit).getView()).setText("");
        done(limit);
        AlertDialog range = tapRow(home, ProfileListAdapter.TARGET_RANGE);
        ((EditText) ((ViewGroup) shadowOf(range).getView()).getChildAt(0)).setText("abc");
        done(range);

        // Reloading the preferences shows the refused entries were not written to storage either.
        AppPreferences.loadSettings();
        assertEquals(hyper, ProfileSettings.instance.getHyperLimit());
        assertEquals(low, ProfileSettings.instance.getTargetLow());
        assertEquals(row, rowText(home, ProfileListAdapter.TARGET_RANGE));
    }

    @Test
    public void logOutRemovesTheAccountAndHandsOffToFirstRun() {
        AccountManager accounts = AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
        Account account = new Account("user@example.com", "com.solvobex.nimbus");
        shadowOf(accounts).addAccount(account);
        // The account is added with a password so the profile has a password row to check.
        accounts.setPassword(account, "secret1!");
        ProfileSettings.instance.setLoggedIn(true);
        ProfileSettings.instance.setFirstName("Ann", false);
        HomeActivity home = openDrawerItem(R.id.item_drawer_profile);
        // the account's password row is masked
        ListView rows = home.findViewById(R.id.listview_profile);
        EditText first = null;
        int firstRow = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            if (((BaseListItem) rows.getItemAtPosition(i)).getTag() == ProfileListAdapter.PASSWORD) {
                TextView password = rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_item_right);
                // The row must use the text-password input type, which masks what it shows.
                assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
            }
            if (rows.getItemAtPosition(i) instanceof ListEditItem && first == null) {
                // getChildAt counts only laid-out rows, so the adapter position is offset by the
                // first visible position; only the first ListEditItem is kept.
                first = rows.getChildAt(i - rows.getFirstVisiblePosition()).findViewById(R.id.edittext_item_right);
                firstRow = i;
            }
        }
        // a cleared first name (the first of the name rows) keeps the stored one
        first.setText("");
        // The Done action is what saves the field.
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ann", ProfileSettings.instance.getFirstName());
        assertEquals("Ann", first.getText().toString());
        // a typed name is saved trimmed, and stays in its row once scrolled away and back
        first.setText(" Bea ");
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Scrolling to the end and back makes the list rebind its row views, so the name must come
        // from the stored data, not from the old view.
        rows.setSelection(rows.getCount() - 1);
        settle();
        rows.setSelection(0);
        settle();
        assertEquals("Bea", ((EditText) rows.getChildAt(firstRow - rows.getFirstVisiblePosition()).findViewById(R.id.edittext_item_right)).getText().toString());

        // Signing out opens no dialog this test uses; the effects are checked on the account, the
        // activity and the next started intent.
        tapRow(home, ProfileListAdapter.SIGN_OUT);
        assertEquals(0, accounts.getAccountsByType("com.solvobex.nimbus").length);
        assertTrue(home.isFinishing());
        Intent handOff = shadowOf(home).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), handOff.getComponent().getClassName());
        // The extra defaults to false, so a missing wipe_data fails the assertion.
        assertTrue(handOff.getBooleanExtra("wipe_data", false));
    }
}
