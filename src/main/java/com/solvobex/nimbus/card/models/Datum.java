/*
 * Holds one timed reading (a float value, a timestamp with its timezone id, a note and a change
 * sequence) that is built from a JSON object or from explicit values, stored in ORMLite columns
 * and passed between Android components as a Parcel. Subclasses supply the database writes,
 * deletion, card updates and sync type. The final save and update methods call those in a fixed
 * order: first write or update the local data, then queue a sync through SyncManager. The indexed
 * day column is derived from the timestamp and is recomputed by the timestamp and timezone
 * setters.
 */
package com.solvobex.nimbus.card.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.core.common.model.base.GlucoseRecord;
import app.profile.settings.ProfileSettings;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.sync.PendingChangeTracker;
import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.sync.SyncManager;
import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Datum extends GlucoseRecord implements Parcelable
{
    static final String COLChangeSeq = "change_seq";
    public static final String COLDaysSinceEpoc = "days_since_ref";
    static final String COLFastingTag = "fasting";
    static final String COLHour = "hour";
    public static final String COLID = "_id";
    static final String COLMealPeriod = "mealPeriod";
    static final String COLNote = "note";
    static final String COLSums = "sums";
    public static final String COLTimestamp = "timestamp";
    static final String COLTimezone = "timezone";
    public static final String COLUserId = "userId";
    public static final String COLValue = "value";
    static final String GROUP_BY_DAY = "day";
    static final String GROUP_BY_HOUR = "hour";
    static final int MAX_NOTE_LENGTH = 350;
    static final String STRATUS_Fasting_Tag = "fasting_tag";
    /**
     * Same pattern as getStratusTimeFormatter; the trailing Z reads and writes a numeric offset
     * such as +0100.
     */
    public static final String STRATUS_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    static final String hourTimeFormat = "select strftime('%Y-%m-%d %H', ";
    static final String mDateFormat = "select date(";
    /**
     * Midnight on 1 January 2001 in the JVM default timezone; daysSinceRefDate counts whole days
     * from this point.
     */
    private static final DateTime refDate = new DateTime(2001, 1, 1, 0, 0);

    @DatabaseField(columnName="change_seq")
    long changeSeq;

    /**
     * No constructor fills this; it stays 0 until setDaysSinceRefDate, setTimestamp or setTimezone
     * runs.
     */
    @DatabaseField(columnName="days_since_ref", index=true)
    int daysSinceRefDate;

    /**
     * Assigned by the database on insert, so it is 0 for a record that has not been committed.
     */
    @DatabaseField(columnName="_id", generatedId=true)
    int ormId;

    @DatabaseField(columnName="note")
    String note;

    @DatabaseField(columnName="timestamp", index=true)
    long timestamp;

    @DatabaseField(columnName="timezone")
    String timezone;

    @DatabaseField(columnName="value")
    float value;

    Datum ()
    {
    }

    Datum (JsonObject json)
    {
        super(json);
        // Gson returns null for an absent key, so a JSON object without value or timezone makes
        // this constructor throw.
        this.value = json.get("value").getAsFloat();
        try
        {
            // On a parse failure the error is logged and timestamp keeps its default of 0 while
            // construction goes on.
            this.timestamp = getStratusTimeFormatter().parse(json.get("timestamp").getAsString()).getTime();
        }
        catch (ParseException e)
        {
            Log.e("Nimbus", "Error setting timestamp from Stratus", e);
        }
        this.timezone = json.get("timezone").getAsString();
        // An absent or JSON-null note becomes an empty string; a present note has its single
        // quotes doubled.
        if (json.has("note") && json.get("note") != JsonNull.INSTANCE)
            this.note = escapeIllegalCharacters(json.get("note").getAsString());
        else
            this.note = "";
        if (json.has("change_seq") && json.get("change_seq") != JsonNull.INSTANCE)
            this.changeSeq = json.get("change_seq").getAsLong();
        else
            this.changeSeq = 0L;
    }

    Datum (float value, long timestamp, String timezone, String note)
    {
        this.value = value;
        this.timestamp = timestamp;
        this.timezone = timezone;
        // Stored as typed: a new record is inserted with bound arguments, so no quote is doubled.
        this.note = note == null ? "" : note;
        this.changeSeq = 0L;
    }

    public static int calculateDaysSinceRefDate(long timeMillis)
    {
        // Counts whole days, truncated, e.g. noon on 3 January 2001 in the default zone gives 2,
        // and times before refDate give negative counts.
        return Days.daysBetween(refDate, new DateTime(timeMillis)).getDays();
    }

    // Doubles single quotes so the text can be used inside SQL string literals
    private String escapeIllegalCharacters(String text)
    {
        if (text == null)
            return "";
        return text.replaceAll("'", "''");
    }

    public static SimpleDateFormat getStratusTimeFormatter()
    {
        // A new instance per call, because SimpleDateFormat is not thread-safe and formatTimeStamp
        // changes its timezone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    public abstract void commitToDatabase();

    public abstract void delete();

    /**
     * Renders the instant in the record's own zone, e.g. timestamp 0 with timezone "UTC" gives
     * "1970-01-01T00:00:00+0000"; an unknown zone id falls back to GMT.
     */
    String formatTimeStamp()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.timestamp);
        TimeZone timeZone = TimeZone.getTimeZone(this.timezone);
        calendar.setTimeZone(timeZone);
        SimpleDateFormat formatter = getStratusTimeFormatter();
        formatter.setTimeZone(timeZone);
        return formatter.format(calendar.getTime());
    }

    public long getChangeSeq()
    {
        return this.changeSeq;
    }

    public int getDayOfYear()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.timestamp);
        calendar.setTimeZone(TimeZone.getTimeZone(this.timezone));
        // Field 6 is Calendar.DAY_OF_YEAR, taken in the stored timezone, so the same instant can
        // fall on different days for different zones.
        return calendar.get(6);
    }

    public int getDaysSinceRefDate()
    {
        return this.daysSinceRefDate;
    }

    public float getDisplayValue()
    {
        return this.value;
    }

    public int getID()
    {
        return this.ormId;
    }

    public String getNote()
    {
        return this.note;
    }

    public String getNoteStratus()
    {
        String note = this.note;
        // Cuts the note to its first 350 characters; quotes doubled by setNote count toward that
        // length.
        if (note != null && note.length() > 350)
            return this.note.substring(0, 350);
        return this.note;
    }

    public abstract SyncDataType getSyncDataType();

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public String getTimezone()
    {
        return this.timezone;
    }

    public float getValue()
    {
        return this.value;
    }

    public final boolean isIdentical(Datum other)
    {
        // Compares GUIDs ignoring case; other and its GUID must be non-null.
        return other.getGuid().equalsIgnoreCase(this.guid);
    }

    public abstract void markForDeletion();

    void readFromParcel(Parcel parcel)
    {
        // Reads fields in exactly the order writeToParcel writes them; any change to one must be
        // mirrored in the other.
        this.isDeleted = parcel.readByte() == 1;
        this.added = parcel.readByte() == 1;
        this.isModified = parcel.readByte() == 1;
        this.guid = parcel.readString();
        this.ormId = parcel.readInt();
        this.value = parcel.readFloat();
        this.timestamp = parcel.readLong();
        this.timezone = parcel.readString();
        this.note = parcel.readString();
        this.changeSeq = parcel.readLong();
    }

    public final void saveNewAndSyncChanges()
    {
        // Clearing added before the commit means the commit stores the record as no longer new.
        // The commit runs before the sync so the bundle can carry the ID the database assigned.
        this.added = false;
        commitToDatabase();
        syncChanges(getSyncDataType().getDataType());
        updateReminderStatus();
    }

    public final void saveNewAndWaitSyncChanges()
    {
        // Same as saveNewAndSyncChanges but leaves syncing and the reminder update to the caller.
        this.added = false;
        commitToDatabase();
    }

    public void setDaysSinceRefDate()
    {
        // Uses the default JVM zone through calculateDaysSinceRefDate, not the timezone field.
        this.daysSinceRefDate = calculateDaysSinceRefDate(getTimestamp());
    }

    public void setNote(String note)
    {
        // A null note is stored as an empty string.
        this.note = escapeIllegalCharacters(note);
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
        // Keeps the indexed day column in step with the new instant.
        setDaysSinceRefDate();
    }

    public void setTimezone(String timezone)
    {
        this.timezone = timezone;
        setDaysSinceRefDate();
    }

    public void setValue(float value)
    {
        this.value = value;
    }

    void syncChanges(String dataType)
    {
        // The sync is told which data type and which row changed through the DATA_TYPE and
        // DATUM_ID keys.
        Bundle bundle = new Bundle();
        bundle.putString("DATA_TYPE", dataType);
        bundle.putInt("DATUM_ID", this.ormId);
        // The unsynced-changes flag is set before each sync request is scheduled.
        ProfileSettings.instance.setUnsyncedDatumChanges(true);
        SyncManager.getInstance().startSync(bundle);
    }

    public abstract int updateFromStratus(Datum datum)
        throws SQLException;

    public abstract void updateDaysSinceRefColumn();

    protected abstract void updateReminderStatus();

    public final void updateAndSyncChanges()
    {
        // The card data is updated and the GUID is recorded as pending before the sync is started,
        // so the sync sees both.
        updateCardData();
        PendingChangeTracker.getInstance().addGuid(getGuid());
        syncChanges(getSyncDataType().getDataType());
    }

    protected abstract void updateCardData();

    @Override
    public JsonObject toJSON(Object... args)
        throws Exception
    {
        // This type has no JSON form of its own and rejects every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Each boolean is written as one byte, 1 for true and 0 for false, which readFromParcel
        // compares against 1.
        parcel.writeByte((byte)(this.isDeleted ? 1 : 0));
        parcel.writeByte((byte)(this.added ? 1 : 0));
        parcel.writeByte((byte)(this.isModified ? 1 : 0));
        parcel.writeString(this.guid);
        parcel.writeInt(this.ormId);
        parcel.writeFloat(this.value);
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.timezone);
        parcel.writeString(this.note);
        parcel.writeLong(this.changeSeq);
    }
}
