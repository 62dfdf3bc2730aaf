/*
 * Abstract Runnable base with no members of its own; SyncAdapter's push tasks extend it.
 */
package com.solvobex.nimbus.sync;

public abstract class SyncRunnable implements Runnable {

	public SyncRunnable() {
		super();
	}

}
