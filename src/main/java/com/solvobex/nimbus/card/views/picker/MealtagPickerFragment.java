/*
 * Wheel picker over a caller-supplied list of meal tags, preselecting the one passed in. onCreate
 * reads the tags and the current tag from arguments and resolves the starting index. onViewCreated
 * then configures the wheel and attaches the listener, which reports changes to the
 * OnMealtagChangedListener held on the instance.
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

public class MealtagPickerFragment extends NimbusBaseFragment {
    public interface OnMealtagChangedListener {
        void onMealtagChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private NimbusNumberPicker numberPicker;
    /**
     * Comes from the arguments rather than resources, so its order defines the indexes reported to
     * the listener.
     */
    private String[] mealtags;
    private OnMealtagChangedListener listener;
    private int selectedIndex;

    private void initializeListeners() {
        // Every value change is forwarded, with no oldVal/newVal comparison before the call.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
                // the listener is gone after the fragment was recreated by the system
                if (listener != null) {
                    listener.onMealtagChanged(picker, oldVal, newVal);
                }
            }
        });
    }

    /**
     * The range is set before the labels so the array fits the range, and setValue comes last.
     * Wrapping is off, and blocking descendant focus stops the text field from raising the
     * keyboard.
     */
    private void configurePicker() {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(mealtags.length - 1);
        numberPicker.setDisplayedValues(mealtags);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setValue(selectedIndex);
    }

    public static MealtagPickerFragment newInstance(String selectedMealtag, String[] mealtags, OnMealtagChangedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("current_mealtag", selectedMealtag);
        bundle.putStringArray("mealtags", mealtags);
        MealtagPickerFragment f = new MealtagPickerFragment();
        f.setArguments(bundle);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String currentTag = args.getString("current_mealtag");
        mealtags = args.getStringArray("mealtags");
        // The tag is compared by equals, so currentTag must be non-null. For tags [breakfast,
        // lunch, dinner] and current tag lunch, index 1 is chosen. A tag not in the list leaves
        // index 0, and the last duplicate wins.
        int idx = 0;
        for (int i = 0; i < mealtags.length; i++) {
            if (currentTag.equals(mealtags[i])) {
                idx = i;
            }
        }
        selectedIndex = idx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mealtag_picker, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numberPicker = (NimbusNumberPicker) view
                .findViewById(R.id.numberpicker_mealtags);
        // Keeps the picker out of the parent's saved and restored state, so configurePicker's
        // value is what appears.
        numberPicker.setSaveFromParentEnabled(false);
        numberPicker.setSaveEnabled(true);
        configurePicker();
        initializeListeners();
    }
}
