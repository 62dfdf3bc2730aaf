/*
 * Holds one watcher–sharer binding as an ORMLite row that is also Parcelable, built from API JSON,
 * from explicit values or from a Parcel. Static helpers read every stored binding ordered by
 * sharer first name or delete them all; commitToDatabase inserts or updates this row. Server
 * actions (send, accept, resend, delete invitation, stop sharing) go through an API made from the
 * given Context and key on the binding guid or an email, leaving the local row unchanged. While
 * the state is "sharing", the sharer's recent glucose can be fetched, and any value can be
 * classified against the sharer's hypo and hyper thresholds.
 */
package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.sync.API;
import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.util.DateUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/************************************************************************
 * ShareBinding (ORMLite class)
 * This class stores watcher and sharer data for a single "binding" between
 * them. A binding is an association between a watcher and a sharer.
 *
 ************************************************************************/
public class ShareBinding implements Parcelable {
    /**
     * Column names referenced by the field annotations below and by the ordering in
     * getShareBindings.
     */
    private static final String COL_ID = "_id";
    private static final String COL_GUID = "guid";
    private static final String COL_BINDING_STATE = "binding_state";
    private static final String COL_WATCHER_EMAIL = "watcher_email";
    private static final String COL_WATCHER_FIRST_NAME ="watcher_first_name";
    private static final String COL_WATCHER_LAST_NAME = "watcher_last_name";
    private static final String COL_WATCHER_GUID = "watcher_guid";
    private static final String COL_WATCHER_IS_REGISTERED = "watcher_is_registered";
    private static final String COL_SHARER_GUID = "sharer_guid";
    private static final String COL_SHARER_EMAIL = "sharer_email";
    private static final String COL_SHARER_FIRST_NAME = "sharer_first_name";
    private static final String COL_SHARER_LAST_NAME = "sharer_last_name";
    private static final String COL_SHARER_GENDER = "sharer_gender";
    private static final String COL_SHARER_HYPO = "sharer_hypo";
    private static final String COL_SHARER_HYPER = "sharer_hyper";
    private static final String COL_SHARER_TARGET_LOW = "sharer_target_low";
    private static final String COL_SHARER_TARGET_HIGH = "sharer_target_high";
    private static final String COL_NEW_DATUM_BOOKMARK = "new_datum_bookmark";
    private static final String COL_NOTIFICATIONS_START = "notifications_start";
    private static final String COL_NOTIFICATIONS_END = "notifications_end";

    /**
     * Binding states compared with mBindingState; JSON without a state is treated as invited, and
     * only the sharing state allows glucose to be fetched.
     */
    private static final String STATE_INVITED = "invited";
    static final String STATE_SHARING = "sharing";
    /**
     * Codes returned by getGlucoseClassification.
     */
    public static final int HYPER = 0;
    public static final int NORMAL = 1;
    public static final int HYPO = 2;

    public static final String CHANGE_EVENT_NEW_INVITATION = "sharing_invite";

    /**
     * Assigned by ORMLite on insert; commitToDatabase's createOrUpdate uses it to decide between
     * updating an existing row and inserting a new one.
     */
    @DatabaseField (columnName = COL_ID, generatedId = true)
    private int mOrmId;                   // table primary key

    @DatabaseField (columnName = COL_GUID)
    private String mGuid;                 // api guid

    @DatabaseField (columnName = COL_BINDING_STATE)
    private String mBindingState;           // state

    @DatabaseField (columnName = COL_WATCHER_EMAIL)
    private String mWatcherEmail;         // watcher email

    @DatabaseField (columnName = COL_SHARER_EMAIL)
    private String mSharerEmail;           // sharer email

    @DatabaseField (columnName = COL_WATCHER_GUID)
    private String mWatcherGuid;            // subscriber guid

    @DatabaseField (columnName = COL_WATCHER_FIRST_NAME)
    private String mWatcherFirstName;         // first name

    @DatabaseField (columnName = COL_WATCHER_LAST_NAME)
    private String mWatcherLastName;         // last name

    @DatabaseField (columnName =COL_SHARER_GUID)
    private String mSharerGuid;             // subscribee guid

    @DatabaseField (columnName = COL_SHARER_FIRST_NAME)
    private String mSharerFirstName;          // first name

    @DatabaseField (columnName = COL_SHARER_LAST_NAME)
    private String mSharerLastName;          // last name

    @DatabaseField (columnName = COL_SHARER_GENDER)
    private String mSharerGender;           // gender

    @DatabaseField (columnName = COL_SHARER_HYPO)
    private float mSharerHypo;                // hypo threshold

    @DatabaseField (columnName = COL_SHARER_HYPER)
    private float mSharerHyper;               // hyper threshold

    @DatabaseField (columnName = COL_SHARER_TARGET_HIGH)
    private float mSharerTargetHigh;          // high target

    @DatabaseField (columnName = COL_SHARER_TARGET_LOW)
    private float mSharerTargetLow;           // low target

    @DatabaseField (columnName = COL_WATCHER_IS_REGISTERED)
    private boolean mWatcherIsRegistered;     // true if watcher is a registered user

    /**
     * Only changed through setNewDatumBookmark, which saves the row whenever the value changes.
     */
    @DatabaseField (columnName = COL_NEW_DATUM_BOOKMARK)
    private long mNewDatumBookmark;

    // Hyper threshold used for glucose classification
    private float mHyperVal;

    // Hypo threshold used for glucose classification
    private float mHypoVal;

    /**
     * Stays -1 until a setter, a stored row or a Parcel supplies a value; the JSON and
     * field-by-field constructors leave it at -1.
     */
    @DatabaseField (columnName = COL_NOTIFICATIONS_START)
    private long mFirstNotificationBookmark = -1;

    @DatabaseField (columnName = COL_NOTIFICATIONS_END)
    private long mLastNotificationBookmark = -1;


    // No-arg constructor for ORMLite
    private ShareBinding() {
    }

    /**
     * Instantiates a ShareBinding from JSON data.
     *
     * @param datum the binding JSON object
     */
    public ShareBinding(JsonObject datum) {

        // if there's a "state" key, use it
        if (datum.has("state") && datum.get("state") != JsonNull.INSTANCE) {
            // A JSON null state counts as absent and falls through to invited.
            mBindingState = datum.get("state").getAsString();
        }

        // otherwise assume "invited"
        else {
            mBindingState = STATE_INVITED;
        }

        // The API's "watched_" members fill the sharer fields; a missing or null string member
        // becomes an empty string, never null.
        mGuid = getJSONMemberString(datum, "guid");
        mWatcherEmail = getJSONMemberString(datum, "watcher_email");
        mSharerEmail = getJSONMemberString(datum, "watched_email");
        mWatcherGuid = getJSONMemberString(datum, "watcher_guid");
        mWatcherFirstName = getJSONMemberString(datum, "watcher_first_name");
        mWatcherLastName = getJSONMemberString(datum, "watcher_last_name");
        mSharerGuid = getJSONMemberString(datum, "watched_guid");
        mSharerFirstName = getJSONMemberString(datum, "watched_first_name");
        mSharerLastName = getJSONMemberString(datum, "watched_last_name");
        mSharerGender = getJSONMemberString(datum, "watched_gender");
        // A missing or null threshold takes the default shown, for example no watched_glucose_hypo
        // gives 70.
        mSharerHypo = getJSONMemberFloat(datum, "watched_glucose_hypo", 70.0f);
        mSharerHyper = getJSONMemberFloat(datum, "watched_glucose_hyper", 240.0f);
        mSharerTargetHigh = getJSONMemberFloat(datum, "watched_glucose_target_high", 130.0f);
        mSharerTargetLow = getJSONMemberFloat(datum, "watched_glucose_target_low", 90.0f);
        // Unlike the other members this one has no default, so the JSON must carry watcher_is_reg
        // as a boolean.
        mWatcherIsRegistered = datum.get("watcher_is_reg").getAsBoolean();
    }

    public ShareBinding(String aGuid, String watcherEmail, String watcherFirstName, String watcherLastName, String watcherGuid, boolean watcherIsRegistered,
            String sharerGuid, String sharerEmail, String sharerFirstName, String sharerLastName, String sharerGender, float sharerHypo, float sharerHyper, float sharerTargetHigh,
            float sharerTargetLow, String bindingState) {

        // Bookmarks keep their initial values and mOrmId stays 0, so a later commitToDatabase
        // inserts a new row.
        mGuid = aGuid;
        mBindingState = bindingState;
        mWatcherEmail = watcherEmail;
        mWatcherGuid = watcherGuid;
        mWatcherFirstName = watcherFirstName;
        mWatcherLastName = watcherLastName;
        mSharerGuid = sharerGuid;
        mSharerEmail = sharerEmail;
        mSharerFirstName = sharerFirstName;
        mSharerLastName = sharerLastName;
        mSharerGender = sharerGender;
        mSharerHypo = sharerHypo;
        mSharerHyper = sharerHyper;
        mSharerTargetHigh = sharerTargetHigh;
        mSharerTargetLow = sharerTargetLow;
        mWatcherIsRegistered = watcherIsRegistered;
    }

    public ShareBinding(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Deletes rows on the local db
     */
    public static void deleteAllLocalBindings() {
        try {
            // A delete builder with no where clause removes every row of the table; SQL errors are
            // rethrown unchecked.
            getDao().deleteBuilder().delete();
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the DAO up from the database helper singleton on each call; on failure it logs and
     * throws, so callers never receive null.
     */
    private static Dao<ShareBinding, Integer> getDao() {
        Dao<ShareBinding, Integer> dao = null;
        try {
            dao = NimbusDatabaseHelper.getInstance().getDao(ShareBinding.class);
        } catch (SQLException e) {
            final String errorMessage = "Error getting Dao instance: " + e.getMessage();
            Log.w("Nimbus", errorMessage);
            throw new RuntimeException(e);
        }
        return dao;
    }

    private float getJSONMemberFloat(JsonObject payload, String memberName, float defaultValue) {
        // only return the param if the JSON object contains it, otherwise return the default
        if (payload.has(memberName) && payload.get(memberName) != JsonNull.INSTANCE) {
            // Gson converts numeric members and numeric strings; any other text makes getAsFloat
            // throw.
            return payload.get(memberName).getAsFloat();
        } else {
            return defaultValue;
        }
    }

    private String getJSONMemberString(JsonObject payload, String memberName) {
        // only return the param if the JSON object contains it, otherwise return the default
        if (payload.has(memberName) && payload.get(memberName) != JsonNull.INSTANCE) {
            return payload.get(memberName).getAsString();
        } else {
            return "";
        }
    }

    /**
     * Gets all locally stored share bindings, ordered by sharer first name.
     *
     * @return ShareBinding list or zero length list if none found
     */
    public static List<ShareBinding> getShareBindings() {
        List<ShareBinding> bindings = null;
        try {
            QueryBuilder<ShareBinding, Integer> qb = getDao().queryBuilder();
            // Clears any state left on the builder before setting the ascending sharer-first-name
            // order.
            qb.reset();
            qb.orderBy(COL_SHARER_FIRST_NAME, true);
            PreparedQuery<ShareBinding> pq = qb.prepare();
            bindings = getDao().query(pq);
            // The list is never null for callers; SQL errors are logged and also yield an empty
            // list, unlike the delete and commit paths, which throw.
            if (null == bindings) {
                bindings = new ArrayList<ShareBinding>();
            }
        }
        catch (SQLException e) {
            android.util.Log.e(ShareBinding.class.getName(), " SQL Exception while getting share bindings", e);
            e.printStackTrace();
            bindings = new ArrayList<ShareBinding>();
        }

        return bindings;
    }

    private void readFromParcel(Parcel in) {
        // Reads must follow writeToParcel's order and types exactly, or every later field is read
        // from the wrong offset.
        mOrmId = in.readInt();
        mGuid  = in.readString();
        mBindingState = in.readString();
        mWatcherEmail = in.readString();
        mSharerEmail = in.readString();
        mWatcherGuid = in.readString();
        mWatcherFirstName = in.readString();
        mWatcherLastName = in.readString();
        mSharerGuid = in.readString();
        mSharerFirstName = in.readString();
        mSharerLastName = in.readString();
        mSharerGender = in.readString();
        mSharerHypo = in.readFloat();
        mSharerHyper = in.readFloat();
        mSharerTargetHigh = in.readFloat();
        mSharerTargetLow = in.readFloat();
        // The registered flag travels as one byte, 1 for true and 0 for false.
        mWatcherIsRegistered = in.readByte() == 1;
        mNewDatumBookmark = in.readLong();

        mFirstNotificationBookmark = in.readLong();
        mLastNotificationBookmark = in.readLong();

    }

    public static ShareBinding sendInvitation(Context context, String receiverEmail) throws StratusException {
        API api = ApiClients.createApiForContext(context, true);
        JsonObject response = api.sendInvite(receiverEmail);
        // The binding built from the response is not saved locally; callers use commitToDatabase
        // for that, and the response must include watcher_is_reg.
        return new ShareBinding(response);
    }

    public void acceptInvitation(Context context) throws StratusException {
        API api = ApiClients.createApiForContext(context, true);
        // Sends an empty JSON body keyed by this binding's guid; the local state string is not
        // updated here.
        api.acceptInvitation(mGuid, new JsonObject());
    }

    public void commitToDatabase() {
        try {
            // Updates the row whose id matches mOrmId if it exists, otherwise inserts and assigns
            // an id.
            getDao().createOrUpdate(this);
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteInvitation(Context context) throws StratusException {
        API api = ApiClients.createApiForContext(context, true);
        // Only the server-side invitation is removed; the local row stays until deleted
        // separately.
        api.deleteInvitation(mGuid);
    }

    public long getFirstNotificationBookmark() {
        return mFirstNotificationBookmark;
    }
    
    /**
     * Classifies a glucose value against this sharer's hypo and hyper thresholds.
     * @param glucoseValue - Glucose Value
     * @return Glucose Classification ShareBinding.HYPER, ShareBinding.HYPO, ShareBinding.NORMAL
     */
    public int getGlucoseClassification(float glucoseValue) {

        // The cached thresholds are copied from the stored ones once either is still zero; with
        // the defaults 70 and 240 they become 70 and 240.
        if(mHyperVal == 0 || mHypoVal ==0){
            mHyperVal =  mSharerHyper;
            mHypoVal = mSharerHypo;
        }

        // Both bounds are exclusive on the low side: with thresholds 70 and 240, 69.9 is HYPO, 70
        // and 239.9 are NORMAL, and 240 is HYPER.
        if (glucoseValue < mHypoVal) {
            return HYPO;
        }
        else if (glucoseValue < mHyperVal) {
            return NORMAL;
        }
        else {
            return HYPER;
        }
    }

    public String getGuid() {
        return mGuid;
    }

    public long getLastNotificationBookmark() {
        return mLastNotificationBookmark;
    }

    public long getNewDatumBookmark() {
        return mNewDatumBookmark;
    }


    public String getSharerFullName() {
        // Empty name parts are still joined by the space, so a missing last name gives "Ann "
        // rather than "Ann".
        return mSharerFirstName + " " + mSharerLastName;
    }

    /**
     * Retrieve glucose for this ShareBinding.
     *
     * @param context, non-null
     * @return the non-deleted glucose records, or an empty list
     */

    public List<SharedGlucose> getSharedGlucoseFromCloud(Context context) throws StratusException {
        // Don't share the glucose if the binding is not actively sharing
        if (mBindingState.equals(STATE_SHARING)) {
            // Only a binding whose state is exactly "sharing" contacts the server; any other state
            // returns an empty list without a network call.
            List<SharedGlucose> datumList = new ArrayList<SharedGlucose>();
            API api = ApiClients.createApiForContext(context, true);

            Calendar dateToCheck = Calendar.getInstance();
            // Starts the query six calendar days back from now, then passes the date through
            // DateUtils.toStartOfDay before formatting.
            dateToCheck.add(Calendar.DAY_OF_YEAR, -6);
            DateUtils.toStartOfDay(dateToCheck);

            SimpleDateFormat sdf = Datum.getStratusTimeFormatter();
            // The formatter is given the calendar's time zone so the formatted timestamp matches
            // the local time computed above.
            sdf.setTimeZone(dateToCheck.getTimeZone());

            // call the API
            JsonArray datums = api.getDatumsForUser(SyncDataType.GLUCOSE.getDataType(), mSharerGuid, sdf.format(dateToCheck.getTime()), 0, 0);

            if (0 < datums.size()) {
                for (int i = 0, size = datums.size(); i < size; ++i) {
                    JsonObject datum = datums.get(i).getAsJsonObject();

                    // Each record carries this binding's guid so it can be tied back to the
                    // binding.
                    SharedGlucose record = new SharedGlucose(datum, mGuid);

                    // Records reported as deleted are dropped, so the list holds only live
                    // readings.
                    if (!record.isDeleted()) {
                        datumList.add(record);
                    }
                }
            }

            return datumList;
        }

        return new ArrayList<SharedGlucose>();
    }

    public String getSharerEmail() {
        return mSharerEmail;
    }


    public String getSharerFirstName() {
        return mSharerFirstName;
    }


    public String getSharerGuid() {
        return mSharerGuid;
    }

    public float getSharerHypo() {
        return mSharerHypo;
    }

    public float getSharerHyper() {
        return mSharerHyper;
    }

    public String getSharerLastName() {
        return mSharerLastName;
    }

    public String getWatcherEmail() {
        return mWatcherEmail;
    }

    public String getWatcherFirstName() {
        return mWatcherFirstName;
    }

    public String getWatcherFullName() {
        return mWatcherFirstName + " " + mWatcherLastName;
    }

    public String getWatcherGuid() {
        return mWatcherGuid;
    }

    public String getWatcherLastName() {
        return mWatcherLastName;
    }


    public boolean isStateSharing() {
        return STATE_SHARING.equals(mBindingState);
    }

    public void resendInvitation(Context context, String receiverEmail) throws StratusException {
        API api = ApiClients.createApiForContext(context, true);
        // Targets the invitation by the receiver's email with an empty body rather than by this
        // binding's guid.
        api.resendInvite(receiverEmail, new JsonObject());
    }

    public void setFirstNotificationBookmark(long firstNotificationBookmark) {
        // Unlike setNewDatumBookmark, the notification bookmark setters do not save; callers must
        // call commitToDatabase.
        mFirstNotificationBookmark = firstNotificationBookmark;
    }

    public void setLastNotificationBookmark(long lastNotificationBookmark) {
        mLastNotificationBookmark = lastNotificationBookmark;
    }


    public void setNewDatumBookmark(long aNewDatumBookmark) {
        // Writes to the database only on change: setting the current value again, for example 5
        // when it already is 5, skips the write.
        if (mNewDatumBookmark != aNewDatumBookmark) {
            mNewDatumBookmark = aNewDatumBookmark;
            this.commitToDatabase();
        }
    }

    public void stopSharing(Context context) throws StratusException {
        API api = ApiClients.createApiForContext(context, true);
        // Ends sharing on the server only; the local row and state are left as they are.
        api.deleteShareBinding(mGuid);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 20 values in the order readFromParcel expects; the cached classification
        // thresholds are not included and are rebuilt on first use.
        dest.writeInt(mOrmId);
        dest.writeString(mGuid);
        dest.writeString(mBindingState);
        dest.writeString(mWatcherEmail);
        dest.writeString(mSharerEmail);
        dest.writeString(mWatcherGuid);
        dest.writeString(mWatcherFirstName);
        dest.writeString(mWatcherLastName);
        dest.writeString(mSharerGuid);
        dest.writeString(mSharerFirstName);
        dest.writeString(mSharerLastName);
        dest.writeString(mSharerGender);
        dest.writeFloat(mSharerHypo);
        dest.writeFloat(mSharerHyper);
        dest.writeFloat(mSharerTargetHigh);
        dest.writeFloat(mSharerTargetLow);
        dest.writeByte((byte) (mWatcherIsRegistered ? 1 : 0));
        dest.writeLong(mNewDatumBookmark);

        dest.writeLong(mFirstNotificationBookmark);
        dest.writeLong(mLastNotificationBookmark);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the Parcel constructor,
     * and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ShareBinding> CREATOR = new Parcelable.Creator<ShareBinding>() {
        public ShareBinding createFromParcel(Parcel source) {
            return new ShareBinding(source);
        }

        public ShareBinding[] newArray(int size) {
            return new ShareBinding[size];
        }

    };
}
