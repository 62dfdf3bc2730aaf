/*
 * Application subclass that acts as a process-wide holder of shared state. onCreate stores the
 * instance, so the static helpers such as getResourceString work only after that point. Screens
 * subscribe to observable loading and notification flags here. The class also keeps a map of
 * AutoSyncClient objects keyed by profile, a sync-pause flag, a list of pending keys and the
 * Espresso counting idling resource. It registers itself for activity lifecycle callbacks and
 * counts started activities. It builds fragment transactions that skip custom animations when the
 * animator scale is off or power saving is on. It saves and compares granted-permission snapshots
 * in Bundles.
 */
package com.solvobex.nimbus.shared;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.kronos.AutoSyncClient;
import com.solvobex.nimbus.sharing.SharingEvent;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.NimbusLog;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import app.profile.settings.ProfileSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Nimbus extends Application implements Application.ActivityLifecycleCallbacks {
    public static boolean idlingEnabled = false;
    /**
     * Always returns false, so every analytics branch in this class and in NimbusBaseFragment
     * runs.
     */
    public static boolean isAnalyticsDisabled() {
        return false;
    }
    /**
     * Null until onCreate runs; all static resource helpers dereference it.
     */
    private static Nimbus instance;
    /**
     * Tests wait while its counter is above zero, so each incrementIdling call must be matched by
     * one decrementIdling call.
     */
    public static androidx.test.espresso.idling.CountingIdlingResource idlingResource = new androidx.test.espresso.idling.CountingIdlingResource(Nimbus.class.getSimpleName()+"IdlingResource");
    public static Nimbus getInstance()	{
        return instance;
    }

    /**
     * Holds the orientation from the last configuration change so that restartHomeOnConfigChange
     * can compare against it.
     */
    public int  orientation = Configuration.ORIENTATION_PORTRAIT;

    private ObservableBoolean loadingObservable = new ObservableBoolean(false);
    private ObservableBoolean notificationObservable = new ObservableBoolean(false);

    private final static AtomicBoolean settingsSynced = new AtomicBoolean(false);

    /**
     * ObservableBoolean notifies only when the value changes, so resetting it to false makes the
     * next true from checkUnreadNotifications reach the new listener.
     */
    public void addNotificationListener(Observable.OnPropertyChangedCallback listener) {
        notificationObservable.set(false);
        notificationObservable.addOnPropertyChangedCallback(listener);
    }

    public void addLoadingListener(Observable.OnPropertyChangedCallback listener) {
        loadingObservable.addOnPropertyChangedCallback(listener);
    }

    /**
     * Started minus stopped activities, kept by the lifecycle callbacks below.
     */
    private int startedActivityCount = 0;
    /**
     * Keyed by the profileSer string; a second addClient with the same key replaces the map entry.
     */
    private final Map<String, AutoSyncClient> clients =
            new HashMap<>();
    private AtomicBoolean syncPaused = new AtomicBoolean(false);

    /**
     * Plain list: duplicates are kept, and the only operations on it here are add and contains.
     */
    private ArrayList<String> pendingKeys = new ArrayList<>();


    /**
     * On API 29 and lower, broadcasts the restart action when the orientation did not change, i.e.
     * some other configuration changed. Example: portrait stored and portrait new sends it, while
     * a rotation to landscape does not. NimbusPermissionActivity instances finish on this
     * broadcast.
     */
    private void restartHomeOnConfigChange(Configuration newConfig) {
        if (Build.VERSION.SDK_INT <= 29) {
            if (orientation == newConfig.orientation) {
                Intent intent = new Intent("com.solvobex.nimbus.ACTION_RESTART_HOME");
                sendBroadcast(intent);
            }
        }
    }


    /**
     * Reads the string resource and passes it through XorDecoder.decodeXor with a fixed key
     * string; this needs instance to be set.
     */
    public static String getKronosAuthKey(){
        String kronosBase = Nimbus.getResourceString(R.string.kronos_auth_key);
        return XorDecoder.decodeXor(kronosBase, "fragments");
    }

    public static synchronized androidx.test.espresso.idling.CountingIdlingResource getIdlingResource(){
        return idlingResource;
    }

    /**
     * The synchronized static methods share the class lock, so counter updates from different
     * threads are serialized together with the log line.
     */
    public static synchronized void decrementIdling(String requestor) {
            Log.i("Zion", "Decrementing for: " + requestor);
            idlingResource.decrement();
    }

    public static synchronized void incrementIdling(String requestor){
            Log.i("Zion", "Incrementing for: " + requestor);
            idlingResource.increment();

    }

    /**
     * Throws if called before onCreate has assigned instance.
     */
    public static String getResourceString(int resid){
        return instance.getResources().getString(resid);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return instance.getResources().getString(resId, formatArgs);
    }

    /**
     * Listeners hear of the change only if the value actually changes.
     */
    public void setLoading(boolean isLoading){
        if(loadingObservable!=null) {
            loadingObservable.set(isLoading);
        }
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and analytics setup, so any code they trigger can already
        // use getInstance.
        instance = this;
        super.onCreate();
        initLocalytics();

        net.danlew.android.joda.JodaTimeAndroid.init(instance);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The comparison must use the old orientation, so it runs before the field is overwritten.
        restartHomeOnConfigChange(newConfig);

        orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }


    public void signOutIfRequired() {
        // Signs out when there is no single account but the user still counts as logged in.
        if (!ProfileSettings.instance.hasSingleAccount(getBaseContext()) && ProfileSettings.instance.isLoggedIn()) {
            // Clears the login flag, resets notifications, rebuilds the API clients, sets the EULA
            // flag and broadcasts the sign-out message with a null payload.
            ProfileSettings.instance.setLoggedIn(false);
            ProfileSettings.instance.resetNotifications();
            ApiClients.initialize();
            ProfileSettings.instance.setEulaAccepted(true);
            SyncMessage.UserSigningOut.send(null);
        }
    }

    /**
     * Creates a new client for the profile and device and stores it under profileSer.
     */
    public void addClient(String profileSer, BluetoothDevice device) {
        AutoSyncClient client = new AutoSyncClient(profileSer, device);
        clients.put(profileSer, client);
        NimbusLog.logInfo("Adding Client. Count: " + clients.size());
    }

    public boolean checkUnreadNotifications(final boolean isRefresh) {
        // The || short-circuits: when sharing events exist, SharedGlucose.checkForUnreadDatums is
        // not called for this refresh.
        boolean hasNotification =
                SharingEvent.hasNewEventsForNotification() ||
                        SharedGlucose.checkForUnreadDatums(isRefresh);

        // Only ever sets true here; the flag goes back to false only when a notification listener
        // is added.
        if(hasNotification) {
            if(notificationObservable !=null) {
                notificationObservable.set(true);
            }
        }

        return hasNotification;
    }

    public boolean hasClient(String profileSer) {
        return clients.containsKey(profileSer);
    }

    public boolean isSyncPaused() {
        return syncPaused.get();
    }

    public void pauseSync() {
        Log.d("Nimbus", "Pausing Sync");
        syncPaused.set(true);
    }

    public void resumeSync() {
        Log.d("Nimbus", "unPausing Sync");
        syncPaused.set(false);
    }

    public void shutdownClients() {
        // Shuts down all devices first, then unregisters and shuts down each client; the logged
        // count stays at the full size during the loop because the map is cleared only afterwards.
        SolvoBexDevice.shutdownAll();
        for (AutoSyncClient client : clients.values()) {
            client.unregister();
            client.shutdownClient();
            NimbusLog.logInfo("Removing Client. Count: " + clients.size());
        }
        clients.clear();
    }

    public void initLocalytics() {
        if(!isAnalyticsDisabled()) {
            // Registers the Localytics lifecycle callbacks and then this object, so the activity
            // counters below only update through this registration.
            registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
            registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) this);
            Localytics.autoIntegrate(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void removeNotificationListener(Observable.OnPropertyChangedCallback listener) {
        notificationObservable.removeOnPropertyChangedCallback(listener);
    }

    public void removeClient(String profileSer) {
        AutoSyncClient client = clients.get(profileSer);
        // An unknown profileSer is a no-op; a known one is unregistered and shut down before its
        // map entry is removed.
        if (client != null) {
            client.unregister();
            client.shutdownClient();
            clients.remove(profileSer);
            NimbusLog.logInfo("Removing Client. Count: " + clients.size());
        }
    }

    /**
     * Forgets a meter: its auto-sync client goes, then the bond (removeBond is hidden API).
     */
    public void unbondDevice(String macAddress) {
        removeClient(macAddress);
        try {
            BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            // removeBond is reached by reflection; any failure, including a device without a
            // Bluetooth adapter, ends in the catch and is only logged.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e("Nimbus", "Unbonding " + macAddress + " failed", e);
        }
    }

    public void removeLoadingListener(Observable.OnPropertyChangedCallback listener) {
        // Setting false before removal means a listener that saw true is told of the reset before
        // it is detached.
        loadingObservable.set(false);
        loadingObservable.removeOnPropertyChangedCallback(listener);
    }

    public FragmentTransaction beginTransaction(FragmentManager manager, int enter, int exit) {
        // Passing zero for both pop animations selects the two-argument setCustomAnimations below.
        return beginAnimatedTransaction(manager, enter, exit, 0, 0);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return null;
    }

    public FragmentTransaction beginAnimatedTransaction(FragmentManager manager,
                                                   int enter,
                                                   int exit,
                                                   int popEnter,
                                                   int popExit) {
        boolean hasAnimation = true;
        float scale = -1;
        try {
            // If the setting was never written, the lookup throws and hasAnimation stays true.
            scale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
            // The scale is truncated to an int before the comparison with zero.
            hasAnimation = (int)scale <= 0 ? false : true;
        }
        catch (Settings.SettingNotFoundException ignore) {
            Log.w("Nimbus", "Failed trying to lookup setting, settings are added lazily, skipping.");
        }
        PowerManager powerm = (PowerManager) getSystemService(POWER_SERVICE);

        // Custom animations are skipped when either animations are off or the device is in
        // power-save mode.
        boolean animate = hasAnimation && !powerm.isPowerSaveMode();

        FragmentTransaction trans = manager.beginTransaction();
        if (animate) {
            // Only both pop values at zero select the short form; NimbusBaseFragment passes
            // popEnter 0 with a nonzero popExit, which takes the four-argument form.
            if (popEnter == 0 && popExit == 0) {
                trans.setCustomAnimations(enter, exit);
            }
            else {
                trans.setCustomAnimations(enter, exit, popEnter, popExit);
            }
        }
        return trans;
    }


    /**
     * Returns false unless all three saved keys are present. Example: storage was saved as
     * granted, and now READ is granted but WRITE is denied, so nowStorage is false and the result
     * is true.
     */
    public final boolean permissionsChanged(Bundle state) {
        boolean hasChanged = false;

        // look to see if we have saved permission state and if so, see if something has changed
        if (state.containsKey("LOCATION_PERMISSION") && state.containsKey("PHONE_PERMISSION") &&
                state.containsKey("STORAGE_PERMISSION")) {
            boolean nowLocation = (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            boolean nowPhone = (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
            boolean nowStorage = (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            boolean savedLocation = state.getBoolean("LOCATION_PERMISSION");
            boolean savedPhone = state.getBoolean("PHONE_PERMISSION");
            boolean savedStorage = state.getBoolean("STORAGE_PERMISSION");

            hasChanged = (nowLocation != savedLocation || nowPhone != savedPhone || nowStorage != savedStorage );
        }

        return hasChanged;
    }

    // return permission state in an appendable bundle
    public final Bundle putPermissionState(Bundle bundle) {
        // Writes the same three keys that permissionsChanged reads, and returns the same bundle so
        // that calls can be chained.
        boolean hasLocation = (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean hasPhone = (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        boolean hasStorage = (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);


        bundle.putBoolean("LOCATION_PERMISSION", hasLocation);
        bundle.putBoolean("PHONE_PERMISSION", hasPhone);
        bundle.putBoolean("STORAGE_PERMISSION", hasStorage);

        return bundle;
    }

    public void addPendingKey(String key) {
        pendingKeys.add(key);
    }

    public boolean hasPendingKey(String key) {
        return pendingKeys.contains(key);
    }
}
