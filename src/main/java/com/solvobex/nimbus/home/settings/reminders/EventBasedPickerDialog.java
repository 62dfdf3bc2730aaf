/*
 * Lets the user pick a new time for one event-based reminder from a wheel of preformatted labels.
 * newInstance stores the title, reminder type, labels and current label in the arguments, and
 * onCreateDialog reads them back and builds the picker before the dialog. On Done, onClick turns
 * the chosen index back into the stored value for that type and saves it with ReminderManager. It
 * then rewrites the row text through the parent EventBasedReminderFragment, reading that
 * fragment's mPosition and mAdapter directly, so the dialog must be shown from that fragment's
 * child fragment manager.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class EventBasedPickerDialog extends DialogFragment implements DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {

    private static final String KEY_DISPLAY_VALUES = "Display_Values";
    private static final String KEY_INITIAL_VALUE = "Initial_Value";
    private static final String KEY_NOTIFICATION_TYPE = "Notification_Type";
    private static final String KEY_TITLE = "Event_Title";

    private List<String> mDisplayValues;
    private String mInitialValue;
    private NotificationType mNotificationType;
    private NimbusNumberPicker mPicker;

    /**
     * The wheel runs over indexes 0 to size-1 with the labels as displayed text and starts on the
     * index of mInitialValue, so the initial label must be formatted exactly like the list
     * entries.
     */
    private void initializePicker() {
        mPicker = (NimbusNumberPicker) getActivity().getLayoutInflater().inflate(R.layout.nimbus_number_picker, null);
        mPicker.setOnValueChangedListener(this);
        mPicker.setMinValue(0);
        mPicker.setMaxValue(mDisplayValues.size() - 1);
        mPicker.setDisplayedValues(mDisplayValues.toArray(new String[mDisplayValues.size()]));
        mPicker.setValue(mDisplayValues.indexOf(mInitialValue));
        mPicker.setWrapSelectorWheel(false);
        mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPicker.setContentDescription(mNotificationType.getAuthority());
    }

    /**
     * values is cast to ArrayList for the bundle, so callers must pass an ArrayList.
     */
    public static EventBasedPickerDialog newInstance(String title, NotificationType type, List<String> values, String payload) {
        Bundle data = new Bundle();
        data.putString(KEY_TITLE, title);
        data.putSerializable(KEY_NOTIFICATION_TYPE, type);
        data.putStringArrayList(KEY_DISPLAY_VALUES, (ArrayList<String>) values);
        data.putString(KEY_INITIAL_VALUE, payload);

        EventBasedPickerDialog dialog = new EventBasedPickerDialog();
        dialog.setArguments(data);
        return dialog;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int titleResId = 0;
        int minutes = 0;
        // This cast holds only when the dialog is a child of an EventBasedReminderFragment, as it
        // is when shown through that fragment's showAlertDialog.
        EventBasedReminderFragment parent = (EventBasedReminderFragment) getParentFragment();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            int pickerValue = mPicker.getValue();

            switch (mNotificationType) {
                case POSTHYPO:
                    // The index maps back to minutes following the list the parent built: for
                    // POSTHYPO, index 3 gives 3 * 5 + 5 = 20 minutes, the fourth label.
                    minutes = (pickerValue * EventBasedReminderFragment.POST_HYPO_STEP_SIZE) + 5;
                    titleResId = R.string.after_hypo;
                    break;
                case AFTERMEAL:
                    // For AFTERMEAL, index 2 gives 2 * 30 + 30 = 90 minutes, the label
                    // formatMinutesHours(90) produced.
                    minutes = (pickerValue * EventBasedReminderFragment.AFTER_MEAL_STEP_SIZE) + 30;
                    titleResId = R.string.after_meal;
                    break;
                case POSTHYPER:
                    minutes = (pickerValue * EventBasedReminderFragment.POST_HYPER_STEP_SIZE) + 30;
                    titleResId = R.string.after_hyper;
                    break;
                case NO_BG_READING:
                    //pickerValue is the index of the number of days here, starting at one day
                    minutes = (pickerValue + 1);
                    titleResId = R.string.no_bg_reading_for;
                    // For this type, "minutes" holds a day count from 1 to 7.
                    break;
                case NO_WEIGHT_RECORDED:
                    //pickerValue is 0 for one week and 1 for one month here
                    minutes = pickerValue;
                    titleResId = R.string.no_weight_recorded_for;
                    break;
                default:
                    break;
            }

            // Save new reminder time (scheduled only while the reminder is on) and update list
            ReminderManager.getInstance().setTypeTime(mNotificationType, minutes);
            // The new row text reuses the chosen label, for example the after_meal string filled
            // with the 90-minute label, and goes to the row the parent recorded in mPosition.
            parent.mAdapter.updateReminderTime(parent.mPosition, getString(titleResId, mDisplayValues.get(pickerValue)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        String title = data.getString(KEY_TITLE);
        mInitialValue = data.getString(KEY_INITIAL_VALUE);
        mDisplayValues = data.getStringArrayList(KEY_DISPLAY_VALUES);
        mNotificationType = (NotificationType) data.getSerializable(KEY_NOTIFICATION_TYPE);

        initializePicker();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(mPicker);
        builder.setPositiveButton(getResources().getString(R.string.done), this);
        // Cancel has no listener, so closing the dialog that way saves nothing.
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create();
        return builder.show();
    }

    /**
     * Wheel movements are ignored; only the value read when Done is pressed counts.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }
}
