/*
 * Stores glucose readings shared by other users in their own table, each tagged with a sharing
 * guid that checkForUnreadDatums matches against each binding's guid, and turns newly arrived
 * readings into a sharing notification. syncAllSharedDatums pulls readings for every binding whose
 * sharer is not the current user, then clears the table and saves them again. checkForUnreadDatums
 * compares stored change sequences with each binding's bookmarks, builds styled lines with
 * getDatumsForNotificationsOnly, and sends or cancels notification 51. mHasNewItems is static
 * state that is reset at the start of each check. The Parcelable methods write and read the
 * sharing guid after Glucose's own fields.
 */
package com.solvobex.nimbus.card.models;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.ProfileSettings;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sharing.ShareBinding;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.NimbusLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharedGlucose extends Glucose implements Parcelable{
    private static final String COL_SHARING_GUID = "sharing_guid";

    /**
     * Static and so shared by all callers: it is set false at the start of each
     * checkForUnreadDatums run, becomes true once any sharing binding has unread readings, and is
     * the value that method returns.
     */
    private static boolean mHasNewItems = false;

    @DatabaseField(columnName = COL_SHARING_GUID)
    private String mSharingGuid;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows it reads.
     */
    private SharedGlucose(){

    }

    /**
     * Returns every stored shared reading across all sharers, oldest first by timestamp; a null
     * query result or an SQL failure yields an empty list, so callers do not get null.
     */
    public static List<SharedGlucose> getSharedGlucose() {
        List<SharedGlucose> sharedGlucose;

        try {
            Dao<SharedGlucose, Integer> dao = NimbusDatabaseHelper.getInstance()
                    .getDao(SharedGlucose.class);
            QueryBuilder<SharedGlucose, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.reset();
            queryBuilder.orderBy("timestamp", true);

            sharedGlucose = dao.query(queryBuilder.prepare());

            if(sharedGlucose == null){
                sharedGlucose = new ArrayList<SharedGlucose>();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            NimbusLog.log("Nimbus", "Error getting Shared Glucose from database: " + e.getMessage());
            sharedGlucose = new ArrayList<SharedGlucose>();
        }

        return sharedGlucose;
    }

    /**
     * The DeleteBuilder has no where clause, so every row in the shared glucose table is removed;
     * failures are logged and swallowed.
     */
    private static void deleteAllSharedDatums(){
        try {
            Dao<SharedGlucose, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(SharedGlucose.class);
            DeleteBuilder<SharedGlucose, Integer> queryBuilder = dao.deleteBuilder();

            queryBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            NimbusLog.log("Nimbus", "Error Clearing Shared Glucose table: " + e.getMessage());
        }
    }

    /**
     * Delete all Datums associated with the given guid
     * @param sharingGuid the guid which is associated with the shared Datums
     * @return null
     */
    public static List<SharedGlucose> deleteSharedGlucoseForGuid(String sharingGuid) {
        // Matching rows are loaded first and then removed one at a time through delete(), which
        // throws RuntimeException on failure, so an error partway leaves the earlier rows already
        // deleted.
        List<SharedGlucose> deletedItems = null;
        try {
            Dao<SharedGlucose, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(SharedGlucose.class);
            QueryBuilder<SharedGlucose, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.reset();
            queryBuilder.where().eq(COL_SHARING_GUID, sharingGuid);

            PreparedQuery<SharedGlucose> preparedQuery = queryBuilder.prepare();
            deletedItems = dao.query(preparedQuery);

            for(SharedGlucose currentItem : deletedItems){
                currentItem.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            NimbusLog.log("Nimbus", "Error deleting shared datums: " + e.getMessage());
        }
        return null;
    }

    /**
     * Order matters: all bindings are fetched from the cloud before the table is cleared and
     * refilled, so a StratusException thrown during fetching leaves the old rows in place.
     * Bindings whose sharer guid equals the current profile's guid are skipped.
     */
    public static List<SharedGlucose> syncAllSharedDatums(Context context) throws StratusException{
        List<ShareBinding> bindingList = ShareBinding.getShareBindings();
        List<SharedGlucose> sharedGlucoseList = new ArrayList<SharedGlucose>();


        for(ShareBinding currentBinding : bindingList){
            // Skip any bindings related to the current user
            if(!currentBinding.getSharerGuid().contentEquals(ProfileSettings.instance.getGuid())) {
                sharedGlucoseList.addAll(currentBinding.getSharedGlucoseFromCloud(context));
            }
        }

        // Clear all shared datums before updating them
        deleteAllSharedDatums();

        for(SharedGlucose currentGlucose : sharedGlucoseList){
            currentGlucose.commitToDatabase();
        }

        return sharedGlucoseList;
    }

    @Override
    public final void commitToDatabase(){
        try {
            Dao<SharedGlucose, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(SharedGlucose.class);
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            NimbusLog.log("Nimbus", "Error saving Shared Glucose to database: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void delete(){
        try {
            Dao<SharedGlucose, Integer> dao = NimbusDatabaseHelper.getInstance().getDao(SharedGlucose.class);
            dao.delete(this);
        } catch (SQLException e) {
            NimbusLog.log("Nimbus", "Error deleting Shared Glucose: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public String getSharingGuid() {
        return mSharingGuid;
    }
    /**
     * Must read in the same order that writeToParcel writes: the Glucose fields first, then the
     * sharing guid.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mSharingGuid = in.readString();

    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mSharingGuid);
    }

    /**
     * Parcelable creator that rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<SharedGlucose> CREATOR = new Parcelable.Creator<SharedGlucose>() {
        @Override
        public SharedGlucose createFromParcel(Parcel in) {
            return new SharedGlucose(in);
        }

        @Override
        public SharedGlucose[] newArray(int size) {
            return new SharedGlucose[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    public SharedGlucose(Parcel in) {
        super(in);

    }

    public SharedGlucose(JsonObject datumPayload, String sharingGuid) {
        super(datumPayload);
        mSharingGuid = sharingGuid;
    }

    /**
     * For each binding, queries readings with that binding's guid and a change sequence above its
     * new-datum bookmark, newest first, so index 0 holds the highest change sequence. The notify
     * flag and the sharing setting decide whether a notification is sent. The return value reports
     * whether any sharing binding had unread readings, even when no notification goes out. On an
     * SQL error the current mHasNewItems is returned.
     */
    public static boolean checkForUnreadDatums(boolean notify){
        List<ShareBinding> shareBindingList = ShareBinding.getShareBindings();
        List<SpannableStringBuilder> streamItems = new ArrayList<SpannableStringBuilder>();
        HashMap<String, Long> bookmarks = new HashMap<String, Long>();

        try {
            Dao<SharedGlucose, Integer> dao = null;
            QueryBuilder<SharedGlucose, Integer> queryBuilder = null;
            List<SharedGlucose> unreadDatums;
            dao = NimbusDatabaseHelper.getInstance().getDao(SharedGlucose.class);
            queryBuilder = dao.queryBuilder();
            
            mHasNewItems = false;

            boolean shouldNotify = false;
            String abbreviationUnitString = GlucoseUnits.getUnitLabel();

            String sharingNotificationPlural = Nimbus.getResourceString(R.string.sharing_notification_consolidated_new_glucose_readings);
            int syncSettings = ProfileSettings.instance.getSharingNotifications();
            for(ShareBinding binding : shareBindingList){
                // A single builder is reused for every binding, so reset clears the previous
                // binding's ordering and where clause.
                queryBuilder.reset();
                queryBuilder.orderBy("change_seq", false);
                queryBuilder.where()
                .eq(COL_SHARING_GUID, binding.getGuid())
                .and().gt("change_seq", binding.getNewDatumBookmark());

                unreadDatums = dao.query(queryBuilder.prepare());
                
                // Bindings that are not in the sharing state are ignored even when they have
                // unread rows.
                if(!unreadDatums.isEmpty() && binding.isStateSharing()){
                    mHasNewItems = true;
                    String sharerName = binding.getSharerFullName();
                    
                    // keep checking bindings until one of them calls for a notification
                    if(!shouldNotify){
                        //test first notification bookmark to be sure we weren't attempting notification for first bits of glucose
                        if(binding.getFirstNotificationBookmark() == -1){
                            // A binding's first unread batch only records its newest change
                            // sequence as the first notification bookmark and does not enable a
                            // notification.
                            binding.setFirstNotificationBookmark(unreadDatums.get(0).getChangeSeq());
                        }
                        else {
                            // Notifies only when the caller asked for it and the newest unread
                            // change sequence is past the last notified one; a sharing setting of
                            // 4 then turns the notification off regardless.
                            shouldNotify = notify && unreadDatums.get(0).getChangeSeq() > binding.getLastNotificationBookmark() ? true : false;

                            //make sure notifications aren't turned off
                            shouldNotify = syncSettings == 4 ? false : shouldNotify;
                        }
                    }

                    // Passing the last notification bookmark limits the count to readings newer
                    // than the previous notification.
                    List<SharedGlucose> shouldNotifyList = getDatumsForNotificationsOnly(unreadDatums, binding, syncSettings, binding.getLastNotificationBookmark()); 
                    
                    // Several readings produce a count line, such as the sharer's name with a
                    // count of 3, and a single reading shows its display value followed by the
                    // unit label. The span bolds the first sharerName.length() characters.
                    if(shouldNotifyList.size() > 1){
                        String notificationText = String.format(sharingNotificationPlural, sharerName, shouldNotifyList.size());

                        SpannableStringBuilder sBuilder = new SpannableStringBuilder(notificationText);
                        sBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, sharerName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        streamItems.add(sBuilder);
                    }
                    else if(shouldNotifyList.size() == 1){
                        String sharingNotificationNew = Nimbus.getResourceString(R.string.sharing_notification_new_glucose_reading);

                        String notificationText = String.format(sharingNotificationNew, sharerName, shouldNotifyList.get(0).getGlucoseDisplayValue() + " " + abbreviationUnitString);

                        SpannableStringBuilder sBuilder = new SpannableStringBuilder(notificationText);
                        sBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, sharerName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        streamItems.add(sBuilder);
                    }

                    
                    // Both the bookmark map and the binding's last notification bookmark move to
                    // the newest unread change sequence, and the binding is saved, even when no
                    // notification is sent; the next check then counts only later readings.
                    bookmarks.put(binding.getGuid(), unreadDatums.get(0).getChangeSeq());

                    binding.setLastNotificationBookmark(unreadDatums.get(0).getChangeSeq());
                    binding.commitToDatabase();
                }
                else if(binding.getFirstNotificationBookmark() == -1 && binding.isStateSharing()){
                    binding.setFirstNotificationBookmark(0);
                    binding.commitToDatabase();
                }
            }

            // All collected lines are joined with newlines into one text, and notification 51 is
            // cancelled before the new one is sent.
            if (shouldNotify && mHasNewItems && !streamItems.isEmpty()) {

                int count = 0;
                SpannableStringBuilder tempBuilder = new SpannableStringBuilder();
                for (SpannableStringBuilder temp : streamItems) {
                    if (count++ != 0) {
                        tempBuilder.append("\n");
                    }
                    tempBuilder.append(temp);
                }
                
                ReminderScheduler.getInstance().cancelById(51);
                ReminderScheduler.getInstance().sendSharingNotification(NotificationType.NEW_SHARED_GLUCOSE_READING, tempBuilder, bookmarks);
                
            }
            
            // When no binding has unread readings, any shown notification 51 is cancelled.
            if(!mHasNewItems){
                ReminderScheduler.getInstance().cancelById(51);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            NimbusLog.log("Nimbus", "SQL Error getting Shared Glucose from database: " + e.getMessage());
        }

        return mHasNewItems;
        
    }

    /**
     * This assumes that the list it is being passed is sorted in descending order. If it is not, this
     * will return improper results.
     *
     * @param unreadDatums    A list of unread glucose items from the Sharer
     * @param binding         The shareBinding containing the Sharer's settings
     * @param syncSettings    The user's current setting for push notifications
     * @param lastNotifyBookmark only items with a greater change sequence are returned
     * @return                A list of items to be used in creating push notifications.
     */
    private static List<SharedGlucose> getDatumsForNotificationsOnly(List<SharedGlucose> unreadDatums, ShareBinding binding,
            int syncSettings, long lastNotifyBookmark) {
        List<SharedGlucose> returnList = new ArrayList<SharedGlucose>();

        float sharerHypoSetting = binding.getSharerHypo();
        float sharerHyperSetting = binding.getSharerHyper();
        
        // Setting 0 keeps every reading newer than the bookmark, 1 keeps those at or below the
        // sharer's hypo or at or above the hyper threshold, 2 only low readings and 3 only high
        // ones. Any other value, such as 4, leaves the list empty. Example: with hypo 70, hyper
        // 180 and readings 65, 120 and 200, setting 1 keeps 65 and 200.
        switch(syncSettings){
            
        case 0:
            // every new reading
            for(SharedGlucose currentDatum : unreadDatums){
                if(currentDatum.getChangeSeq() > lastNotifyBookmark){
                    returnList.add(currentDatum);
                }
            }
            break;
            
        case 1:
            // readings outside the hypo/hyper range
            for(SharedGlucose currentDatum : unreadDatums){
                if(currentDatum.getChangeSeq() > lastNotifyBookmark
                        && (currentDatum.getValue() <= sharerHypoSetting
                                || currentDatum.getValue() >= sharerHyperSetting)){
                    returnList.add(currentDatum);
                }
            }
            break;
            
        case 2:
            // hypo readings only
            for(SharedGlucose currentDatum : unreadDatums){
                if(currentDatum.getChangeSeq() > lastNotifyBookmark &&
                        currentDatum.getValue() <= sharerHypoSetting ){
                    returnList.add(currentDatum);
                }
            }
            break;
            
        case 3:
            // hyper readings only
            for(SharedGlucose currentDatum : unreadDatums){
                if(currentDatum.getChangeSeq() > lastNotifyBookmark &&
                        currentDatum.getValue() >= sharerHyperSetting ){
                    returnList.add(currentDatum);
                }
            }
            break;
        }

        //if the return list isn't empty and the bookmark for the first notification is not greater than the
        //newest change_seq in it, test it again, calling it with the bookmark from the initial notification
        if(!returnList.isEmpty() &&
                (binding.getFirstNotificationBookmark() - 1) < returnList.get(0).getChangeSeq() &&
                lastNotifyBookmark != binding.getFirstNotificationBookmark()){
            // Example: with a first bookmark of 10, a last bookmark of 15 and a newest kept change
            // sequence of 20, 9 < 20 and 15 != 10, so the filter runs again from bookmark 10 and
            // keeps readings above 10. The recursive call passes the first bookmark, so its own
            // inequality test fails and it does not recurse again.
            returnList = getDatumsForNotificationsOnly(unreadDatums, binding, syncSettings, binding.getFirstNotificationBookmark());
        }
        return returnList;
    }

}
