package com.solvobex.nimbus.home.settings.reminders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.settings.SettingsFragment;
import com.solvobex.nimbus.util.DateUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Test helper: opens the reminder screens the way a user does (Home, drawer, Settings,
 * Reminders) and works their lists and pickers.
 */
public final class ReminderScreens {

    /**
     * The constructor is private because this class only holds static helpers.
     */
    private ReminderScreens() {
    }

    /**
     * Each call builds a new Home, so state from an earlier screen is not reused. This returns
     * null if the tag is not found.
     */
    public static BaseReminderFragment open() {
        // The list clicks are debounced against a time kept across tests, while the clock starts
        // again in each test.
        DateUtils.markRefreshTime();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.item_drawer_settings, 0);
        // Settling lets the drawer's fragment transaction commit before the lookup.
        settle();
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.TAG);
        settings.getView().findViewById(R.id.text_settings_reminders).performClick();
        settle();
        return (BaseReminderFragment) settings.getChildFragmentManager().findFragmentByTag(BaseReminderFragment.TAG);
    }

    /** Runs what is posted, moving the clock past the list animations and click debouncing. */
    public static void settle() {
        // This moves the main looper clock forward by one second and runs everything due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Flips the switch of a group row, as a tap on it does. */
    public static void toggleGroup(ExpandableListView list, int groupPosition) {
        // The adapter builds the row from its current data with no view to reuse.
        View row = list.getExpandableListAdapter().getGroupView(groupPosition, false, null, list);
        SwitchCompat toggle = row.findViewById(R.id.view_switch);
        // The switch is flipped rather than set, so two calls restore the first state.
        toggle.setChecked(!toggle.isChecked());
        settle();
    }

    public static void clickGroup(ExpandableListView list, int groupPosition) {
        // The group index is packed and mapped to a flat position, which depends on which groups
        // are expanded.
        list.performItemClick(null,
                list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), groupPosition);
        settle();
    }

    public static void clickChild(ExpandableListView list, int groupPosition, int childPosition) {
        // The child index goes in as the row id.
        list.performItemClick(null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), childPosition);
        settle();
    }

    /** Sets the time in the open time picker and presses its OK button. */
    public static void pickTime(int hour, int minute) {
        // The latest dialog must be a time picker, or the cast throws.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Chooses the entry at the given index in the open number picker dialog and presses Done. */
    public static void pickNumber(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first NumberPicker is used. setValue clamps an index outside the picker's
        // range.
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(index);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * The search is depth-first and checks the view itself first. It returns the first match, or
     * null when none exists.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
