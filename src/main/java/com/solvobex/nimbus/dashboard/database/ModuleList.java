/*
 * Keeps an in-memory list of modules that subclasses fill by replacing or appending entries, plus
 * a helper that turns a date into epoch milliseconds for queries.
 */
package com.solvobex.nimbus.dashboard.database;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class ModuleList<M extends Module> {
	
	private final List<M> entries = new ArrayList<M>();

	protected ModuleList() { }

	protected static long getDateForQuery(Date date) {
		// Null means today at midnight in the default time zone.
		if( date == null ) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));	        
			date = cal.getTime();
		} else {
			// The passed-in date could be shared, so we should not modify it
			date = (Date)date.clone();
		}

		return date.getTime();
	}

	protected void setEntries(List<M> theEntries) {
		// Clearing first makes the given list replace, rather than extend, the current entries.
		entries.clear();

		for( final M e : theEntries ) {
			entries.add(e);
		}
	}
	
	protected void addEntries(List<M> theEntries) {        
		for( final M e : theEntries ) {
			entries.add(e);
		}


	}

	public List<M> getEntries() {
		// Returns the live list, so changes made by callers alter these entries.
		return entries;
	}
}
