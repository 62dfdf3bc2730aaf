/*
 * Shows the profile rows from ProfileListAdapter and turns a tap into an action chosen by the
 * row's tag. Account rows open the account activity through the host, which must be an
 * AccountActivityLauncher. The other rows open a dialog that writes the new value to
 * ProfileSettings.instance and then tells the adapter to redraw that row. Log out removes the
 * first account of the app's type and asks for a sign-out once removal completes. The adapter is
 * created in onViewCreated and rebuilt in onResume, so every handler relies on the view having
 * been created first.
 */
package com.solvobex.nimbus.home.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.ChangeEmailFragment;
import com.solvobex.nimbus.authentication.views.ChangePasswordFragment;
import com.solvobex.nimbus.authentication.views.SignInFragment;
import com.solvobex.nimbus.authentication.views.SignUpFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.settings.AccountActivityLauncher;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.UnitConverter;

import java.util.Calendar;

/**
 * Profile screen of the drawer: the rows of ProfileListAdapter, each editing its ProfileSettings
 * value; the account rows go to the account activity, and log out removes the account.
 */
public class ProfileFragment extends NimbusBaseFragment implements AdapterView.OnItemClickListener, ActionBarHost {
    public static final String TAG = ProfileFragment.class.getName();
    private ProfileListAdapter mAdapter;

    /**
     * The initial value is clamped into [min, max] because a stored value may fall outside the
     * range. For example, min 0, max 10 and a stored 12 start the wheel at 10.
     */
    private NimbusNumberPicker createPicker(int min, int max, int value) {
        NimbusNumberPicker picker = (NimbusNumberPicker) getActivity().getLayoutInflater().inflate(R.layout.nimbus_number_picker, null);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        // With wrapping off, scrolling past max does not jump back to min.
        picker.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus, so values are chosen by scrolling
        // and the soft keyboard does not open.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private EditText createNumberField(String value) {
        EditText field = new EditText(getActivity());
        // Accepts digits and a decimal point but no sign, which suits a limit such as 7.5. The
        // text is still checked with GlucoseUnits.parseNumber before it is used.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value);
        return field;
    }

    private void editGender() {
        final String[] genders = {getString(R.string.female), getString(R.string.male), getString(R.string.other), getString(R.string.prefer_not_to_answer)};
        new AlertDialog.Builder(getActivity()).setTitle(R.string.Gender)
                .setItems(genders, (dialog, which) -> {
                    // The localized label itself is stored, so the saved gender is the text shown
                    // in the current language.
                    ProfileSettings.instance.setGender(genders[which], true);
                    mAdapter.updateGenderItem();
                }).show();
    }

    private void editBirthYear() {
        final NimbusNumberPicker picker;
        int year;
        try {
            // A stored year that is not an integer, including an empty or null one, throws
            // NumberFormatException, and the picker then starts at 1990.
            year = Integer.parseInt(ProfileSettings.instance.getBirthYear());
        } catch (NumberFormatException e) {
            year = 1990;
        }
        // The newest year offered is the current year minus 14, so in year Y the range is 1920 to
        // Y-14. A stored year outside that range starts at the nearer end.
        picker = createPicker(1920, Calendar.getInstance().get(Calendar.YEAR) - 14, year);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.birth_year).setView(picker)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    ProfileSettings.instance.setBirthYear(String.valueOf(picker.getValue()), true);
                    mAdapter.updateBirthYearItem();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void editHeight() {
        // The range comes from the two UnitConverter values, and the stored height is truncated to
        // an int, so a height of 70.6 starts the wheel at 70.
        final NimbusNumberPicker picker = createPicker(UnitConverter.getDistancePanelHeight(), UnitConverter.getWeightDisplayHeight(),
                (int) ProfileSettings.instance.getHeight());
        if (ProfileSettings.instance.isHeightInches()) {
            // For heights in inches the wheel shows the labels from picker_height_display_values
            // instead of numbers. That array needs one entry for each value from min to max, or
            // NumberPicker throws.
            picker.setDisplayedValues(getResources().getStringArray(R.array.picker_height_display_values));
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.height).setView(picker)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    // getValue returns the raw number, not the label, so the setting and the row
                    // get the same value however it was displayed.
                    ProfileSettings.instance.setHeightInUnits(picker.getValue(), true);
                    mAdapter.updateHeightItem(picker.getValue());
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void editGlucoseLimit(final int tag) {
        // The field starts with the display text of whichever limit the tag names. Any tag other
        // than HYPER_LIMIT is treated as the hypo limit.
        final EditText field = createNumberField(tag == ProfileListAdapter.HYPER_LIMIT
                ? ProfileSettings.instance.getHyperLimitDisplay() : ProfileSettings.instance.getHypoLimitDisplay());
        new AlertDialog.Builder(getActivity())
                .setTitle(tag == ProfileListAdapter.HYPER_LIMIT ? R.string.hyper_limit : R.string.hypo_limit)
                .setView(field)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    // Only a number is taken; anything else leaves the stored limit as it was.
                    if (GlucoseUnits.parseNumber(field.getText().toString()) == null) {
                        return;
                    }
                    if (tag == ProfileListAdapter.HYPER_LIMIT) {
                        // The field's text is what gets stored, not the parsed number.
                        ProfileSettings.instance.setHyperLimit(field.getText().toString(), true);
                        mAdapter.updateHyperLimit();
                    } else {
                        ProfileSettings.instance.setHypoLimit(field.getText().toString(), true);
                        mAdapter.updateHypoLimit();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void editTargetRange() {
        final EditText low = createNumberField(ProfileSettings.instance.getTargetLowDisplay());
        final EditText high = createNumberField(ProfileSettings.instance.getTargetHighDisplay());
        LinearLayout fields = new LinearLayout(getActivity());
        // Width 0 with weight 1 gives the two fields equal halves of the row, with low on the
        // left.
        fields.addView(low, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fields.addView(high, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        new AlertDialog.Builder(getActivity()).setTitle(R.string.target_range).setView(fields)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    // Only a number is taken; anything else leaves that end of the range as it was.
                    if (GlucoseUnits.parseNumber(low.getText().toString()) != null) {
                        ProfileSettings.instance.setTargetLow(low.getText().toString(), true);
                    }
                    if (GlucoseUnits.parseNumber(high.getText().toString()) != null) {
                        ProfileSettings.instance.setTargetHigh(high.getText().toString(), true);
                    }
                    // This is called even when neither end parsed, and then it just redraws the
                    // unchanged range.
                    mAdapter.updateTargetRange();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void editGlucoseTesting() {
        int testing;
        try {
            testing = Integer.parseInt(ProfileSettings.instance.getTestingFrequency());
        } catch (NumberFormatException e) {
            // A missing or non-numeric frequency starts the picker at 1, on a wheel that runs from
            // 0 to 10.
            testing = 1;
        }
        final NimbusNumberPicker picker = createPicker(0, 10, testing);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.glucose_testing).setView(picker)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    ProfileSettings.instance.setTestingFrequency(String.valueOf(picker.getValue()), true);
                    mAdapter.updateGlucoseTesting();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void editGoalWeight() {
        final NimbusNumberPicker picker = createPicker(UnitConverter.getDistancePanelWidth(), UnitConverter.getMaxDistance(),
                ProfileSettings.instance.isWeightValid() ? ProfileSettings.instance.getWeight() : UnitConverter.getWeightPanelWidth());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.goal_weight).setView(picker)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    ProfileSettings.instance.setWeightInUnits(picker.getValue(), true);
                    mAdapter.updateGoalWeight();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Removes the account; the sign-out that follows sends UserSigningOut, and HomeActivity hands
     * off to FirstRunActivity to wipe the user's data.
     */
    private void logOut() {
        AccountManager accountManager = AccountManager.get(getActivity());
        // Only the first account of this type is removed. With no such account nothing happens,
        // and no sign-out is asked for.
        Account[] accounts = accountManager.getAccountsByType("com.solvobex.nimbus");
        if (accounts.length > 0) {
            accountManager.removeAccount(accounts[0], getActivity(),
                    future -> Nimbus.getInstance().signOutIfRequired(), null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseListItem item = (BaseListItem) mAdapter.getItem(position);
        // The cast assumes the host activity implements AccountActivityLauncher. Another host
        // would throw ClassCastException on any tap, because the cast happens before the switch.
        AccountActivityLauncher launcher = (AccountActivityLauncher) getActivity();
        switch (item.getTag()) {
            case ProfileListAdapter.SIGN_IN_TAG:
                launcher.launchAccountActivity(SignInFragment.class.getName());
                break;
            case ProfileListAdapter.SIGN_UP_TAG:
                launcher.launchAccountActivity(SignUpFragment.class.getName());
                break;
            case ProfileListAdapter.USER_NAME:
                launcher.launchAccountActivity(ChangeEmailFragment.class.getName());
                break;
            case ProfileListAdapter.PASSWORD:
                launcher.launchAccountActivity(ChangePasswordFragment.class.getName());
                break;
            case ProfileListAdapter.GENDER_TAG:
                editGender();
                break;
            case ProfileListAdapter.YEAR_TAG:
                editBirthYear();
                break;
            case ProfileListAdapter.HEIGHT_TAG:
                editHeight();
                break;
            case ProfileListAdapter.HYPER_LIMIT:
            // Both glucose limit rows share one editor, which picks the limit from the tag it is
            // given.
            case ProfileListAdapter.HYPO_LIMIT:
                editGlucoseLimit(item.getTag());
                break;
            case ProfileListAdapter.TARGET_RANGE:
                editTargetRange();
                break;
            case ProfileListAdapter.GLUCOSE_TESTING:
                editGlucoseTesting();
                break;
            case ProfileListAdapter.GOAL_WEIGHT:
                editGoalWeight();
                break;
            case ProfileListAdapter.SIGN_OUT:
                logOut();
                break;
            // Rows with any other tag do nothing when tapped.
            default:
                break;
        }
    }

    @Override
    public void setActionBarContent() {
        setCenteredTitleActionBar(R.string.profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Account rows change after a sign-in in the account activity.
        mAdapter.refreshProfileList();
        // notifyDataSetChanged makes the ListView redraw from the rebuilt rows.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.logScreen("Profile");
        // The adapter is created here, before onResume first uses it.
        mAdapter = new ProfileListAdapter(getActivity());
        ListView listView = view.findViewById(R.id.listview_profile);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        setActionBarContent();
    }
}
