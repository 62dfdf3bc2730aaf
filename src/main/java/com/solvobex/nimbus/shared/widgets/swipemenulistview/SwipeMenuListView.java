/*
 * Wraps whatever adapter it is given so each row becomes a SwipeMenuLayout around the adapter's
 * view, with a menu filled by the menu creator and tied to the click listener. Touch handling
 * tracks the row under the finger. A new touch closes an open menu on another row, and a leftward
 * drag that is wider than tall and passes the touch slop opens the touched row's menu and consumes
 * that move.
 */
package com.solvobex.nimbus.shared.widgets.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows open a menu of buttons when swiped to the left.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Return true to keep the menu open after the click; position is the row's adapter position
     * and index the button's place in the menu.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;
    /**
     * Row under the latest ACTION_DOWN, or null when it was not a SwipeMenuLayout.
     */
    private SwipeMenuLayout mTouchView;
    /**
     * Start of the current gesture; drags are measured from here.
     */
    private float mDownX;
    private float mDownY;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public SwipeMenuLayout getRecentTouchView() {
        return mTouchView;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Data and observer registration go to the given adapter, so its notifyDataSetChanged
        // still reaches this list.
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored and null is passed inward, so each call builds a new row
                // view and menu.
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                return new SwipeMenuLayout(getContext(), adapter.getView(position, null, parent), menu,
                        position, mMenuItemClickListener);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Off any row pointToPosition gives -1, the index falls outside the children, and
                // getChildAt returns null.
                View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                // Closes the previous row's menu when the new touch lands on a different row.
                if (mTouchView != null && mTouchView != row && mTouchView.isOpen()) {
                    mTouchView.smoothCloseMenu();
                }
                mTouchView = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 8 px, dx -20 and dy 5 opens the menu; dx -20 and dy 30 leaves it
                // to the list's scrolling.
                float dx = ev.getX() - mDownX;
                // A leftward swipe, wider than it is tall, opens the touched row's menu.
                if (mTouchView != null && -dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mTouchView.openMenu();
                    // This move is not passed to ListView, so the list does not act on it.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
