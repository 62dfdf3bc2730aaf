/*
 * Loads glucose averages for a range of whole days ending now and shows the pre-meal, post-meal
 * and fasting values in three text views. The constructor inflates the layout, makes the range
 * text open the inherited time range picker and loads once; refresh() repeats the same load. The
 * averages map is keyed by the strings Pre-Meal, Post-Meal and Fasting.
 */
package com.solvobex.nimbus.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.util.Map;

/**
 * Dashboard module showing the pre-meal, post-meal and fasting glucose averages over the module's
 * time range.
 */
public class GlucoseAveragesModule extends TimeRangeModuleView {

    private TextView dateRangeText;
    private TextView preMealText;
    private TextView postMealText;
    private TextView fastingText;

    public GlucoseAveragesModule(Context context, DashboardModule module) {
        super(context);
        // Set before loadAverages runs below, which reads the period from it.
        this.module = module;
        View v = LayoutInflater.from(context).inflate(R.layout.glucose_averages_module, this);
        dateRangeText = v.findViewById(R.id.averages_date_range_text);
        preMealText = v.findViewById(R.id.pre_meal_average_text);
        postMealText = v.findViewById(R.id.post_meal_average_text);
        fastingText = v.findViewById(R.id.fasting_average_text);
        dateRangeText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                showTimeRangePicker();
            }
        });
        loadAverages();
    }

    @Override
    TextView getTimeRangeTextView() {
        return dateRangeText;
    }

    /**
     * Averages run from the start of the day module.getTimePeriodInDays() days ago until now.
     */
    @Override
    void loadAverages() {
        org.joda.time.DateTime end = org.joda.time.DateTime.now();
        // With a 7 day period at 15:00, start is midnight seven days earlier, so the range covers
        // those seven days plus today up to now.
        long start = end.minusDays(module.getTimePeriodInDays()).withTimeAtStartOfDay().getMillis();
        Map<String, Float> averages = GlucoseList.newInstance().getGlucoseAveragesForDateRange(start, end.getMillis());
        setTimeRangeText(module.getTimePeriod(), dateRangeText);
        // A null map, or a missing key, leaves that label showing the empty value.
        showAverage(preMealText, R.string.pre_meal, averages == null ? null : averages.get("Pre-Meal"));
        showAverage(postMealText, R.string.post_meal, averages == null ? null : averages.get("Post-Meal"));
        showAverage(fastingText, R.string.fasting, averages == null ? null : averages.get("Fasting"));
    }

    /**
     * An average of 0 means there was no reading of that kind in the range.
     */
    private void showAverage(TextView view, int labelRes, Float average) {
        String value = average == null || average == 0f ? resources.getString(R.string.empty_value)
                : GlucoseUnits.formatWithUnit(average);
        // Label and value go on separate lines of the same view.
        view.setText(resources.getString(labelRes) + "\n" + value);
    }

    @Override
    public void refresh() {
        loadAverages();
    }

    /**
     * Left empty: this class keeps no dialog reference to dismiss.
     */
    @Override
    public void dismissDialogs() {
    }
}
