/*
 * Process-wide record of datum GUIDs changed locally while a sync is in flight. The push methods
 * check it before clearing a datum's modified flag, and merges let cloud data overwrite the
 * entries it holds.
 */
package com.solvobex.nimbus.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PendingChangeTracker {

	private static class InstanceHolder {
	    private static final PendingChangeTracker INSTANCE = new PendingChangeTracker();
	}
	
	public static PendingChangeTracker getInstance() {
	    return InstanceHolder.INSTANCE;
	}
			
	/**
	 * This is a list, so a GUID added twice needs two removeGuid calls. The synchronized blocks
	 * lock the same monitor the wrapper uses.
	 */
	private final List<String> guids = Collections.synchronizedList(new ArrayList<String>());
	
	private PendingChangeTracker() {}
	
	public void addGuid(String guid) {
		synchronized (guids) {
			guids.add(guid);
		}
	}
	
	public void clearGuids() {
		synchronized (guids) {
			guids.clear();
		}
	}
	
	public boolean containsGuid(String guid) {
		synchronized (guids) {
			return guids.contains(guid);
		}
	}
	
	public void removeGuid(String guid) {
		synchronized (guids) {
			guids.remove(guid);
		}
	}
}
