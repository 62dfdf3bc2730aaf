/*
 * Stacks a row's content view and a horizontal strip of menu buttons in a FrameLayout. The
 * constructor turns each SwipeMenuItem into a TextView in menu order and starts with the strip
 * hidden. openMenu shows the strip and hides the content, smoothCloseMenu reverses that, and
 * isOpen reads the strip's visibility.
 */
package com.solvobex.nimbus.shared.widgets.swipemenulistview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row with its swipe menu laid over it; the menu shows while the row is swiped open.
 */
public class SwipeMenuLayout extends FrameLayout {
    private final View mContentView;
    private final LinearLayout mMenuView;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu menu, int position,
                    SwipeMenuListView.OnMenuItemClickListener listener) {
        super(context);
        mContentView = contentView;
        // Added first so the menu strip, added last, draws above it.
        addView(contentView);
        mMenuView = new LinearLayout(context);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView button = new TextView(context);
            button.setText(item.getTitle());
            button.setTextColor(item.getTitleColor());
            // setTextSize reads the number as sp.
            button.setTextSize(item.getTitleSize());
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(item.getBackground());
            // Copied into a final local so the click lambda can capture it.
            final int index = i;
            button.setOnClickListener(v -> {
                // A listener returning true keeps the menu open; false, or no listener, closes it.
                if (listener == null || !listener.onMenuItemClick(position, menu, index)) {
                    smoothCloseMenu();
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        mMenuView.setVisibility(GONE);
        addView(mMenuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isOpen() {
        return mMenuView.getVisibility() == VISIBLE;
    }

    public void openMenu() {
        mMenuView.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the content's space, so the row keeps its size while
        // the menu shows.
        mContentView.setVisibility(INVISIBLE);
    }

    public void smoothCloseMenu() {
        mMenuView.setVisibility(GONE);
        mContentView.setVisibility(VISIBLE);
    }

    public View getMenuView() {
        return mMenuView;
    }
}
