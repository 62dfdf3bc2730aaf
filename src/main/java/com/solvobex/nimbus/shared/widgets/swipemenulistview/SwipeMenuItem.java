/*
 * Holds the look of one swipe-menu button: setters are public for menu creators, getters
 * package-private for SwipeMenuLayout, which builds the button from them.
 */
package com.solvobex.nimbus.shared.widgets.swipemenulistview;

import android.content.Context;

/**
 * One button of a row's swipe menu: title, colours and width.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private String mTitle;
    private int mTitleColor;
    private int mTitleSize;
    private int mBackground;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(int resId) {
        // Resolved at once through the stored context, so the title is kept as text.
        mTitle = mContext.getString(resId);
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    public void setTitleSize(int size) {
        mTitleSize = size;
    }

    /**
     * A drawable resource id, since SwipeMenuLayout passes it to setBackgroundResource.
     */
    public void setBackground(int resId) {
        mBackground = resId;
    }

    /**
     * Pixel width of the button's layout params; left unset it stays 0.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    String getTitle() {
        return mTitle;
    }

    int getTitleColor() {
        return mTitleColor;
    }

    int getTitleSize() {
        return mTitleSize;
    }

    int getBackground() {
        return mBackground;
    }

    int getWidth() {
        return mWidth;
    }
}
