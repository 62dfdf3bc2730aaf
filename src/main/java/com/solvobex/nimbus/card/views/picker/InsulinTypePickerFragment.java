/*
 * Wheel picker over the insulin types, showing their long names and preselecting the type passed
 * in by its short name. onCreate reads the short name from arguments. onViewCreated loads both
 * name arrays, finds the matching index, configures the wheel and attaches the listener. Changes
 * are reported to the OnInsulinTypeChangedListener as old and new indexes into those arrays.
 */
package com.solvobex.nimbus.card.views.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;

public class InsulinTypePickerFragment extends NimbusBaseFragment {
    public interface OnInsulinTypeChangedListener {
        void onInsulinTypeChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private NimbusNumberPicker numberPicker;
    private String[] longNames;
    /**
     * Short name of the preselected type. It must be non-null, since onViewCreated calls equals on
     * it.
     */
    private String insulinType;
    private OnInsulinTypeChangedListener listener;
    private int selectedIndex;

    private void initializeListeners() {
        numberPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        if (newVal != oldVal) {
                            if (listener != null) {
                                listener.onInsulinTypeChanged(picker, oldVal, newVal);
                            }
                        }
                    }
                });
    }

    /**
     * The range is set before the labels so the array fits the range. setValue comes last so
     * selectedIndex lies within 0 to length - 1. Wrapping is off, and blocking descendant focus
     * keeps the keyboard from opening.
     */
    private void configurePicker() {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(longNames.length - 1);
        numberPicker.setDisplayedValues(longNames);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setValue(selectedIndex);
    }

    /**
     * box is the type's short name, matched against insulin_types_short. The listener is held on
     * the instance only.
     */
    public static InsulinTypePickerFragment newInstance(String box, OnInsulinTypeChangedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("insulin_type", box);
        InsulinTypePickerFragment f = new InsulinTypePickerFragment();
        f.setArguments(bundle);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        insulinType = getArguments().getString(
                "insulin_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_card_picker, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        longNames = getResources().getStringArray(
                R.array.insulin_types_long);
        String[] shortNames = getResources().getStringArray(
                R.array.insulin_types_short);
        numberPicker = (NimbusNumberPicker) view
                .findViewById(R.id.numberpicker_insulin_or_fasting);

        // Keeps the picker out of the parent's saved and restored state, so the shown value comes
        // from the argument.
        numberPicker.setSaveFromParentEnabled(false);
        numberPicker.setSaveEnabled(true);

        // The loop runs over longNames but indexes shortNames, so both arrays must be parallel and
        // at least equally long. A short name that matches no entry leaves index 0, and if several
        // match, the last one wins.
        int idx = 0;
        for (int i = 0; i < longNames.length; i++) {
            if (insulinType.equals(shortNames[i])) {
                idx = i;
            }
        }
        selectedIndex = idx;

        configurePicker();
        initializeListeners();
    }
}
