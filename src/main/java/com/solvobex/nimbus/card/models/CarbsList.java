/*
 * A list of Carbs loaded either by ORMLite queries or from the server. Each query method replaces
 * this instance's entries and returns it, while fromCloud appends pages of changes fetched after a
 * change sequence. The Dao lives in a static field that each constructor call sets again. Query
 * errors are logged or printed, and the method then yields an empty list, this, or null depending
 * on which method it is.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarbsList extends DatumList<Carbs>{
	/**
	 * Shared by all instances. If getDao fails, the field keeps its earlier value, which may be
	 * null.
	 */
	private static Dao<Carbs, Integer> mDao;

	private CarbsList(){
		super();
		try {
			mDao = NimbusDatabaseHelper.getInstance().getDao(Carbs.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static CarbsList newInstance(){
		return new CarbsList();
	}

	public CarbsList fromQueryBuilder(QueryBuilder<Carbs, Integer> qb) {
		PreparedQuery<Carbs> query;
		try {
			query = qb.prepare();
			this.setEntries(mDao.query(query));
			return this;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public CarbsList allUnsynced() {
		List<Carbs> entries = new ArrayList<Carbs>();
		try {
			QueryBuilder<Carbs, Integer> qb = mDao.queryBuilder();
			// An entry is unsynced if it was changed locally (is_modified) or was never uploaded
			// (added false); these are the flags that Carbs.updateCardData and markForDeletion
			// set.
			entries = qb.where().eq("is_modified", true).or().eq("added", false).query();
		} catch (SQLException e) {
			Log.e("Nimbus", "SQL Error thrown querying allUnsynced", e);
		}
		this.setEntries(entries);
		return this;
		
	}
	
	@Override
	public DatumList allUnmodified() {
		List<Carbs> entries = new ArrayList<Carbs>();
		try {
			QueryBuilder<Carbs, Integer> qb = mDao.queryBuilder();
			// The complement of allUnsynced: rows that are unchanged and already added.
			entries = qb.where().eq("is_modified", false).and().eq("added", true).query();
		} catch (SQLException e) {
			Log.e("Nimbus", "SQL Error thrown querying all unmodified", e);
		}		
		this.setEntries(entries);
		return this;
	}
	
	
	public Carbs getCarbById(int id){
		Carbs mCarb = null;
		try {
			QueryBuilder<Carbs, Integer> qb = mDao.queryBuilder();
			qb.where().eq("_id", id);
			PreparedQuery<Carbs> queryyy = qb.prepare();
			mCarb = mDao.queryForFirst(queryyy);
		} 
		catch (SQLException e) {
			Log.e(WeightList.class.getName(), "SQL Exception", e);
		}
		
		return mCarb;
	}
	
	public CarbsList getNonDeletedCarbsInDateRange(Date start, Date end){
		// Both Dates go through getDateForQuery. Both ends of the range are inclusive, and results
		// are sorted oldest first.
		return getNonDeletedCarbsInDateRange(getDateForQuery(start),getDateForQuery(end));
	}
		
	private CarbsList getNonDeletedCarbsInDateRange(long start, long end) {
		try {
			QueryBuilder<Carbs, Integer> qb = mDao.queryBuilder();
			qb.orderBy("timestamp", true).where().eq("deleted", false).and().ge("timestamp", start).and().le("timestamp", end);
			PreparedQuery<Carbs> query = qb.prepare();
			this.setEntries(mDao.query(query));
			return this;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public CarbsList fromCloud(Context context, long changeSeq) throws StratusException {
		boolean hasMore = true;
		long highestChangeSeq = changeSeq;
		JsonArray carbsArray;
		API mApi = ApiClients.createApiForContext(context, true);
		List changedCarbs = new ArrayList<Datum> ();
		CarbsList carbList = this;
		while (hasMore) {
			// Pages of up to 100 entries are requested after highestChangeSeq. A full page means
			// another request follows from the highest changeSeq seen so far. For example, 250
			// changes arrive as 100, 100 and 50, and the loop stops after the third page.
			carbsArray = mApi.getDatum(SyncDataType.CARB.getDataType(),highestChangeSeq, 100);
			
			int size = carbsArray.size();
			if (size == 100) {
				hasMore = true;
			} 
			else {
				hasMore = false;
			}

			if (size > 0) {
				// changedCarbs is reused for every page and holds only the current page before it
				// is passed to addEntries.
				changedCarbs.clear();
				for (int i = 0; i < size; i++) {
					JsonObject payload = carbsArray.get(i).getAsJsonObject();
					Carbs carb = new Carbs(payload);
					changedCarbs.add(carb);
					if (carb.getChangeSeq() > highestChangeSeq) {
						highestChangeSeq = carb.getChangeSeq();
					}
				}
				carbList.addEntries(changedCarbs);
			}
		}
		return this;
	}
	
	public CarbsList nonDeleted() {
		try {
			QueryBuilder<Carbs, Integer> qb = mDao.queryBuilder();
			qb.orderBy("timestamp", true).where().eq("deleted", false);
			PreparedQuery<Carbs> query = qb.prepare();
			this.setEntries(mDao.query(query));
			return this;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Carbs> nonDeletedMostRecent(long numberResults) {
		try {
			// A count of 0 is treated as 1 and -1 means no limit; any other value caps the rows.
			// Results are sorted newest first.
			numberResults = numberResults == 0 ? 1: numberResults;
			QueryBuilder<Carbs, Integer> qb = mDao.queryBuilder();
			if (numberResults == -1)
				qb.orderBy("timestamp", false).where().eq("deleted", false);
			else
				qb.orderBy("timestamp", false).limit(numberResults).where().eq("deleted", false);
			PreparedQuery<Carbs> query = qb.prepare();
			return mDao.query(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
