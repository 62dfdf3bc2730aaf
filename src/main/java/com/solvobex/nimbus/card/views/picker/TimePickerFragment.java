/*
 * Shows a time picker that starts at the hour and minute given to newInstance. The values are read
 * from arguments in onCreate and the view is inflated in onCreateView. The picker is configured in
 * onActivityCreated, once both are available.
 */
package com.solvobex.nimbus.card.views.picker;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

public class TimePickerFragment extends NimbusBaseFragment {

    /**
     * Held per instance and set by newInstance; it is not restored when the fragment is recreated.
     */
    private TimePicker.OnTimeChangedListener onTimeChangedListener;
    private TimePicker timePicker;
    private int minute;
    private int hour;


    /**
     * The minute comes before the hour in the parameters, but both are stored under named keys, so
     * only the call order matters.
     */
    public static TimePickerFragment newInstance(int minute, int hour, TimePicker.OnTimeChangedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(bundle);
        fragment.onTimeChangedListener = listener;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentMinute(minute);
        timePicker.setCurrentHour(hour);

        // The listener is attached after the initial minute and hour are set, so those calls do
        // not report a change. It may be null after recreation.
        timePicker.setOnTimeChangedListener(onTimeChangedListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle cs = getArguments();
        hour = cs.getInt("hour");
        minute = cs.getInt("minute");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.fragment_time_picker,
                container, false);
        timePicker = (TimePicker) localView.findViewById(R.id.timepicker_card);
        localView.setClickable(true);
        return localView;
    }
}
