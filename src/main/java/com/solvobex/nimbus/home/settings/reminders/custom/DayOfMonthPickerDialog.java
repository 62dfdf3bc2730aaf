/*
 * Shows a dialog with a scrolling wheel of day-of-month labels for RepeatFragment. The title,
 * labels and starting label arrive through the arguments set by newInstance. On Done, the wheel
 * index plus one becomes the frequency of RepeatFragment's reminder and is also written into its
 * adapter at the group and child positions it recorded. A day past 28 triggers the parent's
 * warning. Because onClick casts getParentFragment, the dialog must be shown from a
 * RepeatFragment's child fragment manager.
 */
package com.solvobex.nimbus.home.settings.reminders.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.widgets.NimbusNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class DayOfMonthPickerDialog extends DialogFragment implements DialogInterface.OnClickListener,
    NumberPicker.OnValueChangeListener {

  private static final String KEY_TITLE = "Event_Title";
  private static final String KEY_DISPLAY_VALUES = "Display_Values";
  private static final String KEY_INITIAL_VALUE = "Initial_Value";
  // We show a warning if a day > than the last day of shortest month (February) is selected
  private static final int LAST_DAY_OF_SHORTEST_MONTH = 28;
  private NimbusNumberPicker mPicker;
  private List<String> mDisplayValues;
  private String mInitialValue;

  public DayOfMonthPickerDialog() {
  }


  /**
   * Indexes run from 0 to size − 1 over the labels, and the wheel starts on the entry equal to
   * mInitialValue. Blocking descendant focus stops the picker's text field from taking keyboard
   * input.
   */
  private void initializePicker() {
    final LayoutInflater inflater = getActivity().getLayoutInflater();
    mPicker = (NimbusNumberPicker) inflater.inflate(R.layout.nimbus_number_picker, null);
    mPicker.setOnValueChangedListener(this);
    mPicker.setMinValue(0);
    mPicker.setMaxValue(mDisplayValues.size() - 1);
    mPicker.setDisplayedValues(mDisplayValues.toArray(new String[mDisplayValues.size()]));
    mPicker.setValue(mDisplayValues.indexOf(mInitialValue));
    mPicker.setWrapSelectorWheel(false);
    mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
  }

  public static DayOfMonthPickerDialog newInstance(String title, List<String> values,
      String initialValue) {
    final Bundle args = new Bundle();
    args.putString(KEY_TITLE, title);
    // The cast requires the list passed in to be an ArrayList at runtime.
    args.putStringArrayList(KEY_DISPLAY_VALUES, (ArrayList) values);
    args.putString(KEY_INITIAL_VALUE, initialValue);
    DayOfMonthPickerDialog picker = new DayOfMonthPickerDialog();
    picker.setArguments(args);
    return picker;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    RepeatFragment parent = (RepeatFragment) getParentFragment();
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // +1 for correct day of month
      int monthOfYear = mPicker.getValue() + 1;
      parent.mCustomReminder.setFrequency(monthOfYear);
      parent.mAdapter.updateChild(parent.mGroupPosition, parent.mChildPosition, monthOfYear);
      if (monthOfYear > LAST_DAY_OF_SHORTEST_MONTH) {
        parent.showReminderDayOfMonthMessage();
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments are set only by newInstance, so the dialog must be created through it.
    final Bundle args = getArguments();
    final String title = args.getString(KEY_TITLE);
    mInitialValue = args.getString(KEY_INITIAL_VALUE);
    mDisplayValues = args.getStringArrayList(KEY_DISPLAY_VALUES);

    initializePicker();

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title);
    builder.setView(mPicker);

    builder.setPositiveButton(getResources().getString(R.string.done), this);
    // A null listener means Cancel only closes the dialog and writes nothing.
    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
    builder.create();
    return builder.show();
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
  }
}
