/*
 * List row model with left text, right text, content description and an image resource id; only
 * the right text can change after construction, through setRightText.
 */
package com.solvobex.nimbus.home.models;

public class ListImageItem extends BaseListItem {

	private final String mLeftText, mContentDescription;
	private String mRightText;
	/**
	 * Android drawable resource id, returned unchanged by getImageResource.
	 */
	private final int mImageResource;


	public ListImageItem(int tag, String leftText, String rightText, String contentDescription,
		int imageResource) {
		super(tag);
		mLeftText = leftText;
		mRightText = rightText;
		mContentDescription = contentDescription;
		mImageResource = imageResource;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public int getImageResource() {
		return mImageResource;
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
