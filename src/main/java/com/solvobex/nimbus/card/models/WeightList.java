/*
 * Loads and holds collections of Weight rows through a single static ORMLite DAO that every
 * instance shares, set by the constructor and by getLatestWeightTimeStamp. The query methods
 * filter rows by their deleted, is_modified and added flags, and most of them replace this list's
 * entries and return the list itself, or null on a SQL error. fromCloud instead appends pages of
 * Weight objects parsed from the remote API.
 */
package com.solvobex.nimbus.card.models;

import android.content.Context;
import android.util.Log;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.card.models.DatumList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.sync.API;
import com.solvobex.nimbus.sync.SyncDataType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeightList extends DatumList<Weight> {

	private static Dao<Weight, Integer> mDao;

	public static long getLatestWeightTimeStamp() {
		long latestTimeStamp = 0;
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			mDao = nimbusDatabaseHelper.getDao(Weight.class);
			String query = "select max(timestamp) from weight";
			// Takes the latest timestamp across every row, including rows flagged deleted; 0 is
			// returned if the query throws.
			latestTimeStamp = mDao.queryRawValue(query);
		} catch (SQLException ex) {
			Log.e(WeightList.class.getName(), "SQL Exception", ex);
		}
		return latestTimeStamp;
	}

	public static WeightList newInstance() {
		WeightList weightList = new WeightList();
		return weightList;
	}

	private WeightList() {
		super();
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			mDao = nimbusDatabaseHelper.getDao(Weight.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public DatumList allUnmodified() {
		List<Weight> dbUnmodifiedSynced = new ArrayList<Weight>();
		try {
			// Rows already uploaded and unchanged since then: not modified and already added.
			Where<Weight, Integer> where = mDao.queryBuilder().where().eq("is_modified", false).and().eq("added", true);
			dbUnmodifiedSynced = where.query();

		} catch (SQLException e) {
			Log.e("Nimbus", "SQL Error thrown querying all unmodified", e);
		}
		this.setEntries(dbUnmodifiedSynced);
		return this;
	}

	@Override
	public WeightList allUnsynced() {
		List<Weight> dbUnsynced = new ArrayList<Weight>();
		try {
			// Rows needing upload: edited locally, or never added; on a SQL error the entries
			// become an empty list.
			Where<Weight, Integer> where = mDao.queryBuilder().where().eq("is_modified", true).or().eq("added", false);
			dbUnsynced = where.query();
		} catch (SQLException e) {
			Log.e("Nimbus", "SQL Error thrown querying allUnsynced", e);
		}
		this.setEntries(dbUnsynced);
		return this;
	}

	@Override
	public WeightList fromCloud(Context context, long seqId) throws StratusException {
		API api = ApiClients.createApiForContext(context, true);

		boolean hasMorePages = true;
		List<Weight> existingMigratedWeightArray = new ArrayList<>();
		// Pages of up to 100 records are requested starting after seqId. seqId moves to the
		// highest changeSeq seen, so each request continues past the last page. 250 records arrive
		// as 100, 100 and 50, and the short page ends the loop. Exactly 200 records need a third,
		// empty call.
		while (hasMorePages) {
			JsonArray weightList = api.getDatum(SyncDataType.WEIGHT.getDataType(), seqId, 100);
			int numberReceived = weightList.size();
			// Keep paging only while full pages come back
			hasMorePages = numberReceived == 100;

			if (numberReceived > 0) {
				// The buffer is reused per page, so it is emptied before the next page is parsed
				// into it.
				existingMigratedWeightArray.clear();

				Weight p;
				JsonObject datum;

				for (int index = 0; index < numberReceived; index++) {
					datum = weightList.get(index).getAsJsonObject();
					p = new Weight(datum);
					existingMigratedWeightArray.add(p);

					// Update seqId only if the latest change seq is greater than the existing value
					long newChangeSeq = p.getChangeSeq();
					if (newChangeSeq > seqId) {
						seqId = newChangeSeq;
					}

				}
				addEntries(existingMigratedWeightArray);
			}

		}
		return this;
	}

	/**
	 * Return all non deleted entries
	 * 
	 * @return this list, or null on a database error
	 */
	public WeightList nonDeleted() {

		try {
			QueryBuilder<Weight, Integer> queryBuilder = mDao.queryBuilder();

			// Orders by timestamp, oldest first.
			queryBuilder.orderBy("timestamp", true).where().eq("deleted", false);
			PreparedQuery<Weight> preparedQuery = queryBuilder.prepare();
			List<Weight> resultsList = mDao.query(preparedQuery);
			this.setEntries(resultsList);
			return this;

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Return @count non deleted entries If @count = -1, return all
	 * 
	 * @return the entries, or null on a database error
	 */
	public List<Weight> nonDeletedMostRecent(long count) {
		try {
			// 0 is treated as 1, and -1 removes the limit. Results are newest first, so a count of
			// 5 gives the five latest non-deleted readings.
			count = count == 0 ? 1 : count;
			QueryBuilder<Weight, Integer> queryBuilder = mDao.queryBuilder();
			Where<Weight, Integer> preparedQuery;
			if (count == -1) {
				preparedQuery = queryBuilder.orderBy("timestamp", false).where().eq("deleted", false);
			} else {
				preparedQuery = queryBuilder.orderBy("timestamp", false).limit(count).where().eq("deleted", false);
			}

			List<Weight> resultsList = mDao.query(preparedQuery.prepare());
			return resultsList;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public WeightList fromQueryBuilder(QueryBuilder<Weight, Integer> queryBuilder) {
		try {

			PreparedQuery<Weight> preparedQuery = queryBuilder.prepare();
			// Runs a builder supplied by the caller against the shared DAO and replaces this
			// list's entries with the result.
			List<Weight> resultsList = mDao.query(preparedQuery);
			this.setEntries(resultsList);
			return this;

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;

	}

	public WeightList getNonDeletedWeightInDateRange(Date startDate, Date endDate) {
		// Each date is converted with DatumList.getDateForQuery before the range query by
		// timestamp.
		long start = DatumList.getDateForQuery(startDate);
		long end = DatumList.getDateForQuery(endDate);

		return getNonDeletedWeightInDateRange(start, end);
	}

	/**
	 * Return element with given id
	 * 
	 * @param id
	 * @return the element, or null if missing or on a database error
	 */
	public Weight getWeightById(int id) {
		Weight weightElement = null;
		try {

			QueryBuilder<Weight, Integer> queryBuilder = mDao.queryBuilder();
			queryBuilder.where().eq("_id", id);
			PreparedQuery<Weight> welcomeEntryQuery = queryBuilder.prepare();

			// Returns null when no row has this _id.
			weightElement = mDao.queryForFirst(welcomeEntryQuery);

		} catch (SQLException e) {

			Log.e(WeightList.class.getName(), "SQL Exception", e);
		}
		return weightElement;
	}

	/**
	 * Return all non deleted elements within the given date range
	 * 
	 * @param startDate
	 * @param endDate
	 * @return this list, or null on a database error
	 */
	private WeightList getNonDeletedWeightInDateRange(long startDate, long endDate) {

		try {

			QueryBuilder<Weight, Integer> queryBuilder = mDao.queryBuilder();
			// Both bounds are inclusive, so readings stamped exactly at startDate or endDate are
			// kept; results are oldest first.
			queryBuilder.orderBy("timestamp", true).where().eq("deleted", false).and().ge("timestamp", startDate).and()
					.le("timestamp", endDate);

			PreparedQuery<Weight> welcomeEntryQuery = queryBuilder.prepare();

			List<Weight> returnedObjects = mDao.query(welcomeEntryQuery);
			this.setEntries(returnedObjects);
			return this;

		} catch (SQLException e) {

			e.printStackTrace();

		}
		return null;

	}

}
