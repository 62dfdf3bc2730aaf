/*
 * Shows glucose statistics for readings after startDate: the reading count, a clamped average with
 * a colour band and a standard deviation, and counts below, between and above the profile limits.
 * populateDetails creates one shared QueryBuilder, and refreshData then runs loadReadingSummary
 * and loadRangeCounts in that order. Each query resets the builder first. All queries skip
 * readings that are deleted, marked as control or flagged with an error.
 */
package com.solvobex.nimbus.card.views.glucose;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.card.models.DatumList;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.views.base.CardDetailFragment;
import com.solvobex.nimbus.util.DecimalUtil;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.ReportExporter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;

public class GlucoseSummaryFragment extends CardDetailFragment {

    private QueryBuilder<Glucose, Integer> queryBuilder;

    public GlucoseSummaryFragment() {}

    private void loadReadingSummary() throws SQLException {
        queryBuilder.reset();
        // The timestamp test is strict, so a reading taken exactly at startDate is left out.
        queryBuilder.where().gt("timestamp", startDate.getTime())
                .and().eq("deleted", false)
                .and().eq("is_control", "false")
                .and().eq("error_flag", false);
        DatumList glucoseList = GlucoseList.newInstance().fromQueryBuilder(queryBuilder);

        String readingTotal;
        // The singular string is used only for exactly one reading, so zero uses the plural
        // format.
        if (glucoseList.getEntries().size() != 1) {
            readingTotal = getString(R.string.number_readings_string_format, glucoseList.getEntries().size());
        } else {
            readingTotal = getString(R.string.one_reading);
        }

        rightTitle.setText(readingTotal);

        if (glucoseList.getEntries().size() > 0) {
            float avgGlucose = 0f;
            int idx = 0;
            for (Glucose entry : (List<Glucose>) glucoseList.getEntries()) {
                // Each value is converted to display units and clamped to the display limits
                // before it is summed. If the upper display limit were 600, readings of 100 and
                // 700 would average (100 + 600) / 2 = 350.
                float value = GlucoseUnits.toDisplayFloat(entry.getValue());
                if (value > GlucoseUnits.getUpperDisplayLimit()) {
                    value = GlucoseUnits.getUpperDisplayLimit();
                } else if (value < GlucoseUnits.getLowerDisplayLimit()) {
                    value = GlucoseUnits.getLowerDisplayLimit();
                }
                avgGlucose += value;
                idx++;
            }

            // idx equals the entry count, which the enclosing check keeps above zero.
            avgGlucose /= idx;

            // The format always shows exactly one decimal: 123.46 prints as 123.5. The decimal
            // separator comes from DecimalUtil.
            DecimalFormat format = new DecimalFormat("###.0");
            format.setMinimumFractionDigits(1);
            format.setDecimalFormatSymbols(DecimalUtil.getDecimalFormatSymbols());
            
            leftValue.setText(format.format(avgGlucose));

            float hypoLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimitDisplay()).floatValue();
            float hyperLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHyperLimitDisplay()).floatValue();
            int valueColor;
            // The bands are: below hypo is hypo, below hyper is normal, and anything else is
            // hyper. So an average exactly equal to the hyper limit gets the hyper colour.
            if (avgGlucose < hypoLimit) {
                valueColor = getResources().getColor(R.color.glucose_hypo);
            } else if (avgGlucose < hyperLimit) {
                valueColor = getResources().getColor(R.color.glucose_normal);
            } else {
                valueColor = getResources().getColor(R.color.glucose_hyper);
            }
            
            leftTitle.setTextColor(valueColor);
            leftValue.setTextColor(valueColor);

            if (glucoseList.getEntries().size() > 1) {
                // The standard deviation is shown only when there are at least two readings, and
                // it uses the clamped average computed above.
                double stdDev = ReportExporter.glucoseStandardDeviation(glucoseList, avgGlucose);
                leftValueLabel.setText(getString(R.string.std_deviation_glucose_format, format.format(stdDev), GlucoseUnits.getUnitLabel()));
            } else {
                leftValueLabel.setText(GlucoseUnits.getUnitLabel());
            }

        } else {
            // With no readings, the average shows "---" in the normal colour.
            leftTitle.setTextColor(getResources().getColor(R.color.glucose_normal));
            leftValue.setText("---");
            leftValue.setTextColor(getResources().getColor(R.color.glucose_normal));
        }
    }

    private void loadRangeCounts() throws SQLException {
        // These limits are compared directly with the value column, so they come from getHypoLimit
        // and getHyperLimit rather than the display variants used for the average.
        float hypoLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimit()).floatValue();
        float hyperLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHyperLimit()).floatValue();

        queryBuilder.reset();
        queryBuilder.where().lt("value", hypoLimit)
                .and().gt("timestamp", startDate.getTime())
                .and().eq("deleted", false)
                .and().eq("is_control", "false")
                .and().eq("error_flag", false);
        DatumList hypoList = GlucoseList.newInstance().fromQueryBuilder(queryBuilder);

        queryBuilder.reset();
        // SQL BETWEEN includes both ends while lt and gt are strict. So, when the hypo limit is no
        // greater than the hyper limit, each reading lands in exactly one of the three counts, and
        // a value equal to a limit counts as normal.
        queryBuilder.where().between("value", hypoLimit, hyperLimit)
                .and().gt("timestamp", startDate.getTime())
                .and().eq("deleted", false)
                .and().eq("is_control", "false")
                .and().eq("error_flag", false);
        DatumList normalList = GlucoseList.newInstance().fromQueryBuilder(queryBuilder);

        queryBuilder.reset();
        queryBuilder.where().gt("value", hyperLimit)
                .and().gt("timestamp", startDate.getTime())
                .and().eq("deleted", false)
                .and().eq("is_control", "false")
                .and().eq("error_flag", false);
        DatumList hyperList = GlucoseList.newInstance().fromQueryBuilder(queryBuilder);

        rightValueA.setText(Integer.toString(hypoList.getEntries().size()));
        rightValueB.setText(Integer.toString(normalList.getEntries().size()));
        rightValueC.setText(Integer.toString(hyperList.getEntries().size()));
    }

    @Override
    protected void populateDetails() {
        try {
            Dao<Glucose, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
            queryBuilder = dao.queryBuilder();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateDateRangeLabel() {
        super.updateDateRangeLabel();
        // Sets the fixed labels and colours. The counts and the average are filled in by
        // refreshData.
        leftTitle.setText(R.string.glucose_average);
        leftValueLabel.setText(GlucoseUnits.getUnitLabel());
        leftValueLabel.setTextColor(getResources().getColor(R.color.detail_secondary_title));
        rightValueASubtitle.setText(R.string.hypo);
        rightValueA.setTextColor(getResources().getColor(R.color.glucose_hypo));
        rightValueASubtitle.setTextColor(getResources().getColor(R.color.glucose_hypo));
        rightValueB.setTextColor(getResources().getColor(R.color.glucose_normal));
        rightValueCSubtitle.setText(R.string.hyper);
        rightValueC.setTextColor(getResources().getColor(R.color.glucose_hyper));
        rightValueCSubtitle.setTextColor(getResources().getColor(R.color.glucose_hyper));
        rightTitle.setTextColor(getResources().getColor(R.color.detail_secondary_title));
    }

    @Override
    public void refreshData() {
        try {
            // Both loads reuse the one builder in turn. An SQLException in the first load skips
            // the range counts as well.
            loadReadingSummary();
            loadRangeCounts();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
