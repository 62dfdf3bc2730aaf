/*
 * List row model for a meter, read by MeterListAdapter to fill a row's image, status, name and
 * serial; image, name and serial are fixed, while status and syncing can change.
 */
package com.solvobex.nimbus.home.models;

public class ListMeterItem extends BaseListItem {
	private final int mImageRes;
	private final String mMeterName, mMeterSerialNumber;
	private String mMeterStatus;
	/**
	 * Starts false in the constructor; only setSyncing changes it.
	 */
	private boolean mSyncing;


	public ListMeterItem(int tag, int imageRes, String meterName, String meterSerialNumber,
		String meterStatus) {
		super(tag);
		mImageRes = imageRes;
		mMeterName = meterName;
		mMeterSerialNumber = meterSerialNumber;
		mMeterStatus = meterStatus;
		mSyncing = false;
	}

	public int getImageRes() {
		return mImageRes;
	}

	public String getMeterName() {
		return mMeterName;
	}

	public String getMeterSerialNumber() {
		return mMeterSerialNumber;
	}

	public String getMeterStatus() {
		return mMeterStatus;
	}

	public boolean isSyncing() {
		return mSyncing;
	}

	public void setMeterStatus(String mMeterStatus) {
		this.mMeterStatus = mMeterStatus;
	}

	public void setSyncing(boolean syncing) {
		mSyncing = syncing;
	}

}
