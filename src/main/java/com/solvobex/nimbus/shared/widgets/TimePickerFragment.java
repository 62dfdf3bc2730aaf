/*
 * Hosts a RangeTimePickerDialog in a DialogFragment. newInstance splits a minute of the day into
 * hour and minute and stores them, with the title, in static fields. The range bounds belong to
 * each instance and are saved to and restored from the instance state.
 */
package com.solvobex.nimbus.shared.widgets;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment {

    public static final String TAG = TimePickerFragment.class.getName();

    /**
     * These fields are static, so every instance shares them and the latest newInstance call
     * decides the start time and title.
     */
    private static int hour;
    private static int minute;
    private static String title;

    private int minMinutes = -1;
    /**
     * The defaults allow the full day, from 0 to 1439.
     */
    private int maxMinutes = 24 * 60 - 1;
    private TimePickerDialog.OnTimeSetListener listener;

    public static TimePickerFragment newInstance(int totalMinutes, String title) {
        // Example: 615 minutes gives hour 10 and minute 15.
        hour = totalMinutes / 60;
        minute = totalMinutes % 60;
        TimePickerFragment.title = title;
        return new TimePickerFragment();
    }

    public void setMaxMinutes(int maxMinutes) {
        this.maxMinutes = maxMinutes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored bounds replace the setter values only when a saved state exists.
        if (savedInstanceState != null) {
            minMinutes = savedInstanceState.getInt("minMinutes", minMinutes);
            maxMinutes = savedInstanceState.getInt("maxMinutes", maxMinutes);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("minMinutes", minMinutes);
        outState.putInt("maxMinutes", maxMinutes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The listener is not kept across recreation, so a restored dialog has no listener until
        // the host sets it again; min and max are restored from the saved state.
        RangeTimePickerDialog timePicker = new RangeTimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        // The bounds are copied to the dialog when it is built; setters called afterwards do not
        // reach a dialog that already exists.
        timePicker.setMaxMinutes(maxMinutes);
        timePicker.setMinMinutes(minMinutes);
        timePicker.setTitle(title);
        return timePicker;
    }

    public void setMinMinutes(int minMinutes) {
        this.minMinutes = minMinutes;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }
}
