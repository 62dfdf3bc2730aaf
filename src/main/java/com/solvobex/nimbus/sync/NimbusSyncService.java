/*
 * Hosts the sync adapter for the Android sync framework: onCreate builds one SyncAdapter shared by
 * all service instances, and onBind hands the framework its binder.
 */
package com.solvobex.nimbus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NimbusSyncService extends Service {
	private static SyncAdapter syncAdapter = null;
	private static final Object lock = new Object();
	
	@Override
	public IBinder onBind(Intent paramIntent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		// The lock stops two concurrent onCreate calls from each building an adapter.
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
