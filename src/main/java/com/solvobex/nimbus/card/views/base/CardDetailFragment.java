/*
 * Base for the summary panel. It inflates a shared layout, binds its left and right value views
 * and a last-30-days label, and leaves filling them to subclasses. After binding, populateDetails
 * runs and only then is the 30-day start date computed. refreshData runs on every resume, which
 * comes after view creation, so it sees startDate set.
 */
package com.solvobex.nimbus.card.views.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This abstract class defines the card detail view.
 */

public abstract class CardDetailFragment extends NimbusBaseFragment {
    /**
     * Short US date style, used for the range start whatever the device locale.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

    protected TextView leftTitle;
    protected TextView leftValue;
    protected TextView leftUnits;
    protected TextView leftValueLabel;
    protected TextView rightTitle;
    protected TextView rightValueA;
    protected TextView rightValueASubtitle;
    protected TextView rightValueB;
    protected TextView rightUnitsB;
    protected TextView rightValueC;
    protected TextView rightValueCSubtitle;
    private TextView last30DaysLabel;
    /**
     * Shows one or two decimals: 5 becomes 5.0 and 5.126 becomes 5.13.
     */
    protected DecimalFormat valueFormat = new DecimalFormat("###0.0#");
    protected Date startDate;

    protected abstract void populateDetails();

    /**
     * The start is now minus 30 calendar days through the calendar, so month lengths are handled.
     * It is kept in startDate for subclasses and shown in the label.
     */
    protected void updateDateRangeLabel() {
        Date endDate = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(endDate);
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        startDate = calendar.getTime();
        String first = dateFormat.format(startDate);
        last30DaysLabel.setText(getString(R.string.last_30_days_date_range_string, first));
    }

    public abstract void refreshData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_view, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        leftTitle = view.findViewById(R.id.text_detail_view_left_title);
        leftValue = view.findViewById(R.id.text_detail_view_left_value);
        leftUnits = view.findViewById(R.id.text_detail_view_left_units);
        leftValueLabel = view.findViewById(R.id.text_detail_view_left_value_label);

        rightTitle = view.findViewById(R.id.text_detail_view_right_title);
        rightValueA = view.findViewById(R.id.text_detail_view_right_value_a);
        rightValueASubtitle = view.findViewById(R.id.text_detail_view_right_value_a_subtitle);
        rightValueB = view.findViewById(R.id.text_detail_view_right_value_b);
        rightUnitsB = view.findViewById(R.id.text_detail_view_right_units_b);
        rightValueC = view.findViewById(R.id.text_detail_view_right_value_c);
        rightValueCSubtitle = view.findViewById(R.id.text_detail_view_right_value_c_subtitle);
        last30DaysLabel = view.findViewById(R.id.text_detail_view_last_30_days);
        // populateDetails runs before startDate is computed, so on first creation it cannot rely
        // on that value.
        populateDetails();
        updateDateRangeLabel();
    }
}
