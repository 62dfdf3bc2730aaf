/*
 * Lets the user choose between two fasting options on a wheel picker, starting from the state
 * passed to newInstance. The flag is read from arguments in onCreate. onViewCreated loads the item
 * labels, maps the flag to a starting index, configures the wheel and attaches the change
 * listener. Value changes are forwarded to the OnFastingChangedListener held on the instance.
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

public class FastingPickerFragment extends NimbusBaseFragment {
    public interface OnFastingChangedListener {
        void onFastingChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private NimbusNumberPicker numberPicker;
    /**
     * Stays false when no arguments are present.
     */
    private boolean fasting = false;
    private String[] pickerItems;
    private OnFastingChangedListener listener;
    private int selectedIndex;

    private void initializeListeners() {
        numberPicker
                .setOnValueChangedListener((picker, oldVal, newVal) -> {
                    // Only real changes are forwarded. The listener may be null, for example when
                    // the fragment was created without newInstance.
                    if (newVal != oldVal) {
                        if (listener != null) {
                            listener.onFastingChanged(picker, oldVal, newVal);
                        }
                    }
                });
    }

    /**
     * The range is set before the displayed values so the labels array fits the range, and
     * setValue comes last so the index is inside it. Wrapping is off so the wheel stops at both
     * ends. Blocking descendant focus keeps the picker's text field from taking focus and opening
     * the keyboard.
     */
    private void configurePicker() {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(pickerItems.length - 1);
        numberPicker.setDisplayedValues(pickerItems);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setValue(selectedIndex);
    }

    public static FastingPickerFragment newInstance(boolean fasting, OnFastingChangedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fasting_arg", fasting);
        FastingPickerFragment f = new FastingPickerFragment();
        f.setArguments(bundle);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fasting = args.getBoolean("fasting_arg");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_data_card_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pickerItems = getResources().getStringArray(R.array.fasting_picker_items);
        numberPicker = (NimbusNumberPicker) view
                .findViewById(R.id.numberpicker_insulin_or_fasting);

        // Keeps the picker out of the state its parent saves and restores, so the value shown is
        // the one configurePicker sets from the argument.
        numberPicker.setSaveFromParentEnabled(false);
        numberPicker.setSaveEnabled(true);

        // Index 0 of fasting_picker_items stands for fasting and index 1 for not fasting, so the
        // array needs at least two entries.
        selectedIndex = fasting ? 0 : 1;
        configurePicker();
        initializeListeners();
    }
}
