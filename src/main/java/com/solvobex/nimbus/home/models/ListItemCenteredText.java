/*
 * List row model holding one centered text and a color resource id, both fixed at construction
 * alongside the tag.
 */
package com.solvobex.nimbus.home.models;

public class ListItemCenteredText extends BaseListItem {

	private final String centeredText;
	private final int colorResource;


	public ListItemCenteredText(int tag, String centeredText, int colorResource) {
		super(tag);
		this.centeredText = centeredText;
		this.colorResource = colorResource;
	}

	public String getCenteredText() {
		return centeredText;
	}

	public int getColorResource() {
		return colorResource;
	}
}
