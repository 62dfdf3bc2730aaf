/*
 * Feeds ListMeterItem rows to an Android list view: the constructor copies the map's values into
 * an internal list, and getView fills each row from the item at that position. Positions, ids and
 * removals all refer to that list, so later changes to the map are not seen here.
 */
package com.solvobex.nimbus.home.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.ListMeterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MeterListAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Order follows the map's iteration order at the time updateList runs.
	 */
	private final List<ListMeterItem> mList = new ArrayList<ListMeterItem>();

	public MeterListAdapter(Context context, Map<String, ListMeterItem> edges) {
		mContext = context;
		updateList(edges);
	}

	private void updateList(Map<String, ListMeterItem> edges) {
		mList.clear();
		mList.addAll(edges.values());
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * Returns -1 when absent; neither ListMeterItem nor BaseListItem overrides equals, so matching
	 * is by reference.
	 */
	public int getItemPosition(ListMeterItem item) {
		return mList.indexOf(item);
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView, which is why the ViewHolder
	 * lint warning is suppressed.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListMeterItem item = mList.get(position);
		View row = inflater.inflate(R.layout.meter_list_item, parent, false);
		ImageView image = (ImageView) row.findViewById(R.id.meter_image);
		TextView status = (TextView) row.findViewById(R.id.meter_status);
		TextView name = (TextView) row.findViewById(com.solvobex.nimbus.R.id.meter_name);
		TextView serialNumber = (TextView) row.findViewById(R.id.meter_serial_number);
		image.setImageResource(item.getImageRes());
		status.setText(item.getMeterStatus());
		name.setText(item.getMeterName());
		serialNumber.setText(item.getMeterSerialNumber());
		return row;
	}

	/**
	 * Shrinks only the internal list; the list view redraws only after the caller notifies the
	 * adapter.
	 */
	public void removeItem(int position) {
		mList.remove(position);
	}

	@Override
	public ListMeterItem getItem(int position) {
		// Returns null for a position at or past the end, which includes every position on an
		// empty list.
		return mList.size() > 0 && position < mList.size() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift after removeItem.
		return position;
	}
}
