package com.solvobex.nimbus.shared.widgets.swipemenulistview;

/**
 * Fills the swipe menu of each list row.
 */
public interface SwipeMenuCreator {
    /**
     * Called for every row view built, each time with a new empty menu.
     */
    void create(SwipeMenu menu);
}
