/*
 * Builds the logbook's day rows as a MatrixCursor, newest first: one row per calendar day from
 * today back to a start date read from resources, with _id 0 on every row. buildCursor skips
 * future days in the grouped query and fills empty days from today down to the first day with
 * readings. addRowsFromCursor then places each reading day and fills the gaps between reading
 * days, and fillBackToStart continues from the day it returns. Reading days carry value,id pairs
 * in their meal-period columns, while other days have only the day label and year.
 */
package app.logbook;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LogbookRows {
	private static final String startDate = Nimbus.getResourceString(R.string.logbook_start_date);
	/**
	 * The static formats are shared across threads, hence the synchronized blocks around their
	 * use.
	 */
	private static final SimpleDateFormat dayFormat;
	private static final SimpleDateFormat yearFormat;
	
	static {
		dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		yearFormat = new SimpleDateFormat("yyyy", Locale.US);
	}
	
	/**
	 * Adds a row for each day from latestDate back while that day is after the start date, then
	 * one row for the day reached; a start date three days back yields four rows.
	 */
	private static void fillBackToStart(MatrixCursor cursor, final Date latestDate, int id) throws ParseException {
		Date startDate;
		final GregorianCalendar cal = new GregorianCalendar();
		synchronized (dayFormat) {
			startDate = dayFormat.parse(LogbookRows.startDate);
		}
		cal.setTime(latestDate);
		DateUtils.toStartOfDay(cal);
		while (cal.getTime().after(startDate)) {
			cursor.addRow(dayRow(id, cal.getTime()));
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		cursor.addRow(dayRow(id, cal.getTime()));
	}
	
	/**
	 * Each reading is placed by its meal tag, or by its time when untagged, and appended to that
	 * column as value,id: two pre-breakfast readings 120 (id 5) and 95 (id 8) give "120,5,95,8".
	 */
	private static void addDayRow(Cursor entries, MatrixCursor dayRow, final int id, final Date date) {
		final String[] row = new String[11];
		SimpleDateFormat sdf = new SimpleDateFormat("MMM \nd", Locale.getDefault());
		row[0] = Integer.toString(id);
		row[1] = sdf.format(date);
		synchronized (yearFormat) {
			row[10] = yearFormat.format(date);
		}
		int idx = 0;
		String mealTags = entries.getString(entries.getColumnIndex("meal_tags"));
		String glucoseValues = entries.getString(entries.getColumnIndex("glucose_values"));
		String glucoseTimestamps = entries.getString(entries.getColumnIndex("glucose_timestamps"));
		String glucoseIds = entries.getString(entries.getColumnIndex("glucose_ids"));
		if (!"".equals(mealTags)) {
			String[] mealTagsArray = mealTags.split(",");
			String[] timestampsArray = glucoseTimestamps.split(",");
			String[] glucoseIdsArray = glucoseIds.split(",");
			String[] glucoseValuesArray = glucoseValues.split(",");
			
			// The merger's four arrays replace the split ones and stay index-aligned; the merge
			// runs only when the joined values text is longer than one character.
			if (glucoseValues.length() > 1) {
				GlucoseRowMerger merger = GlucoseRowMerger.merge(timestampsArray, glucoseValuesArray, mealTagsArray, glucoseIdsArray);
				mealTagsArray = merger.getMealTags();
				timestampsArray = merger.getTimestamps();
				glucoseIdsArray = merger.getIds();
				glucoseValuesArray = merger.getValues();
			}
			// column index of the reading's meal period
			int value = 2;
			while (idx < mealTagsArray.length) {
				MealPeriod period = MealPeriod.valueOf(mealTagsArray[idx]);
				if (period.equals(MealPeriod.NO_TAG)) {
					long timestamp = Long.parseLong(timestampsArray[idx]);
					period = MealPeriod.getMealByTime(timestamp, null);
				}
				// Columns are written by index here but read by name in LogbookAdapter, so these
				// indexes must agree with the MealPeriod order that columns() uses.
				switch (period) {
					case EARLY_NIGHT:
						value = 9;
						break;
					case PRE_BREAKFAST:
						value = 2;
						break;
					case POST_BREAKFAST:
						value = 3;
						break;
					case PRE_LUNCH:
						value = 4;
						break;
					case POST_LUNCH:
						value = 5;
						break;
					case PRE_DINNER:
						value = 6;
						break;
					case POST_DINNER:
						value = 7;
						break;
					case LATE_NIGHT:
						value = 8;
						break;
				}
				if (row[value] != null) {
					row[value] = row[value] + ",";
				} else {
					row[value] = "";
				}
				row[value] = row[value] + glucoseValuesArray[idx] + "," + glucoseIdsArray[idx];
				idx++;
			}
		}
		dayRow.addRow(row);
	}
	
	/**
	 * Columns 2 to 9 take the names of MealPeriod values 1 to 8 in enum order; column 1 is the
	 * display label and column 10 is the year.
	 */
	private static String[] columns() {
		String[] cols = new String[11];
		cols[0] = "_id";
		cols[1] = "day";
		for (int i = 2; i < 10; i++) {
			cols[i] = MealPeriod.values()[i - 1].name();
		}
		cols[10] = "year";
		return cols;
	}
	
	private static String[] dayRow(final int id, final Date receivedDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM \nd", Locale.getDefault());
		final String[] row = new String[11];
		row[0] = Integer.toString(id);
		row[1] = sdf.format(receivedDate);
		synchronized (yearFormat) {
			row[10] = yearFormat.format(receivedDate);
		}
		return row;
	}
	
	/**
	 * Adds empty rows from firstDate's day down to, but not including, lastDate, and returns
	 * lastDate's day for the caller to fill. Going from today to a reading day two days back, it
	 * adds today and yesterday.
	 */
	private static Date fillDays(Date firstDate, Date lastDate, MatrixCursor cursor, int id) throws ParseException {
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(firstDate);
		DateUtils.toStartOfDay(cal);
		while (cal.getTime().after(lastDate)) {
			cursor.addRow(dayRow(id, cal.getTime()));
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		return cal.getTime();
	}
	
	/**
	 * Returns the day of the row's latest reading, set to local midnight.
	 */
	private static Date latestDate(Cursor entries) {
		long maxTime = entries.getLong(entries.getColumnIndex("maxTime"));
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(maxTime);
		DateUtils.toStartOfDay(cal);
		return cal.getTime();
	}
	
	/**
	 * Expects the entries ordered by day descending, as the query returns them, and latestDate
	 * equal to the current row's day. Returns the day before the last reading day, where
	 * fillBackToStart resumes.
	 */
	private static Date addRowsFromCursor(Cursor cursor, MatrixCursor toFill, Date latestDate, int id) {
		Date currentDate = latestDate(cursor);
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(latestDate);
		DateUtils.toStartOfDay(cal);
		// row for the cursor's current day
		addDayRow(cursor, toFill, id, currentDate);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date lastDate = cal.getTime();
		while (cursor.moveToNext()) {
			Date newLatestDate = latestDate(cursor);
			// Adds empty rows for the days between two reading days.
			while (lastDate.after(newLatestDate)) {
				toFill.addRow(dayRow(id, lastDate));
				cal.add(Calendar.DAY_OF_YEAR, -1);
				lastDate = cal.getTime();
			}
			addDayRow(cursor, toFill, id, newLatestDate);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			lastDate = cal.getTime();
		}
		return lastDate;
	}
	
	public Cursor buildCursor() {
		Cursor entries = GlucoseQuery.queryGlucoseDays();
		MatrixCursor dayRow = new MatrixCursor(columns());
		// A full timestamp rather than midnight, so today's readings are not treated as future
		// ones.
		Date latestDate = new Date(); //latest date is initially today
		if (entries.moveToFirst()) {
			Date results = latestDate(entries);
			try {
				// skip days that lie after today
				while (latestDate.before(results) && entries.moveToNext()) {
					results = latestDate(entries);
				}
				// If every day lies after today, no reading rows are added and only the fill back
				// to the start date runs.
				if (!latestDate.before(results)) {
					latestDate = addRowsFromCursor(entries, dayRow, fillDays(latestDate, results, dayRow, 0),0);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			fillBackToStart(dayRow, latestDate, 0);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		entries.close();
		return dayRow;
	}
}
