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

/**
 * Each instance starts empty; query methods replace its entries with a result set, and fromCloud
 * appends pages of server data to them.
 */
public class InsulinList extends DatumList<Insulin>{
    
    /**
     * Static, so every constructor call reassigns the one DAO shared by all instances; if getDao
     * throws, it stays null (or keeps an earlier value) and later queries throw
     * NullPointerException.
     */
    private static Dao<Insulin, Integer> mDao = null;
    
    private InsulinList(){
        try {
            mDao = NimbusDatabaseHelper.getInstance().getDao(Insulin.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static InsulinList newInstance() {
        return new InsulinList();
    }
    
    /**
     * Query the database and populate this {@link InsulinList} with all insulin
     * entries which are marked unmodified and added.
     * @return this {@link InsulinList} with database entries
     */
    @Override
    public DatumList allUnmodified() {
        // Starts empty so an SQL failure leaves this list with no entries instead of keeping stale
        // ones.
        List<Insulin> insulinList = new ArrayList<Insulin>();
        try {
            QueryBuilder<Insulin, Integer> queryBuilder = mDao.queryBuilder();
            // Unmodified means both flags agree with the server copy: not modified locally and
            // already added.
            insulinList = queryBuilder.where()
                    .eq("is_modified", false)
                    .and().eq("added", true).query();
            
        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Error thrown querying all unmodified", e);
        }
        // Runs even after a logged SQL error, which clears any earlier entries.
        setEntries(insulinList);
        return this;
    }
    
    /**
     * Generates a new InsulinList from the QueryBuilder. This is useful on background threads
     * so that the action can be performed by and paired to the same thread that it came from.
     * 
     * @param queryBuilder
     * @return {@link InsulinList} the result from the query
     */
    public InsulinList fromQueryBuilder(QueryBuilder<Insulin, Integer> queryBuilder) {
        try {
            PreparedQuery<Insulin> preparedQuery = queryBuilder.prepare();
            setEntries(mDao.query(preparedQuery));
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null rather than this on failure, so callers must check for null.
            return null;
        }
        return this;
    }

    /**
     * Using the ID field from the server, retrieve a single Insulin entry
     * @param id the unique identifier ID supplied by the server
     * @return {@link Insulin} the intended object
     */
    public Insulin getInsulinById(int id) {
        Insulin insulin = null;
        try {
            QueryBuilder<Insulin, Integer> queryBuilder = mDao.queryBuilder();
            // Matches the "_id" column; queryForFirst gives null when no row matches, and null is
            // also returned on SQL error.
            queryBuilder.where().eq("_id", id);
            PreparedQuery<Insulin> preparedQuery = queryBuilder.prepare();
            insulin =  mDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Exception", e);
        }
        return insulin;
    }

    /**
     * Get all non deleted {@link Insulin} entries between the two given Dates
     *
     * @param start the first date in the search window
     * @param end the last date in the search window
     * @return the list of {@link Insulin} entries
     */
    public InsulinList getNonDeletedInsulinInDateRange(Date start, Date end){
        // Both dates are turned into long query values by getDateForQuery, and the private
        // overload treats them as inclusive bounds.
        return  getNonDeletedInsulinInDateRange(getDateForQuery(start), getDateForQuery(end));
    }

    /**
     * Returns all non-deleted {@link Insulin} entries in the database
     *
     * @return {@link InsulinList} of all non-deleted entries. If SQL Exception
     * occurs, function will return null
     */
    public InsulinList nonDeleted() {
        try {
            QueryBuilder<Insulin, Integer> queryBuilder = mDao.queryBuilder();
            // Ascending by timestamp, so the oldest non-deleted entry comes first.
            queryBuilder.orderBy("timestamp", true)
                    .where().eq("deleted", false);

            PreparedQuery<Insulin> queryInsulin = queryBuilder.prepare();

            setEntries(mDao.query(queryInsulin));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }

    /**
     *
     * @param requestedMostRecentInsulin number of the most recent insulin entries
     *                          to be returned.If given value is -1, return all insulin
     * @return {@link List<Insulin>} of all non-deleted entries. If SQL Exception
     * occurs, function will return null
     */
    public List<Insulin> nonDeletedMostRecent(long requestedMostRecentInsulin){
        List<Insulin> nonDeletedMostRecentEntries;
        try{
            // set to default size of 1 if 0 was given
            long insulinRowsToRetrieve = requestedMostRecentInsulin == 0 ? 1 : requestedMostRecentInsulin;

            QueryBuilder<Insulin,Integer> queryBuilder = mDao.queryBuilder();
            // -1 skips the limit and returns every non-deleted entry, newest first.
            if(insulinRowsToRetrieve == -1){
                queryBuilder.orderBy("timestamp",false)
                        .where().eq("deleted", false);
            }
            else{
                // Descending order with a limit keeps the N newest rows; for example, a value of 5
                // returns the five latest timestamps.
                queryBuilder.orderBy("timestamp",false)
                        .limit(insulinRowsToRetrieve)
                        .where().eq("deleted", false);
            }

            PreparedQuery<Insulin> insulinQueryString = queryBuilder.prepare();
            nonDeletedMostRecentEntries = mDao.query(insulinQueryString);
        } catch(SQLException sqlException) {
            sqlException.printStackTrace();
            return null;
        }
        return nonDeletedMostRecentEntries;
    }

    /**
     * Both bounds are inclusive (ge and le), so an entry whose timestamp equals start or end is
     * included.
     */
    private InsulinList getNonDeletedInsulinInDateRange(long start, long end){
            try {
                QueryBuilder<Insulin, Integer> queryBuilder = mDao.queryBuilder();
                queryBuilder.orderBy("timestamp", true)
                        .where().eq("deleted", false)
                        .and().ge("timestamp", start)
                        .and().le("timestamp", end);
                PreparedQuery<Insulin> queryInsulin = queryBuilder.prepare();

                setEntries(mDao.query(queryInsulin));
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
            return this;
        }

    /**
     * Query the database and populate this {@link InsulinList} with all insulin
     * entries which are marked modified or not added.
     * @return this {@link InsulinList} with database entries
     */
    @Override
    public InsulinList allUnsynced() {
        // Starts empty so an SQL failure clears the entries instead of keeping stale ones.
        List<Insulin> insulinList = new ArrayList<Insulin>();
        try {
            QueryBuilder<Insulin, Integer> queryBuilder = mDao.queryBuilder();
            // The complement of allUnmodified: any entry changed locally, or not yet added, still
            // needs syncing.
            insulinList = queryBuilder.where().eq("is_modified", true)
                    .or().eq("added", false).query();
        
        } catch (SQLException e) {
            Log.e("Nimbus", "SQL Error thrown querying allUnsynced", e);
        }
        setEntries(insulinList);
        return this;
    }
    
    @Override
    public InsulinList fromCloud(Context context, long bookmark) throws StratusException{
        API api = ApiClients.createApiForContext(context, true);
        List<Insulin> serverResponseList = new ArrayList<Insulin>();

        boolean moreData = true;
        
        while(moreData){
            JsonArray payloadList = api.getDatum(SyncDataType.INSULIN.getDataType(),bookmark, 100);
            
            int size = payloadList.size();
            // A full page of 100 means more may follow; a short or empty page ends the loop. If
            // the total is an exact multiple of 100, one extra request returns an empty page.
            moreData = size == 100;

            if(size > 0){
                serverResponseList.clear();

                // Create Insulin objects. Track the largest change sequence as the next bookmark.
                Insulin insulin;
                JsonObject payload;
                for(int i=0;i<size;i++){
                    payload = payloadList.get(i).getAsJsonObject();
                    insulin = new Insulin(payload);

                    serverResponseList.add(insulin);
                    // The bookmark moves to the highest change sequence seen, so the next request
                    // continues after this page. If no item raises it, the same page would be
                    // requested again.
                    if(insulin.getChangeSeq() > bookmark)
                        bookmark = insulin.getChangeSeq();
                }
                
                addEntries(serverResponseList);
            }
        }
        return this;
    }
    
}
