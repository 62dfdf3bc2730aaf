/*
 * Collects the user's height, marks the first run complete and then starts the tutorial.
 * HeightValue keeps one height in both inches and centimetres. The nested dialog edits it with a
 * number picker and hands the chosen value back through setHeightFromPicker, and updateViews
 * switches between a feet-and-inches layout and a centimetre layout. useImperial is read from
 * ProfileSettings when the view is created and flipped by the unit switch, and it decides which
 * unit is read from and written to the activity's "height" setting. Continue stays disabled until
 * a height exists.
 */
package com.solvobex.nimbus.firstrun;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.UnitConverter;

public class HeightFragment extends NimbusBaseFragment
{
    private ImageView continueButton;
    private View cmDivider;
    private TextView cmText;
    private View feetLayout;
    private TextView feetText;
    private View cmLayout;
    /**
     * Null until a saved height is loaded or the picker returns a value; while it is null,
     * placeholders are shown and continue is disabled.
     */
    private HeightValue height;
    private TextView inchesText;
    private ImageView previousButton;
    /**
     * Current unit, true for inches. It sets the unit of loaded and saved values and of the value
     * passed to the picker.
     */
    private boolean useImperial;
    private TextView unitSwitchText;
    private View feetDivider;

    /**
     * Holds a height in both units, so switching units needs no new input. The setter for one unit
     * stores that value as given and derives the other, clamping only the derived one.
     */
    private class HeightValue
    {
        int centimeters;
        int inches;

        public int getTotalInches()
        {
            return this.inches;
        }

        /**
         * Inches are stored as given. The centimetre value is converted and clamped to the range
         * from UnitConverter.getSmallPanelHeight() up to getMediumPanelWidth().
         */
        public void setInches(int height)
        {
            this.inches = height;
            this.centimeters = UnitConverter.inchesToCentimeters(height);
            if (this.centimeters > UnitConverter.getMediumPanelWidth())
            {
                this.centimeters = UnitConverter.getMediumPanelWidth();
            }
            else if (this.centimeters < UnitConverter.getSmallPanelHeight())
            {
                this.centimeters = UnitConverter.getSmallPanelHeight();
            }
        }

        /**
         * Centimetres are stored as given. The inch value is converted and clamped between
         * getTinyPanelHeight() and getSmallPanelWidth().
         */
        public void setCentimeters(int height)
        {
            this.centimeters = height;
            this.inches = UnitConverter.centimetersToInches(height);
            if (this.inches > UnitConverter.getSmallPanelWidth())
            {
                this.inches = UnitConverter.getSmallPanelWidth();
            }
            else if (this.inches < UnitConverter.getTinyPanelHeight())
            {
                this.inches = UnitConverter.getTinyPanelHeight();
            }
        }

        public int getCentimeters()
        {
            return this.centimeters;
        }

        /**
         * Whole feet by integer division: 70 inches gives 5, and getInchesRemainder gives the 10
         * left over.
         */
        public int getFeet()
        {
            return this.inches / 12;
        }

        public int getInchesRemainder()
        {
            return this.inches % 12;
        }
    }

    /**
     * Picker dialog for one height value. It must be shown through HeightFragment's child fragment
     * manager, because onCreateDialog casts getParentFragment to HeightFragment and the done
     * button calls back into it.
     */
    public static class HeightPickerDialog extends DialogFragment implements DialogInterface.OnClickListener
    {
        private NimbusNumberPicker content;
        /**
         * -1 means no starting value, and setupPicker then uses
         * UnitConverter.getWeightPanelHeight().
         */
        private int initialValue = -1;
        private int maxValue;
        private int minValue;
        private HeightFragment parentFragment;
        private String[] realValues;
        /**
         * Set when scrolling stops, so that the next value change clamps the range once more.
         */
        private boolean scrolling;

        /**
         * Clamps the shown value into minValue..maxValue, which are also the picker's own bounds.
         */
        private void checkRange()
        {
            if (this.content.getValue() < this.minValue)
            {
                this.content.setValue(this.minValue);
            }
            else if (this.content.getValue() > this.maxValue)
            {
                this.content.setValue(this.maxValue);
            }
        }

        private void setupPicker()
        {
            // Rebuilt each time the dialog is created. The bounds come from UnitConverter and are
            // the same for both units. In inch mode the labels come from the display array, which
            // must have at least one entry per value in the range.
            this.content = (NimbusNumberPicker) getActivity().getLayoutInflater().inflate(R.layout.nimbus_number_picker, null);
            this.minValue = UnitConverter.getDistancePanelHeight();
            this.maxValue = UnitConverter.getWeightDisplayHeight();
            this.content.setMinValue(this.minValue);
            this.content.setMaxValue(this.maxValue);
            if (ProfileSettings.instance.isHeightInches())
            {
                this.content.setDisplayedValues(this.realValues);
            }
            NimbusNumberPicker nimbusNumberPicker = this.content;
            // A stored value of 0 or less also falls back to the default.
            int i = this.initialValue > 0 ? this.initialValue : UnitConverter.getWeightPanelHeight();
            nimbusNumberPicker.setValue(i);
            this.content.setWrapSelectorWheel(false);
            this.content.setDescendantFocusability(393216);
            this.content.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue)
                {
                    if (HeightPickerDialog.this.scrolling)
                    {
                        HeightPickerDialog.this.scrolling = false;
                        HeightPickerDialog.this.checkRange();
                    }
                }
            });
            this.content.setOnScrollListener(new NumberPicker.OnScrollListener()
            {
                @Override
                public void onScrollStateChange(NumberPicker view, int scrollState)
                {
                    // When the reported scroll state is 0, the value is clamped at once and the
                    // flag is armed, so a value change that still follows is clamped too.
                    if (scrollState == 0)
                    {
                        HeightPickerDialog.this.scrolling = true;
                        HeightPickerDialog.this.checkRange();
                    }
                }
            });
        }

        public static HeightPickerDialog newInstance()
        {
            return new HeightPickerDialog();
        }

        /**
         * Only a positive value is stored in the arguments; otherwise the dialog starts at the
         * default, as with newInstance.
         */
        public static HeightPickerDialog newInstanceWithValue(int initialValue)
        {
            HeightPickerDialog fragment = new HeightPickerDialog();
            if (initialValue > 0)
            {
                Bundle args = new Bundle();
                args.putInt("InitialValue", initialValue);
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The value is clamped again before it is handed back. The unit is read from
            // ProfileSettings, which the unit switch updates on every toggle.
            checkRange();
            int newValue = this.content.getValue();
            this.parentFragment.setHeightFromPicker(ProfileSettings.instance.isHeightInches(), newValue);
        }

        @Override
        public void onCreate(Bundle savedState)
        {
            super.onCreate(savedState);
            if (getArguments() != null)
            {
                this.initialValue = getArguments().getInt("InitialValue");
            }
            // Loaded here so setupPicker can apply the labels when inch mode is on.
            this.realValues = getResources().getStringArray(R.array.picker_height_display_values);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The parent is looked up each time the dialog is created, so the reference is current
            // after recreation.
            this.parentFragment = (HeightFragment) getParentFragment();
            setupPicker();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.height));
            builder.setView(this.content);
            // Cancel has no listener, so cancelling leaves the height unchanged.
            builder.setPositiveButton(getResources().getString(R.string.done), this);
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.create();
            return builder.show();
        }
    }

    /**
     * With no height, placeholders for the current unit are shown and continue is disabled.
     * Otherwise the feet-and-inch split or the centimetres are shown and continue is enabled.
     */
    private void updateHeightLabels(boolean inchesMode, HeightValue updatedHeight)
    {
        if (updatedHeight == null)
        {
            if (inchesMode)
            {
                this.feetText.setText(getString(R.string.empty_feet_setting));
                this.inchesText.setText(getString(R.string.empty_setting));
            }
            else
            {
                this.cmText.setText(getString(R.string.empty_value));
            }
            setContinueEnabled(false);
        }
        else
        {
            if (inchesMode)
            {
                this.feetText.setText(String.valueOf(updatedHeight.getFeet()));
                this.inchesText.setText(String.valueOf(updatedHeight.getInchesRemainder()));
            }
            else
            {
                this.cmText.setText(String.valueOf(updatedHeight.getCentimeters()));
            }
            setContinueEnabled(true);
        }
    }

    private void setContinueEnabled(boolean enabled)
    {
        this.continueButton.setAlpha(enabled ? 1.0f : 0.25f);
        this.continueButton.setEnabled(enabled);
    }

    /**
     * Only the layout for the active unit is visible, and the switch label offers the other unit.
     */
    private void updateViews(boolean inchesMode, HeightValue updatedHeight)
    {
        updateHeightLabels(inchesMode, updatedHeight);
        this.feetLayout.setVisibility(inchesMode ? View.VISIBLE : View.INVISIBLE);
        this.feetDivider.setVisibility(inchesMode ? View.VISIBLE : View.INVISIBLE);
        this.cmLayout.setVisibility(inchesMode ? View.INVISIBLE : View.VISIBLE);
        this.cmDivider.setVisibility(inchesMode ? View.INVISIBLE : View.VISIBLE);
        this.unitSwitchText.setText(getString(inchesMode ? R.string.measure_in_cm : R.string.measure_in_ft));
    }

    private void initializeListeners()
    {
        // Both unit layouts open the picker, seeded with the current height in the active unit, or
        // with the default when no height exists.
        View.OnClickListener imperialUnitClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (HeightFragment.this.height == null)
                {
                    HeightFragment.this.showAlertDialog(HeightPickerDialog.newInstance());
                }
                else
                {
                    int currentHeight = HeightFragment.this.useImperial ? HeightFragment.this.height.getTotalInches() : HeightFragment.this.height.getCentimeters();
                    HeightFragment.this.showAlertDialog(HeightPickerDialog.newInstanceWithValue(currentHeight));
                }
            }
        };
        this.feetLayout.setOnClickListener(imperialUnitClickListener);
        this.cmLayout.setOnClickListener(imperialUnitClickListener);
        this.unitSwitchText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The new unit is written to ProfileSettings at once and the same HeightValue is
                // redrawn, so a height entered in one unit shows its converted value in the other.
                HeightFragment.this.useImperial = !HeightFragment.this.useImperial;
                ProfileSettings profileSettings = ProfileSettings.instance;
                HeightFragment heightFragment = HeightFragment.this;
                int i = HeightFragment.this.useImperial ? R.string.inches : R.string.cm;
                profileSettings.setHeightUnit(heightFragment.getString(i));
                HeightFragment.this.updateViews(HeightFragment.this.useImperial, HeightFragment.this.height);
            }
        });
        this.previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Writes the current height to the activity setting before going back.
                HeightFragment.this.saveHeight();
                HeightFragment.this.getActivity().onBackPressed();
            }
        });
        this.continueButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onDebounceClick(View v)
            {
                HeightFragment.this.onContinue();
            }
        });
    }

    private void showAlertDialog(DialogFragment fragment)
    {
        fragment.show(getChildFragmentManager(), "PickerFragment");
    }

    private void onContinue()
    {
        // The first run counts as complete whatever unit was chosen. The saved height follows
        // useImperial.
        ProfileSettings.instance.setFirstRunComplete(true);
        Analytics.logEvent("Profile", "element", "Height");
        // The height is written before saveProfileAsync starts the profile save, and the tutorial
        // opens last.
        saveHeight();
        ((FirstRunActivity) getActivity()).saveProfileAsync();
        openTutorial();
    }

    private void loadSavedHeight()
    {
        // A value of 0 or less means no saved height. A saved value is read in the current unit:
        // 70 becomes 70 inches in inch mode, or 70 cm otherwise, with the derived inch value
        // clamped.
        int savedHeight = ((FirstRunActivity) getActivity()).getIntSetting("height", -1);
        if (savedHeight > 0)
        {
            this.height = new HeightValue();
            if (this.useImperial)
            {
                this.height.setInches(savedHeight);
            }
            else
            {
                this.height.setCentimeters(savedHeight);
            }
        }
        updateViews(this.useImperial, this.height);
    }

    private void setHeightFromPicker(boolean inchesEntered, int newValue)
    {
        // A new value replaces the old one. Only the labels are refreshed, since picking a value
        // does not change which layout is visible.
        this.height = new HeightValue();
        if (inchesEntered)
        {
            this.height.setInches(newValue);
        }
        else
        {
            this.height.setCentimeters(newValue);
        }
        updateHeightLabels(inchesEntered, this.height);
    }

    private void saveHeight()
    {
        // Nothing is written while no height exists; otherwise the value is written as a string in
        // the active unit.
        if (this.height != null)
        {
            if (this.useImperial)
            {
                ((FirstRunActivity) getActivity()).putStringSetting("height", String.valueOf(this.height.getTotalInches()));
            }
            else
            {
                ((FirstRunActivity) getActivity()).putStringSetting("height", String.valueOf(this.height.getCentimeters()));
            }
        }
    }

    private void openTutorial()
    {
        Intent firstRunIntent = new Intent(getActivity(), TutorialActivity.class);
        // Marks the tutorial launch as part of the first run.
        firstRunIntent.putExtra("isFirstRun", true);
        startActivity(firstRunIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_first_run_height, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.continueButton = (ImageView) view.findViewById(R.id.button_height_continue);
        this.previousButton = (ImageView) view.findViewById(R.id.button_height_previous);
        this.previousButton.setColorFilter(getResources().getColor(R.color.white));
        this.feetText = (TextView) view.findViewById(R.id.txtHeightFt);
        this.inchesText = (TextView) view.findViewById(R.id.txtHeightIn);
        this.cmText = (TextView) view.findViewById(R.id.txtHeightCm);
        this.unitSwitchText = (TextView) view.findViewById(R.id.txtSwitchHeightUnits);
        this.feetLayout = view.findViewById(R.id.layout_height_ft_entered);
        this.cmLayout = view.findViewById(R.id.layout_height_cm_entered);
        this.feetDivider = view.findViewById(R.id.dividerEntryHeightFt);
        this.cmDivider = view.findViewById(R.id.dividerEntryHeightCm);
        // Read before loadSavedHeight, which needs the unit to interpret the stored value;
        // listeners are attached last.
        this.useImperial = ProfileSettings.instance.isHeightInches();
        loadSavedHeight();
        initializeListeners();
    }
}
