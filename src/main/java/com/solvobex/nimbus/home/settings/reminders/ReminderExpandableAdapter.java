/*
 * Supplies the rows of an animated expandable settings list. Each group is a BaseListItem in
 * mParentList, and its children are the list stored in mChildMap under that same item. Subclasses
 * fill both collections in updateListView. A row view is inflated on each call, and the item's
 * concrete type picks its layout. A switch toggle reports its group position to the
 * SwitchCallback, and the callback's owner writes the state back through updateSwitch. Child time
 * edits come in through updateChild, which reformats the row text and refreshes the list.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListHeader;
import com.solvobex.nimbus.home.models.ListImageItem;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.home.models.ListReminderItem;
import com.solvobex.nimbus.home.models.ListSwitchItem;
import com.solvobex.nimbus.shared.widgets.AnimatedExpandableListView;
import com.solvobex.nimbus.util.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReminderExpandableAdapter extends AnimatedExpandableListView.BaseExpandableAdapter {

	protected List<BaseListItem> mParentList = new ArrayList<BaseListItem>();
	/**
	 * Keyed by the group item itself, so lookups depend on that item's equals and hashCode. The
	 * LinkedHashMap keeps insertion order, and a group with no entry has no children.
	 */
	protected final Map<BaseListItem, List<BaseListItem>> mChildMap;
	protected final Context mContext;
    
    protected ReminderExpandableAdapter(Context context, SwitchCallback switchCallback) {
    	
    	super();
		mContext = context;
		mSwitchCallback = switchCallback;
		mParentList = new ArrayList<BaseListItem>();
		mChildMap = new LinkedHashMap<BaseListItem, List<BaseListItem>>();
	}
    
    public abstract void updateListView();

	/**
	 * Group and child ids are plain positions, so they are not stable once items are added or
	 * removed.
	 */
	@Override
	public boolean hasStableIds() {
		
		return false;
	}
	
	@Override
    public Object getChild(final int groupPosition, final int childPosition) {
		
    	// Looks up the child list by the group item, then indexes it. This is only meaningful for
    	// groups that have an entry in mChildMap, and getRealChildrenCount reports zero children
    	// for the others.
    	return mChildMap.get(mParentList.get(groupPosition)).get(childPosition);
    }

	@Override
    public long getChildId(final int groupPosition, final int childPosition) {
		
        // Unique only within one group, because the group position is not part of the id.
        return childPosition;
    }
	
	@Override
	public Object getGroup(int groupPosition){
		
	    return mParentList.get(groupPosition);
	}

	@Override
	public int getGroupCount(){
		
	    return mParentList.size();
	}

	@Override
	public long getGroupId(int groupPosition){
		
	    return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
     
        final BaseListItem parentItem = (BaseListItem) getGroup(groupPosition);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

        View view = null;
        // The branches are tested in this order: header, switch, image, two-column item, then
        // two-line reminder row. An item of any other type gets no view.
        if(parentItem instanceof ListHeader) {
        	
        	final ListHeader headerItem = (ListHeader) parentItem;
        	
        	view = inflater.inflate(R.layout.list_header, parent, false);
        	final TextView textview = (TextView) view.findViewById(R.id.text_header);
        	textview.setText(headerItem.getHeader());
        	
        	// Header rows are made non-clickable so they act only as section titles.
        	view.setClickable(false);
        }
        else if(parentItem instanceof ListSwitchItem) {
        	    	
        	final ListSwitchItem switchItem = (ListSwitchItem) parentItem;
            
        	view = inflater.inflate(R.layout.list_switch_item, parent, false);
        	final TextView leftTextView = (TextView) view.findViewById(R.id.text_item_left);
        	leftTextView.setText(switchItem.getLeftText());
        	leftTextView.setBackgroundResource(R.drawable.transparent);
        	SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.view_switch);
        	switchView.setContentDescription(switchItem.getSwitchContentDescription());
        	// The saved state is applied before the listener is attached, so restoring it does not
        	// report a toggle to the callback.
        	switchView.setChecked(switchItem.isSwitchOn());
        	switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    		{
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    			{
    				// groupPosition is captured from this getGroupView call. Because the row is
    				// rebuilt on each call, the reported position matches the row's current place
    				// in mParentList.
    				mSwitchCallback.handleReminderSwitch(isChecked, groupPosition);
    			}
    		});
        }
        else if(parentItem instanceof ListImageItem){
        	    	
        	final ListImageItem imageItem = (ListImageItem) parentItem;
            
        	view = inflater.inflate(R.layout.list_image_item, parent, false);
        	final TextView leftTextView = (TextView) view.findViewById(R.id.text_item_left);
        	leftTextView.setHint(imageItem.getLeftText());
        	ImageView imageView = (ImageView) view.findViewById(R.id.view_image_item);
        	imageView.setImageResource(imageItem.getImageResource());
        	// MULTIPLY tints the icon by multiplying each pixel with the action bar blue colour.
        	imageView.setColorFilter(mContext.getResources().getColor(R.color.action_bar_blue), PorterDuff.Mode.MULTIPLY);
        	
        	view.setClickable(false);
        }
        else if(parentItem instanceof ListItem) {
        	    	
        	final ListItem listItem = (ListItem) parentItem;
            
        	view = inflater.inflate(R.layout.list_item, parent, false);
        	final TextView leftText = (TextView) view.findViewById(R.id.text_item_left);
        	final TextView rightText = (TextView) view.findViewById(R.id.text_item_right);
        	
        	leftText.setText(listItem.getLeftText());
        	rightText.setText(listItem.getRightText());
        }
        else if(parentItem instanceof ListReminderItem) {
        	    	
        	final ListReminderItem listItem = (ListReminderItem) parentItem;
            
        	view = inflater.inflate(R.layout.list_vertical_item, parent, false);
        	final TextView topText = (TextView) view.findViewById(R.id.text_item_top);
        	final TextView bottomText = (TextView) view.findViewById(R.id.text_item_bottom);
        	
        	topText.setText(listItem.getTopText());
        	bottomText.setText(listItem.getBottomText());
        }
        return view;
	}
	
	@Override
    public View getRealChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
    	
		final BaseListItem childItem = (BaseListItem) getChild(groupPosition, childPosition);
    	
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = null;
        // Only ListItem children are rendered; any other child type gets no view.
        if(childItem instanceof ListItem) {
        	    	
        	final ListItem listItem = (ListItem) childItem;
            
        	view = inflater.inflate(R.layout.list_item, parent, false);
        	// The model's content description goes onto the row for accessibility.
        	// TimeBasedReminderFragment also reads the same model string and passes it to
        	// NotificationType.fromString.
        	view.setContentDescription(listItem.getContentDescription());
        	final TextView leftText = (TextView) view.findViewById(R.id.text_item_left);
        	final TextView rightText = (TextView) view.findViewById(R.id.text_item_right);
        	
        	leftText.setText(listItem.getLeftText());
        	rightText.setText(listItem.getRightText());
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {

        return true;
    }

    @Override
    public int getRealChildrenCount(final int groupPosition) {

    	// Headers, custom reminder rows and the add row have no entry in mChildMap, so they report
    	// zero children here.
    	List<BaseListItem> childrenOfGroup = mChildMap.get(mParentList.get(groupPosition));
        if (childrenOfGroup != null) {
            return childrenOfGroup.size();
        }
        else {
            return 0;
        }
    }
    
    /**
     * Set once in the constructor, and receives every switch toggle from getGroupView.
     */
    private final SwitchCallback mSwitchCallback;
    
    /**
     * The child must be a ListItem. Its right-hand text is replaced with the formatted minute of
     * day, and notifyDataSetChanged makes the list rebuild the visible rows so the new time
     * appears.
     */
    public void updateChild(final int groupPosition, final int childPosition, final int minuteOfDay){
    	
		((ListItem) getChild(groupPosition, childPosition)).setRightText(DateUtils.formatMinuteOfDay(minuteOfDay));
		notifyDataSetChanged();
	}
	
	/**
	 * The new state is only stored in the model, with no refresh. The toggled SwitchCompat already
	 * shows it, and the next getGroupView reads the stored value through isSwitchOn.
	 */
	public void updateSwitch(final int groupPosition, final boolean isChecked){
		
		((ListSwitchItem) getGroup(groupPosition)).setSwitchState(isChecked);
	}
	
}
