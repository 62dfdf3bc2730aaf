package com.solvobex.nimbus.sharing;

import com.solvobex.nimbus.card.models.SharedGlucose;

import java.util.Comparator;

/**
 * A comparator that regards the timestamps of SharingEvents and SharedGlucose objects and allows for
 * easy sorting between these two different types. The comparison is done in reverse such that the
 * most recent device time is considered smaller than older times.
 */
class TimestampDescendingComparator implements Comparator<Object> {

	/**
	 * Any object that is not a SharedGlucose is cast to SharingEvent, so other types throw
	 * ClassCastException.
	 */
	@Override
	public int compare(Object t1, Object t2) {
		long t1Time;
		if (t1 instanceof SharedGlucose) {
			t1Time = ((SharedGlucose) t1).getTimestamp();
		}
		else {
			t1Time = ((SharingEvent) t1).getTimestamp();
		}

		long t2Time;
		if (t2 instanceof SharedGlucose) {
			t2Time = ((SharedGlucose) t2).getTimestamp();
		}
		else {
			t2Time = ((SharingEvent) t2).getTimestamp();
		}

		// Compared explicitly rather than by subtraction, which could overflow for far-apart
		// longs; newer times sort first, e.g. 2000 before 1000.
		if (t1Time > t2Time) {
			return -1;
		}
		else if (t2Time == t1Time) {
			return 0;
		}
		else {
			return 1;
		}
	}
}
