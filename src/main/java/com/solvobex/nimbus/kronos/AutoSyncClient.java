/*
 * Watches one Bluetooth meter's connection state and, after each disconnect, shuts down the device
 * client and schedules a readings sync on a private handler thread. The constructor registers the
 * listener, onConnectionStateChange runs the disconnect path, shutdownClient stops scheduling and
 * quits the thread, and unregister detaches the listener. Two atomic flags, shared between the
 * callback and the handler thread, decide whether a sync is posted.
 */
package com.solvobex.nimbus.kronos;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionStateListener;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.concurrent.atomic.AtomicBoolean;

/*
* This class is used for background sync: after each disconnect it shuts the device client down
* and queues a new readings sync for the meter.
*
* */

public class AutoSyncClient implements ConnectionStateListener{

    private final BluetoothDevice mDevice;
    private final String macAdress;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    /**
     * Holds only the most recently posted sync task so shutdownClient can cancel it; it stays null
     * until the first disconnect.
     */
    private Runnable mRunnable;

    /**
     * True from the moment a delayed sync is posted until that task finishes running.
     */
    private final AtomicBoolean mPendingRequest;
    private final AtomicBoolean mShutdown;

    /**
     * Delay in milliseconds between a disconnect and the queued sync, here 5 seconds.
     */
    public final static int AUTOSYNC_WAIT = 5000;

    public AutoSyncClient(String address,BluetoothDevice device){
        mPendingRequest = new AtomicBoolean(false);
        mDevice = device;
        macAdress = address;
        mHandlerThread = new HandlerThread("HandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
        mHandlerThread.start();
        // The thread is started first so its looper exists; queued syncs then run on that thread,
        // not the caller's.
        mHandler = new Handler(mHandlerThread.getLooper());
        mShutdown = new AtomicBoolean(false);

        SolvoBexDevice meterDevice = SolvoBexDevice.create(Nimbus.getInstance(), mDevice);
        meterDevice.addConnectionStateListener(this);
    }

    @Override
    public void onConnectionStateChange(int newState, int status, String message){
        // The SDK reports 0 for connected and 1 for disconnected.
        NimbusLog.logInfo("Connection state changed: " + (newState == 0 ? "Connected" : "Disconnected"));
        if(newState==1){
           NimbusLog.logInfo("Shutting Down Client after normal sync");
           // The listener is removed before shutdown and added again afterwards, so this client
           // keeps receiving state changes for later connections.
           SolvoBexDevice.create(Nimbus.getInstance(),mDevice).removeConnectionStateListener(this);
           SolvoBexDevice.create(Nimbus.getInstance(),mDevice).shutdown();
           SolvoBexDevice.create(Nimbus.getInstance(),mDevice).addConnectionStateListener(this);
           // Looked up at disconnect time; the delayed task uses this result rather than looking
           // the meter up again.
           Meter meter=Meter.getMeterByMacAddress(macAdress);

           // compareAndSet lets only one delayed request be pending at a time; the runnable clears
           // the flag whether or not a meter was found.
           if (mPendingRequest.compareAndSet(false, true) && !mShutdown.get()) {
                NimbusLog.logInfo("Posting new kronos background request.");
                mRunnable = () -> {
                    if(meter != null){
                        NimbusLog.logInfo("Queueing up a new request for " + meter.getSerialNumber());
                        // Asks for readings after the highest stored one: with a stored highest id
                        // of 41, the sync starts at 42.
                        KronosSyncManager.getInstance().requestMeterReadingsSync(meter.getSerialNumber(),
                                meter.fetchHighestMeterReadingId() + 1, mDevice);
                    }
                    mPendingRequest.set(false);
                };
                mHandler.postDelayed(mRunnable, AUTOSYNC_WAIT);
            }
        }
    }

    public void shutdownClient(){
        NimbusLog.logInfo("Shutting down Autosync client");
        SolvoBexDevice.create(Nimbus.getInstance(),mDevice).shutdown();
        mShutdown.set(true);
        // Drops a task still waiting out its delay; the flag set just before stops later callbacks
        // from posting new ones.
        mHandler.removeCallbacks(mRunnable);
        mHandlerThread.quit();
    }

    public void unregister(){
        SolvoBexDevice.create(Nimbus.getInstance(), mDevice).removeConnectionStateListener(this);
    }

}
