/*
 * List row model for a row with a switch: the left text and the on/off state can change after
 * construction, while both content descriptions are fixed.
 */
package com.solvobex.nimbus.home.models;

public class ListSwitchItem extends BaseListItem {

	private final String mContentDescription, mSwitchContentDescription;
	private String mLeftText;
	private boolean mSwitchState;


	public ListSwitchItem(int tag, String leftText, String contentDescription,
		String switchContentDescription, boolean switchState) {
		super(tag);
		mLeftText = leftText;
		mContentDescription = contentDescription;
		mSwitchContentDescription = switchContentDescription;
		mSwitchState = switchState;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public String getLeftText() {
		return mLeftText;
	}

	public String getSwitchContentDescription() {
		return mSwitchContentDescription;
	}

	public boolean isSwitchOn() {
		return mSwitchState;
	}

	public void setLeftText(String mLeftText) {
		this.mLeftText = mLeftText;
	}

	/**
	 * Only updates the stored state, which isSwitchOn reads back; nothing here touches a view.
	 */
	public void setSwitchState(boolean mSwitchedState) {
		mSwitchState = mSwitchedState;
	}

}
