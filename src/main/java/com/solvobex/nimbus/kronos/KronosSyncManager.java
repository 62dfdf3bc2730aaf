/*
 * Starts sync sessions with glucose meters over Bluetooth through the SolvoBexDevice client and
 * defines the broadcast actions and extras the handler sends. Auto-sync connects to each bonded
 * meter without a registered client and asks for readings after its highest stored sequence, while
 * bonding and while-connected syncs ask an existing client for all readings. Each session creates
 * a KronosSyncHandler and sends a fixed chain of requests, battery, device information, glucose
 * readings, time update and date format, where each step is sent only if the previous call
 * returned 0; the handler then sends the time-format write itself.
 */
package com.solvobex.nimbus.kronos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.ambtsdk.lib.DataUtils;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionEstablishedListener;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.NimbusLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class KronosSyncManager {

    public static final String ACTION_KRONOS_SYNC_COMPLETE = "com.solvobex.nimbus.meter_sync_complete";
    public static final String EXTRA_BONDING_SYNC = "kronos_sync_bonding";
    public static final String EXTRA_SYNC_ERROR = "kronos_sync_error";
    public static final String ACTION_NEW_METER_READING = "com.solvobex.nimbus.new_meter_reading";
    public static final String ACTION_KRONOS_METER_COUNT_UPDATED = "com.solvobex.nimbus.meter_count_updated";

    private static final AtomicReference<HashMap<String, Boolean>> mFullSyncInProgress =
            new AtomicReference<HashMap<String, Boolean>>(new HashMap<String, Boolean>());

    /**
     * Builds a 9-byte little-endian buffer with DataUtils.writeDateTime from the current local
     * time and its UTC offset in minutes, with milliseconds zeroed. For example a raw offset of
     * 3600000 ms plus 3600000 ms of daylight saving gives 120 minutes.
     */
    private byte[] getCurrentTime() {
        Calendar now = Calendar.getInstance();
        int offset = now.getTimeZone().getRawOffset();
        if (now.getTimeZone().inDaylightTime(now.getTime())) {
            offset += now.getTimeZone().getDSTSavings();
        }
        short utcOffsetInMinutes = (short) (offset / (1000 * 60));
        now.set(Calendar.MILLISECOND, 0);

        ByteBuffer buf = ByteBuffer.allocate(9);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        DataUtils.writeDateTime(now.getTime(), utcOffsetInMinutes, buf);
        return buf.array();
    }

    public static KronosSyncManager getInstance() {
        return KronosSyncManager.InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the single instance only once.
     */
    private static class InstanceHolder {
        private static final KronosSyncManager INSTANCE = new KronosSyncManager();
    }

    /**
     * Resumes after the highest stored sequence, so a highest id of 41 requests from 42. The
     * device is then registered with the app by MAC address, which makes startMeterConnections
     * skip this meter later.
     */
    private void startMeterAutoSync(BluetoothAdapter mAdapter, Meter meter) {
        BluetoothDevice btDevice = mAdapter.getRemoteDevice(meter.getMacAddress());
        int lastId = meter.fetchHighestMeterReadingId();
        requestMeterReadingsSync(meter.getSerialNumber(), lastId + 1, btDevice);
        Nimbus.getInstance().addClient(meter.getMacAddress(), btDevice);
    }

    /**
     * Replaces the connection listener with one starting at sequence 0, so when the connection
     * comes up it requests every reading and is treated as a full sync.
     */
    public void overrideAutoSyncWithFullSync(SolvoBexDevice client, String serialNumber) {
        client.setConnectionEstablishedListener(new ConnectionSyncListener(client, 0, serialNumber));
    }

    /**
     * Runs the request chain once the connection is reported; a false result does nothing. The
     * handler it builds is never marked as a bonding sync.
     */
    private class ConnectionSyncListener implements ConnectionEstablishedListener {

        private final SolvoBexDevice mClient;
        private final int mSequenceNumber;
        private final String mSerialNumber;

        public ConnectionSyncListener(SolvoBexDevice client, int sequenceNumber, String serialNumber) {
            mClient = client;
            mSequenceNumber = sequenceNumber;
            mSerialNumber = serialNumber;
        }

        @Override
        public void onConnectionEstablished(boolean connected) {
            if (connected) {
                KronosSyncHandler handler = new KronosSyncHandler(mSerialNumber, false);
                handler.setClient(mClient);
                mClient.setStateListener(handler);
                // The alias is set again on the connected client before any request is sent.
                mClient.setAlias(Nimbus.getKronosAuthKey());
                NimbusLog.logInfo("Requesting Battery Status");
                if (mClient.readBatteryLevel(handler) == 0) {
                    NimbusLog.logInfo("Requesting Device Information");
                    if (mClient.execute(handler) == 0) {
                        NimbusLog.logInfo("Requesting Glucose Measurements: " + mSequenceNumber);
                        if (mClient.getGlucoseMeasurementsStartingAt(mSequenceNumber, handler) == 0) {
                            // A start sequence of 0 is what marks the sync as full.
                            boolean isFullSync = (mSequenceNumber == 0);
                            NimbusLog.logInfo("Setting full sync status: " + isFullSync);
                            updateFullSyncStatus(mSerialNumber, isFullSync);
                            NimbusLog.logInfo("Requesting Time Update");
                            if (mClient.writeTimeUpdate(getCurrentTime(), handler) == 0) {
                                NimbusLog.logInfo("Requesting Date Format Update");
                                mClient.writeSettings(0, DateUtils.isDayMonthYearOrder(), handler);
                                // Must follow the date-format write so that the handler chains the
                                // time-format write when it completes.
                                handler.setDateFormatUpdateSent(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a fresh client, resets its connection and sets the alias before connecting; the
     * request chain starts only from ConnectionSyncListener, and a return of -1 means a connection
     * is already in progress.
     */
    public final void requestMeterReadingsSync(String serialNumber, int sequenceNumber, BluetoothDevice device) {
        SolvoBexDevice client = SolvoBexDevice.create(Nimbus.getInstance(), device);
        client.resetConnection();
        client.setAlias(Nimbus.getKronosAuthKey());
        ConnectionEstablishedListener connectionListener = new ConnectionSyncListener(client, sequenceNumber, serialNumber);
        NimbusLog.logInfo("Requesting Connection");
        int rc = client.requestConnection(connectionListener);
        NimbusLog.logInfo("Requested Connection, response = " + (rc == -1 ? "Already in progress" : rc));
    }

    /**
     * Sends the chain at once on a new client with no connection listener, asks for all readings,
     * and marks the handler as a bonding sync so the completion broadcast carries true.
     */
    public final void requestBondingSync(String serialNumber, BluetoothDevice device) {
        KronosSyncHandler handler = new KronosSyncHandler(serialNumber, true);
        SolvoBexDevice client = SolvoBexDevice.create(Nimbus.getInstance(), device);
        client.setStateListener(handler);
        handler.setClient(client);
        client.resetConnection();
        client.setAlias(Nimbus.getKronosAuthKey());
        NimbusLog.logInfo("Requesting Battery Level");
        int rc = client.readBatteryLevel(handler);
        NimbusLog.logInfo("Requested glucose measurements, response = " + (rc == -1 ? "Already in progress" : rc));
        if (rc == 0) {
            NimbusLog.logInfo("Requesting Device Information");
            if (client.execute(handler) == 0) {
                NimbusLog.logInfo("Requesting Glucose Measurements");
                if (client.getAllGlucoseMeasurements(handler) == 0) {
                    updateFullSyncStatus(serialNumber, true);
                    NimbusLog.logInfo("Requesting Time Update");
                    if (client.writeTimeUpdate(getCurrentTime(), handler) == 0) {
                        NimbusLog.logInfo("Requesting Date Format Update");
                        client.writeSettings(0, DateUtils.isDayMonthYearOrder(), handler);
                        handler.setDateFormatUpdateSent(true);
                    }
                }
            }
        }
    }

    /**
     * Same chain as the bonding sync but on a client that is already connected, so the connection
     * is not reset, the alias is not set, and the sync is not marked as bonding.
     */
    public void requestFullSyncWhileConnected(SolvoBexDevice client, String serialNumber) {
        KronosSyncHandler handler = new KronosSyncHandler(serialNumber, false);
        handler.setClient(client);
        client.setStateListener(handler);
        NimbusLog.logInfo("Requesting Battery Status");
        if (client.readBatteryLevel(handler) == 0) {
            NimbusLog.logInfo("Requesting Device Information");
            if (client.execute(handler) == 0) {
                NimbusLog.logInfo("Requesting Glucose Measurements");
                if (client.getAllGlucoseMeasurements(handler) == 0) {
                    updateFullSyncStatus(serialNumber, true);
                    NimbusLog.logInfo("Requesting Time Update");
                    if (client.writeTimeUpdate(getCurrentTime(), handler) == 0) {
                        NimbusLog.logInfo("Requesting Date Format Update");
                        client.writeSettings(0, DateUtils.isDayMonthYearOrder(), handler);
                        handler.setDateFormatUpdateSent(true);
                    }
                }
            }
        }
    }

    /**
     * Connects only when the Bluetooth adapter is on; meters that already have a registered client
     * are skipped, and with no BluetoothManager nothing happens and nothing is logged.
     */
    public void startMeterConnections() {
        NimbusLog.logInfo("Starting Meter Connections");
        List<Meter> bondedMeters = Meter.getAllBondedMeters();
        BluetoothManager btManager = (BluetoothManager) Nimbus.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            BluetoothAdapter mAdapter = btManager.getAdapter();
            if (mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON) {
                for (Meter meter : bondedMeters) {
                    if (!Nimbus.getInstance().hasClient(meter.getMacAddress())) {
                        NimbusLog.logInfo("Setting up autosync for meter " + meter.getMacAddress());
                        startMeterAutoSync(mAdapter, meter);
                    }
                }
                NimbusLog.logInfo("Started Meter Connections");
            } else {
                NimbusLog.logInfo("Meter Connections Postponed");
            }
        }
    }

    private static void updateFullSyncStatus(String serialNumber, boolean isFullSync) {
    }

    public static boolean getFullSyncStatus(String serialNumber) {
        return false;
    }
}
