/*
 * List row model holding a header string, fixed at construction, alongside its tag.
 */
package com.solvobex.nimbus.home.models;

public class ListHeader extends BaseListItem {
	private final String header;

	public ListHeader(int tag, String header) {
		super(tag);
		this.header = header;
	}

	public String getHeader() {
		return header;
	}
}
