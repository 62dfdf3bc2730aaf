/*
 * List row model with top and bottom texts that can both be replaced, a fixed content description
 * and a reminder id.
 */
package com.solvobex.nimbus.home.models;

public class ListReminderItem extends BaseListItem {

	private final String mContentDescription;
	private String mTopText, mBottomText;
	/**
	 * Not set by the constructor, so it stays null until setRemId is called.
	 */
	private String mRemId;

	public ListReminderItem(int tag, String topText, String BottomText,
		String contentDescription) {
		super(tag);
		mTopText = topText;
		mBottomText = BottomText;
		mContentDescription = contentDescription;
	}

	public String getBottomText() {
		return mBottomText;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public String getRemId() {
		return mRemId;
	}

	public String getTopText() {
		return mTopText;
	}

	public void setBottomText(String mBottomText) {
		this.mBottomText = mBottomText;
	}

	public void setRemId(String mRemId) {
		this.mRemId = mRemId;
	}

	public void setTopText(String mTopText) {
		this.mTopText = mTopText;
	}
}
