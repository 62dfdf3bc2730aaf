/*
 * Models one weight reading as an ORMLite row that can also be passed through an Android Parcel
 * and turned into a sync body. Values go through UnitConverter.toPoundsFloat when constructed or
 * set, and through UnitConverter.toKilograms when read for display. Every database write except
 * updateDaysSinceRefColumn sets a static flag shared by all instances. updateGlobalMinMax clears
 * that flag and recomputes the chart's y-axis range from the non-deleted rows, storing it in
 * ProfileSettings. Local edits find their row by _id using ormId, while the sync path matches
 * local_id against the incoming guid.
 */
package com.solvobex.nimbus.card.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.ProfileSettings;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.sync.models.DatumBody;
import com.solvobex.nimbus.util.UnitConverter;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Weight extends Datum implements Parcelable {

	/**
	 * Rebuilds a Weight from a parcel through the Parcel constructor, which fills fields only
	 * through readFromParcel.
	 */
	public static final Parcelable.Creator<Weight> CREATOR = new Parcelable.Creator<Weight>() {
		@Override
		public Weight createFromParcel(Parcel source) {
			return new Weight(source);
		}

		@Override
		public Weight[] newArray(int size) {
			return new Weight[size];
		}

	};
	/**
	 * Dirty flag for the chart range, shared by every Weight: set after writes so the next
	 * updateGlobalMinMax call recomputes, and cleared only by that call.
	 */
	private static boolean mUpdateMinMax = false;

	public Weight(Parcel in) {
		super();
		readFromParcel(in);
	}

	/**
	 * The incoming value is passed through toPoundsFloat before the superclass stores it, and the
	 * day index is derived once all fields are set.
	 */
	public Weight(float value, long timestamp, String tag, String timeZone) {
		super(UnitConverter.toPoundsFloat(value), timestamp, tag, timeZone);
		this.isDeleted = false;
		setDaysSinceRefDate();
	}

	private Weight() {
	}

	public Weight(JsonObject payload) {
		super(payload);
	}

	/**
	 * Sets the overall chart range according to the min and max in the stored weights.
	 * 
	 * @param forceUpdate
	 *            - force the update if true
	 * @return true, if max and or min chart y axis changed values
	 */
	public static boolean forceUpdateGlobalMinMax(boolean forceUpdate) {
		int[] minMax = getWeightMinMax();
		float minValue = minMax[0] >= 0 ? minMax[0] : 0.0F;
		float maxValue = minMax[1] <= UnitConverter.getMaxWeight() ? minMax[1] : UnitConverter.getMaxWeight();
		boolean minChanged = ProfileSettings.instance.setWeightMin(minValue, forceUpdate);
		boolean maxChanged = ProfileSettings.instance.setWeightMax(maxValue, forceUpdate);

		return minChanged || maxChanged;
	}

	public static DecimalFormat getWeightDecimalFormat() {
		// Keeps at most one fraction digit and drops a trailing zero: 72.46 formats as "72.5" and
		// 72.0 as "72".
		DecimalFormat decimalFormat = new DecimalFormat("###0.#");
		return decimalFormat;
	}

	/**
	 * Gets the weight min and max values in display units, truncated to whole numbers.
	 */
	private static int[] getWeightMinMax() {
		int[] minMaxValues = new int[2];
		// Both slots start at the panel width so an empty table or a failed query still returns a
		// usable pair.
		minMaxValues[0] = minMaxValues[1] = UnitConverter.getWeightPanelWidth();
		// find minimum and maximum dataset values to determine range of chart display
		int databaseSize = 1;
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			List<Weight> dbWeightList = new ArrayList<Weight>();
			Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
			QueryBuilder<Weight, Integer> queryBuilder = weightDao.queryBuilder();
			// 'false' indicates descending
			Where<Weight, Integer> where = queryBuilder.orderBy("value", false).where().eq("deleted", false);
			dbWeightList = where.query();

			databaseSize = dbWeightList.size();
			if (databaseSize > 0) {
				// Rows are sorted by stored value in descending order, so the last row gives the
				// minimum and the first the maximum; the int cast truncates, so 72.8 becomes 72.
				minMaxValues[0] = (int) dbWeightList.get(databaseSize - 1).getDisplayValue(); // In display units
				minMaxValues[1] = (int) dbWeightList.get(0).getDisplayValue(); // In display units
			}
		} catch (SQLException e) {
			Log.e("Nimbus", "SQL Error thrown querying all Unsynced", e);
		}
		return minMaxValues;
	}

	public static boolean hasChanged() {
		return mUpdateMinMax;
	}

	/**
	 * Sets the overall chart range according to the min and max in the stored weights, if they changed.
	 * 
	 * @return true, if max and or min chart y axis changed values
	 */
	public static boolean updateGlobalMinMax(boolean forceUpdate) {
		// Only recalculate if weight has changed since last calculation
		if (mUpdateMinMax) {
			// The flag is cleared before recomputing, so a write that lands during the recompute
			// marks the range dirty again for the next call.
			mUpdateMinMax = false;
			return forceUpdateGlobalMinMax(forceUpdate);
		}
		return false;
	}

	@Override
	public void commitToDatabase() {
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
			// Inserts when the row is new and updates it otherwise; the flag is set only when no
			// exception is thrown.
			weightDao.createOrUpdate(this);
			mUpdateMinMax = true;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}

	}

	@Override
	public DatumBody createDatumBody() {
		DatumBody body = new DatumBody();
		body.setCardType(this.getSyncDataType().getDataType());
		body.setGuid(this.guid);
		// String concatenation gives the float's plain text form, for example 154.5f becomes
		// "154.5".
		body.setValue(value + "");
		body.setTimestamp(formatTimeStamp());
		body.setTimezone(timezone);
		body.setNote(getNoteStratus());
		body.setDeleted(isDeleted);
		return body;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void delete() {
		OrmLiteSqliteOpenHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
		try {
			Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
			// Removes the row outright, unlike markForDeletion, which keeps it so the deletion can
			// be synced.
			weightDao.delete(this);
			mUpdateMinMax = true;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean equals(Object arg0) {

		// Two weights are equal only when both guids are non-null and match; any Weight with a
		// null guid equals nothing, not even itself.
		if (arg0 instanceof Weight) {
			Weight datum = (Weight) arg0;

			if (guid != null && datum.guid != null) {
				return guid.equals(datum.guid);
			}
		}
		return false;
	}

	@Override
	public float getDisplayValue() {
		// Reads the stored value through toKilograms; getWeightMinMax relies on this for its
		// display-unit range.
		return (float) UnitConverter.toKilograms(getValue());
	}

	@Override
	public SyncDataType getSyncDataType() {
		return SyncDataType.WEIGHT;
	}

	@Override
	public void markForDeletion() {
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
			UpdateBuilder<Weight, Integer> updateBuilder = weightDao.updateBuilder();
			// Soft delete: the row stays but is flagged deleted and modified, so it drops out of
			// non-deleted queries and is picked up by allUnsynced.
			updateBuilder.where().eq("_id", ormId);
			updateBuilder.updateColumnValue("deleted", true);
			updateBuilder.updateColumnValue("is_modified", true);
			updateBuilder.update();
			mUpdateMinMax = true;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}

		// Runs only after the update succeeds, because a SQL failure throws before reaching this
		// call.
		syncChanges(SyncDataType.WEIGHT.getDataType());
	}

	/**
	 * Reads the parcelable data into the fields of this class.
	 * 
	 * @param in
	 *            - the parcel to read from
	 */
	@Override
	void readFromParcel(Parcel in) {
		super.readFromParcel(in);
	}

	@Override
	public void setValue(float weightValue) {
		// The same toPoundsFloat conversion as the value constructor, so values set later are
		// stored the same way as values passed at construction.
		super.setValue(UnitConverter.toPoundsFloat(weightValue));
	}

	/**
	 * Writes the edited card fields to the database.
	 */
	@Override
	public void updateCardData() {
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
			UpdateBuilder<Weight, Integer> updateBuilder = weightDao.updateBuilder();
			updateBuilder.where().eq("_id", ormId);
			// Writes the in-memory value, timestamp, note and day index for this row and marks it
			// modified so the next sync uploads it.
			updateBuilder.updateColumnValue("value", value);
			updateBuilder.updateColumnValue("timestamp", timestamp);
			updateBuilder.updateColumnValue("note", note);
			updateBuilder.updateColumnValue("days_since_ref", daysSinceRefDate);
			updateBuilder.updateColumnValue("is_modified", true);
			updateBuilder.update();
			mUpdateMinMax = true;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void updateDaysSinceRefColumn() {
		try {
			NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
			Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
			UpdateBuilder<Weight, Integer> updateBuilder = weightDao.updateBuilder();
			updateBuilder.where().eq("_id", ormId);
			// Touches only the day index and leaves is_modified and the chart-range flag
			// unchanged.
			updateBuilder.updateColumnValue("days_since_ref", daysSinceRefDate);
			updateBuilder.update();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public int updateFromStratus(Datum datum) throws SQLException {
		Weight weight = (Weight) datum;
		NimbusDatabaseHelper nimbusDatabaseHelper = NimbusDatabaseHelper.getInstance();
		Dao<Weight, Integer> weightDao = nimbusDatabaseHelper.getDao(Weight.class);
		int count = 0;

		// When the table's connection is closed nothing is written and 0 is returned.
		if (weightDao.getConnectionSource().isOpen(weightDao.getTableName())) {
			UpdateBuilder<Weight, Integer> updateBuilder = weightDao.updateBuilder();
			updateBuilder.where().eq("local_id", weight.guid);
			updateBuilder.updateColumnValue("value", weight.value);
			updateBuilder.updateColumnValue("timestamp", weight.timestamp);
			updateBuilder.updateColumnValue("note", weight.note);
			updateBuilder.updateColumnValue("timezone", weight.timezone);
			updateBuilder.updateColumnValue("change_seq", weight.changeSeq);
			updateBuilder.updateColumnValue("deleted", false);
			// A server copy overwrites the local row and counts as synced, so it is clear of
			// is_modified and marked added, which keeps it out of allUnsynced.
			updateBuilder.updateColumnValue("is_modified", false);
			updateBuilder.updateColumnValue("added", true);
			// A zero day index on the incoming record means it was not set, so the incoming
			// record's day index is computed instead.
			if (weight.getDaysSinceRefDate() == 0) {
				weight.setDaysSinceRefDate();
			}
			updateBuilder.updateColumnValue("days_since_ref", weight.getDaysSinceRefDate());

			// The flag is set before the update runs, so it stays set even if update throws.
			mUpdateMinMax = true;
			count = updateBuilder.update();
		}
		return count;
	}

	/**
	 * Used to update alarm status.
	 */
	@Override
	public void updateReminderStatus() {
		// Schedules a one-time "no weight recorded" reminder using that type's configured minutes,
		// and only when that reminder is enabled.
		if (ReminderManager.getInstance().isReminderEnabled(NotificationType.NO_WEIGHT_RECORDED.getAuthorityStatus())) {
			ReminderScheduler.getInstance().scheduleOneTime(NotificationType.NO_WEIGHT_RECORDED, ReminderManager.getInstance().getTypeMinutes(NotificationType.NO_WEIGHT_RECORDED));
		}
	}
}
