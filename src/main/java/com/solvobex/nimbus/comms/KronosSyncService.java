/*
 * Keeps meter connections in step with the Bluetooth adapter's state for as long as this service
 * is alive. onCreate registers a receiver for adapter state changes and starts meter connections
 * straight away. The receiver restarts them when Bluetooth reaches STATE_ON and shuts the clients
 * down as soon as it begins turning off. onDestroy shuts the clients down too and unregisters the
 * receiver, so the receiver field must stay set from onCreate until that call.
 */
package com.solvobex.nimbus.comms;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.solvobex.nimbus.kronos.KronosSyncManager;
import com.solvobex.nimbus.shared.Nimbus;

public class KronosSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(KronosSyncService.class.getSimpleName(), "onBind()");

        // A null binder means bindService callers get nothing, so the service only runs in started
        // mode.
        return null; // binding is not supported
    }

    @Override
    public void onCreate() {
        Log.d(KronosSyncService.class.getSimpleName(), "KronosSyncService onCreate()");

        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);

        KronosSyncManager.getInstance().startMeterConnections();

    }

    @Override
    public void onDestroy() {
        Log.d(KronosSyncService.class.getSimpleName(), "KronosSyncService onDestroy()");

        // The clients are stopped here because, once the receiver is unregistered, a later adapter
        // shutdown would no longer stop them.
        Nimbus.getInstance().shutdownClients();

        unregisterReceiver(bluetoothStateReceiver);
        bluetoothStateReceiver = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(KronosSyncService.class.getSimpleName(), "onStartCommand()");

        // Tell the system that we want to keep the service running
        return START_STICKY;
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This shouldn't happen since the IntentFilter makes sure that only BT broadcasts
            // are observed, but just in case
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A missing extra defaults to BluetoothAdapter.ERROR, which matches no case and
                // falls to the default branch.
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(KronosSyncService.class.getSimpleName(), "Bluetooth is on, turning ON meter autosync");
                        // Bluetooth is on, turn on meter autosync
                        KronosSyncManager.getInstance().startMeterConnections();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(KronosSyncService.class.getSimpleName(), "Bluetooth is turning off, turning OFF meter autosync");
                        // Bluetooth is turning off, turn off autosync
                        Nimbus.getInstance().shutdownClients();
                        break;
                    // STATE_OFF and STATE_TURNING_ON are ignored, because clients are already
                    // stopped at TURNING_OFF and are restarted only once the adapter is fully on.
                    default:
                        break;
                }
            }
        }

    };
}
