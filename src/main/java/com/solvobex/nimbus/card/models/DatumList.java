package com.solvobex.nimbus.card.models;

import android.content.Context;

import com.solvobex.nimbus.authentication.errorhandler.StratusException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A list of records of one type, filled by the queries of its subclass, and the sync queries that
 * each type answers: records not yet in the cloud, records in step with it, and records the cloud
 * changed since a change sequence.
 */
public abstract class DatumList<T extends Datum> {

	/**
	 * Owned by this object; setEntries and addEntries change it in place and never replace it.
	 */
	private final List<T> entries = new ArrayList<T>();

	protected DatumList() { }

	/**
	 * With a null date, returns today's local midnight in epoch milliseconds.
	 */
	public static long getDateForQuery(Date date) {
		if( date == null ) {
			// Uses the device's default time zone, so the same call gives different instants in
			// different zones.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			date = cal.getTime();
		}
		// A given date is returned as its epoch milliseconds, with no rounding to midnight.
		return date.getTime();
	}

	// copies the given records into this list, replacing what it held
	protected void setEntries(List<T> theEntries) {
		entries.clear();
		entries.addAll(theEntries);
	}

	protected void addEntries(List<T> theEntries) {
		entries.addAll(theEntries);
	}

	// the list itself, so callers' changes show up here
	public List<T> getEntries() {
		return entries;
	}

	// the guids of the records, in the same order
	public List<String> getGuids() {
		// A fresh list; changing it leaves the entries alone.
		List<String> guids = new ArrayList<String>();
		for (T entry : entries) {
			guids.add(entry.getGuid());
		}
		return guids;
	}

	public abstract DatumList allUnsynced();

	public abstract DatumList allUnmodified();

	public abstract DatumList fromCloud(Context context, long seqId) throws StratusException;
}
