/*
 * A carbohydrate entry stored with ORMLite, extending Datum with a meal tag; it is built from a
 * server JSON payload, from plain values or from a Parcel. delete, commitToDatabase,
 * updateCardData, updateFromStratus and markForDeletion each set the static flag mUpdateMinMax.
 * updateGlobalMax later clears that flag and recomputes the highest hourly and daily carb sums
 * into ProfileSettings. createDatumBody turns the entry into the body used for sync.
 */
package com.solvobex.nimbus.card.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.ProfileSettings;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.sync.models.DatumBody;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.DecimalFormat;

public class Carbs extends Datum implements Parcelable{

	private static final String COLMealTag = "meal_tag";
	private static final String MEAL = "meal";
	/**
	 * Shared by all Carbs instances. A true value means the stored hourly and daily maxima may be
	 * out of date.
	 */
	private static boolean mUpdateMinMax;
	
	/**
	 * These act as floors for the stored maxima: a computed maximum at or below 20 is stored as
	 * 20.
	 */
	public final static double DEFAULT_MAX_PER_HOUR = 20;
	public final static double DEFAULT_MAX_PER_DAY = 20;
	
	@DatabaseField(columnName=COLMealTag)
	private Meal meal;
		
	/**
	 * ORMLite needs a no-argument constructor to build rows read from the table.
	 */
	private Carbs(){
		super();
	}
	
	public Carbs(JsonObject payload) {
		super(payload);
		// When the payload has no "meal" key the entry defaults to SNACK. The days since the
		// reference date are computed after super has set the timestamp fields.
		if (payload.has(MEAL))
			this.meal = Meal.fromString(payload.get(MEAL).getAsString());
		else
			this.meal = Meal.SNACK;
		setDaysSinceRefDate();
	}
	
	public Carbs(float value, long timestamp, String guid, Meal meal, String tz ) {
		super(value, timestamp, guid, tz);
		this.meal = meal;
		this.isDeleted = false;
		setDaysSinceRefDate();
	}
	
	@Override
	public void updateReminderStatus() {
	}
	
	/**
	 * Checks to see it this instance is equal to the other.
	 * Overriding so that equals() will compare properties instead of instances
	 * @param o 	The other object
	 */
	public boolean equals(Object o){
		
		if (o instanceof Carbs){
			Carbs glu = (Carbs) o;
			// Equality rests only on guid. If either guid is null the result is false, even when o
			// is this same object.
			if (null != this.guid && null != glu.guid){
				return this.guid.equals(glu.guid);
			}
		}
		
		return false;
	}
	
	/**
	 * Method to delete carb events
	 */
	public void delete(){
		OrmLiteSqliteOpenHelper helper = NimbusDatabaseHelper.getInstance();
		try{
			Dao<Carbs, Integer> dao = helper.getDao(Carbs.class);
			dao.delete(this);
			mUpdateMinMax = true;
		}
		catch(SQLException e){
			throw new RuntimeException(e);
		}
	}
	
	public Meal getMeal(){
		return this.meal;
	}
	
	public void setMeal(Meal meal) {
		this.meal = meal;
	}
	
	@Override
	public DatumBody createDatumBody() {
		DatumBody datumBody = new DatumBody();
		datumBody.setCardType(getSyncDataType().getDataType());
		datumBody.setGuid(this.guid);
		datumBody.setValue(String.valueOf(this.value));
		// The meal is sent as its lowercase enum name, for example SNACK becomes "snack".
		datumBody.setMeal(this.meal.name().toLowerCase());
		datumBody.setTimestamp(formatTimeStamp());
		datumBody.setTimezone(this.timezone);
		datumBody.setNote(getNoteStratus());
		datumBody.setDeleted(this.isDeleted);
		return datumBody;
	}

	@Override
	public void commitToDatabase() {
		OrmLiteSqliteOpenHelper helper = NimbusDatabaseHelper.getInstance();
		try{
			Dao<Carbs, Integer> dao = helper.getDao(Carbs.class);
			// createOrUpdate inserts the row when its id is not found and updates it otherwise.
			dao.createOrUpdate((Carbs)this);
			mUpdateMinMax = true;
			
			
		}
		catch(SQLException e){
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void updateCardData() {
		OrmLiteSqliteOpenHelper helper = NimbusDatabaseHelper.getInstance();
		try {
			Dao<Carbs, Integer> dao = helper.getDao(Carbs.class);
			UpdateBuilder<Carbs, Integer> ub = dao.updateBuilder();
			// The row is found by its local _id. Setting is_modified to true is what makes
			// CarbsList.allUnsynced pick this entry up for upload.
			ub.where().eq("_id", this.ormId);
			ub.updateColumnValue("value", this.value);
			ub.updateColumnValue("timestamp", this.timestamp);
			ub.updateColumnValue(COLMealTag, this.meal);
			ub.updateColumnValue("note", this.note);
			ub.updateColumnValue("days_since_ref", this.daysSinceRefDate);
			ub.updateColumnValue("is_modified", true);
			ub.update();
			mUpdateMinMax = true;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public int updateFromStratus(Datum datum) throws SQLException{
		Carbs carb = (Carbs)datum;
		OrmLiteSqliteOpenHelper helper = NimbusDatabaseHelper.getInstance();
		Dao<Carbs, Integer> dao = helper.getDao(Carbs.class);
		// If the table's connection is not open, nothing is written, 0 is returned and
		// mUpdateMinMax is left as it was.
		if (dao.getConnectionSource().isOpen(dao.getTableName())){
			UpdateBuilder<Carbs, Integer> ub = dao.updateBuilder();
			// The row is matched by local_id against the server copy's guid. Setting is_modified
			// false, added true and deleted false marks the row as matching the server.
			ub.where().eq("local_id", carb.guid);
			ub.updateColumnValue("value", carb.value);
			ub.updateColumnValue("timestamp", carb.timestamp);
			ub.updateColumnValue(COLMealTag, carb.meal);
			ub.updateColumnValue("note", carb.note);
			ub.updateColumnValue("timezone", carb.timezone);
			ub.updateColumnValue("change_seq", carb.changeSeq);
			ub.updateColumnValue("deleted", false);
			ub.updateColumnValue("is_modified", false);
			ub.updateColumnValue("added", true);
			// A daysSinceRefDate of zero means unset, so it is recomputed on carb, and carb's
			// value is written.
			if(carb.getDaysSinceRefDate() == 0)
				carb.setDaysSinceRefDate();
			ub.updateColumnValue("days_since_ref", carb.getDaysSinceRefDate());
			mUpdateMinMax = true;
			// Returns the number of rows the update changed.
			return ub.update();
		} 
		else 
			return 0;
				
	}
	
	@Override
	public void updateDaysSinceRefColumn(){
		OrmLiteSqliteOpenHelper helper = NimbusDatabaseHelper.getInstance();
		try {
			Dao<Carbs, Integer> dao = helper.getDao(Carbs.class);
			UpdateBuilder<Carbs, Integer> ub = dao.updateBuilder();
			ub.where().eq("_id", this.ormId);
			ub.updateColumnValue("days_since_ref", this.daysSinceRefDate);
			ub.update();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Groups non-deleted rows by local hour ("YYYY-MM-DD HH") or by local date, sums value per
	 * group and sorts descending, so the first row holds the maximum. Timestamps are milliseconds,
	 * so they are divided by 1000 for 'unixepoch'. Example: 30 at 8:10, 25 at 8:40 and 40 at 9:05
	 * on one day give an hourly maximum of 55 and a daily maximum of 95.
	 */
	private static int getMaxCarbs(String aPeriod) {

		String dateTimeString;
		String dateTimePeriod;
		int maxCarbs = 0;
		Cursor rawResults = null;
		AndroidDatabaseResults arrayResults = null;

		if (aPeriod.equals("hour")) {
			dateTimeString = "select strftime('%Y-%m-%d %H', ";
			dateTimePeriod = "hour";
		} else {
			dateTimeString = "select date(";
			dateTimePeriod = "day";
		}

		try {
			Dao<Carbs, Integer> carbsDao = NimbusDatabaseHelper.getInstance()
					.getDao(Carbs.class);
			GenericRawResults<String[]> rawArray = carbsDao.queryRaw(
					dateTimeString
							+ "timestamp/1000, 'unixepoch', 'localtime') "
							+ dateTimePeriod
							+ ", sum(value) sums from carbs where deleted = 0 group by "
							+ dateTimePeriod + " order by sums DESC");
			arrayResults = (AndroidDatabaseResults) rawArray
					.closeableIterator().getRawResults();
			rawResults = arrayResults.getRawCursor();
		} catch (SQLException e) {
			Log.e("Nimbus", "SQL Exception", e);
		}

		if (rawResults != null && rawResults.getCount() > 0) {
			rawResults.moveToFirst();
			// The sum of the float column comes back as text such as "12.5" or "60.0".
			maxCarbs = (int) Double.parseDouble(rawResults.getString(rawResults
					.getColumnIndex("sums")));
		}
		return maxCarbs;
	}

	
	/**
	 * Each maximum is floored at its default. For example, an hourly 55 is stored as 55, while a
	 * daily 15 is stored as 20. Each setter is called before the || test, so both always run, and
	 * the result is true if either reports a change.
	 */
	public static boolean forceUpdateGlobalMinMax(boolean commit) {
		int maxCarbsPerHour = getMaxCarbs("hour");
		int maxCarbsPerDay = getMaxCarbs("day");
		
		boolean updated = false;
		
		updated = ProfileSettings.instance.setCarbsMaxPerHour(maxCarbsPerHour > Carbs.DEFAULT_MAX_PER_HOUR ? maxCarbsPerHour : Carbs.DEFAULT_MAX_PER_HOUR, commit) || updated;
		updated = ProfileSettings.instance.setCarbsMaxPerDay(maxCarbsPerDay > Carbs.DEFAULT_MAX_PER_DAY ? maxCarbsPerDay : Carbs.DEFAULT_MAX_PER_DAY, commit) || updated;
				
		return updated;
	}
	
	public static DecimalFormat getCarbsDecimalFormat(){
		// The pattern always shows at least one integer digit and at most two decimals, for
		// example 7.5 gives "7.5" and 60.0 gives "60".
		return new DecimalFormat("###0.##");
	}
	
	public static boolean hasChanged()	{
		return mUpdateMinMax;
	}
	
	/**
	 * The flag is cleared before recomputing, so a second call returns false until another write
	 * sets the flag again.
	 */
	public static boolean updateGlobalMax(boolean commit) {
		boolean updateChart = false;
		if ( mUpdateMinMax) {
			mUpdateMinMax = false;
			updateChart = forceUpdateGlobalMinMax(commit);
		}
		return updateChart;
	}
	
	@Override
	public SyncDataType getSyncDataType() {
		return SyncDataType.CARB;
	}
	
	@Override
	public void markForDeletion(){
		try {
			Dao<Carbs, Integer> carbsDao = NimbusDatabaseHelper.getInstance().getDao(Carbs.class);
			//update
			UpdateBuilder<Carbs, Integer> ub= carbsDao.updateBuilder();
			// This is a soft delete: the row stays but is marked deleted and modified, so the
			// deletion is uploaded by syncChanges. delete, by contrast, removes the row outright.
			ub.where().eq("_id", this.ormId);
			ub.updateColumnValue("deleted", true);
			ub.updateColumnValue("is_modified", true);				
			ub.update();
			mUpdateMinMax = true;
		}catch(SQLException e){
			throw new RuntimeException(e);
		}
		syncChanges(SyncDataType.CARB.getDataType());	
	}
	
	// Since this is Parcelable, we need to provide a CREATOR.
	public static final Parcelable.Creator<Carbs> CREATOR = new Parcelable.Creator<Carbs>() {
		public Carbs createFromParcel(Parcel in){
			return new Carbs(in);
		}
		public Carbs[] newArray(int size){
			return new Carbs[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by CREATOR. It reads the fields in the same order writeToParcel wrote them.
	 */
	public Carbs(Parcel in) {
		super();
		this.readFromParcel(in);
	}
	
	@Override
	void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The meal is read after Datum's fields because writeToParcel writes it last; the two must
		// stay in the same order.
		this.meal = Meal.fromString(in.readString());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(this.meal.toString());
	}
}
