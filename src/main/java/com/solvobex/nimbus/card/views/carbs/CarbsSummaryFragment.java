/*
 * Detail panel for carbs: it opens an ORMLite query builder on the Carbs table, and on each
 * refresh selects non-deleted entries newer than the panel's start date and shows their daily mean
 * and a plus-or-minus deviation in the left value.
 */
package com.solvobex.nimbus.card.views.carbs;

import android.util.Pair;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.views.base.CardDetailFragment;
import com.solvobex.nimbus.util.ReportExporter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import com.solvobex.nimbus.card.models.DatumList;
import app.database.NimbusDatabaseHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;

public class CarbsSummaryFragment extends CardDetailFragment {

	private QueryBuilder<Carbs, Integer> carbsQueryBuilder;
	
	@Override
	protected void populateDetails() {
		try {
			Dao<Carbs, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(Carbs.class);
			// If getDao throws, the builder stays null and the exception is only printed.
			carbsQueryBuilder = dao.queryBuilder();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateDateRangeLabel() {
		super.updateDateRangeLabel();
		
		leftTitle.setText(R.string.carbs_detail_daily_average_title);
		leftTitle.setTextColor(getResources().getColor(R.color.detail_carbs));
		leftValue.setTextColor(getResources().getColor(R.color.detail_carbs));
		leftValueLabel.setTextColor(getResources().getColor(R.color.detail_secondary_title));
	}
	
	private void updateDailyAverage() throws SQLException {
		// reset clears the previous where clause, so repeated refreshes don't stack conditions.
		carbsQueryBuilder.reset();
        // gt is strict, so an entry exactly at startDate is left out.
        carbsQueryBuilder.where().gt("timestamp", startDate.getTime())
                .and().eq("deleted", false);

        CarbsList carbsList = CarbsList.newInstance();
		DatumList carbEntries = carbsList.fromQueryBuilder(carbsQueryBuilder);

		if (carbEntries.getEntries().size() == 0) {
			leftValue.setText("---");
			leftValueLabel.setText(R.string.carbs_units);
		} else {
			String unit = getString(R.string.carbs_units);
			Pair<Float, Double> data = ReportExporter.dailyMeanAndDeviation(carbEntries);
			// "###0.0" always shows one decimal, e.g. 12.345 becomes "12.3" and 1500 becomes
			// "1500.0".
			DecimalFormat carbsFormat = new DecimalFormat("###0.0");
			leftValue.setText(carbsFormat.format(data.first));
			
			if (carbEntries.getEntries().size() > 1) {
				String deviationTemplate = getString(R.string.plus_or_minus);
				// NaN or zero shows the template with 0.0, a negative value shows only the unit,
				// values strictly between 0.5 and 1.0 are rounded first (0.7 becomes "1.0"), and
				// the rest are formatted as they are; a single entry shows only the unit.
				if (Double.isNaN(data.second) || data.second == 0) {
					leftValueLabel.setText(deviationTemplate + "0.0" + " " + unit);
				} else {
					if (data.second < 0) {
						leftValueLabel.setText(unit);
					} else if (data.second > 0.5 && data.second < 1.0) {
						leftValueLabel.setText(deviationTemplate + carbsFormat.format(Math.round(data.second)) + " " + unit);
					} else {
						leftValueLabel.setText(deviationTemplate + carbsFormat.format(data.second) + " " + unit);
					}
				}
			} else {
				leftValueLabel.setText(unit);
			}
		}
	}

	@Override
	public void refreshData() {
		try {
			// A SQLException from the query is printed and the labels keep their previous text.
			updateDailyAverage();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
