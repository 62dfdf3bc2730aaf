/*
 * Shows the time-based reminder list inside a parent BaseReminderFragment. It attaches a
 * TimeBasedAdapter, expands the groups whose reminders are enabled, and handles taps. Tapping a
 * time child opens a TimePickerFragment bounded by the neighbouring times. The result comes back
 * through onTimeSet, which saves it and updates the row using positions stored at click time.
 * Toggling a switch saves the enabled state, then animates that group open or closed after a
 * delay. The add row and custom reminder rows open CustomReminderFragment in the parent's
 * container.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.home.models.ListReminderItem;
import com.solvobex.nimbus.home.settings.reminders.custom.CustomReminderFragment;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.AnimatedExpandableListView;
import com.solvobex.nimbus.shared.widgets.TimePickerFragment;
import com.solvobex.nimbus.util.DateUtils;

public class TimeBasedReminderFragment extends NimbusBaseFragment implements SwitchCallback,
		TimePickerDialog.OnTimeSetListener{
	
	public static final String TAG = TimeBasedReminderFragment.class.getName();
	
	/**
	 * These must match TimeBasedAdapter's group order, where the header sits at position 0.
	 */
	private static final int DAILY_FASTING_POSITION = 1;
	private static final int THREEPERDAY_POSITION = 2;
	private static final int SEVENPERDAY_POSITION = 3;
	
	private ReminderExpandableAdapter mAdapter;
	private BaseReminderFragment mParentFragment;
	
	private AnimatedExpandableListView mExpListView;

    /**
     * Inclusive minute-of-day bounds, set when a child is clicked and checked again in onTimeSet.
     */
    private int mCurrentMin;
    private int mCurrentMax;
    private NotificationType mNotificationType;
    /**
     * Remembers which child opened the picker, because onTimeSet receives only the chosen time.
     */
    private int mChildPosition;
    private int mGroupPosition;
	public static TimeBasedReminderFragment newInstance() {
	
		TimeBasedReminderFragment fragment = new TimeBasedReminderFragment();
	    return fragment;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_time_based_reminders, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		// The parent must be a BaseReminderFragment, since its view pager and child fragment
		// manager are used when opening custom reminders.
		mParentFragment = (BaseReminderFragment) getParentFragment();
		
		mExpListView = (AnimatedExpandableListView) view.findViewById(R.id.listview_time_based_reminder);
        
        mAdapter = new TimeBasedAdapter(getActivity(), this);
        mExpListView.setAdapter(mAdapter);
        mExpListView.setGroupIndicator(null);
        
        // Expansion is applied after setAdapter, because the group positions refer to the
        // adapter's rows.
        refreshExpandedListGroups();
    	
    	initializeListeners();
	}

	private void initializeListeners() {
		
		mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, final View v, final int groupPosition, final long id) {

	            // Unless Nimbus.isAnalyticsDisabled() returns true, a click within 250 ms of the
	            // last recorded DateUtils refresh time is dropped. Otherwise the current time is
	            // recorded. The child listener uses the same shared timestamp.
	            if(!Nimbus.isAnalyticsDisabled() && SystemClock.elapsedRealtime() - DateUtils.getLastRefreshTime() < 250){
	            	
	            	return false;
	            }
	            else{
	            	
	            	DateUtils.markRefreshTime();
	            }

	            BaseListItem item = (BaseListItem) mAdapter.getGroup(groupPosition);
	            // Tag 4 opens an empty custom reminder screen. Tags of 10 or more fetch the saved
	            // reminder by uuid and open it for editing. Other groups fall through, and
	            // returning false keeps the list's default expand and collapse handling.
	            if(item.getTag() == TimeBasedAdapter.CUSTOM_ADD){
	            	
	            	Reminder r = null;
					navigateToCustomReminderScreen(r);
				} else if (item.getTag() >= TimeBasedAdapter.CUSTOM_ITEM_START) {
					final String remId = ((ListReminderItem)item).getRemId();
					final Reminder r = ReminderManager.getInstance().getReminder(remId);
					navigateToCustomReminderScreen(r);
				}
	            
				return false;
			}
			
		});
		
		mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, 
					final int groupPosition, final int childPosition, final long id) {
				
	            if(!Nimbus.isAnalyticsDisabled() && SystemClock.elapsedRealtime() - DateUtils.getLastRefreshTime() < 250){
	            	
	            	return false;
	            }
	            else{
	            	
	            	DateUtils.markRefreshTime();
	            }
	            // Kept for onTimeSet, which updates this child after the picker closes.
	            mChildPosition = childPosition;
	            mGroupPosition = groupPosition;
	            BaseListItem parentItem = ((BaseListItem) mAdapter.getGroup(groupPosition));
	            ListItem childItem = ((ListItem) mAdapter.getChild(groupPosition, childPosition));
	            
	      		final int minuteOfDay;
      		    final String label;
      		    
	        	// Only the three switch groups have children, so the group tag decides which
	        	// notification type and bounds the picker uses.
	        	switch(parentItem.getTag()){
	        	case TimeBasedAdapter.DAILY_FASTING_GROUP:
	        		mNotificationType = NotificationType.DAILY_FASTING;
	      		    minuteOfDay = ReminderManager.getInstance().getTypeMinutes(mNotificationType);
      		    	label = childItem.getLeftText();
	      		    // With bounds of -1 and 1440, every picker result passes, since the largest
	      		    // minute of day is 23 × 60 + 59 = 1439.
	      		    mCurrentMin = -1;
                    mCurrentMax = 1440;
                    break;
	        	case TimeBasedAdapter.TEST_3_GROUP:
	        		// The child's content description is turned back into its notification type,
	        		// so it must stay a string NotificationType.fromString accepts.
	        		mNotificationType = NotificationType.fromString(childItem.getContentDescription());
	      		    minuteOfDay = ReminderManager.getInstance().getTypeMinutes(mNotificationType);
      		    	label = childItem.getLeftText();
	        		// The bounds sit one minute inside the neighbouring values. For example, if
	        		// those return 420 and 720, the picker allows 421 to 719.
	        		mCurrentMin = ReminderManager.getInstance().getThreePerDayGapBefore(childPosition) + 1;
                    mCurrentMax = ReminderManager.getInstance().getThreePerDayGapAfter(childPosition) - 1;
	        		break;
	        	case TimeBasedAdapter.TEST_7_GROUP:
	        		mNotificationType = NotificationType.fromString(childItem.getContentDescription());
	      		    minuteOfDay = ReminderManager.getInstance().getTypeMinutes(mNotificationType);
      		    	label = childItem.getLeftText();
	        		mCurrentMin = ReminderManager.getInstance().getSevenPerDayGapBefore(childPosition) + 1;
                    mCurrentMax = ReminderManager.getInstance().getSevenPerDayGapAfter(childPosition) - 1;
	        		break;
	        	default:
	        		minuteOfDay = 0;
	        		label = childItem.getLeftText();
	        		break;
	        	}
      		    TimePickerFragment tpf = TimePickerFragment.newInstance(minuteOfDay, label);
                tpf.setOnTimeSetListener(TimeBasedReminderFragment.this);
                tpf.setMinMinutes(mCurrentMin);
                tpf.setMaxMinutes(mCurrentMax);
                // The picker dialog is tagged with the child's content description.
                tpf.show(getFragmentManager(), childItem.getContentDescription());
                return false;
			}
		});
	}

	private void navigateToCustomReminderScreen(final Reminder r) {
		
		// The parent's view pager is hidden so the custom screen, added over it, is shown alone.
		mParentFragment.mViewPager.setVisibility(View.GONE);
		
		final FragmentTransaction fragmentTransaction = 
				Nimbus.getInstance().beginAnimatedTransaction(mParentFragment.getChildFragmentManager(),
						R.animator.pull_in_from_bottom, R.animator.push_out_to_bottom, 
						R.animator.pull_in_from_bottom, R.animator.push_out_to_bottom);

		final Fragment fragment = CustomReminderFragment.newInstance();
		
		// A null reminder opens the screen for a new reminder. Otherwise the reminder is passed as
		// a Parcelable argument under this key.
		if(r != null){
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.solvobex.nimbus.CUSTOM_REMINDER", r);
			fragment.setArguments(bundle);
		}
		
        fragmentTransaction.add(R.id.base_reminders_container, fragment, CustomReminderFragment.TAG);
        // Adding to the back stack lets Back remove the custom screen again.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}

	/**
	 * Reads the same enabled flags the adapter used for its switches, and expands without
	 * animation. It only ever expands groups; a new adapter starts with all groups collapsed.
	 */
	private void refreshExpandedListGroups(){
		
		if(ReminderManager.getInstance().isReminderEnabled(NotificationType.DAILY_FASTING.getAuthorityStatus())) {
			
			mExpListView.expandGroup(DAILY_FASTING_POSITION);
		}
		
		if(ReminderManager.getInstance().isReminderEnabled(ReminderManager.threePerDayKey)) {
			
			mExpListView.expandGroup(THREEPERDAY_POSITION);
		}
		
		if(ReminderManager.getInstance().isReminderEnabled(ReminderManager.sevenPerDayKey)) {
			
			mExpListView.expandGroup(SEVENPERDAY_POSITION);
		}
	}
	
	@Override
	public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minute) {
		
		// For example, 7:30 gives 7 × 60 + 30 = 450. A time outside the inclusive bounds is
		// dropped without saving.
		final int minuteOfDay = (hourOfDay * 60) + minute;
		
		if(minuteOfDay >= mCurrentMin && minuteOfDay <= mCurrentMax){
		
			// The time is saved first and then shown, so the row reflects what ReminderManager
			// holds.
			ReminderManager.getInstance().setTypeTimeNow(mNotificationType, minuteOfDay);
			mAdapter.updateChild(mGroupPosition, mChildPosition, minuteOfDay);
		}
	}

	@Override
	public void handleReminderSwitch(final boolean isChecked, final int groupPosition) {
		
		// The stored switch tag picks which enabled state to save.
		BaseListItem parentItem = ((BaseListItem) mAdapter.getGroup(groupPosition));
		switch(parentItem.getTag()){
		case TimeBasedAdapter.DAILY_FASTING_GROUP:
			ReminderManager.getInstance().setTypeEnabledNow(NotificationType.DAILY_FASTING, isChecked);
			break;
		case TimeBasedAdapter.TEST_3_GROUP:
			ReminderManager.getInstance().setGroupEnabled(ReminderManager.threePerDayKey, isChecked);
			break;
		case TimeBasedAdapter.TEST_7_GROUP:
			ReminderManager.getInstance().setGroupEnabled(ReminderManager.sevenPerDayKey, isChecked);
			break;
		}
		
		// Keeps the model in step with the toggled switch so a rebuilt row shows the same state.
		mAdapter.updateSwitch(groupPosition, isChecked);
		
		// Runs after 300 ms. isAdded skips the animation if the fragment has been detached by
		// then.
		mExpListView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if(isAdded()){
					
					if(isChecked) {
						
						mExpListView.expandGroupWithAnimation(groupPosition);
					}
					else{
						
						mExpListView.collapseGroupWithAnimation(groupPosition);
					}
				}
			}
		}, 300);
	}
	
	@Override
	public View.OnClickListener getItemClickListener(int position) {
		
		// This screen does not supply per-position click listeners.
		return null;
	}

	/**
	 * Replaces the adapter so the list re-reads ReminderManager and ProfileSettings. Expansion is
	 * reapplied because the new adapter starts collapsed.
	 */
	public void updateAdapter(){
		
		mAdapter = new TimeBasedAdapter(getActivity(), this);
        mExpListView.setAdapter(mAdapter);
        
        refreshExpandedListGroups();
	}
}
