/*
 * Summarises insulin over a date range on a detail card: a daily average with a plus-or-minus
 * deviation on the left, and the rapid and long shares as percentages on the right.
 * populateDetails obtains an ORMLite query builder for Insulin. refreshData runs updateSummary,
 * which resets the builder and selects entries newer than startDate that are not marked deleted.
 * updateDateRangeLabel sets the titles, colours and unitsLabel, which updateSummary appends to its
 * labels, so it must run before a refresh for the units to appear.
 */
package com.solvobex.nimbus.card.views.insulin;

import android.util.Pair;
import android.view.View;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.card.models.DatumList;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.views.base.CardDetailFragment;
import com.solvobex.nimbus.util.ReportExporter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.DecimalFormat;

public class InsulinSummaryCard extends CardDetailFragment {

    /**
     * Created in populateDetails and reset before each query.
     */
    private QueryBuilder<Insulin, Integer> queryBuilder;
    /**
     * Stays empty until updateDateRangeLabel fills it.
     */
    private String unitsLabel = "";

    private void updateSummary() throws SQLException {
        // Resetting clears the previous where clause, so repeated refreshes do not stack
        // conditions.
        queryBuilder.reset();
        // The comparison is strictly greater, so an entry stamped exactly at startDate is
        // excluded.
        queryBuilder.where().gt("timestamp", startDate.getTime()).and().eq("deleted", Boolean.FALSE);
        DatumList<Insulin> insulinList = InsulinList.newInstance().fromQueryBuilder(queryBuilder);
        if (insulinList.getEntries().size() == 0) {
            leftValue.setText(getString(R.string.empty_value));
            // Label for Insulin Units.
            leftValueLabel.setText(unitsLabel);
            rightValueA.setText("---");
            rightValueC.setText("---");
        } else {
            double sumRapid = 0;
            double sumLong = 0;
            // Each flag stays true until an entry of its type is seen; entries of other types
            // count toward neither sum.
            boolean hasMissingRapid = true;
            boolean hasMissingLong = true;

            for (Insulin i : insulinList.getEntries()) {
                if (i.getInsulinType().equals(InsulinType.RAPID)) {
                    sumRapid += i.getValue();
                    hasMissingRapid = false;
                } else if (i.getInsulinType().equals(InsulinType.LONG)) {
                    sumLong += i.getValue();
                    hasMissingLong = false;
                }
            }

            Pair<Float, Double> dailyStats = ReportExporter.dailyMeanAndDeviation(insulinList);
            DecimalFormat insulinStringFormatter = new DecimalFormat("###0.0");
            leftValue.setText(insulinStringFormatter.format(dailyStats.first));

            final String plusminus = getString(R.string.plus_or_minus);
            // The deviation is shown only with two or more entries. NaN or zero shows ±0.0, a
            // negative value shows the units alone, a value between 0.5 and 1 is rounded first so
            // 0.7 shows as ±1.0, and any other value is formatted directly, so 2.34 shows as ±2.3.
            if (insulinList.getEntries().size() > 1) {
                if (dailyStats.second.isNaN() || dailyStats.second == 0) {
                    final String formatDeviationNoData = plusminus + "0.0 " + unitsLabel;
                    leftValueLabel.setText(formatDeviationNoData);
                } else {
                    if (dailyStats.second < 0) {
                        leftValueLabel.setText(unitsLabel);
                    } else if (dailyStats.second > 0.5 && dailyStats.second < 1) {
                        final String formatDeviation = plusminus + insulinStringFormatter.format((Math.round(dailyStats.second))) + " " + unitsLabel;
                        leftValueLabel.setText(formatDeviation);
                    } else {
                        final String formatDeviation = plusminus + insulinStringFormatter.format(dailyStats.second) + " " + unitsLabel;
                        leftValueLabel.setText(formatDeviation);
                    }
                }
            } else {
                // Only 1 entry exists so no standard deviation
                leftValueLabel.setText(unitsLabel);
            }

            // Shares are taken of rapid plus long only; for example, 6 rapid and 18 long units
            // give 25% and 75%.
            double totalInsulin = sumRapid+sumLong;
            double percentRapid = (sumRapid/totalInsulin)*100;
            double percentLong = (sumLong/totalInsulin)*100;

            final String defaultPercent;
            // When neither type appears, both show "---"; when only one appears, the other is
            // formatted as zero percent.
            if(hasMissingRapid && hasMissingLong) {
                defaultPercent = "---";
            } else {
                defaultPercent = getString(R.string.percent_string_format, 0);
            }

            if (hasMissingRapid){
                rightValueA.setText(defaultPercent);
            } else {
                rightValueA.setText(getString(R.string.percent_string_format, Math.round(percentRapid)));
            }

            if (hasMissingLong){
                rightValueC.setText(defaultPercent);
            } else {
                rightValueC.setText(getString(R.string.percent_string_format, Math.round(percentLong)));
            }
        }
    }

    @Override
    protected void populateDetails() {
        try {
            // On SQLException the stack trace is printed and queryBuilder is not assigned.
            Dao<Insulin, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(Insulin.class);
            queryBuilder = dao.queryBuilder();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateDateRangeLabel()
    {
        super.updateDateRangeLabel();

        // Set here, so labels written by updateSummary include the units.
        unitsLabel = getString(R.string.insulin_units);

        leftTitle.setText(R.string.daily_average);
        leftTitle.setTextColor(getResources().getColor(R.color.detail_insulin));
        leftValue.setTextColor(getResources().getColor(R.color.detail_insulin));
        leftValueLabel.setTextColor(getResources().getColor(R.color.detail_secondary_title));

        rightTitle.setText(R.string.insulin_breakdown);
        rightTitle.setTextColor(getResources().getColor(R.color.detail_secondary_title));

        rightValueASubtitle.setText(R.string.insulin_rapid);
        rightValueA.setTextColor(getResources().getColor(R.color.insulin_rapid));
        rightValueASubtitle.setTextColor(getResources().getColor(R.color.insulin_rapid));

        rightValueCSubtitle.setText(R.string.insulin_long);
        rightValueC.setTextColor(getResources().getColor(R.color.insulin_long));
        rightValueCSubtitle.setTextColor(getResources().getColor(R.color.insulin_long));

        // Only two breakdown values are used, so the middle one is hidden.
        rightValueB.setVisibility(View.GONE);
    }

    @Override
    public void refreshData() {
        // SQL errors are printed, and the card keeps whatever it showed before.
        try {
            updateSummary();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
