/*
 * Loads glucose readings from the local ORMLite database into this list, either as filtered sets
 * (by meter, sync state, date range or recency) or as single values such as the latest timestamp
 * matching a limit or meal tag. Instance queries replace the list's entries with the result and
 * usually return the same object, so calls can be chained after newInstance. A shared static DAO
 * is set by the constructor and refreshed by each static lookup. The date-range averaging path
 * queries filtered readings, sorts them into meal-tag buckets, averages each bucket per day, and
 * then averages those daily values into Pre-Meal, Post-Meal and Fasting figures. fromCloud pages
 * readings down from the sync API in batches of 100 and appends them to the entries.
 */
package com.solvobex.nimbus.card.models;

import android.content.Context;
import android.util.Log;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.card.models.DatumList;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.util.NimbusLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlucoseList extends DatumList<Glucose> {

	/**
	 * Shared by every instance and the static getters. Instance query methods use it without
	 * fetching it, so they rely on the constructor having assigned it first.
	 */
	private static Dao<Glucose, Integer> mDao;

	/**
	 * Reached only through newInstance. If the DAO lookup fails, the error is logged and mDao
	 * keeps whatever value it held before, which may be null.
	 */
	private GlucoseList(){
		try {
			mDao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
		} catch (SQLException e) {
			Log.e(GlucoseList.class.getName(), " SQL Exception ", e);
		}
	}

	/**
	 * An empty list returns 0 instead of dividing 0 by 0, so an empty meal category reports 0
	 * rather than NaN.
	 */
	private float calculateAverageForArray(ArrayList<Float> array) {
		float sum = 0;
		if(array.isEmpty()) {
			return sum;
		}
		for(Float val : array) {
			sum += val;
		}
		return sum / array.size();
	}

	/**
	 * Averages each run of adjacent readings that share a days-since-ref value, so the input must
	 * already be grouped by day. For example, days [5,5,4] with values [100,120,90] add 100 (cnt
	 * 1), see day 5 again so cnt becomes 2, add 120 to get 220, see day 4 and emit 110, then start
	 * over and emit 90 at the end, giving [110,90].
	 */
	private ArrayList<Float> calculateAvgPerDayForEachDatum(ArrayList<Glucose> array) {
		float sum;
        int i = 0;
		float cnt;
		ArrayList<Float> avgs = new ArrayList<Float>();

		if(array.isEmpty()) {
			return avgs;
		}

		int arraySize = array.size();

		while(i < arraySize){
			sum = 0;
			// cnt starts at 1 because the datum about to be summed is already counted; it is only
			// incremented after the next datum is found to be on the same day.
			cnt = 1;
			while(i < arraySize) {
				Glucose datum = array.get(i);
				sum = sum + datum.getValue();
                i++;
                if(i == arraySize)
                {
                    //Reached the end of the array, add a new entry to avgs and exit
                    avgs.add(sum / cnt);
                    break;
                }

                int currentDaysSinceRef = datum.getDaysSinceRefDate();
                int nextDaysSinceRef = array.get(i).getDaysSinceRefDate();

				if ( currentDaysSinceRef != nextDaysSinceRef)
                {
					//we hit a difference in Days Since Ref, add a new entry to avg before continuing
					avgs.add(sum / cnt);
                    break;
				}

				cnt++;
			}
		}
		return avgs;
	}

    /**
     * Returns the newest timestamp of any reading above the profile's hyper limit, or 0 if the
     * query throws. The DAO is fetched here so the method works without an instance.
     */
    public static long getLatestGlucoseHyper() {
        long rawVal = 0;
        try {
            mDao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
            rawVal = mDao.queryRawValue("select max(timestamp) from glucose where value > ?", ProfileSettings.instance.getHyperLimit());
        } catch (SQLException e) {
            Log.e(GlucoseList.class.getName(), "SQL Exception", e);
        }
        return rawVal;
    }

    public static long getLatestGlucoseHypo() {
        long rawVal = 0;
        try {
            mDao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
            rawVal = mDao.queryRawValue("select max(timestamp) from glucose where value < ?", ProfileSettings.instance.getHypoLimit());
        } catch (SQLException e) {
            Log.e(GlucoseList.class.getName(), "SQL Exception", e);
        }
        return rawVal;
    }

	public static long getLatestGlucosePreMeal() {
        long rawVal = 0;
        try {
            mDao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
            // A reading counts as pre-meal if it carries any of the three pre-meal tags, matched
            // by enum name.
            rawVal = mDao.queryRawValue("select max(timestamp) from glucose where meal_tag = ? or meal_tag = ? or meal_tag = ?", MealPeriod.PRE_BREAKFAST.name(), MealPeriod.PRE_LUNCH.name(), MealPeriod.PRE_DINNER.name());
        } catch (SQLException e) {
            Log.e(GlucoseList.class.getName(), "SQL Exception", e);
        }
        return rawVal;
	}

    public static long getLatestGlucoseTimeStamp() {
        long rawVal = 0;
        try {
            mDao = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
            rawVal = mDao.queryRawValue("select max(timestamp) from glucose");
        } catch (SQLException e) {
            Log.e(GlucoseList.class.getName(), "SQL Exception", e);
        }
        return rawVal;
    }

	public static GlucoseList newInstance() {
		return new GlucoseList();
	}

	/**
	 * Loads readings from the given meter that have a meter reading id. On an SQL error the
	 * entries become an empty list rather than staying as they were.
	 */
	public GlucoseList allGlucoseMeterReadings(String meterSN) {
		List<Glucose> glucoseList = new ArrayList<Glucose>();
		try {
	    	glucoseList = mDao.queryBuilder()
					.where()
					.eq("meter_serial_number", meterSN)
                    .and()
                    .isNotNull("meter_reading_id")
					.query();
		} catch(SQLException e) {
			android.util.Log.e("Nimbus", "SQL Error thrown querying allGlucoseMeterReadings", e);
		}

		this.setEntries(glucoseList);
		return this;
	}

    /**
     * Selects rows that were already added and have no local edits, which is the opposite of the
     * allUnsynced filter.
     */
    @Override
    public DatumList allUnmodified() {
        List<Glucose> glucoseList = new ArrayList<Glucose>();
        try {
            glucoseList = mDao.queryBuilder()
                    .where()
                    .eq("is_modified", false)
                    .and()
                    .eq("added", true)
                    .query();
        } catch(SQLException e) {
            android.util.Log.e("Nimbus", "SQL Error thrown querying all unmodified", e);
        }

        this.setEntries(glucoseList);
        return this;
    }

	/**
	 * Returns this with the builder's results as entries, or null if preparing or running the
	 * query fails.
	 */
	public GlucoseList fromQueryBuilder(final QueryBuilder<Glucose, Integer> builder) {
		try {
			PreparedQuery<Glucose> query = builder.prepare();
			this.setEntries(mDao.query(query));
			return this;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Side effect: this list's entries are replaced with that meter's readings.
     */
    public List<String> getAllMeterReadingIds(String master){
        DatumList<Glucose> readings = this.allGlucoseMeterReadings(master);
        List<String> ids = new ArrayList<String>();

        for(Glucose reading : readings.getEntries()){
            ids.add(reading.getMeterReadingID());
        }
        return ids;
    }

	/**
	 * Swaps the bounds if they are reversed, keeps non-deleted, non-control, error-free readings
	 * inside the range, and returns the three averages keyed "Pre-Meal", "Post-Meal" and
	 * "Fasting", or null on an SQL error.
	 */
	public Map<String,Float> getGlucoseAveragesForDateRange(long startAvg, long endAvg) {
		long min = startAvg;
		long max = endAvg;
		if(min > max){
			min = endAvg;
			max = startAvg;
		}

		try {
			QueryBuilder<Glucose, Integer> builder = mDao.queryBuilder();
			// Ordering by days_since_ref keeps each day's readings adjacent, which
			// calculateAvgPerDayForEachDatum needs to group them.
			Where<Glucose, Integer> where = builder.orderBy("days_since_ref", false).where();

			where.and(
					where.eq("deleted", false),
					where.eq("is_control", "false"),
					where.eq("error_flag", false),
					where.ge("timestamp", min),
					where.le("timestamp", max));
			try {
				PreparedQuery<Glucose> query = builder.prepare();
				this.setEntries(
						mDao.query(query)
				);
			}catch(IllegalStateException e) {
				android.util.Log.e("Nimbus", "IllegalState Exception - " + builder.toString() , e);
				throw(e);
			}

			ArrayList<Glucose> rawGlucose = new ArrayList<Glucose>( this.getEntries() );
			ArrayList<Glucose> preBreakfast = new ArrayList<Glucose>();
			ArrayList<Glucose> preLunch = new ArrayList<Glucose>();
			ArrayList<Glucose> preDinner = new ArrayList<Glucose>();
			ArrayList<Glucose> postBreakfast = new ArrayList<Glucose>();
			ArrayList<Glucose> postLunch = new ArrayList<Glucose>();
			ArrayList<Glucose> postDinner = new ArrayList<Glucose>();
			ArrayList<Glucose> fasting = new ArrayList<Glucose>();

			for (Glucose glucose : rawGlucose) {

				switch( glucose.getMealTag() )
				{
					case PRE_BREAKFAST:
						preBreakfast.add( glucose );
						break;
					case PRE_LUNCH:
						preLunch.add( glucose );
						break;
					case PRE_DINNER:
						preDinner.add( glucose );
						break;
					case POST_BREAKFAST:
						postBreakfast.add( glucose );
						break;
					case POST_LUNCH:
						postLunch.add( glucose );
						break;
					case POST_DINNER:
						postDinner.add( glucose );
						break;
					// Any other tag is left out of the meal buckets but is still checked for the
					// fasting flag below.
					default:
						NimbusLog.logWarning("Nimbus", glucose.getMealTag().toString() + " MealPeriod not used for Averages");
						break;
				}

				// Fasting is checked separately from the meal tag, so one reading can count both
				// in a meal bucket and in fasting.
				if(glucose.isFasting())
				{
					fasting.add(glucose);
				}

			}

			ArrayList<Float> preBreakfastAvgs = calculateAvgPerDayForEachDatum(preBreakfast);
			// Every day-per-tag average carries the same weight. For example, a pre-breakfast day
			// average of 100 and pre-lunch day averages of 120 and 140 give a Pre-Meal value of
			// (100+120+140)/3 = 120.
			ArrayList<Float> preMealAvgs = new ArrayList<Float>(preBreakfastAvgs);
			preMealAvgs.addAll( calculateAvgPerDayForEachDatum(preLunch) );
			preMealAvgs.addAll( calculateAvgPerDayForEachDatum(preDinner) );

			ArrayList<Float> postMealAvgs = new ArrayList<Float>( calculateAvgPerDayForEachDatum(postBreakfast) );
			postMealAvgs.addAll( calculateAvgPerDayForEachDatum(postLunch) );
			postMealAvgs.addAll(calculateAvgPerDayForEachDatum(postDinner));

			// Fasting readings are averaged per day first and then across days, so a day with many
			// readings counts the same as a day with one.
			float fastingVal = calculateAverageForArray(calculateAvgPerDayForEachDatum(fasting));
			float preMealVal = calculateAverageForArray(preMealAvgs);
			float postMealVal = calculateAverageForArray(postMealAvgs);

			Map<String, Float> summaryMap = new HashMap<String, Float>();
			summaryMap.put("Pre-Meal", preMealVal);
			summaryMap.put("Post-Meal", postMealVal);
			summaryMap.put("Fasting", fastingVal);

			return summaryMap;
		}		
		catch(SQLException exc)
		{
			android.util.Log.e("Nimbus",exc.getMessage() );
			return null;
		}
	}

	/**
	 * Returns null when no row has that id or when the query fails.
	 */
	public Glucose getGlucoseById(int id) {
		Glucose glucose = null;
		try {
			QueryBuilder<Glucose, Integer> builder = mDao.queryBuilder();
			builder.where().eq("_id", id);
			PreparedQuery<Glucose> query = builder.prepare();
			glucose = mDao.queryForFirst(query);
		} catch(SQLException e) {
			Log.e(GlucoseList.class.getName(), "SQL Exception", e);
		}
		return glucose;
	}

	/**
	 * Accepts the bounds in either order and loads matching readings oldest first. Returns null if
	 * the SQL query fails.
	 */
	public GlucoseList getNonDeletedGlucoseInDateRange(long startTime, long endTime) {
		try {
			
			long min = startTime;
			long max = endTime;
			if(min > max){
				min = endTime;
				max = startTime;
			}
            
			QueryBuilder<Glucose, Integer> builder = mDao.queryBuilder();
			builder.orderBy("timestamp", true).where()
			.eq("deleted", false).and()
			.eq("is_control", "false").and()
			.eq("error_flag", false).and()
			.ge("timestamp", min).and()
			.le("timestamp", max);
			try {
				PreparedQuery<Glucose> query = builder.prepare();
				this.setEntries(mDao.query(query));
			}catch(IllegalStateException e) {
				android.util.Log.e("Nimbus", "IllegalState Exception - " + builder.toString() , e);
				throw(e);
			}
            
			return this;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

    
	/**
	 * Same filter as the date-range query but with no time bounds, oldest first, and null on
	 * failure.
	 */
	public GlucoseList nonDeleted() {
		try {
			QueryBuilder<Glucose, Integer> builder = mDao.queryBuilder();
			builder.orderBy("timestamp", true).where()
			.eq("deleted", false).and()
			.eq("is_control", "false").and()
			.eq("error_flag", false);
			PreparedQuery<Glucose> query = builder.prepare();
			this.setEntries( mDao.query( query ) );

			return this;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Newest first. A maxResults of 0 becomes 1 and -1 means no limit. The result is returned
	 * directly and this list's entries are not changed.
	 */
	public List<Glucose> nonDeletedMostRecent(long maxResults) {
		try {
			long max = maxResults == 0 ? 1 : maxResults;

			QueryBuilder<Glucose, Integer> builder = mDao.queryBuilder();

			if(max == -1){
				builder.orderBy("timestamp", false).where()
						.eq("deleted", false).and()
						.eq("is_control", "false").and()
						.eq("error_flag", false);
			}
			else {
				builder.orderBy("timestamp", false).limit(max).where()
						.eq("deleted", false).and()
						.eq("is_control", "false").and()
						.eq("error_flag", false);
			}
			PreparedQuery<Glucose> query = builder.prepare();

			List<Glucose> item = mDao.query( query );

			return item;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A row needs syncing if it was edited locally or has not yet been added.
	 */
	@Override
	public GlucoseList allUnsynced() {
		List<Glucose> glucoseList = new ArrayList<Glucose>();
		try {
	    	glucoseList = mDao.queryBuilder()
					.where()
					.eq("is_modified", true)
					.or()
					.eq("added", false)
					.query();
		} catch(SQLException e) {
			android.util.Log.e("Nimbus", "SQL Error thrown querying allUnsynced", e);
		}

		this.setEntries(glucoseList); 
		return this;
	}

	@Override
	public GlucoseList fromCloud(Context context, long timestamp) throws StratusException {
		com.solvobex.nimbus.sync.API api = com.solvobex.nimbus.authentication.ApiClients.createApiForContext(context, true);

		boolean bProcessing = true;
		long changeSequence = timestamp;
		List<Glucose> glucoseList = new ArrayList<Glucose>();
		while (bProcessing) {
			com.google.gson.JsonArray datumList = api.getDatum(
					SyncDataType.GLUCOSE.getDataType(),
					changeSequence,
					100);

			int arraySize = datumList.size();
			// Only a full page of 100 suggests more data, so any shorter page makes this the last
			// request.
			bProcessing = (arraySize == 100);

			// With an empty page bProcessing is already false, so continue ends the loop.
			if (!(arraySize > 0)) {
				continue;
			}

			// The buffer is reused across pages. addEntries appends, so earlier pages stay in this
			// list.
			glucoseList.clear();
			for (int i = 0; i < arraySize; i++) {
				com.google.gson.JsonObject payload = datumList.get(i).getAsJsonObject();
				Glucose newEntry = new Glucose(payload);
				glucoseList.add(newEntry);
				// The highest change sequence seen becomes the starting point for the next page
				// request.
				if (newEntry.getChangeSeq() > changeSequence) {
					changeSequence = newEntry.getChangeSeq();
				}
			}
			this.addEntries(glucoseList);
		}

		return this;


	}

	/**
	 * Converts both dates with getDateForQuery and delegates to the long-based overload.
	 */
	public GlucoseList getNonDeletedGlucoseInDateRange(final Date startDate, final Date endDate) {
		return getNonDeletedGlucoseInDateRange(getDateForQuery(startDate), getDateForQuery(endDate));
	}
}
