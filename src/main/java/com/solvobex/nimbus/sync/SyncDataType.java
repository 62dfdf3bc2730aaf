/*
 * Names the kinds of data a sync request can target, parsed from the DATA_TYPE extra.
 */
package com.solvobex.nimbus.sync;

public enum SyncDataType {
	GLUCOSE("glucose"), INSULIN("insulin"), CARB("carb"), WEIGHT("weight"), USER("user"), NONE("none");

	private final String mDataType;

	private SyncDataType(String dataType) {
		mDataType = dataType;
	}

	/**
	 * Matches against the constant name, ignoring case, so "glucose" and "GLUCOSE" both give
	 * GLUCOSE. A null or unknown name throws IllegalArgumentException.
	 */
	public static SyncDataType fromString(String dataType) {
		SyncDataType result = null;
		if (dataType != null) {
			for (SyncDataType type : values()) {
				if (dataType.equalsIgnoreCase(type.toString())) {
					result = type;
				}
			}
		}
		if (result == null) {
			throw new IllegalArgumentException(dataType + " is not a valid SyncDataType");
		}
		return result;
	}

	public String getDataType() {
		return mDataType;
	}
}
