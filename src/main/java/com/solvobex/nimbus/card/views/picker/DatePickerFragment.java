/*
 * Hosts a calendar date picker whose latest selectable day is the device's current date. The
 * initial year, month and day travel in the argument bundle and are read in onCreate. The view is
 * inflated in onCreateView, and the picker is initialised in onActivityCreated, once both exist.
 * While the fragment is resumed, a broadcast receiver moves the maximum date forward when the
 * system date changes.
 */
package com.solvobex.nimbus.card.views.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

public class DatePickerFragment extends NimbusBaseFragment {

    private DatePicker.OnDateChangedListener onDateChangedListener;
    private DatePicker datePicker;
    private int year, month, day;

    /**
     * Without this, a picker left open past midnight would keep the previous day as its upper
     * limit.
     */
    private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // set the max date by system time.
            if (datePicker != null)
                datePicker.setMaxDate(System.currentTimeMillis());
        }
    };


    /**
     * The month is passed straight to DatePicker.init, which counts months from 0. The listener is
     * kept only on this instance, not in the bundle.
     */
    public static DatePickerFragment newInstance(int year, int mo, int day,
                                                 DatePicker.OnDateChangedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", mo);
        bundle.putInt("day", day);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(bundle);
        fragment.onDateChangedListener = listener;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing the listener to init means the initial date set here is not reported as a user
        // change.
        datePicker.init(year, month, day, onDateChangedListener);
        // Set the MAX Date of the date picker by the current device date
        datePicker.setMaxDate(System.currentTimeMillis());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle cs = getArguments();
        year = cs.getInt("year");
        month = cs.getInt("month");
        day = cs.getInt("day");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.fragment_date_picker,
                container, false);
        datePicker = (DatePicker) localView.findViewById(R.id.datepicker_card);
        // A clickable root consumes touches on its empty areas instead of letting them reach views
        // behind it.
        localView.setClickable(true);
        return localView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unregister pairs with the register in onResume, so the receiver is active only
        // while the fragment is resumed.
        if (getActivity() != null)
            getActivity().unregisterReceiver(dateChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            getActivity().registerReceiver(dateChangeReceiver,
                    new IntentFilter(Intent.ACTION_DATE_CHANGED));
    }
}
