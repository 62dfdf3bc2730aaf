/*
 * A time picker dialog that accepts only times inside an inclusive minute-of-day range. 800 ms
 * after the picker lands outside that range, it moves back to the last time that was inside it.
 */
package com.solvobex.nimbus.shared.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class RangeTimePickerDialog extends TimePickerDialog {

    /**
     * Last in-range time, seeded from the constructor arguments.
     */
    private int hour;
    private int minute;

    private int minMinutes = -1;
    /**
     * The defaults allow every time of day, from 0 to 1439, that is 00:00 to 23:59.
     */
    private int maxMinutes = 24 * 60 - 1;

    public RangeTimePickerDialog(Context context, OnTimeSetListener callBack,
                                 int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        this.hour = hourOfDay;
        this.minute = minute;
    }

    public void setMaxMinutes(int maxMinutes) {
        this.maxMinutes = maxMinutes;
    }

    public void setMinMinutes(int minMinutes) {
        this.minMinutes = minMinutes;
    }

    @Override
    public void onTimeChanged(TimePicker view, final int hourOfDay, final int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        int totalMinutes = hourOfDay * 60 + minute;

        // Example: with max 600 (10:00), choosing 10:30 gives 630, so the picker goes back to the
        // stored time; choosing 9:45 gives 585, which is stored.
        if (totalMinutes < minMinutes || totalMinutes > maxMinutes) {

            // Auto-reset an out-of-range selection to the last valid time
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                 // Skips the reset if the dialog was dismissed during the delay.
                 if (isShowing()) {
                     updateTime(hour, RangeTimePickerDialog.this.minute);
                 }
                }
            }, 800);

        } else {
            this.hour = hourOfDay;
            this.minute = minute;
        }
    }

}
