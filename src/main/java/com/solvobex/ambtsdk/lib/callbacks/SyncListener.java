/*
 * Single callback that signals a completed sync.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface SyncListener {

	void onSyncComplete();
}
