package app.logbook;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Puts one day's readings in time order. group_concat gives the day's meal tags, values,
 * timestamps and ids as parallel lists in no set order; merge sorts them together by timestamp,
 * oldest first, so each cell lists its newest reading first (LogbookAdapter reads the cell from
 * the end).
 */
class GlucoseRowMerger {

	private final String[] timestamps;
	private final String[] values;
	private final String[] mealTags;
	private final String[] ids;

	private GlucoseRowMerger(String[] timestamps, String[] values, String[] mealTags, String[] ids) {
		this.timestamps = timestamps;
		this.values = values;
		this.mealTags = mealTags;
		this.ids = ids;
	}

	static GlucoseRowMerger merge(final String[] timestamps, String[] values, String[] mealTags, String[] ids) {
		// values, mealTags and ids must be at least as long as timestamps; a shorter one throws
		// and extra entries are dropped.
		Integer[] order = new Integer[timestamps.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Every timestamp must parse as a long, else this throws NumberFormatException; the object
		// sort is stable, so equal timestamps keep their incoming order.
		Arrays.sort(order, Comparator.comparingLong(i -> Long.parseLong(timestamps[i])));
		String[][] sorted = new String[4][order.length];
		for (int i = 0; i < order.length; i++) {
			sorted[0][i] = timestamps[order[i]];
			sorted[1][i] = values[order[i]];
			sorted[2][i] = mealTags[order[i]];
			sorted[3][i] = ids[order[i]];
		}
		return new GlucoseRowMerger(sorted[0], sorted[1], sorted[2], sorted[3]);
	}

	String[] getTimestamps() {
		return timestamps;
	}

	String[] getValues() {
		return values;
	}

	String[] getMealTags() {
		return mealTags;
	}

	String[] getIds() {
		return ids;
	}
}
