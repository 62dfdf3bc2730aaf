/*
 * List row model that adds an editor-action listener and a focus-gained callback to ListItem's
 * texts; both stay null until their setters are called.
 */
package com.solvobex.nimbus.home.models;

import android.widget.TextView;

public class ListEditItem extends ListItem {
	private TextView.OnEditorActionListener mOnEditorActionListener;
	private onFocusGainedListener mFocusGainedListener;


	public ListEditItem(int tag, String leftText, String rightText, String contentDescription) {
		super(tag, leftText, rightText, contentDescription);
	}

	public TextView.OnEditorActionListener getActionListener() {
		return mOnEditorActionListener;
	}

	public onFocusGainedListener getOnFocusGainedListener() {
		return mFocusGainedListener;
	}

	public void setActionListener(TextView.OnEditorActionListener onEditorActionListener) {
		mOnEditorActionListener = onEditorActionListener;
	}

	public void setOnFocusGainedListener(onFocusGainedListener onFocusGainedListener) {
		this.mFocusGainedListener = onFocusGainedListener;
	}

	/**
	 * Receives only an int tag, not the item, so implementers identify the row by its tag.
	 */
	public interface onFocusGainedListener {
		public void onFocusGained(int tag);
	}
}
