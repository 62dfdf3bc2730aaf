/*
 * Models one insulin dose as an ORMLite-persisted Datum with an insulin type, meal tag and fasting
 * flag. It can be rebuilt from a Parcel or from a sync JSON payload and can be turned back into a
 * DatumBody for upload. Every write path (commit, hard delete, soft delete, edit, server update)
 * sets a static flag. updateGlobalMinMax consumes that flag to recompute the heaviest hourly and
 * daily insulin totals from the table and stores them in ProfileSettings, using fixed defaults as
 * a floor. Parcel writing and reading must keep the same field order.
 */
package com.solvobex.nimbus.card.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.ProfileSettings;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.sync.models.DatumBody;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;

public class Insulin extends Datum implements Parcelable {
    private static final String COLInsulinType = "insulinType";
    private static final String COLMealTag = "meal_tag";

    /**
     * Floors for the stored per-hour and per-day maxima; a computed total below these is replaced
     * by them.
     */
    public static final double DEFAULT_MAX_PER_HOUR = 10;
    public static final double DEFAULT_MAX_PER_DAY = 10;

    @DatabaseField(columnName = "insulinType")
    private InsulinType insulinType;

    @DatabaseField(columnName = "meal_tag")
    private MealPeriod mealTag;

    @DatabaseField(columnName = "fasting")
    private boolean fasting;

    /**
     * Static dirty flag shared by all instances. Any write sets it, and updateGlobalMinMax clears
     * it.
     */
    private static boolean mUpdateMinMax;

    /**
     * No-argument constructor used by ORMLite when it builds objects from rows.
     */
    private Insulin() {
        // needed by ormlite
    }

    /**
     * New local entries start not deleted and not fasting. Their days-since-ref value is derived
     * when they are built.
     */
    public Insulin(float value, InsulinType type, long timestamp, String guid, MealPeriod mealTag, String timezone) {
        super(value, timestamp,  guid, timezone);
        insulinType = type;
        this.mealTag = mealTag;
        isDeleted = false;
        fasting = false;
        setDaysSinceRefDate();
    }

    public Insulin(Parcel in){
        readFromParcel(in);
    }

    public static final Creator<Insulin> CREATOR = new Creator<Insulin>() {

        @Override
        public Insulin createFromParcel(Parcel in) {
            return new Insulin(in);
        }

        @Override
        public Insulin[] newArray(int size) {
            return new Insulin[size];
        }

    };

    /**
     * Recomputes both maxima from the table regardless of the dirty flag. It returns true if
     * either ProfileSettings setter reports a change.
     */
    public static boolean forceUpdateGlobalMax(boolean userInitiated) {
        boolean bChanged = false;
        double maxHour = getMaxInsulin("hour");
        double maxDay = getMaxInsulin("day");

        bChanged = ProfileSettings.instance.setInsulinMaxPerHour(maxHour > DEFAULT_MAX_PER_HOUR ? maxHour : DEFAULT_MAX_PER_HOUR, userInitiated);
        // The day setter sits to the left of ||, so it runs even when the hour setter already
        // reported a change.
        bChanged = ProfileSettings.instance.setInsulinMaxPerDay(maxDay > DEFAULT_MAX_PER_DAY ? maxDay : DEFAULT_MAX_PER_DAY, userInitiated) || bChanged;
        return bChanged;
    }

    public static DecimalFormat getInsulinDecimalFormat()
    {
        // Formats up to two decimals with no forced trailing zeros, e.g. 3.0 as "3" and 1.256 as
        // "1.26".
        return new DecimalFormat("###0.##");
    }

    /**
     * Sums non-deleted doses per local hour (strftime '%Y-%m-%d %H') or per local date. Any
     * argument other than "hour" means day. Timestamps are in milliseconds, hence /1000 for
     * 'unixepoch'. Returns 0 on an SQL error or an empty table.
     */
    private static double getMaxInsulin(String groupBy){
        try {
            String query = "select strftime('%Y-%m-%d %H', ";
            if (!groupBy.equals("hour")){
                query = "select date(";
                groupBy = "day";
            }
            query += "timestamp/1000, 'unixepoch', 'localtime') " + groupBy + ", sum(value) sums from insulin where deleted = 0 group by " + groupBy +" order by sums DESC";
            AndroidDatabaseResults results = (AndroidDatabaseResults) NimbusDatabaseHelper.getInstance().getDao(Insulin.class).queryRaw(query).closeableIterator().getRawResults();
            Cursor data = results.getRawCursor();

            if(data != null && data.getCount() > 0){
                data.moveToFirst();
                // Sums are sorted descending, so the first row holds the largest total.
                return Double.parseDouble(data.getString(data.getColumnIndex("sums")));
            }
        }catch(SQLException ex) {
            android.util.Log.e("Nimbus","SQL Exception",ex );
        }
        return 0;
    }

    public static boolean hasChanged(){
        return mUpdateMinMax;
    }

    /**
     * The flag is cleared before recomputing, so repeated calls without a new write return false
     * and skip the queries.
     */
    public static boolean updateGlobalMinMax(boolean userInitiated){
        if(mUpdateMinMax){
            mUpdateMinMax = false;
            return Insulin.forceUpdateGlobalMax(userInitiated);
        }
        return false;
    }
    /**
     * Inserts or updates by id. Any SQL failure is rethrown unchecked.
     */
    @Override
    public void commitToDatabase() {
        try {
            Dao<Insulin, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(Insulin.class);
            dao.createOrUpdate(this);
            mUpdateMinMax = true;
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DatumBody createDatumBody() {
        DatumBody datum = new DatumBody();
        datum.setCardType(getSyncDataType().getDataType());
        datum.setGuid(guid);
        datum.setValue(String.valueOf(value));
        datum.setInsulinType(insulinType.getStratusName());
        datum.setMealPeriod(mealTag.toStratusString());
        datum.setTimestamp(formatTimeStamp());
        datum.setTimezone(timezone);
        datum.setNote(getNoteStratus());
        datum.setDeleted(isDeleted);

        return datum;
    }

    @Override
    public void delete() {
        OrmLiteSqliteOpenHelper helper = NimbusDatabaseHelper.getInstance();
        try {
            helper.getDao(Insulin.class).delete(this);
            mUpdateMinMax = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if( ! ( obj instanceof Insulin ) ) return false;

        Insulin other = (Insulin)obj;
        if(this.guid == null || other.guid == null) return false;
        return this.guid.equals(other.guid);
    }

    public InsulinType getInsulinType() {
        return insulinType;
    }

    public MealPeriod getMealTag() {
        return mealTag;
    }

    @Override
    public SyncDataType getSyncDataType() {
        return SyncDataType.INSULIN;
    }

    public boolean isFasting() {
        return fasting;
    }

    @Override
    public void markForDeletion() {

        try {
            UpdateBuilder<Insulin, ?> updateBuilder = NimbusDatabaseHelper.getInstance().getDao(Insulin.class).updateBuilder();

            updateBuilder.where().eq("_id", this.ormId);

            updateBuilder.updateColumnValue("deleted", true);
            updateBuilder.updateColumnValue("is_modified", true);

            updateBuilder.update();

            mUpdateMinMax = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        syncChanges(SyncDataType.INSULIN.getDataType());
    }

    @Override
    void readFromParcel(Parcel in){
        super.readFromParcel(in);
        this.insulinType = InsulinType.fromString(in.readString());
        this.mealTag = MealPeriod.fromString(in.readString());
        this.fasting = (in.readByte() == 1);
    }

    public void setFasting(boolean fasting) {
        this.fasting = fasting;
    }

    public void setInsulinType(InsulinType insulinType) {
        this.insulinType = insulinType;
    }

    public void setMealTag(MealPeriod mealTag) {
        this.mealTag = mealTag;
    }

    @Override
    public void updateCardData() {
        try {
            UpdateBuilder<Insulin, ?> updateBuilder = NimbusDatabaseHelper.getInstance().getDao(Insulin.class).updateBuilder();

            updateBuilder.where().eq("_id", this.ormId);

            updateBuilder.updateColumnValue("value", this.value);
            updateBuilder.updateColumnValue("timestamp", this.timestamp);
            updateBuilder.updateColumnValue("meal_tag", this.mealTag);
            updateBuilder.updateColumnValue("note", this.note);
            updateBuilder.updateColumnValue("days_since_ref", this.daysSinceRefDate);
            updateBuilder.updateColumnValue("insulinType", this.insulinType);
            updateBuilder.updateColumnValue("fasting", this.fasting);
            updateBuilder.updateColumnValue("is_modified", true);
            updateBuilder.update();
            mUpdateMinMax = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateDaysSinceRefColumn() {
        Dao<Insulin, Integer> dao = null;
        try {
            dao = NimbusDatabaseHelper.getInstance().getDao(Insulin.class);
            UpdateBuilder<Insulin, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("_id", this.ormId);
            updateBuilder.updateColumnValue("days_since_ref", daysSinceRefDate);
            updateBuilder.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateReminderStatus() {
    }

    @Override
    public int updateFromStratus(Datum datum) throws SQLException {
        int cnt = 0;
        Insulin insulinDatum = (Insulin)datum;

        Dao<Insulin, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(Insulin.class);
        if(dao.getConnectionSource().isOpen(dao.getTableName())) {
            UpdateBuilder<Insulin, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("local_id", insulinDatum.guid);

            updateBuilder.updateColumnValue("value", insulinDatum.value);
            updateBuilder.updateColumnValue("timestamp", insulinDatum.timestamp);
            updateBuilder.updateColumnValue(COLMealTag, insulinDatum.mealTag);
            updateBuilder.updateColumnValue("note", insulinDatum.note);
            updateBuilder.updateColumnValue("timezone", insulinDatum.timezone);
            updateBuilder.updateColumnValue(COLInsulinType, insulinDatum.insulinType);
            updateBuilder.updateColumnValue("change_seq", insulinDatum.changeSeq);
            updateBuilder.updateColumnValue("deleted", false);
            updateBuilder.updateColumnValue("is_modified", false);
            updateBuilder.updateColumnValue("added", true);

            // A days value of 0 from the server is treated as unset and recomputed from the
            // server entry's own timestamp.
            if(insulinDatum.getDaysSinceRefDate() == 0) {
                insulinDatum.setDaysSinceRefDate();
            }

            updateBuilder.updateColumnValue("days_since_ref", insulinDatum.getDaysSinceRefDate());
            mUpdateMinMax = true;
            cnt = updateBuilder.update();
        }
        return cnt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(insulinType.getShortName());
        dest.writeString(mealTag.toString());
        dest.writeByte((byte) (this.fasting?1:0));

    }

    /**
     * Builds an entry from a sync payload. A missing or JSON-null mealPeriod becomes NO_TAG.
     */
    public Insulin(JsonObject payload) {
        super(payload);
        this.insulinType = InsulinType.fromString(payload.get("insulinType").getAsString());

        if(payload.has("mealPeriod") && payload.get("mealPeriod") != JsonNull.INSTANCE ){
            String meal = payload.get("mealPeriod").getAsString();
            // "night" is split by the entry's timestamp in the device's default time zone: AM
            // gives EARLY_NIGHT and PM gives LATE_NIGHT.
            if("night".equals(meal)){
                // need to split this into early and late night
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(this.timestamp);
                if(c.get(Calendar.AM_PM) == Calendar.AM) {
                    this.mealTag = MealPeriod.EARLY_NIGHT;
                } else {
                    this.mealTag = MealPeriod.LATE_NIGHT;
                }
            } else {
                this.mealTag = MealPeriod.fromString(meal);
            }
        } else {
            this.mealTag = MealPeriod.NO_TAG;
        }

        if(payload.has("fasting")) {
            payload.get("fasting");
        }

        setDaysSinceRefDate();

    }

}
