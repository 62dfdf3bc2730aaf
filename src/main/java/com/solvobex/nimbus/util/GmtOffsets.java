/*
 * Maps a time-zone offset in minutes to the nearest standard GMT label from a fixed table. The
 * static block fills two parallel lists that share indexes: gmtOffsetLabels holds each label's
 * offset in minutes with its text, and offsetBoundaries holds the lowest input that maps to the
 * entry at the same index. findNearestOffset binary-searches the boundaries and returns the chosen
 * label with the minutes needed to reach it.
 */
package com.solvobex.nimbus.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GmtOffsets
{
    /**
     * The labels run from west to east, each offset written as quarter hours times 15, for example
     * -38 * 15 = -570 minutes for "GMT-09:30". Both lists hold 40 entries and must keep the same
     * length and matching order.
     */
    private final static List<Pair<Integer, String>> gmtOffsetLabels = new ArrayList<>();
    private final static List<Integer> offsetBoundaries = new ArrayList<>();

    static
    {
        gmtOffsetLabels.add(Pair.create(-48 * 15, "GMT-12:00"));
        gmtOffsetLabels.add(Pair.create(-44 * 15, "GMT-11:00"));
        gmtOffsetLabels.add(Pair.create(-40 * 15, "GMT-10:00"));
        gmtOffsetLabels.add(Pair.create(-38 * 15, "GMT-09:30"));
        gmtOffsetLabels.add(Pair.create(-36 * 15, "GMT-09:00"));
        gmtOffsetLabels.add(Pair.create(-32 * 15, "GMT-08:00"));
        gmtOffsetLabels.add(Pair.create(-28 * 15, "GMT-07:00"));
        gmtOffsetLabels.add(Pair.create(-24 * 15, "GMT-06:00"));
        gmtOffsetLabels.add(Pair.create(-20 * 15, "GMT-05:00"));
        gmtOffsetLabels.add(Pair.create(-18 * 15, "GMT-04:30"));
        gmtOffsetLabels.add(Pair.create(-16 * 15, "GMT-04:00"));
        gmtOffsetLabels.add(Pair.create(-14 * 15, "GMT-03:30"));
        gmtOffsetLabels.add(Pair.create(-12 * 15, "GMT-03:00"));
        gmtOffsetLabels.add(Pair.create(-8 * 15, "GMT-02:00"));
        gmtOffsetLabels.add(Pair.create(-4 * 15, "GMT-01:00"));
        gmtOffsetLabels.add(Pair.create(0, "GMT"));
        gmtOffsetLabels.add(Pair.create( 4 * 15, "GMT+01:00"));
        gmtOffsetLabels.add(Pair.create( 8 * 15, "GMT+02:00"));
        gmtOffsetLabels.add(Pair.create( 12 * 15, "GMT+03:00"));
        gmtOffsetLabels.add(Pair.create( 14 * 15, "GMT+03:30"));
        gmtOffsetLabels.add(Pair.create( 16 * 15, "GMT+04:00"));
        gmtOffsetLabels.add(Pair.create( 18 * 15, "GMT+04:30"));
        gmtOffsetLabels.add(Pair.create( 20 * 15, "GMT+05:00"));
        gmtOffsetLabels.add(Pair.create( 22 * 15, "GMT+05:30"));
        gmtOffsetLabels.add(Pair.create( 23 * 15, "GMT+05:45"));
        gmtOffsetLabels.add(Pair.create( 24 * 15, "GMT+06:00"));
        gmtOffsetLabels.add(Pair.create( 26 * 15, "GMT+06:30"));
        gmtOffsetLabels.add(Pair.create( 28 * 15, "GMT+07:00"));
        gmtOffsetLabels.add(Pair.create( 32 * 15, "GMT+08:00"));
        gmtOffsetLabels.add(Pair.create( 35 * 15, "GMT+08:45"));
        gmtOffsetLabels.add(Pair.create( 36 * 15, "GMT+09:00"));
        gmtOffsetLabels.add(Pair.create( 38 * 15, "GMT+09:30"));
        gmtOffsetLabels.add(Pair.create( 40 * 15, "GMT+10:00"));
        gmtOffsetLabels.add(Pair.create( 42 * 15, "GMT+10:30"));
        gmtOffsetLabels.add(Pair.create( 44 * 15, "GMT+11:00"));
        gmtOffsetLabels.add(Pair.create( 46 * 15, "GMT+11:30"));
        gmtOffsetLabels.add(Pair.create( 48 * 15, "GMT+12:00"));
        gmtOffsetLabels.add(Pair.create( 51 * 15, "GMT+12:45"));
        gmtOffsetLabels.add(Pair.create( 52 * 15, "GMT+13:00"));
        gmtOffsetLabels.add(Pair.create( 56 * 15, "GMT+14:00"));

        // lower bound (in minutes) from which each label above applies
        offsetBoundaries.add(Integer.MIN_VALUE);
        // Boundaries lie about midway between neighbouring labels; 30 sits between GMT at 0 and
        // GMT+01:00 at 60. They must stay sorted ascending for the binary search, and the leading
        // Integer.MIN_VALUE puts every input at or above the first one.
        offsetBoundaries.add(-689);
        offsetBoundaries.add(-629);
        offsetBoundaries.add(-584);
        offsetBoundaries.add(-554);
        offsetBoundaries.add(-509);
        offsetBoundaries.add(-449);
        offsetBoundaries.add(-389);
        offsetBoundaries.add(-329);
        offsetBoundaries.add(-284);
        offsetBoundaries.add(-254);
        offsetBoundaries.add(-224);
        offsetBoundaries.add(-194);
        offsetBoundaries.add(-149);
        offsetBoundaries.add(-89);
        offsetBoundaries.add(-29);
        offsetBoundaries.add(30);
        offsetBoundaries.add(90);
        offsetBoundaries.add(150);
        offsetBoundaries.add(195);
        offsetBoundaries.add(225);
        offsetBoundaries.add(255);
        offsetBoundaries.add(285);
        offsetBoundaries.add(315);
        offsetBoundaries.add(338);
        offsetBoundaries.add(353);
        offsetBoundaries.add(375);
        offsetBoundaries.add(405);
        offsetBoundaries.add(450);
        offsetBoundaries.add(518);
        offsetBoundaries.add(533);
        offsetBoundaries.add(555);
        offsetBoundaries.add(585);
        offsetBoundaries.add(615);
        offsetBoundaries.add(645);
        offsetBoundaries.add(675);
        offsetBoundaries.add(705);
        offsetBoundaries.add(758);
        offsetBoundaries.add(773);
        offsetBoundaries.add(810);
    }

    /**
     * Searches in natural Integer order (null comparator). An exact hit returns that boundary's
     * index. A miss returns -(insertion point) - 1; adding 2 and taking the absolute value gives
     * insertion point - 1, the last boundary below the input. Example: 60 falls between 30 (index
     * 16) and 90 (index 17), the result is -18, then -16, then 16, which is GMT+01:00.
     */
    public static Pair<Integer, String> findNearestOffset(int dstOffset)
    {
        int idx = Collections.binarySearch(offsetBoundaries, dstOffset, null);
        if (idx < 0)
        {
            idx += 2;
            idx = Math.abs(idx);
        }

        // The first element is the label's offset minus the input, the minutes to add to reach it.
        // Input 50 returns 10 with GMT+01:00, and -40 returns -20 with GMT-01:00. Every input of
        // 810 or more lands on GMT+14:00.
        return Pair.create(gmtOffsetLabels.get(idx).first - dstOffset, gmtOffsetLabels.get(idx).second);
    }
}
