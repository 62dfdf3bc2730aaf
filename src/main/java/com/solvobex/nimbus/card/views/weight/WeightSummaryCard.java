/*
 * Shows the goal weight and the change in weight over the selected date range. populateDetails
 * fetches a Weight query builder from the database helper's DAO. refreshData reuses that builder
 * for each refresh: it filters non-deleted entries after startDate, sorts them by ascending
 * timestamp and shows the last reading minus the first. updateDateRangeLabel sets the titles,
 * colours, visible fields and a one-decimal format. When the profile weight is not valid, both
 * values show the placeholder text.
 */
package com.solvobex.nimbus.card.views.weight;

import android.util.Log;
import android.view.View;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.card.views.base.CardDetailFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.DecimalFormat;

import com.solvobex.nimbus.card.models.DatumList;
import app.database.NimbusDatabaseHelper;
import app.profile.settings.ProfileSettings;

public class WeightSummaryCard extends CardDetailFragment {
    /**
     * Stays null if the DAO lookup fails, since the exception is only logged.
     */
    private QueryBuilder<Weight, Integer> queryBuilder;

    @Override
    protected void populateDetails() {
        try {
            Dao<Weight, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(Weight.class);
            queryBuilder = dao.queryBuilder();
        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Error Weight DAO", e);
        }
    }

    @Override
    protected void updateDateRangeLabel() {
        super.updateDateRangeLabel();
        // "###0.0" always prints one decimal, e.g. a change of 2 shows as "2.0".
        valueFormat = new DecimalFormat("###0.0");
        leftTitle.setText(R.string.current_goal);
        leftTitle.setTextColor(getResources().getColor(R.color.detail_weight));
        rightTitle.setText(R.string.progress);
        rightTitle.setTextColor(getResources().getColor(R.color.detail_secondary_title));
        rightValueA.setVisibility(View.GONE);
        rightValueC.setVisibility(View.GONE);

        leftUnits.setVisibility(View.VISIBLE);
        rightUnitsB.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshData() {
        String NOVALUE = getString(R.string.empty_weight_value);
        leftUnits.setText(ProfileSettings.instance.getWeightUnitLabel());
        leftUnits.setTextColor(getResources().getColor(R.color.detail_weight));

        rightUnitsB.setText(ProfileSettings.instance.getWeightUnitLabel());

        if (ProfileSettings.instance.isWeightValid()) {
            try {
                double goalWeight = ProfileSettings.instance.getWeight();
                // A goal above -1 is shown rounded to a whole number, e.g. 70.6 shows as "71"; -1
                // or less shows the placeholder.
                leftValue.setText(goalWeight > -1 ? "" + Math.round(goalWeight) : NOVALUE);
                leftValue.setTextColor(getResources().getColor(R.color.detail_weight));
                // Clears the where and order clauses of the previous refresh so conditions do not
                // pile up on the reused builder.
                queryBuilder.reset();
                // gt is strictly greater, so an entry stamped exactly at startDate is left out.
                queryBuilder.where().gt("timestamp", startDate.getTime()).and().eq("deleted", false);
                queryBuilder.orderBy("timestamp", true);
                DatumList weightList = WeightList.newInstance().fromQueryBuilder(queryBuilder);
                // A change needs at least two readings; with zero or one reading the placeholder
                // is shown.
                if (weightList.getEntries().size() > 1) {
                    Weight first = (Weight) weightList.getEntries().get(0);
                    Weight last = (Weight) weightList.getEntries().get(weightList.getEntries().size() - 1);
                    float delta = last.getDisplayValue() - first.getDisplayValue();
                    // Negative values already carry "-", while zero and positive values get "+".
                    // For example, 80.0 then 78.5 shows "-1.5", and 78.5 then 80.0 shows "+1.5".
                    String sign = delta < 0 ? "" : "+";
                    rightValueB.setText(sign + valueFormat.format(delta));
                } else {
                    rightValueB.setText(NOVALUE);
                }
            } catch (SQLException e) {
                Log.e("Nimbus", "SQL Error Weight DAO", e);
            }
        } else {
            leftValue.setText(NOVALUE);
            rightValueB.setText(NOVALUE);

        }

    }

}
