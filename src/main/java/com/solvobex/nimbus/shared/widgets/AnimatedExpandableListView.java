/*
 * Expands and collapses groups of an ExpandableListView with alpha fades. Expansion marks the
 * group in the adapter's mExpandingGroups set, and the adapter's getChildView fades in each child
 * it builds for a marked group, dropping the mark at the last child. Collapse fades out the
 * group's rows now on screen, then after ANIMATION_DURATION collapses the group and clears those
 * animations. Fading in needs a BaseExpandableAdapter; the collapse fade works with any adapter.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Expandable list whose groups can open and close with their children fading in or out. Its
 * adapter extends BaseExpandableAdapter, which supplies the child rows through getRealChildView.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Milliseconds of each fade, and the delay before a collapse takes effect.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Null unless the adapter is a BaseExpandableAdapter; then groups expand without a fade.
     */
    private BaseExpandableAdapter mAdapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof BaseExpandableAdapter ? (BaseExpandableAdapter) adapter : null;
    }

    /**
     * Opens the group; its child rows fade in as they are first drawn.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        if (mAdapter != null) {
            // Marked before expandGroup so the rows built during the expansion see the mark.
            mAdapter.mExpandingGroups.add(groupPosition);
        }
        return expandGroup(groupPosition);
    }

    /**
     * Fades out the visible child rows of the group, then closes it.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        // A closed group has nothing to fade; returns false without collapsing.
        if (!isGroupExpanded(groupPosition)) {
            return false;
        }
        int childCount = getExpandableListAdapter().getChildrenCount(groupPosition);
        final List<View> fadedChildren = new ArrayList<>();
        for (int i = 0; i < childCount; i++) {
            // Turns the child into a flat position, then into an index among visible views, e.g.
            // flat 12 with first visible 9 gives view 3; off-screen rows give null and are
            // skipped.
            int flat = getFlatListPosition(getPackedPositionForChild(groupPosition, i));
            View child = getChildAt(flat - getFirstVisiblePosition());
            if (child != null) {
                child.startAnimation(fade(1f, 0f));
                fadedChildren.add(child);
            }
        }
        // The collapse waits for the fade; clearing the animations afterwards lets the views draw
        // opaque again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPosition);
                for (View faded : fadedChildren) {
                    faded.clearAnimation();
                }
            }
        }, ANIMATION_DURATION);
        return true;
    }

    public boolean animateExpandGroup(int groupPosition) {
        return expandGroupWithAnimation(groupPosition);
    }

    public boolean animateCollapseGroup(int groupPosition) {
        return collapseGroupWithAnimation(groupPosition);
    }

    private static AlphaAnimation fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_DURATION);
        // Fill-after only for fade-outs, so faded rows stay transparent until the collapse clears
        // them, while faded-in rows end at normal drawing.
        animation.setFillAfter(to == 0f);
        return animation;
    }

    /**
     * Adapter for this list: subclasses give their child rows and counts through getRealChildView
     * and getRealChildrenCount.
     */
    public static abstract class BaseExpandableAdapter extends BaseExpandableListAdapter {

        private final Set<Integer> mExpandingGroups = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Final, so subclasses supply rows only through getRealChildView and cannot skip the fade.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Once the last child of a marked group has been built, the mark is gone and later
            // redraws of its rows show without a fade.
            if (view != null && mExpandingGroups.contains(groupPosition)) {
                view.startAnimation(fade(0f, 1f));
                if (isLastChild) {
                    mExpandingGroups.remove(groupPosition);
                }
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
