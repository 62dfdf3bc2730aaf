/*
 * Base for list row models, carrying an int tag fixed at construction.
 */
package com.solvobex.nimbus.home.models;

public class BaseListItem {
	private final int mTag;

	BaseListItem(int tag) {
		mTag = tag;
	}

	public int getTag() {
		return mTag;
	}
}
