/*
 * Process-wide singleton that syncs share bindings from the cloud into the local table and raises
 * notifications for what changed. updateShareBindingsFromCloud fetches the JSON list, builds a
 * ShareBinding from each element and passes the list to updateShareBindings. That method compares
 * the list with the stored bindings and then replaces the whole local table with the server copy.
 * During the comparison it carries local bookmarks onto matching server bindings and records an
 * event when this user's invite turns to sharing. It also records a stopped event for sharing
 * bindings the server no longer lists and counts newly received invitations for one notification.
 */
package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.shared.Nimbus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.profile.settings.ProfileSettings;

import java.util.ArrayList;
import java.util.List;

public class SharingManager 
{
    /**
     * True when the last sync saw at least one non-sharing binding whose sharer isn't this user,
     * meaning a received invitation, whether new or already known.
     */
    private boolean mHasPendingInvite;
    
    /**
     * Stores an ACCEPTED_INVITE event named after the watcher, then posts a notification under id
     * 54, the id also used for new invites. The bold span covers the first sharerName.length()
     * characters, matching a message that begins with the name.
     */
    private void addInviteAcceptedEvent(ShareBinding shareBinding)
    {
        // Watcher accepted invitation to send data
        SharingEvent event = new SharingEvent(shareBinding.getGuid(), SharingEvent.Event.ACCEPTED_INVITE, true,
                shareBinding.getWatcherFirstName(), shareBinding.getWatcherLastName(), System.currentTimeMillis());
        event.commitToDatabase();
        
        String sharerName = event.getFullName();
        
        Resources resources = Nimbus.getInstance().getResources();
        String message = String.format(resources.getString(R.string.sharing_notification_invite_Accepted), sharerName);

        Spannable spanMessage = new SpannableStringBuilder(message);
        spanMessage.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 
                0, 
                sharerName.length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        ReminderScheduler.getInstance().sendSharingTextNotification(NotificationType.SHARING_INVITE_ACCEPTED, spanMessage, 54);
    }
    
    private void addSharingStoppedEvent(ShareBinding shareBinding)
    {
        // If this user is the watcher, the sharer's name is used with STOPPED_WATCHING; otherwise
        // the watcher's name is used with STOPPED_SHARING.
        boolean isSelfWatcher = shareBinding.getWatcherGuid().equals(ProfileSettings.instance.getGuid());
        
        String firstName = isSelfWatcher ? shareBinding.getSharerFirstName() : shareBinding.getWatcherFirstName();
        String lastName = isSelfWatcher ? shareBinding.getSharerLastName() : shareBinding.getWatcherLastName();
        SharingEvent.Event event = isSelfWatcher ? SharingEvent.Event.STOPPED_WATCHING : SharingEvent.Event.STOPPED_SHARING;

        SharingEvent sharingEvent = new SharingEvent(shareBinding.getGuid(), event, true, firstName, lastName, System.currentTimeMillis());
        sharingEvent.commitToDatabase();
        
        NotificationType type = NotificationType.SHARING_STOPPED;
        
        if(isSelfWatcher)
        {
            type = NotificationType.WATCHING_STOPPED;
        }
        
        // Posts the type's own message under notification id 53.
        ReminderScheduler.getInstance().sendSharingTextNotification(type, type.getMessage(), 53);
    }
    
    /**
     * Holder idiom: INSTANCE is created on first call, and class initialization makes that
     * thread-safe.
     */
    public static SharingManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * True only for a change from not sharing to sharing on a binding where this user is the
     * sharer, such as a stored inviting binding that the server now reports as sharing.
     */
    private boolean needsInviteAcceptedEvent(ShareBinding oldShareBinding, ShareBinding newShareBinding)
    {
        return !oldShareBinding.isStateSharing() && newShareBinding.isStateSharing() && newShareBinding.getSharerGuid().equals(ProfileSettings.instance.getGuid());
    }
    
    /**
     * Reads the local table before it is deleted at the end, so comparison, notifications and
     * overwrite must stay in this order.
     */
    private void updateShareBindings (List<ShareBinding> serverShareBindings)
    {
        List<ShareBinding> localBindings = ShareBinding.getShareBindings();
        boolean foundLocal = false;
        
        for (ShareBinding localBinding : localBindings)
        {
            foundLocal = false;
            
            // Copy notification bookmark from local binding to new binding
            for (ShareBinding serverBinding : serverShareBindings)
            {
                if (localBinding.getGuid().equals(serverBinding.getGuid()))
                {
                    foundLocal = true;
                    serverBinding.setNewDatumBookmark(localBinding.getNewDatumBookmark());
                    serverBinding.setFirstNotificationBookmark(localBinding.getFirstNotificationBookmark());
                    serverBinding.setLastNotificationBookmark(localBinding.getLastNotificationBookmark());
                 
                    // Detected state change from Inviting to Sharing?  This device must be the sharer who
                    // should be notified that the invite was accepted
                    if (needsInviteAcceptedEvent(localBinding, serverBinding))
                    { 
                        addInviteAcceptedEvent(serverBinding);
                    }
                    break;
                }
            }
            
            // Not found on server?  Invitation or sharing was stopped
            if (!foundLocal)
            {
                // Only bindings that were sharing produce a stopped event; a pending invitation
                // that disappeared is dropped without one.
                if (localBinding.isStateSharing())
                {
                    addSharingStoppedEvent(localBinding);
                    // Sharing stopped cleanup
                    if(localBinding.getWatcherGuid().equals(ProfileSettings.instance.getGuid()))
                    {
                        // Shared glucose stored for a binding this user watched is deleted along
                        // with it.
                        SharedGlucose.deleteSharedGlucoseForGuid(localBinding.getGuid());
                    }
                }
            }
        }
        
        // Check for new invites
        mHasPendingInvite = false;
        int newInviteCount = 0;

        for (ShareBinding shareBinding : serverShareBindings)
        {
            // Selects bindings that are not sharing and whose sharer isn't this user, meaning
            // invitations this user received.
            if (!shareBinding.isStateSharing() && !shareBinding.getSharerGuid().equals(ProfileSettings.instance.getGuid()))
            {
                mHasPendingInvite = true;
                boolean newInvite = true;
                
                // A GUID match with any stored binding marks the invite as already known. For
                // example, two server invites with one already stored give newInviteCount 1.
                for (ShareBinding localBinding : localBindings)
                {
                    if (localBinding.getGuid().equals(shareBinding.getGuid()))
                    {
                        newInvite = false;
                        break;
                    }
                    else
                    {
                        newInvite = true;
                    }
                }
                
                if (newInvite)
                {
                    newInviteCount++;
                }
            }
        }

        // Set after the loop, so an empty list clears a pending invite flagged before.
        Nimbus.getInstance().setLoading(mHasPendingInvite);
        
        if (newInviteCount > 0)
        {
            // New invites!
            String message;
            Resources resources = Nimbus.getInstance().getResources();
            // Chooses the singular or plural string by count, and formats either one with the
            // count.
            if (newInviteCount == 1)
            {
                message = resources.getString(R.string.new_sharing_invitation, newInviteCount);
            }
            else
            {
                message = resources.getString(R.string.new_sharing_invitation_plural, newInviteCount);
            }
            
            Spannable spanMessage = new SpannableStringBuilder(message);
            // Bolds the leading digits: for a count of 12, the first two characters, matching a
            // message that starts with the number.
            spanMessage.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 
                    0, 
                    String.valueOf(newInviteCount).length(), 
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ReminderScheduler scheduler = ReminderScheduler.getInstance();
            // Removes whatever notification holds id 54, including an invite-accepted one, before
            // posting the new-invite notification.
            scheduler.cancelById(54);
            scheduler.sendSharingTextNotification(NotificationType.NEW_SHARING_INVITE, spanMessage, 54);
        }
        
        // Overwrite local binding table
        ShareBinding.deleteAllLocalBindings();

        // The server list becomes the local table; the bookmarks copied above are the only local
        // data carried over.
        for (ShareBinding bind : serverShareBindings)
        {
            bind.commitToDatabase();
        }
    }
    
    /**
     * Fetches share bindings from cloud and performs cleanups as needed
     * @throws StratusException
     */
    public void updateShareBindingsFromCloud(Context context) throws StratusException
    {
        List<ShareBinding> serverShareBindings = new ArrayList<ShareBinding>();
        
        // If this call throws, the local table stays untouched because updateShareBindings has not
        // run yet.
        JsonArray shareBindingList = ApiClients.createApiForContext(context, true).getShareBindings();
        // An empty array still reaches updateShareBindings, which then treats every stored binding
        // as removed on the server.
        if (shareBindingList.size() > 0)
        {
            for (int index = 0, len = shareBindingList.size(); index < len; index++)
            {
                JsonObject payload = shareBindingList.get(index).getAsJsonObject();
                serverShareBindings.add(new ShareBinding(payload));
            }
        }
       
       updateShareBindings(serverShareBindings);
    }
    
    private static class SingletonHolder {
        private static final SharingManager INSTANCE = new SharingManager();
    }
}
