package com.solvobex.nimbus.shared.widgets.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a row shows when swiped, in order.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /**
     * SwipeMenuLayout reads the items in this order, one button each.
     */
    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
