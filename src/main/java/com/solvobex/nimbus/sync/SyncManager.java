/*
 * Turns sync requests into Android sync-adapter requests for the first account of the app's
 * account type. It also keeps one repeating timer that asks for a regular sync every 120 seconds.
 * startSync runs a SyncRequestTask in the background. Under a shared lock, that task either
 * records a full-sync wish in fullSyncPending when a sync is already active, or cancels any queued
 * sync and requests an expedited manual one. startAutomaticSync and restartSync both (re)create
 * the shared periodicFuture on a one-thread scheduler, whose runnable calls startSync with
 * FULL_SYNC set to false. cancelSync tears down the Android sync, the timer and both tracked
 * tasks.
 */
package com.solvobex.nimbus.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class deals with synchronization and scheduling of updates
 * between the application and the server.
 *
 */
public class SyncManager
{
    /**
     * Serializes the whole is-active, cancel and request sequence of every SyncRequestTask, so two
     * requests cannot interleave those steps.
     */
    private static final Object lock = new Object();
    /**
     * Shared one-thread scheduler that runs the periodic sync runnables of both startAutomaticSync
     * and PeriodicSyncTask.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Set when a full sync is asked for while another sync is active, and cleared only once a full
     * sync is actually requested; read by isFullSyncPending.
     */
    private static AtomicBoolean fullSyncPending = new AtomicBoolean(false);
	/**
	 * The repeating timer; startAutomaticSync and PeriodicSyncTask replace it, and cancelSync
	 * cancels it and sets it back to null.
	 */
	private static ScheduledFuture<?> periodicFuture;
	/**
	 * Latest tasks from restartSync and startSync, kept so cancelSync can cancel them; each new
	 * call overwrites the previous reference.
	 */
	private AsyncTask restartTask;
	private AsyncTask syncTask;

	/**
	 * Task to request sync.
	 */
    private static class SyncRequestTask extends AsyncTask<Bundle, Void, Boolean> {

        /**
         * Caller's extras, copied into the request extras and added again to the error data in
         * onPostExecute.
         */
        private Bundle bundle = null;

        public SyncRequestTask(Bundle bundle) {
            this.bundle = bundle;
        }
        
        @Override
        protected Boolean doInBackground(Bundle... params) {
            synchronized (lock) {
                // Only the first account of this type is used; with no account the task returns
                // false, which onPostExecute reports as not logged in.
                Account[] accounts = AccountManager.get(Nimbus.getInstance().getApplicationContext()).getAccountsByType("com.solvobex.nimbus");                
                if (accounts.length > 0) {
                    // Pass the settings flags by inserting them in a bundle
                    Bundle settingsBundle = new Bundle();
                    if (bundle != null) {
                        settingsBundle.putAll(bundle);
                    }
                    // These flags are set after copying the caller's extras, so they override any
                    // values the caller passed under the same keys.
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    boolean isFullSyncToBeRequested = false;
                    // FULL_SYNC is read from the execute argument, not the constructor bundle;
                    // startSync passes the same bundle to both.
                    if (params != null && params.length > 0) {
                        isFullSyncToBeRequested = params[0].getBoolean("FULL_SYNC", false);
                    }

                    // Check if sync is currently active
                    if (ContentResolver.isSyncActive(accounts[0], "com.solvobex.nimbus.provider")) {
                        // A running sync is not interrupted: the request is dropped but still
                        // returns true, and a full-sync request is remembered in fullSyncPending
                        // instead.
                        NimbusLog.logWarning("Nimbus", "Sync Already Active - Ignoring Sync Request");
                        if (isFullSyncToBeRequested) {
                            fullSyncPending.set(true);
                            NimbusLog.logWarning("Nimbus", "Full Sync Request Pending flag set to TRUE");
                        }
                        return true;
                    }
                    
                    // if pending, cancel the pending request first.
                    if (ContentResolver.isSyncPending(accounts[0], "com.solvobex.nimbus.provider")) {
                        // A queued sync is cancelled so that the new extras replace it instead of
                        // adding a second request.
                        NimbusLog.logWarning("Nimbus", "Currently pending, canceling");
                        ContentResolver.cancelSync(accounts[0], "com.solvobex.nimbus.provider");
                    }
                    
                    // If cancelSync cancelled this task meanwhile, no request is made, yet true is
                    // still returned.
                    if (!isCancelled()) {
                        ContentResolver.setIsSyncable(accounts[0], "com.solvobex.nimbus.provider",
                                1);
                        ContentResolver.requestSync(accounts[0],// Sync account
                                "com.solvobex.nimbus.provider", // Content Authority
                                settingsBundle); // Extras
                        
                        // Only a full-sync request clears the pending flag; a regular request
                        // leaves it as it was.
                        if (isFullSyncToBeRequested) {
                            NimbusLog.logWarning("Nimbus", "Full Sync Request Pending flag set to FALSE");
                            fullSyncPending.set(false);
                        }
                    }

                    return true;
                }
                return false;
            }
            
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs after the lock is released. A request made while offline still counts as
            // requested, but it is also reported as an error: NO_CONNECTIVITY is sent with the
            // caller's extras, and the profile's sync-error flag is set.
            if (!isCancelled()) {
                if (result) {
                    NimbusLog.log("Nimbus", "SYNC requested");
                    if (!SyncManager.getInstance().isOnline()) {
                        Bundle data = new Bundle();
                        data.putSerializable("ERR_MSG", StratusErrorCode.NO_CONNECTIVITY);
                        data.putAll(bundle);
                        
                        ProfileSettings.instance.setSyncError(true);
                        
                        SyncMessage.SyncError.send(data);
                    }
                } else {
                    NimbusLog.log("Nimbus", "Not Logged in, SYNC request rejected.");
                }
            }
        }
    }

    /**
     * Task that reschedules the periodic sync request if logged in.
     */
    private static class PeriodicSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Unless the profile has a single account, it returns without touching the timer, so any
         * existing periodicFuture keeps firing. Otherwise it cancels the old timer and schedules a
         * new one with a 120000 ms first delay and period. The first regular sync therefore comes
         * two minutes after the restart.
         */
        @Override
        protected Void doInBackground(Void... params) {
            
            if(! ProfileSettings.instance.hasSingleAccount(Nimbus.getInstance().getApplicationContext())) {
                return null;
            }
            
            /**
             * The runnable that performs the sync.
             */
            final Runnable logAndSync = new Runnable() {
                @Override
                public void run() {
                    // isCancelled refers to the enclosing PeriodicSyncTask, so once cancelSync
                    // cancels that task, later ticks of this timer skip the sync.
                    if (!isCancelled()) {
                        // Pass flag in the extras to tell to do a regular sync
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("FULL_SYNC", false);
                        SyncManager.getInstance().startSync(bundle);
                    }
                }
            };
            
            // Check - is there a periodic future running?
            if (periodicFuture != null) {
                // The old timer is cancelled with interruption so that it does not keep firing
                // alongside the one scheduled below.
                NimbusLog.log("Nimbus", "Auto SYNC future cancelled");

                // Cancel the periodic future for auto sync
                periodicFuture.cancel(true);
            }
            if (!isCancelled()) {
              
                // Schedule at every interval
                periodicFuture = scheduler.scheduleAtFixedRate(logAndSync,
                        120000L,
                        120000L, TimeUnit.MILLISECONDS);

                NimbusLog.log("Nimbus",
                        "Auto SYNC restarted with interval set to "
                                + 120L
                                + " Seconds");
            } else {
                NimbusLog.log("Nimbus", "Not logged in, Auto Sync request rejected.");
            }
            
            return null;
        }
    }    
    
    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, which runs the
     * constructor that creates the scheduler.
     */
    private static class SingletonHolder {
        public final static SyncManager INSTANCE = new SyncManager();
    }

    public static SyncManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Precondition: at least one account of the app's type exists, because the first element of
     * the array is read directly.
     */
    public static boolean isSyncActive() {
        Account[] accounts = AccountManager.get(Nimbus.getInstance().getApplicationContext()).getAccountsByType(
                "com.solvobex.nimbus");
        return ContentResolver.isSyncActive(accounts[0],
                "com.solvobex.nimbus.provider");
    }
    
    /**
     * Creates the shared one-thread scheduler only if it does not exist yet.
     */
    private SyncManager() {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * True only when there is an active network and it reports connected; no active network counts
     * as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private Context getContext() {
        return Nimbus.getInstance().getApplicationContext();
    }

    /**
     * Stops Android's sync and automatic sync for the first account, which is skipped when no
     * account exists. It also stops the periodic timer and the tracked request and restart tasks.
     * Nulling periodicFuture lets a later startAutomaticSync schedule a fresh timer. Passing true
     * also shuts down ThreadedSyncManager and drops its queued work; startAutomaticSync later
     * recreates it through restartIfTerminated.
     */
    public final void cancelSync(boolean touchThreadedSyncManager) {

        // cancel Android's sync for the account
        Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.solvobex.nimbus");
        if (accounts.length > 0) {
            NimbusLog.logWarning("Nimbus", "Cancelling periodic sync");
            // Cancel android scheduler
            ContentResolver.cancelSync(accounts[0], "com.solvobex.nimbus.provider");

            // Turn off automatic sync for the account
            ContentResolver.setSyncAutomatically(accounts[0],
                    "com.solvobex.nimbus.provider", false);
            NimbusLog.log("Nimbus", "Periodic Sync cancelled");
        }
        
        
        // stop our periodic scheduler
        if (periodicFuture != null) {
            periodicFuture.cancel(true);
            periodicFuture = null;
            NimbusLog.log("Nimbus", "Sync Future cancelled");
        }
        
        // stop our request sync task if any
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
            NimbusLog.log("Nimbus", "Sync Request Task Cancelled");
        }
        
        // stop any restart task if any
        if (restartTask != null) {
            restartTask.cancel(true);
            restartTask = null;
            NimbusLog.log("Nimbus", "Restart Sync Task Cancelled");
        }

        // shut down the threaded sync manager only if asked to
        if ( touchThreadedSyncManager ) {
            ThreadedSyncManager.INSTANCE.shutdown();
        }
    }

    /**
     * True while a full sync asked for during an active sync has not yet been requested.
     */
    public boolean isFullSyncPending() {
        return fullSyncPending.get();
    }
    
    /**
     * Requests a sync in the background with the given extras.
     * @param settingsBundle Extras passed on to the sync request.
     */
    public final void startSync(Bundle settingsBundle) {
        // Each call starts a new background task, and calls are serialized only by the lock; the
        // field keeps just the latest task, for cancelSync.
        syncTask = new SyncRequestTask(settingsBundle).execute(settingsBundle);
    }
    
    /**
     * Restarts the SYNC only if LOGGED in.
     */
    public void restartSync() {
        // Replaces the periodic timer in the background; unlike startAutomaticSync, it neither
        // syncs at once nor restarts ThreadedSyncManager.
        restartTask = new PeriodicSyncTask().execute();
    }
    
    /**
     * Starts the periodic sync manager that syncs with the server at
     * regular intervals
     */

    public final void startAutomaticSync(boolean isFullSyncRequest) {
        
        /**
         * Check if we are detected as signed in
         */
        if(ProfileSettings.instance.hasSingleAccount(getContext())) {
            // Set up the task to execute at the regular sync interval
            final Runnable logAndSync = new Runnable() {
                // Unlike the runnable in PeriodicSyncTask, this one has no cancellation check;
                // only cancelling periodicFuture stops it.
                @Override
                public void run() {
                    // Pass flag in the extras to tell to do a regular sync
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FULL_SYNC", false);
                    startSync(bundle);
                }
            };

            // Check - is there a periodic future running
            if (periodicFuture == null || periodicFuture.isCancelled()) {
                // A new timer is set up only when none exists or the current one was cancelled;
                // restarting ThreadedSyncManager here revives it after cancelSync(true) shut it
                // down.
                ThreadedSyncManager.INSTANCE.restartIfTerminated();

                NimbusLog.log("Nimbus", "startAutomaticSync:: Nothing Scheduled: "
                        + "Scheduling Periodic Sync Now - SyncInterval = "
                        + 120000L);
                // Full case: one FULL_SYNC=true request now, then regular syncs starting 120000 ms
                // later, so no regular run follows right behind the full one. Regular case: the
                // first regular sync runs at delay 0, then every 120000 ms.
                if (isFullSyncRequest) {
                    // First do one sync immediately
                    NimbusLog.log("Nimbus", "startAutomaticSync:: Starting FullPull");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FULL_SYNC", true);
                    startSync(bundle);
                    
                    // Then schedule at every interval
                    periodicFuture = scheduler.scheduleAtFixedRate(logAndSync,
                            120000L, 120000L,
                            TimeUnit.MILLISECONDS);
                } else {
                    periodicFuture = scheduler.scheduleAtFixedRate(logAndSync,
                            0L, 120000L,
                            TimeUnit.MILLISECONDS);
                }
                
                NimbusLog.log("Nimbus", "startAutomaticSync:: Auto SYNC started");
            } else {
                // With a timer already running, nothing is scheduled or requested, even when
                // isFullSyncRequest is true.
                NimbusLog.log("Nimbus", "startAutomaticSync:: Auto SYNC already running");
            }
        } else {
            NimbusLog.log("Nimbus", "Not logged in, Auto Sync request rejected.");
            // Without a single account, no timer is started, and the app is asked to sign out if
            // required.
            Nimbus.getInstance().signOutIfRequired();
        }
    }
}
