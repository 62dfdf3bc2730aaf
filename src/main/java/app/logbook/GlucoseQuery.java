/*
 * Reads the glucose table into one row per local calendar day, newest day first, for building the
 * logbook. Each row carries the day's latest timestamp and comma-joined meal tags, values,
 * timestamps and ids, which form parallel lists. The Android cursor is handed back open, or null
 * after an SQLException.
 */
package app.logbook;

import android.database.Cursor;
import android.util.Log;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.card.models.Glucose;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

class GlucoseQuery {
	
	private GlucoseQuery(){
		
	}
	
	@SuppressWarnings("unchecked")
	public static Cursor queryGlucoseDays() {
		Cursor cursor = null;

		try {
			final Dao<Glucose, Integer> glucoseDao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);

			// Timestamps are in milliseconds, hence the division by 1000 before SQLite's date().
			final String query = "select date(timestamp/1000, 'unixepoch','localtime') day, max(timestamp) maxTime, group_concat(meal_tag) meal_tags, group_concat(value) glucose_values, group_concat(timestamp) glucose_timestamps, group_concat(_id) glucose_ids" +
					" from glucose" +
					" where deleted = 0 and is_control = 'false'" + " and error_flag = 0" +
					" group by day" +
					" order by day desc";
			GenericRawResults<String[]> results = (GenericRawResults<String[]>) glucoseDao.queryRaw(query);
			AndroidDatabaseResults databaseResults = (AndroidDatabaseResults) results.closeableIterator().getRawResults();
			cursor = databaseResults.getRawCursor();

		} catch (SQLException e) {
			Log.e(GlucoseQuery.class.getName(), "SQL Exception", e);
		}
		return cursor;
	}
}
