/*
 * Supplies the About list's rows as a fixed set of entries built once in the constructor, each
 * carrying one of the four tags that AboutFragment's click handler switches on. The privacy policy
 * row is added only when BuildConfigProperties reports isStratusSupported, so list positions shift
 * and callers must dispatch by tag, not by position. getView inflates a new row for each call,
 * with separate layouts for headers and items.
 */
package com.solvobex.nimbus.home.about;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListHeader;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.util.BuildConfigProperties;

import java.util.ArrayList;
import java.util.List;

class AboutListAdapter extends BaseAdapter {
    /**
     * Tags name a row's action, not its position. When the privacy row is left out, the feedback
     * row sits at position 1 while keeping tag 2.
     */
    public static final int EULA_TAG = 0;
    public static final int PRIVACY_POLICY_TAG = 1;
    public static final int FEEDBACK_TAG = 2;
    public static final int RATE_APP_TAG = 3;

    private final List<BaseListItem> list = new ArrayList<>();
    private final Context context;

    public AboutListAdapter(Context context) {
        this.context = context;

        Resources resources = context.getResources();
        list.add(new ListItem(EULA_TAG, resources.getString(R.string.eula), "", resources.getString(R.string.eula)));
        if (BuildConfigProperties.getInstance().isStratusSupported()) {
            list.add(new ListItem(PRIVACY_POLICY_TAG, resources.getString(R.string.privacy_policy), "", resources.getString(R.string.privacy_policy)));
        }
        list.add(new ListItem(FEEDBACK_TAG, resources.getString(R.string.submit), "", resources.getString(R.string.submit)));
        list.add(new ListItem(RATE_APP_TAG, resources.getString(R.string.rate_our_app), "", resources.getString(R.string.rate_our_app)));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable. The constructor adds no headers, so every row here is
        // enabled.
        if (list.get(position) instanceof ListHeader) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public BaseListItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; the click handler relies on the position and the item's tag
        // instead.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // convertView is never reused, so each call inflates a new row. That costs little here,
        // since the list holds three or four rows.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = null;

        if (list.get(i) instanceof ListHeader) {
            final ListHeader listHeader = (ListHeader) list.get(i);

            row = inflater.inflate(R.layout.list_header, viewGroup, false);

            TextView textHeader = (TextView) row.findViewById(R.id.text_header);
            textHeader.setText(listHeader.getHeader());
        } else if (list.get(i) instanceof ListItem) {
            final ListItem listItem = (ListItem) list.get(i);

            row = inflater.inflate(R.layout.list_item, viewGroup, false);
            TextView leftText = (TextView) row.findViewById(R.id.text_item_left);
            TextView rightText = (TextView) row.findViewById(R.id.text_item_right);

            leftText.setText(listItem.getLeftText());
            rightText.setText(listItem.getRightText());
        }

        // Returns null for an entry that is neither a header nor an item.
        return row;
    }
}
