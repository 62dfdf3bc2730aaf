package com.solvobex.nimbus.home.models;

/**
 * Row whose right text is a password, shown masked.
 */
public class ListPasswordItem extends BaseListItem {
	/**
	 * The password is held as given. This class does no masking.
	 */
	private final String mLeftText, mRightText;

	public ListPasswordItem(int tag, String leftText, String rightText) {
		super(tag);
		mLeftText = leftText;
		mRightText = rightText;
	}

	public String getLeftText() {
		return mLeftText;
	}

	public String getRightText() {
		return mRightText;
	}
}
