/*
 * Represents a connected partner both as the JSON object the Stratus API returns and as an ORMLite
 * database row. enroll, deactivateConnectedPartner and syncConnectedPartners call the server
 * through ApiClients and build instances from the JSON that comes back. syncConnectedPartners also
 * replaces the whole local table with the server's list. getActiveConnectedPartners reads back
 * only enrolled or active rows, sorted by name. Database access goes through getDao, and SQL
 * failures surface as RuntimeExceptions, except for query errors inside
 * getActiveConnectedPartners, which are logged and yield an empty list.
 */
package com.solvobex.nimbus.connectedpartners;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import app.database.NimbusDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConnectedPartner {

    /**
     * Local primary key generated by the database; neither public constructor sets it.
     */
    private static final String COL_ID = "_id";

    // All of these constants correspond directly to JSON members in the Connected Partner object in the Stratus API
    private static final String COL_NAME = "name";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_ENROLLMENT_CODE = "enrollment_code";
    private static final String COL_ENROLLMENT_STATE = "state";
    private static final String COL_WEBSITE = "website";
    private static final String COL_PHONE_NUMBER = "phone";
    private static final String COL_EMAIL_ADDRESS = "email";
    private static final String COL_DOMAIN_CODE = "domain_code";

    /**
     * These two state values count as active, both in isActive and in the query filter of
     * getActiveConnectedPartners, so the two must stay in step.
     */
    private static final String ENROLLED = "enrolled";
    private static final String ACTIVE = "active";

    @DatabaseField(columnName = COL_ID, generatedId = true)
    private
    int mOrmId;
    @DatabaseField(columnName = COL_DOMAIN_CODE)
    private
    String mDomainCode;
    @DatabaseField(columnName = COL_NAME)
    private
    String mName;
    @DatabaseField(columnName = COL_DESCRIPTION)
    private
    String mDescription;
    @DatabaseField(columnName = COL_ENROLLMENT_CODE)
    private
    String mEnrollmentCode;
    @DatabaseField(columnName = COL_ENROLLMENT_STATE)
    private
    String mEnrollmentState;
    @DatabaseField(columnName = COL_WEBSITE)
    private
    String mWebsite;
    @DatabaseField(columnName = COL_PHONE_NUMBER)
    private
    String mPhone;
    @DatabaseField(columnName = COL_EMAIL_ADDRESS)
    private
    String mEmail;

    /**
     * ORMLite needs this no-argument constructor to build objects from query rows.
     */
    private ConnectedPartner(){

    }
    /**
     * Every member goes through getJSONMemberString, so a missing or JSON-null member becomes ""
     * and never null. For example, {"name":"X"} gives mName "X" and "" for every other field.
     */
    public ConnectedPartner(JsonObject member) {
        mDomainCode = getJSONMemberString(member, COL_DOMAIN_CODE);
        mName = getJSONMemberString(member, COL_NAME);
        mDescription = getJSONMemberString(member, COL_DESCRIPTION);
        mEnrollmentCode = getJSONMemberString(member, COL_ENROLLMENT_CODE);
        mEnrollmentState = getJSONMemberString(member, COL_ENROLLMENT_STATE);
        mWebsite = getJSONMemberString(member, COL_WEBSITE);
        mPhone = getJSONMemberString(member, COL_PHONE_NUMBER);
        mEmail = getJSONMemberString(member, COL_EMAIL_ADDRESS);
    }

    // Used to create a local object representing a Partner object in the database
    public ConnectedPartner(String domainCode, String mEnrollmentCode, String mEnrollmentState, String mName, String mDescription) {
        this.mDomainCode = domainCode;
        this.mEnrollmentCode = mEnrollmentCode;
        this.mEnrollmentState = mEnrollmentState;
        this.mName = mName;
        this.mDescription = mDescription;
    }

    /**
     * Method to deactivate a Connected Partner. Returns the updated ConenctedPartner Object after deactivation.
     *
     * @param context
     * @param partnerId
     * @return update Connected Partner
     * @throws StratusException
     */
    static ConnectedPartner deactivateConnectedPartner(Context context, String partnerId) throws StratusException {
        JsonObject response = ApiClients.createApiForContext(context, true).deactivateConnectedPartner(partnerId);

        return new ConnectedPartner(response);
    }

    /**
     * Method to delete all connected partners in the local database
     */
    public static void deleteAllConnectedPartners() {
        try {
            // A delete builder with no where clause removes every row in the table.
            ConnectedPartner.getDao().deleteBuilder().delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Method to enroll a Connected Partner given an Enrollment Code.  Returns the new ConnectedPartner in an Enrolled State
     *
     * @param context
     * @param enrollmentCode
     * @return new Connected Partner
     * @throws StratusException
     */
    static ConnectedPartner enroll(Context context, String enrollmentCode) throws StratusException {
        JsonObject response = ApiClients.createApiForContext(context, true).activateConnectedPartner(enrollmentCode);
        return new ConnectedPartner(response);
    }

    public static ArrayList<ConnectedPartner> getActiveConnectedPartners() {
        ArrayList<ConnectedPartner> connectedPartnersArrayList;

        try {
            QueryBuilder<ConnectedPartner, Integer> queryBuilder = ConnectedPartner.getDao().queryBuilder();
            // Clears anything set on the builder before the ordering and filter are added.
            queryBuilder.reset();
            queryBuilder.orderBy(COL_NAME, true);
            // Builds WHERE state = 'enrolled' OR state = 'active', the same rule isActive applies
            // in memory.
            queryBuilder.where().eq(COL_ENROLLMENT_STATE, ENROLLED).or().eq(COL_ENROLLMENT_STATE, ACTIVE);
            PreparedQuery<ConnectedPartner> preparedQuery = queryBuilder.prepare();
            List<ConnectedPartner> connectedPartners = ConnectedPartner.getDao().query(preparedQuery);
            // Callers always get a list, empty rather than null.
            if (connectedPartners == null)
                return new ArrayList<ConnectedPartner>();
            connectedPartnersArrayList = new ArrayList<ConnectedPartner>();
            connectedPartnersArrayList.addAll(connectedPartners);
            return connectedPartnersArrayList;
        } catch (java.sql.SQLException e) {
            Log.e(ConnectedPartner.class.getName(), " SQL Exception while getting Connected Partners", e);
            e.printStackTrace();
        }
        return new ArrayList<ConnectedPartner>();

    }

    private static Dao<ConnectedPartner, Integer> getDao() {
        try {
            return NimbusDatabaseHelper.getInstance().getDao(ConnectedPartner.class);
        } catch (SQLException e) {
            Log.w("Nimbus", "Error getting Dao instance: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * This helper method fetches a JSON member as a String or an empty String if
     * the requested member isn't present, and null isn't acceptable
     * @param object
     * @param key
     * @return String
     */
    private String getJSONMemberString(JsonObject object, String key) {
        String returnvalue;
        // A missing key and an explicit JSON null are treated the same; a JSON object value would
        // make getAsString throw.
        if (!object.has(key) || object.get(key) == JsonNull.INSTANCE) {
            returnvalue = "";
        } else {
            returnvalue = object.get(key).getAsString();
        }
        return returnvalue;
    }

    /**
     * This method uses the REST API to pull down the latest Connected Partners
     *
     * @param context
     * @return List<ConnectedPartner> Latest set of Connected Partners
     */
    public static ArrayList<ConnectedPartner> syncConnectedPartners(Context context) throws StratusException {
        // The request runs first, so a StratusException leaves the local table untouched.
        JsonArray response = ApiClients.createApiForContext(context, true).getConnectedPartners();
        // Rows the server no longer returns are dropped because the table is emptied first. If a
        // later save throws, the table holds only the partners written up to that point.
        ConnectedPartner.deleteAllConnectedPartners();
        ConnectedPartner partner;
        int subGroupCount = response.size();
        ArrayList<ConnectedPartner> connectedPartnersArrayList = new ArrayList<ConnectedPartner>();
        // An empty server array leaves the table empty and returns an empty list.
        if (subGroupCount > 0) {
            for (int i = 0; i < subGroupCount; i++) {
                JsonObject member = response.get(i).getAsJsonObject();
                partner = new ConnectedPartner(member);
                connectedPartnersArrayList.add(partner);
                partner.commitToDatabase();

            }
        }
        return connectedPartnersArrayList;


    }

    /**
     * Saves this Connected Partner to the local database
     */
    public void commitToDatabase() {
        try {
            // createOrUpdate inserts or updates depending on the row's id.
            ConnectedPartner.getDao().createOrUpdate(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public String getDescription() {
        return mDescription;
    }


    public String getDomainCode() { return mDomainCode; }

    public String getEmail() {
        return mEmail;
    }

    public String getEnrollmentCode() {
        return mEnrollmentCode;
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public boolean isActive() {
        // Putting the constants first makes a null state return false instead of throwing.
        return ENROLLED.equals(mEnrollmentState) || ACTIVE.equals(mEnrollmentState);
    }
}
