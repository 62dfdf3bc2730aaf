package com.solvobex.nimbus.dashboard;

import com.solvobex.nimbus.card.models.Datum;

import java.util.Comparator;

/**
 * Orders entries of any type newest first, by their timestamp.
 */
public class DatumTimestampComparator implements Comparator<Datum> {

    @Override
    public int compare(Datum d1, Datum d2) {
        // Passing d2 first gives newest first; Long.compare avoids the overflow a subtraction
        // could hit.
        return Long.compare(d2.getTimestamp(), d1.getTimestamp());
    }
}
