/*
 * List row model pairing a fixed left text and content description with a right text that
 * setRightText can replace; ListEditItem extends it.
 */
package com.solvobex.nimbus.home.models;

public class ListItem extends BaseListItem {

	private final String mLeftText, mContentDescription;
	private String mRightText;


	public ListItem(int tag, String leftText, String rightText, String contentDescription) {
		super(tag);
		this.mLeftText = leftText;
		this.mRightText = rightText;
		mContentDescription = contentDescription;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public String getLeftText() {
		return mLeftText;
	}

	public String getRightText() {
		return mRightText;
	}

	public void setRightText(String rightText) {
		mRightText = rightText;
	}

}
