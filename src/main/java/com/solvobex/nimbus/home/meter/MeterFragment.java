/*
 * Lists the user's bonded meters, lets them start a manual sync, forget a meter, or open the
 * add-meter and troubleshooting screens, and enables the add button only when Bluetooth, location
 * and permissions allow it. getMeterItems builds a map keyed by serial number into mMeterItems,
 * and updateAllMeterItems rebuilds MeterListAdapter from that map. A row tap starts a
 * SyncMeterTask that waits up to three 15-second intervals for a connection callback and writes
 * its stage into the row's status text. Completion arrives separately through the sync-complete
 * broadcast, which clears the syncing flag and refreshes the row. onViewCreated must run before
 * any list update, because it creates both atomic references that every other method reads.
 */
package com.solvobex.nimbus.home.meter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionStateListener;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.help.TroubleshootingFragment;
import com.solvobex.nimbus.home.models.ListMeterItem;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.kronos.KronosSyncManager;
import com.solvobex.nimbus.kronos.WelcomeFragment;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.swipemenulistview.SwipeMenuCreator;
import com.solvobex.nimbus.shared.widgets.swipemenulistview.SwipeMenuItem;
import com.solvobex.nimbus.shared.widgets.swipemenulistview.SwipeMenuLayout;
import com.solvobex.nimbus.shared.widgets.swipemenulistview.SwipeMenuListView;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;
import com.solvobex.nimbus.util.NimbusPermission;

import app.dialog.MessageDialog;
import app.profile.settings.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own row click listener for the meter list. As an ActionBarHost it rebuilds the
 * custom action bar whenever setActionBarContent is called.
 */
public class MeterFragment extends NimbusBaseFragment implements AdapterView.OnItemClickListener, ActionBarHost {

    public static final String TAG = MeterFragment.class.getName();

    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_ENABLE_LOCATION = 2;
    /**
     * Indexes of the two swipe items in the order the menu creator adds them. Only the second one
     * triggers an action.
     */
    private static final int SWIPE_NO_SECTION = 0;
    private static final int SWIPE_YES_SECTION = 1;
    /**
     * Chooses which of two progress views a syncing row shows. onItemClick and updateMeterItem
     * both read it, so the view that is shown is also the one that is later hidden.
     */
    public static boolean msAnimateSpinner = true;
    /**
     * Used by each of the three successive latch waits, so a sync gives up after at most 45
     * seconds without a connection callback.
     */
    private static final int INTERVAL_WAIT_SECONDS = 15;	//amount of time to wait for sync request callback
    /**
     * Evaluated once, when the class loads. A null default adapter means the device has no
     * Bluetooth hardware.
     */
    private static boolean msKronosNotSupported = BluetoothAdapter.getDefaultAdapter() == null;

    /**
     * Static, so one callback is shared by every instance. It is told the serial number when a
     * task reaches the syncing stage.
     */
    private static SyncingCallback mSyncingCallback;

    private HomeActivity mHomeActivity;

    private SwipeMenuListView mListView;

    private MeterListAdapter mMeterListAdapter;
    private Button mAddNewDeviceButton;
    private TextView mNeedHelpText;
    private TextView mAddBluetoothMeterText;

    private TextView mActionRequiredMessage;
    private View mBluetoothNeededView;
    private View mCoarseLocationNeededView;
    private View mBackgroundLocationNeededView;
    private View mNearByPermissionView;
    private View mLocationNeededView;

    private AlertDialog mDialog;
    private AlertDialog mPermissionDialog;

    /**
     * Holds the display width in pixels, not in dp. The swipe menu creator splits this width 80/20
     * between its two items.
     */
    private int itemLength_dp;
    /**
     * Held while a tapped meter is looked up, checked for bonding and given a task, so two taps
     * cannot interleave these steps.
     */
    private final Object mSyncLock = new Object();
    /**
     * Maps serial number to row item. updateAllMeterItems replaces the whole map, so an item
     * fetched earlier may no longer be the one in the current map.
     */
    private AtomicReference<Map<String, ListMeterItem>> mMeterItems;
    /**
     * Running sync tasks. onItemClick adds them, each task removes itself in onPostExecute, and
     * cleanUpTasks cancels them all and empties the list.
     */
    private AtomicReference<ArrayList<SyncMeterTask>> mSyncTasks;

    public static void overrideKronosNotSupported(boolean supported) {
    }

    public static void setSyncingCallback(SyncingCallback callback) {
    }
    //
    //
    // ACTIVITY LIFECYCLE
    //
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The resource views are refreshed whatever the user chose. If the Bluetooth request was
        // declined, any open add-meter screen is closed.
        if (requestCode == REQUEST_ENABLE_BT) {
            updateRequiredResourceViews();
            if (resultCode == Activity.RESULT_OK) {
                return;
            }
            exitAddNewMeterFragment();
        } else if (requestCode == REQUEST_ENABLE_LOCATION) {
            updateRequiredResourceViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached so the navigation button listener can toggle the home drawer without casting
        // again.
        mHomeActivity = (HomeActivity) getActivity();
        return inflater.inflate(R.layout.fragment_meter_screen, container, false);
    }

    @Override
    public void onDestroy() {
        // Both dialogs are dismissed here so no dialog window stays attached after the fragment is
        // gone.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }

        cleanUpTasks();

        super.onDestroy();
    }

    private void cleanUpTasks() {
        // Stop the tasks
        for (SyncMeterTask syncTask : mSyncTasks.get()) {
            // cancel(false) does not interrupt the worker thread, so a task blocked in latch.await
            // keeps waiting until its timeout. Because the task is cancelled, AsyncTask then calls
            // onCancelled instead of onPostExecute.
            syncTask.cancel(false);
        }
        mSyncTasks.get().clear();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

        // Ignore a double tap
        long currentTime = SystemClock.elapsedRealtime();
        // Double-tap guard shared with the add-meter and help listeners, which also mark the
        // refresh time. Example: a mark at 900 ms and a tap at 1100 ms give 200, which is under
        // 250, so the tap is ignored.
        if (currentTime - DateUtils.getLastRefreshTime() < 250L) {
            return;
        }
        DateUtils.markRefreshTime();

        // With Bluetooth off the user is prompted and no sync starts on this tap.
        if(!haveBluetoothEnabled()) {
            getBluetoothViaPrompt();
            return;
        }

        // The footer added with addFooterView sits at position == getCount(), so this bound stops
        // a footer tap from being treated as a meter.
        if(mMeterListAdapter.getCount() > 0 && position < mMeterListAdapter.getCount()) {
            String serial = mMeterListAdapter.getItem(position).getMeterSerialNumber();
            // A meter that is already syncing is skipped, so the same meter never gets a second
            // task.
            if(!mMeterItems.get().get(serial).isSyncing()) {

                Analytics.trackEvent("Sync Meter");
                synchronized (mSyncLock) {
                    Meter meter = Meter.getMeterBySerialNumber(serial);
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(meter.getMacAddress());

                    // The device must appear in the adapter's bonded set. Otherwise the meter is
                    // forgotten and an error dialog explains why.
                    if (device != null && isDeviceBonded(device)) {

                        // The row switches to a waiting message, and a spinner replaces the meter
                        // image until updateMeterItem restores them.
                        TextView textView = (TextView) v.findViewById(R.id.meter_status);
                        textView.setText(R.string.make_sure_meter_is_on);
                        textView.setTextColor(getColor(R.color.glucose_hypo));
                        v.findViewById(R.id.meter_image).setVisibility(View.GONE);
                        if (msAnimateSpinner) {
                            v.findViewById(R.id.meter_syncing_progress).setVisibility(View.VISIBLE);
                        } else {
                            v.findViewById(R.id.meter_syncing_progress_noanimate).setVisibility(View.VISIBLE);
                        }
                        // The item is marked as syncing before the task starts, so any further tap
                        // on this row is ignored from now on.
                        mMeterItems.get().get(serial).setSyncing(true);
                        SyncMeterTask task = new SyncMeterTask(textView, device, meter);
                        mSyncTasks.get().add(task);
                        // The thread pool executor lets tasks for several meters wait at the same
                        // time instead of queueing on the serial default executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        NimbusLog.logInfo("Meter Sync Started");
                    } else {
                        this.showSyncErrorDialog(R.string.sync_error, R.string.meter_sync_bonding_error);
                        // Forgetting a meter clears its synchronize flag, unbonds it and removes
                        // its row.
                        removeMeter(position);
                    }
                }
            }
        }
    }

    /**
     * Runs the connection wait off the main thread. Progress values are stage codes that
     * onProgressUpdate turns into status text. The result is true when the meter was already
     * connected or connected within the wait.
     */
    private class SyncMeterTask extends AsyncTask<Void, Integer, Boolean> {
        private final TextView mTextView;
        private final BluetoothDevice mDevice;
        private final Meter mMeter;

        /**
         * Stage codes passed through publishProgress. Their values only need to differ from one
         * another.
         */
        private final int SYNCING = 50;
        private final int WAITING_1 = 10;
        private final int WAITING_2 = 20; // 15s more if not found

        public SyncMeterTask(TextView output, BluetoothDevice device,
                Meter meter) {
            mTextView = output;
            mDevice = device;
            mMeter = meter;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // A count of one means the first matching connection callback releases every pending
            // await.
            final CountDownLatch latch = new CountDownLatch(1);
            int stage = 0;
            Boolean connectionSucceeded = true;

            SolvoBexDevice aga_device = SolvoBexDevice.create(Nimbus.getInstance(), mDevice);
            aga_device.setAlias(Nimbus.getKronosAuthKey());

            // The connection is reset before isConnected is checked, so the check below sees the
            // state after the reset.
            aga_device.resetConnection();
            NimbusLog.logInfo("connectionSucceeded 1 isSyncing: " + mMeterItems.get().get(mMeter.getSerialNumber()).isSyncing());
            // When already connected, no wait happens and the task goes straight to the SYNCING
            // stage. The item was already marked as syncing when the task was started.
            if(aga_device.isConnected()) {
                mMeterItems.get().get(mMeter.getSerialNumber()).setSyncing(true);
                NimbusLog.logInfo("Currently Connected, queueing up next request: isConnected:" + aga_device.isConnected());
                KronosSyncManager.getInstance().requestFullSyncWhileConnected(aga_device, mMeter.getSerialNumber());
            } else {
                // Counts down only for a GATT_SUCCESS status from this meter's own address,
                // compared without regard to case, so callbacks about other meters are ignored.
                ConnectionStateListener connectionStateListener = (status, new_state, device_addr) -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        if (mDevice.getAddress().equalsIgnoreCase(device_addr)) {
                            latch.countDown();
                        }
                    }
                };
                // The listener is attached before the sync is requested, so a callback that fires
                // right after the request is still caught.
                aga_device.addConnectionStateListener(connectionStateListener);
                // If no connection attempt is running, a readings sync is requested from scratch.
                // If one is already connecting, that pending attempt is switched to a full sync
                // instead.
                if(!aga_device.isConnecting()) {
                    NimbusLog.logInfo("Not connected, request a full sync");
                    KronosSyncManager.getInstance().requestMeterReadingsSync(mMeter.getSerialNumber(), 0, mDevice);
                } else {
                    NimbusLog.logInfo("Currently Waiting for connection, replacing callback ");
                    KronosSyncManager.getInstance().overrideAutoSyncWithFullSync(aga_device, mMeter.getSerialNumber());
                }

                // Three waits of 15 seconds each, with a progress message after the first and
                // second timeouts. Example: a callback at 20 s makes the first await time out and
                // publish WAITING_1, and the second then returns true 5 s later.
                try {
                    if (!latch.await(INTERVAL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                        publishProgress(WAITING_1);
                        if (!latch.await(INTERVAL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                            publishProgress(WAITING_2);
                            if (!latch.await(INTERVAL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                                connectionSucceeded = false;
                            } else {
                                connectionSucceeded = true;
                            }
                        } else {
                            connectionSucceeded = true;
                        }
                    } else {
                        connectionSucceeded = true;
                    }
                } catch (InterruptedException e) {
                    // An interrupt counts as a failed connection.
                    connectionSucceeded = false;
                    Log.e("Nimbus", "Syncing interrupted", e);
                }
                // Removed on every path out of the wait, whether it succeeded, timed out or was
                // interrupted.
                aga_device.removeConnectionStateListener(connectionStateListener);
            }

            if (!connectionSucceeded) {
                return false;
            }

            stage = SYNCING;
            publishProgress(stage);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean connectionSucceeded) {

            // The task can finish after the fragment is detached. getString and dialog creation
            // need an attached fragment, so nothing is done in that case.
            if (!MeterFragment.this.isAdded()) {
                return;
            }

            if (!connectionSucceeded) {
                // A null item means the map was rebuilt without this serial, for example after the
                // meter was forgotten. Then no error is stored and no dialog is shown.
                if(mMeterItems.get().get(mMeter.getSerialNumber()) != null) {
                    // The error flag is saved on the meter, so getMeterItems and updateMeterItem
                    // choose the error icon until the flag is changed.
                    mMeter.setMeterSyncError(true);
                    mMeter.updateMeter();
                    mMeterItems.get().get(mMeter.getSerialNumber()).setSyncing(false);
                    updateMeterItem(mMeter);
                    // If the device is still bonded the dialog describes a failed sync. Otherwise
                    // it points at the lost bond.
                    if (mDevice != null && isDeviceBonded(mDevice)) {
                        showSyncErrorDialog(R.string.um,
                                R.string.meter_sync_error_message);
                    } else {
                        showSyncErrorDialog(R.string.sync_error, R.string.meter_sync_bonding_error);
                    }
                }
            }
            // Runs on success too. After a success the syncing flag stays set until the
            // sync-complete broadcast clears it.
            mSyncTasks.get().remove(this);
        }


        @Override
        protected void onProgressUpdate(Integer... stage) {
            // Only the first value is used, because each publishProgress call sends one stage.
            int currentStage = stage[0];

            if (!isAdded()) {
                return;
            }

            switch (currentStage) {
                case WAITING_1:
                    mTextView.setText(R.string.still_looking);
                    mTextView.setTextColor(getColor(R.color.glucose_hypo));

                    break;
                case WAITING_2:
                    mTextView.setText(R.string.sending_search_party);
                    mTextView.setTextColor(getColor(R.color.glucose_hypo));

                    break;
                // The colour changes from the warning colour to blue, and the shared static
                // callback, if set, gets the serial number on the main thread.
                case SYNCING:
                    mTextView.setText(R.string.syncing);
                    mTextView.setTextColor(getColor(R.color.action_bar_blue));

                    if(mSyncingCallback != null) {
                        mSyncingCallback.deviceSyncing(mMeter.getSerialNumber());
                    }
                    break;
            }
        }
    }

    /**
     * Returns the fragment itself for the permission-request lambdas, which pass it as the result
     * target.
     */
    public MeterFragment getSelf() {
        return this;
    }
    @Override
    public void onNimbusRequestPermissionResult(boolean success) {
        updateRequiredResourceViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        NimbusLog.logInfo("Meter Fragment resuming");
        // Bluetooth, location and permissions may have changed while the screen was away, so both
        // the resource views and the rows are rebuilt.
        updateRequiredResourceViews();
        updateAllMeterItems();
    }
    // The BroadcastReceiver that listens for result of the service requesting a sync
    private final BroadcastReceiver mMeterSyncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String meterSerialNum = intent.getStringExtra("serial_number");
            // Bonding branch: the new connection is shut down, the connection manager is restarted
            // after 5 seconds, the list is rebuilt, and a success dialog is shown unless the
            // sync-error extra is set.
            if(intent.getBooleanExtra("kronos_sync_bonding", false)) {

                Meter meter = Meter.getMeterBySerialNumber(meterSerialNum);
                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(meter.getMacAddress());
                SolvoBexDevice device = SolvoBexDevice.create(Nimbus.getInstance(), btDevice);
                device.disconnect();
                device.shutdown();

                NimbusLog.logInfo("Handling sync complete after bonding");
                //restart the meter connections after a 5sec delay
                Handler handler = new Handler();
                handler.postDelayed(() -> KronosSyncManager.getInstance().startMeterConnections(), 5000);
                updateAllMeterItems();

                boolean showErrorDialog = intent.getBooleanExtra("kronos_sync_error", false);
                if(!showErrorDialog) {

                    //update kronos, since it's now paired.
                    showCompleteDialog(meter);
                }
            } else {
                Meter meter = Meter.getMeterBySerialNumber(meterSerialNum);
                if(meter != null) {
                    // A serial missing from the current map, such as a meter added since the last
                    // rebuild, forces a full rebuild. A known serial only has its own row
                    // refreshed.
                    if(mMeterItems.get().get(meter.getSerialNumber()) == null) {
                        updateAllMeterItems();
                    } else {

                        //just one item update
                        mMeterItems.get().get(meter.getSerialNumber()).setSyncing(false);
                        updateMeterItem(meter);
                    }
                }
            }
        }
    };

    /**
     * Replaces any dialog that is showing. Tapping OK hides the action bar and stacks a
     * WelcomeFragment over the meter root with fade animations, on the back stack so Back returns
     * here. A meter with no brand passes an empty name.
     */
    public void showCompleteDialog(Meter meter) {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.success)
                .setMessage(R.string.update_kronos)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    Log.d("TEST", "Showing complete dialog");

                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {

                        actionBar.hide();
                    }
                    WelcomeFragment welcomeFragment = WelcomeFragment.newInstance((meter.getMeterBrand() == null ? "" : meter.getMeterBrand().displayName));

                    FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(),
                            R.animator.fade_in, R.animator.fade_out,
                            R.animator.fade_in, R.animator.fade_out);
                    transaction.add(R.id.meter_root, welcomeFragment, WelcomeFragment.class.getName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    dialog.dismiss();});
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * The title depends on the message: the alternate pairing message gets its own title, and
     * every other message gets the bonding-failed title.
     */
    public void showBondingFailedDialog(int warning) {

        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle((warning == R.string.alt_pairing_message ? R.string.alt_pairing_title : R.string.bonding_failed))
                .setMessage(warning)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
        mDialog = builder.create();
        mDialog.show();
    }
    // The BroadcastReceiver that listens for Bluetooth state changes
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_TURNING_OFF) {

                    NimbusLog.logInfo("Bluetooth is turning off, showing dialog");
                    //if we were in the middle of a sync, bail
                    if (mSyncTasks != null && !mSyncTasks.get().isEmpty()) {

                        cleanUpTasks();
                        exitAddNewMeterFragment();
                    }

                    // The prompt appears only while the fragment is resumed, so no dialog opens
                    // over another screen.
                    if (!Nimbus.isAnalyticsDisabled() && !msKronosNotSupported && isResumed()) {
                        // Prompt the user to turn bluetooth back on if they want
                        // to use
                        // the meter page
                        getBluetoothViaPrompt();
                    }


                }
                updateRequiredResourceViews();
            }
        }
    };
    // The BroadcastReceiver that listens for location provider changes
    private final BroadcastReceiver mLocationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                updateRequiredResourceViews();
                if(!haveLocation()) {
                    exitAddNewMeterFragment();
                }
            }
        }
    };

    /**
     * runOnUiThread runs the lookup at once when already on the main thread and posts it
     * otherwise. If no AddMeterFragment is on the child back stack, nothing happens.
     */
    private void exitAddNewMeterFragment() {

        // Exit adding meter screen if in middle of scanning
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddMeterFragment addMeterFragment = (AddMeterFragment) getChildFragmentManager()
                        .findFragmentByTag(AddMeterFragment.TAG);
                if (addMeterFragment != null) {
                    addMeterFragment.goBack();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        NimbusLog.logInfo("Meter Screen: onStart");
        // Register for events
        IntentFilter syncCompleteFilter = new IntentFilter("com.solvobex.nimbus.meter_sync_complete");
        // The three receivers registered here are unregistered in onStop. The two must stay
        // paired, or unregisterReceiver fails on a receiver that was never registered.
        // An app-only action must be registered not exported from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mMeterSyncCompleteReceiver, syncCompleteFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mMeterSyncCompleteReceiver, syncCompleteFilter);
        }
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Both of these are system broadcasts, so they are registered without an export flag.
        getActivity().registerReceiver(mBluetoothStateReceiver, bluetoothFilter);
        IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getActivity().registerReceiver(mLocationStateReceiver, locationFilter);
    }

    @Override
    public void onStop() {
        NimbusLog.logInfo("Meter Screen: onStop");
        // Unregister for events when leaving the screen
        getActivity().unregisterReceiver(mMeterSyncCompleteReceiver);
        getActivity().unregisterReceiver(mBluetoothStateReceiver);
        getActivity().unregisterReceiver(mLocationStateReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order here matters. The atomic references must exist before updateAllMeterItems
        // reads them. The list view must be found before rows are set. initializeListeners assigns
        // the button and help text that the unsupported block below hides.
        super.onViewCreated(view, savedInstanceState);

        Analytics.trackScreen("Kronos Meter");

        mMeterItems = new AtomicReference<>();
        mSyncTasks = new AtomicReference<>();
        mSyncTasks.set(new ArrayList<>());

        mListView = (SwipeMenuListView) view.findViewById(R.id.meterlistview);
        mAddBluetoothMeterText = (TextView) view.findViewById(R.id.text_add_bluetooth_meter);
        mAddBluetoothMeterText.setText(getText(R.string.add_a_bluetooth_meter));

        updateAllMeterItems();

        // getSize reports the window size in pixels. Only the width is kept, for the swipe menu.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        itemLength_dp = width;

        initializeActionBar();
        initializeListeners();

        // Without Bluetooth hardware, the add and help controls are hidden and a not-supported
        // message is shown instead.
        if(msKronosNotSupported) {
            mAddNewDeviceButton.setVisibility(View.GONE);
            mNeedHelpText.setVisibility(View.GONE);
            view.findViewById(R.id.txt_kronos_not_supported).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the default title with a centred custom view and hides the icon and the up
     * indicator. The nav button toggles the home drawer and closes any swipe menu left open on a
     * row.
     */
    private void initializeActionBar() {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_centered_title);
        ImageView navMenuButton = (ImageView) getActivity().findViewById(R.id.btn_nav_menu);
        navMenuButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                mHomeActivity.toggle();
                if (mListView.getRecentTouchView() != null) {
                    mListView.getRecentTouchView().smoothCloseMenu();
                }
            }
        });
        ((TextView) getView(R.id.text_actionbar_title)).setText(R.string.meters);
    }

    public ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void initializeListeners() {

        DebouncedClickListener mNewMeterListener = new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Without a Bluetooth adapter, a non-cancelable message is shown instead of the
                // add screen, unless Nimbus.isAnalyticsDisabled() returns true.
                if(BluetoothAdapter.getDefaultAdapter() == null && !Nimbus.isAnalyticsDisabled()) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.bluetooth_required_message);
                    dialog.setTitleResId(R.string.bluetooth_required);
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), MessageDialog.class.getName());
                    return;
                }

                // Marks the refresh time so that a row tap within 250 ms of opening the add screen
                // is ignored.
                DateUtils.markRefreshTime();

                FragmentTransaction transaction = Nimbus.getInstance()
                        .beginTransaction(getChildFragmentManager(),
                                R.animator.slide_in_from_right, R.animator.slide_out_to_left);
                transaction.add(R.id.meter_root, new AddMeterFragment(),
                        AddMeterFragment.TAG);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        };

        // Builds two items that together span the row width. Example: a width of 1080 px gives 864
        // px for the forget label and 216 px for the confirmation item. The cast truncates, and
        // subtracting from the full width keeps the total exact.
        SwipeMenuCreator creator = menu -> {
            // create "forget meter" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setTitle(R.string.forget_meter);
            deleteItem.setTitleColor(Color.WHITE);
            deleteItem.setTitleSize(18);
            deleteItem.setBackground(R.color.meter_action_bg);
            int leftWidth = (int) (itemLength_dp * 0.8);
            deleteItem.setWidth(leftWidth);
            menu.addMenuItem(deleteItem);

            // create "yes" confirmation item
            SwipeMenuItem updateItem = new SwipeMenuItem(getActivity());
            updateItem.setTitle(R.string.yes_cap);
            updateItem.setTitleColor(Color.WHITE);
            updateItem.setTitleSize(18);
            updateItem.setBackground(R.color.meter_action_bg);
            int rightWidth = itemLength_dp - leftWidth;
            updateItem.setWidth(rightWidth);
            menu.addMenuItem(updateItem);
        };

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.meter_footer, null, false);
        mListView.addFooterView(footerView);

        mAddNewDeviceButton = (Button) getView().findViewById(R.id.btn_add_new_meter);
        mAddNewDeviceButton.setOnClickListener(mNewMeterListener);

        initializePermissionViews(getView());

        mNeedHelpText = (TextView) getView().findViewById(R.id.text_need_help);
        mNeedHelpText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View arg0) {

                DateUtils.markRefreshTime();
                final TroubleshootingFragment troubleshootingFragment = TroubleshootingFragment.newInstance(getString(R.string.meters));
                FragmentTransaction transaction = Nimbus.getInstance()
                        .beginAnimatedTransaction(getChildFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_right,
                                0, R.animator.slide_out_to_right);
                transaction.add(R.id.meter_root, troubleshootingFragment, TroubleshootingFragment.TAG);
                transaction.addToBackStack(null);
                transaction.commit();


                Analytics.trackScreen("Troubleshooting");
            }
        });

        mListView.setMenuCreator(creator);

        // Only the confirmation item asks before forgetting. A tap on the label item returns
        // false.
        mListView.setOnMenuItemClickListener((position, menu, index) -> {
            switch (index) {
                case SWIPE_YES_SECTION:
                    showRemoveMeterDialog(position);
                    return true;
            }
            return false;
        });

        mListView.setOnItemClickListener(this);
    }

    /**
     * Each block below binds a row's icon and its grant button to one shared listener, and binds a
     * "what's this" icon to an explanation dialog stored in mDialog.
     */
    private void initializePermissionViews(View v) {
        mActionRequiredMessage = (TextView) v.findViewById(R.id.btn_disabled_message);

        //AndroidS permissions
        mNearByPermissionView = v.findViewById(R.id.layout_nearby_devices_permission);
        // On Android 12 and later this asks for the nearby-devices permission.
        // requestNearByPermissions does nothing on older versions.
        View.OnClickListener clickListener = view -> {
            requestNearByPermissions();
        };
        ImageView toggle = (ImageView) v.findViewById(R.id.img_icon_nearby_permission);
        toggle.setColorFilter(getColor(R.color.grey));
        toggle.setOnClickListener(clickListener);
        View clickTarget = v.findViewById(R.id.btn_grant_nearby_permission);
        clickTarget.setOnClickListener(clickListener);

        ImageView whatsThis = (ImageView) v.findViewById(R.id.btn_grant_nearby_permission_reason);
        whatsThis.setColorFilter(getColor(R.color.action_bar_blue));
        whatsThis.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.nearby_permission_justification))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.got_it), (dialog, id) -> dialog.dismiss());
            mDialog = builder.create();
            mDialog.show();
        });

        //Location, bluetooth, coarse location
        mCoarseLocationNeededView = v.findViewById(R.id.layout_request_permission);
        // Asks for coarse location only when it is missing. getSelf routes the result to
        // onNimbusRequestPermissionResult.
        clickListener = view -> {
            HomeActivity home = (HomeActivity)getActivity();
            if(!home.haveNimbusPermission(NimbusPermission.COARSE_LOCATION_ID)) {
                home.requestNimbusPermission(NimbusPermission.COARSE_LOCATION_ID,
                        getString(R.string.location_permission_justification), getSelf());
            }
        };
        toggle = (ImageView) v.findViewById(R.id.img_icon_permission);
        toggle.setColorFilter(getColor(R.color.grey));
        toggle.setOnClickListener(clickListener);
        clickTarget = v.findViewById(R.id.btn_grant_location_permission);
        clickTarget.setOnClickListener(clickListener);

        whatsThis = (ImageView) v.findViewById(R.id.btn_grant_permission_reason);
        whatsThis.setColorFilter(getColor(R.color.action_bar_blue));
        whatsThis.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.location_permission_justification))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.got_it), (dialog, id) -> dialog.dismiss());
            mDialog = builder.create();
            mDialog.show();
        });

        mBackgroundLocationNeededView = v.findViewById(R.id.layout_enable_bg_location);
        // The background location row is wired only on Android 10 and later. On older versions its
        // controls get no listeners.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clickListener = view -> {
                HomeActivity home = (HomeActivity) getActivity();
                if(!home.haveNimbusPermission(NimbusPermission.BACKGROUND_LOCATION_ID)) {
                    home.requestNimbusPermission(NimbusPermission.BACKGROUND_LOCATION_ID,
                            getString(R.string.location_permission_justification), getSelf());
                }
            };
            toggle = (ImageView) v.findViewById(R.id.img_icon_bg_location);
            toggle.setColorFilter(getColor(R.color.grey));
            toggle.setOnClickListener(clickListener);
            clickTarget = v.findViewById(R.id.btn_enable_bg_location);
            clickTarget.setOnClickListener(clickListener);

            whatsThis = (ImageView) v.findViewById(R.id.btn_enable_bg_location_reason);
            whatsThis.setColorFilter(getColor(R.color.action_bar_blue));
            whatsThis.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.location_permission_justification))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.got_it), (dialog, id) -> dialog.dismiss());
                mDialog = builder.create();
                mDialog.show();
            });
        }

        mBluetoothNeededView = v.findViewById(R.id.layout_enable_bluetooth);
        // Starts the enable-Bluetooth flow, which on Android 12 and later may first ask for the
        // nearby permission.
        clickListener = view -> {
            getBluetoothViaPrompt();
        };
        toggle = (ImageView) v.findViewById(R.id.img_icon_bluetooth);
        toggle.setColorFilter(getColor(R.color.grey));
        toggle.setOnClickListener(clickListener);
        clickTarget = v.findViewById(R.id.btn_enable_bluetooth);
        clickTarget.setOnClickListener(clickListener);

        whatsThis = (ImageView) v.findViewById(R.id.btn_enable_bluetooth_reason);
        whatsThis.setColorFilter(getColor(R.color.action_bar_blue));
        whatsThis.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.enable_bluetooth_reason))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.got_it), (dialog, id) -> dialog.dismiss());
            mDialog = builder.create();
            mDialog.show();
        });

        mLocationNeededView = v.findViewById(R.id.layout_enable_location);
        // Opens the system location settings. The location receiver picks up the provider change
        // when the user returns.
        clickListener = view -> {
            getLocationViaSettings();
        };
        toggle = (ImageView) v.findViewById(R.id.img_icon_location);
        toggle.setColorFilter(getColor(R.color.grey));
        toggle.setOnClickListener(clickListener);
        clickTarget = v.findViewById(R.id.btn_enable_location);
        clickTarget.setOnClickListener(clickListener);

        whatsThis = (ImageView) v.findViewById(R.id.btn_enable_location_reason);
        whatsThis.setColorFilter(getColor(R.color.action_bar_blue));
        whatsThis.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.enable_location_reason))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            mDialog = builder.create();
            mDialog.show();
        });
    }

    @Override
    public final void setActionBarContent() {

        initializeActionBar();
    }

    //
    //
    // MISC UI Interaction
    //
    //

    private void getBluetoothViaPrompt() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            HomeActivity home = (HomeActivity)getActivity();
            if(home == null || !home.haveNimbusPermission(NimbusPermission.BLE_CONNECT)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.enable_bluetooth_pre_requirement))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), (dialog, id) -> requestNearByPermissions());
                mDialog = builder.create();
                mDialog.show();
                return;
            }
        }

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result comes back to onActivityResult with REQUEST_ENABLE_BT.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private void getLocationViaSettings() {
        Intent intentSet = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started on the host activity rather than the fragment, so the activity receives
        // REQUEST_ENABLE_LOCATION.
        getActivity().startActivityForResult(intentSet, REQUEST_ENABLE_LOCATION);
    }

    private void requestNearByPermissions() {
        NimbusLog.logInfo("Meter Fragment requestNearByPermissions");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            HomeActivity home = (HomeActivity) getActivity();
            // A request is made only when both BLE_CONNECT and BLE_SCAN are missing. With just one
            // of them granted, nothing is requested.
            if (home != null && !(home.haveNimbusPermission(NimbusPermission.BLE_CONNECT)) && !(home.haveNimbusPermission(NimbusPermission.BLE_SCAN))) {
                home.requestNimbusPermission(NimbusPermission.BLE_CONNECT, getString(R.string.nearby_permission_justification), this);
            }
        }
    }

    /**
     * nameRes and meterIcon carry over between loop passes. An UNKNOWN meter changes only the
     * icon, so it keeps the previous meter's name, or the default name if it comes first. Rows are
     * indexed in the order getAllBondedMeters returns them. A repeated serial replaces the earlier
     * item in the map.
     */
    private Map<String, ListMeterItem> getMeterItems() {

        //get all bonded meters and set the views to the correct sync status icons
        Map<String, ListMeterItem> listMeterItems = new HashMap<>();

        int itemIndex = 0;
        int nameRes = R.string.solvobex_meter_name;
        int meterIcon = R.drawable.meter_refresh_blue;
        for(Meter meter : Meter.getAllBondedMeters()) {

            switch(meter.getMeterBrand()) {
                case SOLVOBEX:
                    meterIcon = (meter.isMeterSyncError() ? R.drawable.meter_refresh_error_blue : R.drawable.meter_refresh_blue);
                    nameRes = R.string.solvobex_meter_name;
                    break;
                case AMAZON:
                    meterIcon = (meter.isMeterSyncError() ? R.drawable.meter_refresh_error_amazon : R.drawable.meter_refresh_amazon);
                    nameRes = R.string.amazon_meter_name_short;
                    break;
                case CVS:
                    meterIcon = (meter.isMeterSyncError() ? R.drawable.meter_refresh_error_chrome : R.drawable.meter_refresh_chrome);
                    nameRes = R.string.cvs_meter_name_short;
                    break;
                case SANOFI:
                    meterIcon = (meter.isMeterSyncError() ? R.drawable.meter_refresh_error_chrome : R.drawable.meter_refresh_chrome);
                    nameRes = R.string.sanofi_meter_name;
                    break;
                case MEIJER:
                    meterIcon = (meter.isMeterSyncError() ? R.drawable.meter_refresh_error_blue : R.drawable.meter_refresh_blue);
                    nameRes = R.string.meijer_meter_name_short;
                    break;
                case UNKNOWN:
                    meterIcon = (meter.isMeterSyncError() ? R.drawable.meter_refresh_error_blue : R.drawable.meter_refresh_blue);
                    break;
            }
            // itemIndex increments after use, so the first row gets 0.
            ListMeterItem item = new ListMeterItem(itemIndex++,
                    meterIcon,
                    getString(nameRes),
                    meter.getSerialNumber(),
                    getMeterSyncStatus(meter));
            listMeterItems.put(item.getMeterSerialNumber(), item);
        }
        return listMeterItems;
    }

    /**
     * A last-sync time of 0 marks a meter that has never synced. Any other value is shown as a
     * relative date.
     */
    private String getMeterSyncStatus(Meter meter) {
        if (meter.getMeterLastTimeSync() == 0) {
            return getString(R.string.never_synced);
        } else {
            return getString(R.string.synced_, DateUtils.formatRelativeDate(meter.getMeterLastTimeSync()));
        }
    }

    // Dialog allows users to forget a particular meter
    private void showRemoveMeterDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.is_this_really_goodbye)
                .setMessage(R.string.meter_no_longer_transfer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeMeter(position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Only an empty adapter stops the removal. The meter's synchronize flag is cleared and saved,
     * its bond is dropped, its row is removed, and a count-updated broadcast is sent. getChildAt
     * returns null when there is no child at that index, and the row is then removed without
     * animation.
     */
    private void removeMeter(int position) {

        // Forgetting means setting synchronize to false in the meter table and unbonding.
        if (mMeterListAdapter.getCount() > 0) {
            String serial = mMeterListAdapter.getItem(position).getMeterSerialNumber();
            Meter meter = Meter.getMeterBySerialNumber(serial);
            meter.setSynchronize(false);
            meter.updateMeter();

            //unbonding
            Nimbus.getInstance().unbondDevice(meter.getMacAddress());

            final View itemView = mListView.getChildAt(position);
            removeRowFromView(itemView, position);

            // Broadcast to allow Home Screen to update the number of meters
            Intent intent = new Intent("com.solvobex.nimbus.meter_count_updated");
            Nimbus.getInstance().sendBroadcast(intent);

            // This check runs before an animated removal finishes. updateAllMeterItems sets the
            // padding again once the item is gone.
            if (mMeterListAdapter.getCount() == 0) {
                mAddBluetoothMeterText.setPadding(0, 0, 0, 0);
            }
            Analytics.trackEvent("Forget Meter");
        }
    }

    /**
     * Shrinks the row linearly over 300 ms, then removes the item and rebuilds the list. Example:
     * an initial height of 200 px at interpolated time 0.5 gives 100 px. The greater-than-zero
     * guard skips setting the height to 0 on the last frame.
     */
    private void removeRowFromView(View view, final int position) {
        if (view != null) {

            ((SwipeMenuLayout) view).smoothCloseMenu();

            final View rowView = view;
            final int initialHeight = rowView.getHeight();

            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);

                    int newHeight = (int) (initialHeight * (1.0f - interpolatedTime));
                    if (newHeight > 0) {
                        rowView.getLayoutParams().height = newHeight;
                        rowView.requestLayout();
                    }
                }
            };

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Animation finished, reset the height of the row view
                    rowView.getLayoutParams().height = initialHeight;
                    rowView.requestLayout();

                    mMeterListAdapter.removeItem(position);
                    updateAllMeterItems();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            anim.setDuration(300);
            rowView.startAnimation(anim);
        } else {
            // Row is not visible, just remove the item
            mMeterListAdapter.removeItem(position);
            updateAllMeterItems();
        }
    }

    //UI Update methods
    public void updateAllMeterItems() {
        mMeterItems.set(getMeterItems());
        mMeterListAdapter = new MeterListAdapter(getActivity(), mMeterItems.get());
        mListView.setAdapter(mMeterListAdapter);

        if (mMeterListAdapter.getCount() == 0) {
            mAddBluetoothMeterText.setPadding(0, 0, 0, 0);
        } else {

            mAddBluetoothMeterText.setPadding(
                    0,
                    0,
                    0,
                    Math.round(getResources().getDimension(R.dimen.activity_vertical_margin)));
        }
    }

    /**
     * Adapter positions are turned into child indexes by subtracting the first visible position. A
     * row that is off screen has no child view, so its item and view are left unchanged.
     */
    private void updateMeterItem(Meter meter) {
        if(mMeterItems != null) {

            ListMeterItem item = mMeterItems.get().get(meter.getSerialNumber());
            int position = mMeterListAdapter.getItemPosition(item);
            final View itemView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
            if (itemView != null) {
                String status = getMeterSyncStatus(meter);
                item.setMeterStatus(status);
                mMeterItems.get().put(meter.getSerialNumber(), item);

                TextView meterStatus = (TextView) itemView.findViewById(R.id.meter_status);
                meterStatus.setText(status);
                meterStatus.setTextColor(getColor(R.color.dark_grey));

                ImageView imageView = (ImageView) itemView.findViewById(R.id.meter_image);
                // Picks the same icon family per brand as getMeterItems, with the error variant
                // when the meter's sync-error flag is set.
                switch(meter.getMeterBrand()) {
                    case SOLVOBEX:
                    // SolvoBex and UNKNOWN share the blue icon here. CVS and Sanofi share the
                    // chrome icon.
                    case UNKNOWN:
                        imageView.setImageResource((meter.isMeterSyncError() ? R.drawable.meter_refresh_error_blue : R.drawable.meter_refresh_blue));
                        break;
                    case AMAZON:
                        imageView.setImageResource((meter.isMeterSyncError() ? R.drawable.meter_refresh_error_amazon : R.drawable.meter_refresh_amazon));
                        break;
                    case CVS:
                    case SANOFI:
                        imageView.setImageResource((meter.isMeterSyncError() ? R.drawable.meter_refresh_error_chrome : R.drawable.meter_refresh_chrome));
                        break;
                    case MEIJER:
                        imageView.setImageResource((meter.isMeterSyncError() ? R.drawable.meter_refresh_error_blue : R.drawable.meter_refresh_blue));
                        break;
                }
                imageView.setVisibility(View.VISIBLE);

                // Reads the same flag onItemClick used, so the spinner that was shown is the one
                // hidden.
                if (msAnimateSpinner) {
                    itemView.findViewById(R.id.meter_syncing_progress).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.meter_syncing_progress_noanimate).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The add button is disabled only when Bluetooth is off, or on versions before Android 12 with
     * a location requirement missing, or on Android 12 and later without BLE_CONNECT. Example:
     * Android 12 with Bluetooth on and BLE_CONNECT granted but coarse location missing passes the
     * outer test and fails the inner one, so the button stays enabled.
     */
    private void updateRequiredResourceViews() {

        HomeActivity home = (HomeActivity)getActivity();

        if(haveBluetooth()) {
            // This part reads as: on Android 10 and later, fail unless background location is
            // granted and location is switched on.
            if (!haveBluetoothEnabled()
                    || !(home.haveNimbusPermission(NimbusPermission.COARSE_LOCATION_ID)) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !(home.haveNimbusPermission(NimbusPermission.BACKGROUND_LOCATION_ID) && haveLocation()))) {

                if (!haveBluetoothEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || !(home.haveNimbusPermission(NimbusPermission.BLE_CONNECT))) {

                    mAddNewDeviceButton.setEnabled(false);
                    mAddNewDeviceButton.setTextColor(getColor(R.color.grey));
                    mAddNewDeviceButton.setBackgroundColor(getColor(R.color.light_grey));
                    mActionRequiredMessage.setVisibility(View.VISIBLE);
                    if (haveBluetoothEnabled()) {
                        mBluetoothNeededView.setVisibility(View.GONE);
                    } else {
                        mBluetoothNeededView.setVisibility(View.VISIBLE);
                    }

                    // On Android 12 and later only the nearby-permission row can appear. Older
                    // versions show the location rows instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                        if ((home.haveNimbusPermission(NimbusPermission.BLE_CONNECT))
                                && (home.haveNimbusPermission(NimbusPermission.BLE_SCAN))) {
                            mNearByPermissionView.setVisibility(View.GONE);
                        } else {
                            mNearByPermissionView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if(!home.haveNimbusPermission(NimbusPermission.COARSE_LOCATION_ID)) {
                            mCoarseLocationNeededView.setVisibility(View.VISIBLE);
                        } else {
                            mCoarseLocationNeededView.setVisibility(View.GONE);
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (!home.haveNimbusPermission(NimbusPermission.BACKGROUND_LOCATION_ID)) {
                                mBackgroundLocationNeededView.setVisibility(View.VISIBLE);
                            } else {
                                mBackgroundLocationNeededView.setVisibility(View.GONE);
                            }
                        }
                        if (haveLocation()) {
                            mLocationNeededView.setVisibility(View.GONE);
                        } else {
                            mLocationNeededView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Returns early so the enabling branches below do not run.
                    return;

                } else {

                    mAddNewDeviceButton.setEnabled(true);
                    mAddNewDeviceButton.setTextColor(getColor(R.color.action_bar_blue));
                    mAddNewDeviceButton.setBackgroundColor(getColor(R.color.white));
                    mActionRequiredMessage.setVisibility(View.GONE);
                    mBluetoothNeededView.setVisibility(View.GONE);
                    mCoarseLocationNeededView.setVisibility(View.GONE);
                    mBackgroundLocationNeededView.setVisibility(View.GONE);
                    mNearByPermissionView.setVisibility(View.GONE);
                    mLocationNeededView.setVisibility(View.GONE);
                }
            } else {

                mAddNewDeviceButton.setEnabled(true);
                mAddNewDeviceButton.setTextColor(getColor(R.color.action_bar_blue));
                mAddNewDeviceButton.setBackgroundColor(getColor(R.color.white));
                mActionRequiredMessage.setVisibility(View.GONE);
                mBluetoothNeededView.setVisibility(View.GONE);
                mCoarseLocationNeededView.setVisibility(View.GONE);
                mBackgroundLocationNeededView.setVisibility(View.GONE);
                mNearByPermissionView.setVisibility(View.GONE);
                mLocationNeededView.setVisibility(View.GONE);
            }
        } else {
            // With no Bluetooth hardware, the button stays enabled and every requirement row is
            // hidden. The add listener then shows the Bluetooth-required dialog.
            mAddNewDeviceButton.setEnabled(true);
            mAddNewDeviceButton.setTextColor(getColor(R.color.action_bar_blue));
            mAddNewDeviceButton.setBackgroundColor(getColor(R.color.white));
            mActionRequiredMessage.setVisibility(View.GONE);
            mBluetoothNeededView.setVisibility(View.GONE);
            mCoarseLocationNeededView.setVisibility(View.GONE);
            mBackgroundLocationNeededView.setVisibility(View.GONE);
            mNearByPermissionView.setVisibility(View.GONE);
            mLocationNeededView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when there is no adapter, or when msKronosNotSupported is set, without asking
     * the adapter.
     */
    private boolean haveBluetoothEnabled() {
        if(haveBluetooth() && !msKronosNotSupported) {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        return false;
    }

    private boolean haveBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
    private boolean haveLocation() {
        return isLocationEnabled(getActivity().getApplicationContext());
    }
    /**
     * Compares addresses without regard to case against the adapter's bonded set. That set is
     * empty when Bluetooth is off, so the result is then false.
     */
    private boolean isDeviceBonded(BluetoothDevice inDevice) {
        boolean bonded = false;
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice bondedDevice : bondedDevices) {
            if(bondedDevice.getAddress().equalsIgnoreCase(inDevice.getAddress())) {
                bonded = true;
                break;
            }
        }
        return bonded;
    }

    /**
     * If the setting cannot be read, the mode stays LOCATION_MODE_OFF and location counts as
     * disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Dismisses any dialog that is showing, so this one replaces it in mDialog.
     */
    public void showSyncErrorDialog(String warning, String message) {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(warning)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Resolves both resource ids to strings and hands them to the string overload.
     */
    private void showSyncErrorDialog(int messageTitle, int messageBody) {
        String warning = getString(messageTitle);
        String message = getString(messageBody);
        showSyncErrorDialog(warning, message);
    }

    /**
     * Given the meter serial number on the main thread when its task reaches the syncing stage.
     */
    public interface SyncingCallback {
        void deviceSyncing(String serialNumber);
    }
};
