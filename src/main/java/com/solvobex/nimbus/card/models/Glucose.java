package com.solvobex.nimbus.card.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.profile.settings.ProfileSettings;
import app.database.NimbusDatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.sync.models.DatumBody;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * ORM class for Glucose readings
 */
public class Glucose extends Datum implements Parcelable {

    public static final String COLGlucoseTimestamps = "glucose_timestamps";
    public static final String COLGlucoseValues     = "glucose_values";
    public static final String COLGlucoseIds        = "glucose_ids";
    public static final String COLMealTags          = "meal_tags";
    public static final String COLIsControl         = "is_control";
    public static final String COLDay               = "day";
    public static final String COLMaxTimestamp      = "maxTime";
    public static final String COLMeterErrorFlag    = "error_flag";
    @DatabaseField(columnName = "fasting")
    private boolean             fasting;
    @DatabaseField(columnName = COLIsControl)
    private String              isControl;
    @DatabaseField(columnName = COLMealTag)
    private MealPeriod          mealTag;
    @DatabaseField(columnName = COLMeterBatteryLevel)
    private int                 meterBatteryLevel;
    @DatabaseField(columnName = COLMeterErrorFlag)
    private boolean             meterErrorFlag;
    @DatabaseField(columnName = COLMeterReadingError)
    private String              meterReadingError;
    @DatabaseField(columnName = COLMeterReadingID)
    private String              meterReadingID;
    @DatabaseField(columnName = COLMeterSerialNumber)
    private String              meterSerialNumber;
    /**
     * Default constructor
     */
    Glucose() {

    }
    /**
     * Construct a new datum
     *
     * @param value          raw value of glucose
     * @param timestamp      the time stamp for the reading
     * @param timezone       the time zone to offset the timestamp
     * @param tag            the meal period tag for the reading
     * @param note           note for the reading
     * @param serialNumber   meter serial number
     * @param fasting        if the reading is tagged fasting
     */
    public Glucose(float value, long timestamp, String timezone, MealPeriod tag, String note, String serialNumber, boolean fasting) {
        // This constructor takes a value in the user's display units and stores it in mg/dL; the
        // locked constructor below stores its value unconverted.
        super(convertGlucose(value), timestamp, timezone, note);
        mealTag = tag;
        meterSerialNumber = serialNumber;
        meterErrorFlag = false;
        isControl = "false";
        isDeleted = false;
        isModified = true;
        // Both public constructors mark the reading modified and not deleted so the next sync
        // uploads it.
        setFasting(fasting);
        setDaysSinceRefDate();
    }
    /**
     * Construct a locked reading
     *
     * @param value      raw value
     * @param timestamp  time stamp of reading
     * @param timezone   timezone of reading
     * @param tag        meal period tag for reading
     * @param note       note for the reading
     * @param serialNumber  meter serial number
     * @param readingID     reading ID from meter
     * @param control           control boolean from meter
     * @param batteryLevel      battery level of meter at reading
     * @param errorFlag         error flag of reading
     * @param meterError        error message from meter
     * @param fasting           if the reading is tagged fasting
     */
    public Glucose(float value, long timestamp, String timezone, MealPeriod tag, String note, String serialNumber, String readingID, String control, int batteryLevel, boolean errorFlag, String meterError, boolean fasting) {
        super(value, timestamp, timezone, note);
        mealTag = tag;
        meterSerialNumber = serialNumber;
        meterReadingID = readingID;
        isControl = control;
        meterBatteryLevel = batteryLevel;
        meterErrorFlag = errorFlag;
        meterReadingError = meterError;
        isDeleted = false;
        isModified = true;
        setFasting(fasting);
        setDaysSinceRefDate();
    }
    /**
     * Create from parcel constructor
     *
     * @param in parcel to create from
     */
    public Glucose(Parcel in) {
        readFromParcel(in);
    }
    /**
     * Create from a stratus payload
     *
     * @param datum the payload to build from
     */
    public Glucose(JsonObject datum) {
        super(datum);
        // The "control" key is required; if it is absent, datum.get returns null and this line
        // throws.
        isControl = datum.get("control").getAsString();
        // A "night" period is turned into early or late night by the time of day
        if (datum.has("mealPeriod") && datum.get("mealPeriod") != JsonNull.INSTANCE) {
            String mealTagStratus = datum.get("mealPeriod").getAsString();
            if ("night".equals(mealTagStratus)) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timestamp);
                int amOrPm = c.get(Calendar.AM_PM);
                if (amOrPm == Calendar.AM) {
                    mealTag = MealPeriod.EARLY_NIGHT;
                } else {
                    mealTag = MealPeriod.LATE_NIGHT;
                }
            } else {
                mealTag = MealPeriod.fromString(mealTagStratus);
            }
        } else {
            // getAsString() fails on JsonNull.INSTANCE
            mealTag = MealPeriod.NO_TAG;
        }
        if (datum.has("meterReadingId") && datum.get("meterReadingId") != JsonNull.INSTANCE) {
            meterReadingID = datum.get("meterReadingId").getAsString();
        } else {
            meterReadingID = null;
        }


        if (datum.has("meterSerialNumber") && datum.get("meterSerialNumber") != JsonNull.INSTANCE) {
            meterSerialNumber = datum.get("meterSerialNumber").getAsString();
            // A reading can reference a meter this device has never paired with; a placeholder row
            // keeps later lookups by serial number from returning null.
            if (Meter.getMeterBySerialNumber(meterSerialNumber) == null) {
                // Store an unknown meter so it exists in the database
                Meter m1 = new Meter(meterSerialNumber, "", "", false, 0L, false);
                // -1 marks the placeholder as having no synced readings, so any real reading ID
                // from the meter counts as newer.
                m1.setHighestMeterReadingId(-1);
                m1.commitToDatabase();
            }
        } else {
           meterSerialNumber = null;
        }

        // The error flag is read from the "readingError" key, the same name that metaData uses for
        // the error string, but at the top level of the payload.
        if (datum.has(JSONMeterErrorFlag) && datum.get(JSONMeterErrorFlag) != JsonNull.INSTANCE) {
            meterErrorFlag = datum.get(JSONMeterErrorFlag).getAsBoolean();
        } else {
            meterErrorFlag = false;
        }

        // The stratus metaData object is read as a flat string-to-string map; a non-numeric
        // batteryLevel makes Integer.parseInt throw NumberFormatException, which this constructor
        // does not catch.
        if (datum.has("metaData") && datum.get("metaData") != JsonNull.INSTANCE) {
            JsonElement metaData = datum.get("metaData");

            Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> metaDataMap = new Gson().fromJson(metaData, mapType);
            if (metaDataMap.containsKey("batteryLevel")) {
                meterBatteryLevel = Integer.parseInt(metaDataMap.get("batteryLevel"));
            } else {
                meterBatteryLevel = 0;
            }
            if (metaDataMap.containsKey("readingError")) {
                meterReadingError = metaDataMap.get("readingError");
            } else {
                meterReadingError = null;
            }

            if (metaDataMap.containsKey("fw")) {
               Meter m = Meter.getMeterBySerialNumber(meterSerialNumber);
                if (m != null) {
                   m.setMeterFirmware(metaDataMap.get("fw"));
                   m.updateMeter();
                } else if (!"".equalsIgnoreCase(meterSerialNumber)) {
                    // Store an unknown meter so it exists in the database
                    Meter m1 = new Meter(meterSerialNumber, "", "", false, 0L, false);
                    m1.setHighestMeterReadingId(-1);
                    m1.commitToDatabase();
                }
            }
        } else {
            meterBatteryLevel = 0;
            meterReadingError = null;
        }

        if (datum.has("fasting_tag") && datum.get("fasting_tag") != JsonNull.INSTANCE) {
            fasting = datum.get("fasting_tag").getAsBoolean();
        } else {
            fasting = false;
        }
        // Must run after super(datum) has set the timestamp, because the day index is derived from
        // it.
        setDaysSinceRefDate();
    }
    private static float convertGlucose(float value) {
        return GlucoseUnits.toMgdlFloat(value);
    }
    /**
     * Does a meter reading with the given serial number and reading ID exist in the database
     *
     * @param serial         meter serial number
     * @param readingID      reading id of the meter
     * @return true if they do exist in database
     */
    public static boolean doesMeterReadingExist(String serial, String readingID) {
        boolean exists = false;

        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();

        try {

            Dao<Glucose,String> daoGlucose = helper.getDao(Glucose.class);
            QueryBuilder<Glucose,String> qb = daoGlucose.queryBuilder();
            Where<Glucose, String> where =  qb.where();
            where.eq(COLMeterSerialNumber, serial).and().eq(COLMeterReadingID, readingID);

            // Serial number and reading ID together identify a meter reading; any matching row,
            // including one marked deleted, counts as existing.
            if (qb.countOf() > 0) {
                exists = true;
            }

        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Error thrown querying doesMeterReadingExist", e);
        }
        return exists;
    }
    /**
     * Call the private getGlucoseMinMax
     *
     * @param active   flag passed on when storing the bounds
     * @return true if the min/max changed
     */
    public static boolean forceUpdateGlobalMinMax(boolean active) {
        return getGlucoseMinMax(active);
    }
    /**
     * Get the global minimum and maximum glucose values, and set them in ProfileSettings
     *
     * @param active   flag passed on when storing the bounds
     * @return true if the min/max changed
     */
    private static boolean getGlucoseMinMax(boolean active) {
        boolean hasChanged = false;
        AndroidDatabaseResults results = null;
        CloseableIterator<String[]> iterator = null;

        try {
            Dao<Glucose,String> daoGlucose = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
            // A closed connection skips the query, leaves results null, and the method then
            // reports no change.
            if (daoGlucose.getConnectionSource().isOpen(daoGlucose.getTableName())) {
                QueryBuilder<Glucose,String> qb = daoGlucose.queryBuilder();
                Where<Glucose,String> where = qb.orderBy("value", false).where();
                where.eq("deleted", false).and().
                        eq(COLIsControl, "false").and().
                        eq(COLMeterErrorFlag, false);

                PreparedQuery<Glucose> compiled = qb.prepare();
                GenericRawResults<String[]> rawGlucoseResults = daoGlucose.queryRaw(compiled.getStatement());
                iterator = rawGlucoseResults.closeableIterator();
                // Only the raw cursor is kept; the query iterator is closed once the bounds have
                // been read.
                results = (AndroidDatabaseResults) iterator.getRawResults();
            }
        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Error thrown querying Max Glucose", e);
        }
        try {
            if (results != null && results.getCount() > 0) {

                // Results are sorted by value, highest first
                results.first();
                float highest = results.getFloat(results.findColumn("value"));
                highest = GlucoseUnits.toDisplayFloat(highest);
                results.last();
                float lowest = results.getFloat(results.findColumn("value"));
                lowest = GlucoseUnits.toDisplayFloat(lowest);
                // The stored minimum is never below the lower display limit, so a single very low
                // reading cannot widen the scale past it. Example: lowest 1.2 with a limit of 1.1
                // gives 1.2, lowest 0.9 gives 1.1.
                hasChanged |= ProfileSettings.instance.setGlucoseMin(Math.max(lowest, GlucoseUnits.getLowerDisplayLimit()), active);

                // The target ceiling is never below the very-high threshold, so the scale always
                // reaches at least that threshold even when every reading is lower.
                hasChanged |= ProfileSettings.instance.setTargetCeiling(Math.max(highest, GlucoseUnits.getVeryHighThreshold()), active);
            }
        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Error finding column index", e);
        } finally {
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (Exception e) {
                    Log.e("Nimbus", "Error closing glucose query", e);
                }
            }
        }
        return hasChanged;
    }
    /**
     * Check if the last card database change mutated Glucose data
     * @return true if Glucose data changed
     */
    public static boolean hasChanged() {
        return mUpdateMinMax;
    }
    /**
     * Get the global minimum and maximum glucose values, and set them in ProfileSettings
     *
     * @param active   flag passed on when storing the bounds
     * @return true if the min/max changed and values were updated
     */
    public static boolean updateGlobalMinMax(boolean active) {
        // The flag is cleared before the query runs, so a concurrent commit that sets it again is
        // not lost; it triggers another recompute on the next call.
        if (mUpdateMinMax) {
            mUpdateMinMax = false;
            return forceUpdateGlobalMinMax(active);
        }
        return false;
    }
    /**
     * All sub-classes must be able to commit themselves to the database.
     *
     */
    @Override
    public void commitToDatabase() {
        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();

        try {

            Dao<Glucose,String> daoGlucose = helper.getDao(Glucose.class);
            daoGlucose.createOrUpdate(this);
            // Any write sets the shared flag so updateGlobalMinMax recomputes the bounds on its
            // next call.
            mUpdateMinMax = true;

        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so callers see a RuntimeException rather than a
            // logged error.
            throw new RuntimeException(e);
        }
    }
    /**
     * Create a body for syncing to stratus.
     *
     * @return stratus body
     */
    @Override
    public DatumBody createDatumBody() {

        DatumBody body = new DatumBody();
        body.setCardType(getSyncDataType().getDataType());
        body.setGuid(guid);
        body.setValue(String.valueOf(value));
        body.setControl(isControl);
        body.setMealPeriod(mealTag.toStratusString());
        body.setTimestamp(formatTimeStamp());
        body.setTimezone(timezone);
        body.setNote(getNoteStratus());
        body.setDeleted(isDeleted);
        body.setMeterReadingId(meterReadingID);
        body.setMeterSerialNumber(meterSerialNumber);
        body.setMeterErrorFlag(meterErrorFlag);
        body.setFastingTag(fasting);
        // Meter metadata is only sent for readings that came from a meter, meaning ones with a
        // non-empty reading ID.
        if (isLocked()) {
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("batteryLevel", meterBatteryLevel);
            metaData.put("readingError", meterReadingError);
            Meter m = Meter.getMeterBySerialNumber(meterSerialNumber);
            // Firmware is included only when the meter is known and has a non-empty firmware
            // string.
            if (m != null && m.getMeterFirmware() != null && !m.getMeterFirmware().isEmpty()) {
                metaData.put("fw", m.getMeterFirmware());
            }
            body.setMetaData(metaData);
        }
        return body;
    }
    /**
     * All sub-classes must be able to delete themselves from the database.  Any sub-classes with
     * extra data must also delete that data from the database.
     *
     */
    @Override
    public void delete() {
        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();

        try {

            Dao<Glucose, String> daoGlucose = helper.getDao(Glucose.class);
            daoGlucose.delete(this);
            mUpdateMinMax = true;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Are two glucose objects equal.
     *
     * @param o     object to compare to
     * @return true if they are
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Glucose) {
            Glucose other = (Glucose) o;

            // Two readings are equal only when both have a guid and the guids match; an unsynced
            // reading without a guid is not even equal to itself.
            if (guid != null && other.guid != null) {
                return guid.equals(other.guid);
            }
        }
        return false;
    }
    /**
     * @return the value converted to display units
     */
    @Override
    public float getDisplayValue() {
        return (float) GlucoseUnits.toDisplayFloatAsDouble(getValue());
    }
    /**
     *
     * @return String containing the glucose value, with bounds applied
     */
    public String getGlucoseDisplayValue() {
        float glucoseDisplayValue = getValue();
        return GlucoseUnits.formatValueWithBounds(glucoseDisplayValue);
    }
    /**
     * @return the if this reading is a control reading
     */
    public String getIsControl() {
        return isControl;
    }
    /**
     * get the meal tagged to the glucose
     */
    public MealPeriod getMealTag() {
        return mealTag;
    }
    /**
     * @return the meter battery level at time of reading
     */
    public int getMeterBatteryLevel() {
        return meterBatteryLevel;
    }
    /**
     * @return if reading on meter had an error, this is the meter reported error
     */
    public String getMeterErrorCode() {
        return meterReadingError;
    }
    /**
     * @return the reading ID on the meter
     */
    public String getMeterReadingID() {
        return meterReadingID;
    }
    /**
     * @return the reading serial number of the meter
     */
    public String getMeterSerialNumber() {
        return meterSerialNumber;
    }
    /**
     * @return the type of card this sub-class represents
     */
    @Override
    public SyncDataType getSyncDataType() {
        return SyncDataType.GLUCOSE;
    }
    /**
     *
     * @return Double that holds the value that should be plotted on the timeline graph for this instance
     */
    public double getTimelineValue() {
        return GlucoseUnits.clampToDisplayRange(getValue());
    }
    /**
     * Calculate a hash code.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // hashCode uses only guid, as equals does, so equal objects hash the same.
        return guid == null ? 0 : guid.hashCode();
    }
    /**
     * @return is flag for glucose tagged fasting
     */
    public boolean isFasting() {
        return fasting;
    }
    /**
     * @return true if this reading is locked
     */
    public boolean isLocked() {
        // A non-empty meter reading ID is what marks a reading as locked; an empty string counts
        // as unlocked.
        return meterReadingID != null && meterReadingID.length() > 0;
    }
    /**
     * @return if there was an error on the meter with the reading
     */
    public boolean isMeterError() {
        return meterErrorFlag;
    }
    /**
     * All sub-classes must be able to mark themselves for deletion.
     *
     */
    @Override
    public void markForDeletion() {
        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();

        try {
            Dao<Glucose,String> daoGlucose = helper.getDao(Glucose.class);
            UpdateBuilder<Glucose, String> builder = daoGlucose.updateBuilder();
            // Soft delete by row id; the row stays in the table with deleted set, so sync can push
            // the deletion before the row is removed.
            builder.where().eq("_id", ormId);
            builder.updateColumnValue("deleted", true);
            builder.updateColumnValue("is_modified", true);
            builder.update();
            mUpdateMinMax = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Runs only after a successful update; a failed update throws before the sync is
        // requested.
        syncChanges(getSyncDataType().getDataType());
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Read thyself from a parcel.
     *
     * @param in the parcel
     */
    @Override
    void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Fields are read in the exact order writeToParcel writes them after the superclass
        // fields; any change to one side must be mirrored in the other.
        mealTag = MealPeriod.fromString(in.readString());
        meterReadingID = in.readString();
        meterSerialNumber = in.readString();
        isControl = in.readString();
        meterBatteryLevel = in.readInt();
        meterReadingError = in.readString();
        // Booleans travel as one byte, 1 for true and anything else read as false.
        meterErrorFlag = in.readByte() == 1;
        fasting = in.readByte() == 1;
    }
    /**
     * @param isFasting new fasting status
     */
    public void setFasting(boolean isFasting) {
        fasting = isFasting;
    }
    /**
     * Set the control status of the reading
     *
     * @param controlled if it is control
     */
    public void setIsControl(String controlled) {
        isControl = controlled;
    }
    /**
     * Set a meal tag
     *
     * @param tag the tag
     */
    public void setMealTag(MealPeriod tag) {
        mealTag = tag;
    }
    /**
     * Set the battery level of the meter at the time of the reading
     *
     * @param batteryLevel meter battery level
     */
    public void setMeterBatteryLevel(int batteryLevel) {
        meterBatteryLevel = batteryLevel;
    }
    /**
     * Set the error string from the meter at reading
     *
     * @param errorCode error string from meter
     */
    public void setMeterErrorCode(String errorCode) {
        meterReadingError = errorCode;
    }
    /**
     * Set the meter error flag of the reading
     *
     * @param error if there was an error
     */
    public void setMeterErrorFlag(boolean error) {
        meterErrorFlag = error;
    }
    /**
     * Set the reading ID of the meter
     * @param id reading ID
     */
    public void setMeterReadingID(String id) {
        meterReadingID = id;
    }
    /**
     * Set the serial number of the meter
     * @param serial serial number
     */
    public void setMeterSerialNumber(String serial) {
        meterSerialNumber = serial;
    }
    /**
     * Update the datum's data only.
     *
     */
    @Override
    public void updateCardData() {
        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();

        try {
            Dao<Glucose,String> daoGlucose = helper.getDao(Glucose.class);
            UpdateBuilder<Glucose, String> builder = daoGlucose.updateBuilder();
            // Only fields the user can edit are written; meter and sync columns keep their stored
            // values.
            builder.where().eq("_id", ormId);
            builder.updateColumnValue("value", value);
            builder.updateColumnValue("timestamp", timestamp);
            builder.updateColumnValue(COLMealTag, mealTag);
            builder.updateColumnValue("note", note);
            builder.updateColumnValue("days_since_ref", daysSinceRefDate);
            builder.updateColumnValue("fasting", isFasting());
            builder.updateColumnValue("is_modified", true);
            builder.update();
            mUpdateMinMax = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Update the days since ref date column in DB.
     *
     */
    @Override
    public void updateDaysSinceRefColumn() {
        NimbusDatabaseHelper helper = NimbusDatabaseHelper.getInstance();

        try {
            Dao<Glucose,String> daoGlucose = helper.getDao(Glucose.class);
            UpdateBuilder<Glucose, String> builder = daoGlucose.updateBuilder();
            builder.where().eq("_id", ormId);
            builder.updateColumnValue("days_since_ref", daysSinceRefDate);
            builder.update();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Update the datum's data from a stratus datum.
     *
     * @param datum the datum
     */
    @Override
    public int updateFromStratus(Datum datum) throws SQLException {
        Glucose glucose = (Glucose) datum;
        Dao<Glucose,String> daoGlucose = NimbusDatabaseHelper.getInstance().getDao(Glucose.class);
        int changed = 0;
        if (daoGlucose.getConnectionSource().isOpen(daoGlucose.getTableName())) {
            UpdateBuilder<Glucose, String> builder = daoGlucose.updateBuilder();
            // Rows are matched by guid in local_id, not by ormId, because the stratus copy has no
            // local row id.
            builder.where().eq("local_id", glucose.guid);
            builder.updateColumnValue("value", glucose.value);
            builder.updateColumnValue("timestamp", glucose.timestamp);
            builder.updateColumnValue(COLMealTag, glucose.mealTag);
            builder.updateColumnValue("note", glucose.note);
            builder.updateColumnValue(COLIsControl, glucose.isControl);
            builder.updateColumnValue(COLMeterReadingID, glucose.meterReadingID);
            builder.updateColumnValue(COLMeterSerialNumber, glucose.meterSerialNumber);
            builder.updateColumnValue("timezone", glucose.timezone);
            builder.updateColumnValue("change_seq", glucose.changeSeq);
            builder.updateColumnValue(COLMeterBatteryLevel, glucose.meterBatteryLevel);
            builder.updateColumnValue(COLMeterReadingError ,glucose.meterReadingError);
            builder.updateColumnValue(COLMeterErrorFlag ,glucose.meterErrorFlag);
            builder.updateColumnValue("fasting", glucose.fasting);
            //then update the card stuff
            builder.updateColumnValue("deleted", false);
            builder.updateColumnValue("is_modified", false);
            builder.updateColumnValue("added", true);
            // A days-since-ref of 0 is taken as unset; the day is computed on the incoming
            // reading, and its value is written.
            if (glucose.getDaysSinceRefDate() == 0) {
                glucose.setDaysSinceRefDate();
            }
            builder.updateColumnValue("days_since_ref", glucose.getDaysSinceRefDate());
            mUpdateMinMax = true;
            // The returned count is the number of rows matched by guid; 0 means the reading is not
            // stored locally.
            changed = builder.update();
        }
        return changed;
    }
    /**
     * The datum has just been created.  We can create the appropriate reminder intents here.
     *
     */
    @Override
    public void updateReminderStatus() {
        // Both limits are parsed from the profile settings and compared directly against the
        // stored value.
        float hypolimit =  GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimit()).floatValue();
        float hyperlimit =  GlucoseUnits.parseNumber(ProfileSettings.instance.getHyperLimit()).floatValue();
        // A reading below the hypo limit schedules a post-hypo reminder, one above the hyper limit
        // a post-hyper reminder; a value equal to either limit schedules neither.
        if (value < hypolimit) {
            if (ReminderManager.getInstance().isReminderEnabled(NotificationType.POSTHYPO.getAuthorityStatus())) {
                ReminderScheduler.getInstance().scheduleOneTime(NotificationType.POSTHYPO, ReminderManager.getInstance().getTypeMinutes(NotificationType.POSTHYPO));
            }
        }
        if (value > hyperlimit) {
            if (ReminderManager.getInstance().isReminderEnabled(NotificationType.POSTHYPER.getAuthorityStatus())) {
                ReminderScheduler.getInstance().scheduleOneTime(NotificationType.POSTHYPER, ReminderManager.getInstance().getTypeMinutes(NotificationType.POSTHYPER));
            }
        }
        if (ReminderManager.getInstance().isReminderEnabled(NotificationType.AFTERMEAL.getAuthorityStatus())) {
            // Only for premeal readings
            if (mealTag.equals(MealPeriod.PRE_BREAKFAST) || mealTag.equals(MealPeriod.PRE_LUNCH) || mealTag.equals(MealPeriod.PRE_DINNER)) {
                ReminderScheduler.getInstance().scheduleOneTime(NotificationType.AFTERMEAL, ReminderManager.getInstance().getTypeMinutes(NotificationType.AFTERMEAL));
            }
        }
        // The no-reading reminder is rescheduled on every new reading, whatever its value or tag.
        if (ReminderManager.getInstance().isReminderEnabled(NotificationType.NO_BG_READING.getAuthorityStatus())) {
            ReminderScheduler.getInstance().scheduleOneTime(NotificationType.NO_BG_READING, ReminderManager.getInstance().getTypeMinutes(NotificationType.NO_BG_READING));
        }
    }
    /**
     * Write thyself to a parcel.
     *
     * @param out the parcel
     * @param flags flags about the creation
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // mealTag must be non-null when writing to a parcel; readFromParcel turns the string back
        // with MealPeriod.fromString.
        out.writeString(mealTag.toString());
        out.writeString(meterReadingID);
        out.writeString(meterSerialNumber);
        out.writeString(isControl);
        out.writeInt(meterBatteryLevel);
        out.writeString(meterReadingError);
        out.writeByte(meterErrorFlag ? (byte) 1 : 0);
        out.writeByte(fasting ? (byte) 1 : 0);
    }
    /**
     * Creator for the class.
     */
    public static final Parcelable.Creator<Glucose> CREATOR = new Parcelable.Creator<Glucose>() {
        @Override
        public Glucose createFromParcel(Parcel in) {
            return new Glucose(in);
        }

        @Override
        public Glucose[] newArray(int size) {
            return new Glucose[size];
        }
    };
    /**
     * Meal Period.
     */
    static final String COLMealTag          = "meal_tag";
    private static final String COLMeterBatteryLevel = "meter_battery_level";
    private static final String COLMeterReadingError = "meter_reading_error";
    static final String COLMeterReadingID    = "meter_reading_id";
    static final String COLMeterSerialNumber = "meter_serial_number";
    /**
     * JSON key of the meter error flag.
     */
    private static final String JSONMeterErrorFlag   = "readingError";
    /**
     * Static variable to check if the last card database change mutated Glucose data
     */
    private static boolean mUpdateMinMax;
}
