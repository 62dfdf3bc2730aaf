/*
 * Shows the first-run birth-year step. Tapping a row opens a nested number-picker dialog, the
 * chosen year appears in a text view, and the forward button stays disabled until a year exists.
 * The year lives in selectedYear and is copied into the hosting FirstRunActivity's answers under
 * "birth_year" when the user leaves by either button, so a later visit can restore it. The dialog
 * is shown through the child fragment manager. That lets it reach this fragment through
 * getParentFragment and hand back the picked value with setYear.
 */
package com.solvobex.nimbus.firstrun;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;

import java.util.Calendar;

public class BirthYearFragment extends NimbusBaseFragment {

    private ImageView continueButton;
    private ImageView previousButton;
    private TextView yearText;

    private View enteredLayout;

    /**
     * Null until the user picks a year or restoreYear finds a positive one; the text and button
     * state are derived from it by updateYearText.
     */
    private Integer selectedYear;

    private void initializeListeners() {

        // With no year yet the dialog opens on its own default; otherwise the current year is
        // passed so the wheel starts on it.
        enteredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedYear == null) {
                    showAlertDialog(BirthYearPickerFragment.newInstance());
                } else {
                    showAlertDialog(BirthYearPickerFragment.newInstance(selectedYear));
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going back stores and reports the year only when one exists, so an empty
                // selection leaves any earlier stored answer untouched.
                if (selectedYear != null) {
                    ((FirstRunActivity) getActivity()).putStringSetting("birth_year", String.valueOf(selectedYear));

                    Analytics.logEvent("Profile", "element", "Year");
                    Analytics.setUserProperty("Year", String.valueOf(selectedYear));
                }

                getActivity().onBackPressed();
            }
        });
        // Reachable only with a year set, because updateYearText disables the button while the
        // year is null.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYearPicker();
            }
        });
    }

    /**
     * Reads the answer through getIntSetting with -1 as default, so an unset key yields -1 and
     * leaves selectedYear null, while a stored "1985" restores 1985.
     */
    private void restoreYear() {
        int year = ((FirstRunActivity) getActivity()).getIntSetting("birth_year", -1);
        if (year > 0) {
            selectedYear = year;
        }

        updateYearText(selectedYear);
    }

    /**
     * Saves the year, then replaces the first-run content frame with WeightFragment and pushes a
     * back-stack entry so that back navigation from there returns to this step.
     */
    private void openYearPicker() {
        FirstRunActivity activity = (FirstRunActivity) getActivity();
        activity.putStringSetting("birth_year", String.valueOf(selectedYear));

        WeightFragment weightFragment = new WeightFragment();

        FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getActivity().getSupportFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        transaction.replace(R.id.content_frame_first_run,
                weightFragment,
                WeightFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showAlertDialog(DialogFragment dialog) {
        // The child manager makes this fragment the dialog's parent, which
        // BirthYearPickerFragment.onCreateDialog relies on.
        FragmentManager fragmentManager = getChildFragmentManager();
        String dialogFragmentTag = "PickerFragment";

        dialog.show(fragmentManager, dialogFragmentTag);
    }

    private void setYear(Integer year) {
        selectedYear = year;
        updateYearText(year);
    }

    /**
     * A null year shows the empty placeholder string and disables continuing; any other value is
     * shown as plain digits and enables it.
     */
    private void updateYearText(Integer year) {

        if (year == null) {
            yearText.setText(getString(R.string.empty_year_value));

            setContinueEnabled(false);
        } else {
            yearText.setText(String.valueOf(year));

            setContinueEnabled(true);
        }
    }

    private void setContinueEnabled(boolean enabled) {
        // The disabled state is shown by dimming to a quarter opacity as well as by setEnabled.
        continueButton.setAlpha(enabled ? 1.0f : 0.25f);
        continueButton.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_run_birth_year, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        continueButton = view.findViewById(R.id.button_birth_year_continue);
        previousButton = view.findViewById(R.id.button_birth_year_previous);
        previousButton.setColorFilter(getResources().getColor(R.color.white));

        yearText = view.findViewById(R.id.txtBirthYear);

        enteredLayout = view.findViewById(R.id.layout_birth_year_entered);

        // restoreYear writes to yearText and continueButton, so it must run after the lookups
        // above.
        restoreYear();
        initializeListeners();
    }

    /**
     * Dialog holding a year wheel limited to 1920 through maxYear. Done writes the clamped value
     * into the parent BirthYearFragment, while Cancel has no listener and leaves the year
     * unchanged.
     */
    public static class BirthYearPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {

        private NimbusNumberPicker picker;
        private int minYear;
        private int maxYear;
        /**
         * Set when a scroll settles so that the next value change triggers one more clamp, then
         * cleared.
         */
        private boolean pendingRangeCheck;
        /**
         * -1 means no initial year was supplied, and createPicker then starts the wheel at 1990.
         */
        private int initialYear = -1;

        private BirthYearFragment yearFragment;

        /**
         * Pulls an out-of-range wheel value back to the nearest bound, e.g. 1915 becomes 1920 and
         * anything above maxYear becomes maxYear.
         */
        private void checkRange() {

            if (picker.getValue() < minYear) {
                picker.setValue(minYear);
            } else if (picker.getValue() > maxYear) {
                picker.setValue(maxYear);
            }

        }

        private void createPicker() {

            picker = (NimbusNumberPicker) getActivity().getLayoutInflater().inflate(R.layout.nimbus_number_picker, null);

            minYear = 1920;
            // The newest selectable year is the current calendar year minus 14.
            maxYear = Calendar.getInstance().get(Calendar.YEAR) - 14;

            picker.setMinValue(minYear);
            picker.setMaxValue(maxYear);
            // Any positive initial year is used as given; otherwise the wheel starts at 1990.
            picker.setValue(initialYear > 0 ? initialYear : 1990);
            // No wrap-around, so scrolling past 1920 or maxYear does not jump to the other end.
            picker.setWrapSelectorWheel(false);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Only the first change after a settled scroll re-runs the clamp; later
                    // changes pass through until the next idle state.
                    if (pendingRangeCheck) {
                        pendingRangeCheck = false;
                        checkRange();
                    }
                }
            });

            picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                @Override
                public void onScrollStateChange(NumberPicker picker, int scrollState) {
                    // When a drag or fling stops, the value is clamped at once, and the flag arms
                    // one more check for a value change that may follow.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        pendingRangeCheck = true;
                        checkRange();
                    }
                }
            });
        }

        public static BirthYearPickerFragment newInstance() {
            return new BirthYearPickerFragment();
        }

        public static BirthYearPickerFragment newInstance(int initialValue) {

            BirthYearPickerFragment retFragment = new BirthYearPickerFragment();

            // A non-positive value adds no arguments, so the dialog behaves as if created by
            // newInstance().
            if (initialValue > 0) {
                Bundle args = new Bundle();
                args.putInt("InitialValue", initialValue);

                retFragment.setArguments(args);
            }

            return retFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Clamping again before reading means the parent receives a year between minYear and
            // maxYear.
            checkRange();

            Integer value = picker.getValue();
            yearFragment.setYear(value);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                // Present only when newInstance(int) got a positive value, so initialYear is
                // either that value or stays -1.
                initialYear = args.getInt("InitialValue");
            }

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The cast holds because showAlertDialog opens this dialog through BirthYearFragment's
            // child fragment manager.
            yearFragment = (BirthYearFragment) getParentFragment();

            createPicker();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //set title for alert dialog
            builder.setTitle(getResources().getString(R.string.birth_year));

            //set layout for alert dialog
            builder.setView(picker);

            //set the positive (yes) button
            builder.setPositiveButton(getResources().getString(R.string.done), this);

            //set the negative(no) button
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);

            //create the alert dialog with the alert dialog builder instance
            builder.create();

            //get the alert dialog from alert dialog builder
            AlertDialog alertDialog = builder.show();

            return alertDialog;
        }
    }
}
