/*
 * Gates an action behind the meter's authorization state. authorize either runs the success action
 * at once or asks the device to read a one-byte status, whose result comes back through the inner
 * read listener to this task's own AuthorizationListener methods. The first denial closes the
 * connection and calls authorize(false) once more. A second denial goes to abort(-10), which
 * subclasses may override.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothGattCharacteristic;

import com.solvobex.ambtsdk.lib.callbacks.AuthorizationListener;

abstract class AuthorizationTask implements AuthorizationListener {
    private GlucoseMeterClient device;
    /**
     * Volatile, like retried, so a value written on one thread is seen by callbacks running on
     * another.
     */
    private volatile boolean pending;
    private Runnable successAction;
    private String tag = AuthorizationTask.class.getSimpleName();
    /**
     * Never reset, so each task instance retries at most once after a denial.
     */
    private volatile boolean retried = false;

    private class AuthorizationReadListener implements GattReadRequest.GattReadListener {
        AuthorizationListener listener;

        public AuthorizationReadListener(AuthorizationListener listener) {
            this.listener = listener;
        }

        @Override // com.solvobex.ambtsdk.lib.GattReadRequest.GattReadListener
        public void onValueRead(GattReadRequest request, BluetoothGattCharacteristic characteristic) {
            if (this.listener != null) {
                int status = 1;
                // Only a non-null UUID with exactly one value byte counts as a status; anything
                // else reports error -4 to the listener.
                if (characteristic.getUuid() != null && characteristic.getValue().length == 1) {
                    AuthorizationListener authorizationListener = this.listener;
                    // Reads byte 0 as an unsigned 8-bit value (format 17) and tests bit 0, e.g.
                    // 0x03 means authorized and 0x02 denied.
                    if ((characteristic.getIntValue(17, 0).intValue() & 1) != 1) {
                        status = 0;
                    }
                    authorizationListener.onAuthorizationStatus(status == 1);
                    return;
                }
                this.listener.onAuthorizationRequestError(-4);
            }
        }

        @Override // com.solvobex.ambtsdk.lib.GattReadRequest.GattReadListener
        public void onError(GattReadRequest request, int errorCode) {
            AuthorizationListener authorizationListener = this.listener;
            if (authorizationListener != null) {
                authorizationListener.onAuthorizationRequestError(errorCode);
            }
        }
    }

    protected void abort(int i) {
        this.pending = false;
    }

    AuthorizationTask(GlucoseMeterClient device, Runnable r) {
        this.device = device;
        this.successAction = r;
        this.pending = false;
    }

    int authorize(boolean pending) {
        this.pending = pending;
        // The listener targets this task, so read results reach this class's overrides, or a
        // subclass's.
        AuthorizationReadListener authReadListener = new AuthorizationReadListener(this);
        // Passing pending true, or a device without authorization support, skips the read and runs
        // the action synchronously, returning 0.
        if (this.pending || !this.device.supportsAuthorization()) {
            this.successAction.run();
            return 0;
        }
        // The outcome arrives later through the listener; the returned value is the device's own
        // result for starting the read.
        return this.device.readCharacteristic(authReadListener);
    }

    @Override // com.solvobex.ambtsdk.lib.callbacks.AuthorizationListener
    public void onAuthorizationRequestError(int error) {
        // Logs only; neither the success action nor abort runs, so the task stops at this point.
        String str = this.tag;
        Logger.log(str, "Authorization Request Error: " + error);
    }

    @Override // com.solvobex.ambtsdk.lib.callbacks.AuthorizationListener
    public void onAuthorizationStatus(boolean authorized) {
        if (authorized) {
            this.successAction.run();
        } else if (!this.retried) {
            // Closes the link before the single retry, which reads again with pending forced to
            // false.
            this.device.closeConnection();
            this.retried = true;
            authorize(false);
        } else {
            abort(-10);
        }
    }

    @Override // com.solvobex.ambtsdk.lib.callbacks.AuthorizationListener
    public void onAuthorizationWriteComplete() {
    }
}
