package com.solvobex.nimbus.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.dashboard.database.DashboardModule;

/**
 * Base of the dashboard modules that show data over a time range: the module's period
 * (7, 14, 30, 90 days or a custom number of days) is chosen in a picker and stored with the module.
 */
public abstract class TimeRangeModuleView extends LinearLayout {

    protected DashboardModule module;
    protected Resources resources;
    protected AlertDialog helpDialog;

    public TimeRangeModuleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        resources = getResources();
    }

    abstract TextView getTimeRangeTextView();

    abstract void loadAverages();

    public abstract void refresh();

    public abstract void dismissDialogs();

    /**
     * Shows the period picker; a custom period asks for its number of days next.
     */
    void showTimeRangePicker() {
        // The chosen item position is used as the period itself. The order of R.array.time_periods
        // must therefore match the DashboardModule period values, with the custom entry at
        // TIME_PERIOD_CUSTOM.
        new AlertDialog.Builder(getContext())
                .setItems(R.array.time_periods, (dialog, which) -> {
                    if (which == DashboardModule.TIME_PERIOD_CUSTOM) {
                        showCustomRangePicker();
                    } else {
                        saveTimePeriod(which);
                    }
                }).show();
    }

    private void showCustomRangePicker() {
        new AlertDialog.Builder(getContext())
                .setItems(DashboardFragment.formatDayRanges(getContext()), (dialog, which) -> {
                    // The list position is handed to setCustomTimePeriod as is. The order of
                    // formatDayRanges must be the order it expects.
                    module.setCustomTimePeriod(which);
                    saveTimePeriod(DashboardModule.TIME_PERIOD_CUSTOM);
                }).show();
    }

    /**
     * The period is set and stored before loadAverages, so the reload sees the new period.
     */
    private void saveTimePeriod(int period) {
        module.setTimePeriod(period);
        module.commitToDatabase();
        loadAverages();
    }

    /**
     * Shows the period as a number of days, e.g. "30 days".
     */
    void setTimeRangeText(int period, TextView textView) {
        // A module without a range text view shows nothing here.
        if (textView == null) {
            return;
        }
        if (period == DashboardModule.TIME_PERIOD_CUSTOM) {
            textView.setText(module.getCustomTimePeriodDaysString());
        } else {
            textView.setText(resources.getString(R.string.ndays, module.getTimePeriodInDays()));
        }
    }
}
