/*
 * Shows, for a chosen recent period, how many glucose readings fell below, inside and above the
 * target range. loadAverages turns the module's time-period code into a start time and fetches
 * non-deleted readings from then until now. It stores them in glucoseEntries and calls
 * updateSummary, which sorts the readings into five bands and writes the counts, the target
 * percentage and the bar chart. A working view needs the constructor that takes a DashboardModule,
 * because that constructor sets module and inflates the child views both methods read. Readings
 * are reloaded each time the view is attached and on each refresh.
 */
package com.solvobex.nimbus.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.shared.widgets.PercentageBarView;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.util.ArrayList;
import java.util.List;

public class PercentInTargetView extends TimeRangeModuleView {

    private TextView totalReadingsText;
    private TextView dateRangeText;
    private TextView lowReadingsText;
    private TextView targetReadingsText;
    private TextView highReadingsText;
    private TextView targetRangeText;
    private TextView targetPercentText;
    PercentageBarView percentageBar;

    /**
     * Replaced rather than refilled by each loadAverages call; updateSummary reads only this list.
     */
    List<Glucose> glucoseEntries = new ArrayList<>();

    public PercentInTargetView(Context context) {
        super(context);
    }
    /**
     * Calls this(context) first so the superclass is set up, then stores the module before
     * initViews so later loads can read its time period.
     */
    public PercentInTargetView(Context context, DashboardModule module) {
        this(context);
        this.module = module;
        initViews();
    }
    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root attaches the layout directly under this view, so
        // findViewById on v searches this view's own children.
        View v = inflater.inflate(R.layout.percent_in_target_module,this);
        totalReadingsText = v.findViewById(R.id.total_readings_text);
        dateRangeText = v.findViewById(R.id.date_range_text);
        lowReadingsText = v.findViewById(R.id.low_readings_text);
        targetReadingsText = v.findViewById(R.id.target_readings_text);
        highReadingsText = v.findViewById(R.id.high_readings_text);
        targetRangeText = v.findViewById(R.id.target_range_text);
        targetPercentText = v.findViewById(R.id.target_percent_text);
        percentageBar = v.findViewById(R.id.percent_chart);
        final ImageView helpButton = v.findViewById(R.id.help_button);
        // resources must be set here because updateSummary reads every string through it.
        resources = getResources();

        DebouncedClickListener dateListener = new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                PercentInTargetView.this.showTimeRangePicker();
            }
        };

        // The title and the date text share one listener, so tapping either opens the same
        // time-range picker.
        dateRangeText.setOnClickListener(dateListener);
        v.findViewById(R.id.module_title).setOnClickListener(dateListener);

        helpButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage(R.string.percent_in_target_legend_text_full)
                        .setTitle(R.string.percent_in_target_module_title)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, id) -> {
                            // User clicked OK button
                            dialog.dismiss();
                        })
                        .create();

                // The message view exists only once show has built the dialog, so the text size is
                // changed afterwards; the null check covers a dialog layout that lacks the
                // standard message view.
                helpDialog = builder.show();
                TextView message = helpDialog.findViewById(android.R.id.message);
                if (message != null) {
                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }
        });
    }

    @Override
    public void dismissDialogs() {
    }

    @Override
    TextView getTimeRangeTextView() {
        return dateRangeText;
    }
    @Override
    void loadAverages() {
        // Codes 0 to 3 go back 7, 14, 30 or 90 days from now, code 4 indexes
        // Module.mCustomDateRanges with the custom period, and any other code falls back to 7
        // days.
        org.joda.time.DateTime endDate = org.joda.time.DateTime.now();
        org.joda.time.DateTime range;

        switch (module.getTimePeriod()) {
            case 0:
            default:
                range = endDate.minusDays(7);
                break;
            case 1:
                range = endDate.minusDays(14);
                break;
            case 2:
                range = endDate.minusDays(30);
                break;
            case 3:
                range = endDate.minusDays(90);
                break;
            case 4:
                // number of days previous
                range = endDate.minusDays(
                        com.solvobex.nimbus.dashboard.database.Module.mCustomDateRanges[module.
                                getCustomTimePeriod()]);
                break;
        }
        // trim range to complete days
        org.joda.time.DateTime startDate = range.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
        // The end time is passed before the start time; a null entry list becomes an empty one, so
        // updateSummary always has a list to walk.
        List<Glucose> entries = GlucoseList.newInstance().getNonDeletedGlucoseInDateRange(endDate.getMillis(), startDate.getMillis()).getEntries();
        if( entries == null )
            entries = new ArrayList<>();
        glucoseEntries.clear();
        glucoseEntries = entries;
        updateSummary();
    }

    @Override
    public void refresh() {
        loadAverages();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading here recomputes the figures each time the view is put back on screen, not only
        // on refresh.
        loadAverages();
    }

    public void updateSummary()
    {
        float lowCount = 0;
        float targetCount = 0;
        float highCount = 0;
        float lowHypoCount = 0;
        float highVerHighCount = 0;

        // Each reading lands in exactly one band. Target is tested first, then below-low, which is
        // split into hypo and plain low; everything else is high, which is split into very high
        // and plain high.
        for( Glucose g: glucoseEntries )
        {
            float value = g.getValue();
            if( GlucoseUnits.isInTargetRange(value))
                targetCount++;
            else if( GlucoseUnits.isBelowLowThreshold(value))
            {
                lowCount++;
                // A reading below the hypo threshold moves from the low count to the hypo count,
                // so lowCount keeps only readings between the two thresholds.
                if( GlucoseUnits.isBelowHypoThreshold(value) )
                {
                    lowHypoCount++;
                    lowCount--;
                }
            }
            else
            {
                highCount++;
                if( GlucoseUnits.isAboveHighThreshold(value) )
                {
                    // Very high readings likewise move out of highCount. Example: 20 readings with
                    // 14 in target, 2 low (1 of them hypo) and 4 high (1 of them very high) give
                    // target 14, low 1, hypo 1, high 3 and very high 1.
                    highVerHighCount++;
                    highCount--;
                }
            }
        }
        double total = glucoseEntries.size();
        // The counts are floats, so these divisions give fractions. With the example above, 100 *
        // (14/20) = 70.0, and the five shares add up to 100 whenever there is at least one
        // reading.
        double targetPercentage = (100 * (targetCount/total));
        double highPercentage = (100 * (highCount/total));
        double lowPercentage = (100 * (lowCount/total));
        double highVerHighPercentage = (100 * (highVerHighCount/total));
        double lowHypoPercentage = (100 * (lowHypoCount/total));

        setTimeRangeText(module.getTimePeriod(),dateRangeText);
        String readingString;
        if( total == 1 )
            readingString = resources.getString(R.string.one_reading);
        else
            readingString =  resources.getString(R.string.number_readings_string_format,(int)total);
        totalReadingsText.setText(readingString);
        // The low and high fields show only the hypo and very-high counts, not the full
        // below-target and above-target totals.
        lowReadingsText.setText(String.valueOf((int)lowHypoCount));
        targetReadingsText.setText(String.valueOf((int)targetCount));
        highReadingsText.setText(String.valueOf((int)highVerHighCount));
        targetRangeText.setText(resources.getString(R.string.target_range_format_string,ProfileSettings.instance.getTargetLowDisplay(),
                ProfileSettings.instance.getTargetHighDisplay(),
                GlucoseUnits.getUnitLabel()));
        // With no readings, a grey blank percent is shown instead of a computed value.
        if( total == 0 )
        {
            targetPercentText.setText(R.string.blank_percent_string_format);
            targetPercentText.setTextColor(getResources().getColor(R.color.grey,null));
        }
        else {
            // The cast to int truncates, so 66.7 percent is shown as 66.
            targetPercentText.setText(resources.getString(R.string.percent_string_format,(int)targetPercentage));
            targetPercentText.setTextColor(getResources().getColor(R.color.glucose_normal, null));
        }
        // Bands are passed from lowest to highest: hypo, low, target, high, very high.
        percentageBar .setPercentages( lowHypoPercentage, lowPercentage, targetPercentage, highPercentage, highVerHighPercentage);
    }
}
