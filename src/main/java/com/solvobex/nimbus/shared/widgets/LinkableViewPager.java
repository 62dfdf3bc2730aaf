package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that moves a linked pager along with its own scrolling, so a swipe on this pager
 * scrolls both by the same fraction of a page.
 */
public class LinkableViewPager extends ViewPager {
    private ViewPager mLinkedPager;

    public LinkableViewPager(Context context) {
        super(context);
    }

    public LinkableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param linkedPager the pager to keep in step with this one, or null to unlink
     */
    public void setLinkedPager(ViewPager linkedPager) {
        mLinkedPager = linkedPager;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // Skipped while the linked pager has no width yet, since its page step would not be known.
        if (mLinkedPager != null && mLinkedPager.getWidth() > 0) {
            // One page step is the width plus the page margin. For example, position 1, offset
            // 0.5, width 1000 and margin 20 scroll the linked pager to x 1530.
            int pageWidth = mLinkedPager.getWidth() + mLinkedPager.getPageMargin();
            mLinkedPager.scrollTo((int) ((position + offset) * pageWidth), mLinkedPager.getScrollY());
        }
    }
}
