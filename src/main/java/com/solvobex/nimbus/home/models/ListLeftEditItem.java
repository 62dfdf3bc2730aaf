/*
 * Package-private list row model with a fixed left text and content description and a changeable
 * hint.
 */
package com.solvobex.nimbus.home.models;

class ListLeftEditItem extends BaseListItem {

	private final String mLeftText, mContentDescription;
	private String mHint;


	public ListLeftEditItem(int tag, String leftText, String hint, String contentDescription) {
		super(tag);
		mLeftText = leftText;
		mHint = hint;
		mContentDescription = contentDescription;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public String getHint() {
		return mHint;
	}

	public String getLeftText() {
		return mLeftText;
	}

	/**
	 * Replaces the hint returned by getHint; there is no separate right text.
	 */
	public void setRightText(String hint) {
		mHint = hint;
	}

}
