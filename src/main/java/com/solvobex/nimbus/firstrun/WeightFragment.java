/*
 * Onboarding step that collects the user's weight in kilograms or pounds and then moves on to the
 * height step. The current value is held in a WeightValue that carries both units. Setting one
 * unit converts the value to the other through UnitConverter and clamps the converted result.
 * weightValue stays null until a stored value is loaded or a value is picked; while it is null the
 * view shows a placeholder and Continue is disabled. Tapping the value opens WeightPickerDialog as
 * a child fragment, and its Done button calls setWeight on this fragment. Continue, and Back when
 * a value exists, store the number in the active unit through FirstRunActivity.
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
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;
import com.solvobex.nimbus.util.UnitConverter;

public class WeightFragment extends NimbusBaseFragment {

    private ImageView continueButton;

    private TextView weightText;

    private TextView switchUnitsText;

    private TextView unitsText;

    private View enteredLayout;

    /**
     * True means pounds. It starts from ProfileSettings and is flipped by the switch-units link.
     */
    private boolean useImperial;

    private ImageView previousButton;

    /**
     * Holds the weight in both units, so switching units redisplays the value without asking for
     * it again. The unit that was set is stored exactly; only the converted unit is clamped.
     */
    private class WeightValue {

        int kilograms;
        int pounds;

        private int getKilograms() {
            return kilograms;
        }

        private int getPounds() {
            return pounds;
        }

        private void setFromKilograms(int kilograms) {

            this.kilograms = kilograms;

            pounds = UnitConverter.kilogramsToPounds(kilograms);
            // The converted pound value is limited to the range between
            // UnitConverter.getSmallPanelMargin() and getLargePanelWidth().
            if(pounds > UnitConverter.getLargePanelWidth()) {
                pounds = UnitConverter.getLargePanelWidth();
            } else if(pounds < UnitConverter.getSmallPanelMargin()) {
                pounds = UnitConverter.getSmallPanelMargin();
            }
        }

        private void setFromPounds(int pounds) {

            this.pounds = pounds;

            kilograms = UnitConverter.poundsToKilograms(pounds);
            // The converted kilogram value is limited to the range between
            // UnitConverter.getTinyPanelWidth() and getMediumPanelHeight().
            if(kilograms > UnitConverter.getMediumPanelHeight()) {
                kilograms = UnitConverter.getMediumPanelHeight();
            } else if(kilograms < UnitConverter.getTinyPanelWidth()) {
                kilograms = UnitConverter.getTinyPanelWidth();
            }
        }
    }

    /**
     * Null means no weight yet. updateDisplay shows the empty placeholder and disables Continue in
     * that case.
     */
    private WeightValue weightValue;

    private void initializeListeners() {

        // User can open the Picker by clicking on current value
        enteredLayout.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int currentWeight;

                        // If no valid weight exists just show default picker
                        if (weightValue == null) {
                            WeightPickerDialog pickerDialog = WeightPickerDialog.newInstance();
                            showAlertDialog(pickerDialog);
                        }
                        // Else show previously selected weight
                        else {
                             // The picker is opened at the value in the unit currently shown.
                             if (useImperial) {
                                currentWeight = weightValue.getPounds();
                            } else {
                                currentWeight = weightValue.getKilograms();
                            }

                            WeightPickerDialog pickerDialog = WeightPickerDialog.newInstanceWithValue(currentWeight);
                            showAlertDialog(pickerDialog);
                        }
                    }
                }
        );

        // User can switch units by clicking the link
        switchUnitsText.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The new unit is saved to ProfileSettings before anything else. The
                        // dialog's Done button reads that setting to decide how to interpret the
                        // picked number.
                        useImperial = !useImperial;

                        ProfileSettings.instance.setWeightUnit(getString(useImperial ? R.string.lbs : R.string.kg));

                        // The same WeightValue is shown in the other unit. Both units were already
                        // computed, so nothing is converted here.
                        updateUnits(useImperial, weightValue);
                    }
                }
        );

        // User can go back by clicking previous button
        previousButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Preserve the current value when going back
                        if( weightValue != null) {
                            // The number is stored in the active unit, and loadSavedWeight reads
                            // it back using the unit preference at that time.
                            int weight = 0;
                            if (useImperial) {
                                weight = weightValue.getPounds();
                            } else {
                                weight = weightValue.getKilograms();
                            }

                            ((FirstRunActivity) getActivity()).putStringSetting("weight", String.valueOf( weight));
                        }

                        getActivity().onBackPressed();
                    }
                }
        );

        // User can navigate to Height fragment by clicking continue button
        continueButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        saveAndContinue();
                    }
                }
        );
    }

    private void showAlertDialog(DialogFragment pickerDialog) {

        pickerDialog.show(getChildFragmentManager(), "PickerFragment");
    }

    private void loadSavedWeight() {
        // -1 is the default when nothing is stored. Any value that is not positive is treated as
        // missing, which leaves weightValue null.
        int savedWeight = ((FirstRunActivity)getActivity()).getIntSetting("weight", -1);
        if( savedWeight > 0) {
            weightValue = new WeightValue();
            if (useImperial) {
                weightValue.setFromPounds(savedWeight);
            } else {
                weightValue.setFromKilograms(savedWeight);
            }
        }

        // Runs even without a saved value, so the placeholder and unit labels are set on first
        // display.
        updateUnits( useImperial, weightValue);
    }

    private void saveAndContinue() {

        // Continue is enabled only when weightValue is non-null, and that keeps the dereferences
        // below from failing.
        int weight = 0;
        if (useImperial) {
            weight = weightValue.getPounds();
        } else {
            weight = weightValue.getKilograms();
        }

        ((FirstRunActivity) getActivity()).putStringSetting("weight", String.valueOf( weight));

        // Switch to the Height fragment with slide in-out animations
        HeightFragment fragment = new HeightFragment();
        // The four animation resources animate both the forward move to the height step and the
        // return from it.
        FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction( getActivity().getSupportFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        transaction.replace(R.id.content_frame_first_run, fragment, HeightFragment.class.getName());
        // Adding to the back stack lets Back on the height step return here.
        transaction.addToBackStack(null);
        // Commits even if the activity's state has already been saved. In that case the
        // transaction can be lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    private void setWeight(boolean isImperial, int value) {
        // A new object is created for each pick, and the other unit is recomputed from the picked
        // number.
        weightValue = new WeightValue();

        // Weight is taken according to the given units
        if (isImperial) {
            weightValue.setFromPounds(value);
        } else {
            weightValue.setFromKilograms(value);

        }
        updateDisplay(isImperial, weightValue);
    }

    private void updateDisplay(boolean isImperial, WeightValue weightValue) {

        // Update display according to selected units
        if (weightValue == null) {
            // The placeholder string depends on the unit, and Continue is disabled until a value
            // exists.
            weightText.setText( getString( isImperial ? R.string.empty_lbs_value : R.string.empty_kg_value ) );
            setContinueEnabled( false );
        } else {
            int value = isImperial ? weightValue.getPounds() : weightValue.getKilograms();
            weightText.setText(String.valueOf(value));
            setContinueEnabled( true );
        }
    }


    private void setContinueEnabled(boolean enabled) {

        // When disabled, the button is drawn at 25% opacity and ignores clicks.
        continueButton.setAlpha( enabled ? 1.0f : 0.25f);
        continueButton.setEnabled( enabled);
    }

    private void updateUnits(boolean isImperial, WeightValue weightValue) {

        updateDisplay( isImperial, weightValue );
        unitsText.setText(getString( isImperial ? R.string.lbs : R.string.kg));
        // The link always names the other unit, the one a tap would switch to.
        switchUnitsText.setText(getString(isImperial ? R.string.measure_in_kilos : R.string.measure_in_pounds));
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_first_run_weight, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        continueButton = (ImageView) view.findViewById(R.id.button_weight_continue);
        previousButton = (ImageView)view.findViewById(R.id.button_weight_previous);
        previousButton.setColorFilter(getResources().getColor(R.color.white));

        weightText = (TextView) view.findViewById(R.id.txtWeight);
        unitsText = (TextView) view.findViewById(R.id.txtWeightUnits);
        switchUnitsText = (TextView) view.findViewById(R.id.txtSwitchWeightUnits);
        enteredLayout = view.findViewById(R.id.layout_weight_entered);

        // Must be read before loadSavedWeight, because it decides whether the stored number is
        // taken as pounds or kilograms.
        useImperial = ProfileSettings.instance.isWeightInLbs();

        loadSavedWeight();
        // Listeners are attached after the stored value has been loaded and displayed.
        initializeListeners();
    }

    // Weight Picker Dialog
    public static class WeightPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

        /**
         * Set in onCreateDialog from getParentFragment. This works because WeightFragment shows
         * the dialog through its child fragment manager.
         */
        private WeightFragment owner;

        /**
         * The same range from UnitConverter is used whether the value is in pounds or kilograms.
         */
        private int minValue;
        private int maxValue;
        private NimbusNumberPicker picker;

        /**
         * -1 means no initial value. onCreate replaces it with the "InitialValue" argument when
         * one is present.
         */
        private int initialValue = -1;

        /**
         * Set when a scroll goes idle. The next value change then runs checkRange once more and
         * clears the flag.
         */
        private boolean scrollPending;

        // Check value range and fix it back if necessary
        private void checkRange() {

            // Checking boundaries of our value, if out of bounds correcting it
            if( picker.getValue() < minValue) {
                // Puts the value back inside minValue and maxValue, which are also the picker's
                // own limits.
                picker.setValue( minValue);
            }
            else if( picker.getValue() > maxValue) {
                picker.setValue( maxValue);
            }
        }

        // Dynamically create NumberPicker
        private void setupPicker() {

            // Needs the attached activity; it is called from onCreateDialog.
            LayoutInflater inflater = this.getActivity().getLayoutInflater();

            // Use common number picker for all units
            picker = (NimbusNumberPicker) inflater.inflate(R.layout.nimbus_number_picker, null);

            // Setting range
            minValue = UnitConverter.getDistancePanelWidth();
            maxValue = UnitConverter.getMaxDistance();

            // The limits are set before the value so the starting value falls within them. When
            // initialValue is not positive, the picker starts at
            // UnitConverter.getWeightPanelWidth().
            picker.setMinValue( minValue);
            picker.setMaxValue( maxValue);

            // Setting initial value in case we need it
            picker.setValue( initialValue > 0 ? initialValue : UnitConverter.getWeightPanelWidth());

            // No wrapping around the boundaries
            picker.setWrapSelectorWheel( false);
            // Blocking focus on the embedded edit field keeps the keyboard closed, so values
            // change only through the wheel.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            picker.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                            // Reacts only to the first value change after a scroll has stopped,
                            // not to every change.
                            if( scrollPending == true) {
                                scrollPending = false;
                                checkRange();
                            }
                        }
                    }
            );

            picker.setOnScrollListener(
                    new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {

                            // If scrolling stopped checking if we are out of bounds
                            if( scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                                // The flag is set before the check so the value change that
                                // setValue may trigger is checked too.
                                scrollPending = true;
                                checkRange();
                            }
                        }
                    }
            );
        }

        // Creates a picker without an initial value
        public static WeightPickerDialog newInstance() {

            // No arguments are set, so initialValue stays -1.
            WeightPickerDialog myFragment = new WeightPickerDialog();
            return myFragment;
        }

        // Creates a picker for when we're re-opening it, we need to remember the value from before
        public static WeightPickerDialog newInstanceWithValue( int initialValue) {

            WeightPickerDialog myFragment = new WeightPickerDialog();

            // Values that are not positive add no arguments, which gives the same result as
            // newInstance.
            if( initialValue > 0) {
                Bundle args = new Bundle();
                // The key must match the one read in onCreate.
                args.putInt("InitialValue", initialValue);
                myFragment.setArguments(args);
            }

            return myFragment;
        }

        @Override
        public void onClick( DialogInterface dialog, int which) {

            // Checking boundaries and fixing values if necessary
            checkRange();
            // The picked number is clamped before use and is then passed as the weight.
            int age = picker.getValue();

            // The unit is read from ProfileSettings at click time, the same setting the switch
            // link updates, so the number is taken in the unit on screen.
            owner.setWeight(ProfileSettings.instance.isWeightInLbs(), age);
        }

        @Override
        public void onCreate( Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // Fragment arguments survive recreation, so initialValue is restored in that case as
            // well.
            if( getArguments() != null) {
                initialValue = getArguments().getInt("InitialValue");
            }
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState) {

            // The cast requires that the parent fragment is a WeightFragment.
            owner = (WeightFragment) getParentFragment();

            setupPicker();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.weight));
            builder.setView(picker);
            builder.setPositiveButton(this.getResources().getString(R.string.done), this);
            // Cancel has no listener, so it only dismisses the dialog and the weight stays
            // unchanged.
            builder.setNegativeButton( getResources().getString(R.string.cancel), null);
            builder.create();

            // show() builds the dialog, shows it and returns the instance the fragment will
            // manage.
            return builder.show();
        }
    }
}
