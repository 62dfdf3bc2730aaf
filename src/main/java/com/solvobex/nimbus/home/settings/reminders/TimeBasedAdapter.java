/*
 * Builds the time-based reminder list in a fixed order: a schedules header, then switch groups for
 * daily fasting, three-per-day and seven-per-day testing. These are followed by a custom header,
 * one row per saved custom reminder, and an add row. Switch states and times are read from
 * ReminderManager, and custom reminders from ProfileSettings, at the moment the list is built.
 * Each item carries a numeric tag that TimeBasedReminderFragment uses to route clicks and toggles.
 * The tag constants here and the hard-coded group positions there must both match this build
 * order.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.content.Context;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListHeader;
import com.solvobex.nimbus.home.models.ListImageItem;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.home.models.ListReminderItem;
import com.solvobex.nimbus.home.models.ListSwitchItem;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.util.DateUtils;
import app.profile.settings.ProfileSettings;

import java.util.ArrayList;
import java.util.List;

public class TimeBasedAdapter extends ReminderExpandableAdapter {
	
	/**
	 * Used for items the fragment never routes by tag: the two headers and the daily fasting time
	 * child.
	 */
	private static final int NO_TAG = 0;
	public static final int DAILY_FASTING_GROUP = 1;
	public static final int TEST_3_GROUP = 2;
	public static final int TEST_7_GROUP = 3;
	public static final int CUSTOM_ADD = 4;
	
	/**
	 * Custom reminder rows are tagged from 10 upward in list order. The fragment treats any group
	 * tag of 10 or more as a custom reminder, so the fixed group tags 1 to 4 must stay below it.
	 */
	public static final int CUSTOM_ITEM_START = 10;

	private static final int THREE_SETTINGS = 3;
	private static final int SEVEN_SETTINGS = 7;
	
	public TimeBasedAdapter(final Context mContext, final SwitchCallback mSwitchCallback){
		
		super(mContext, mSwitchCallback);
		// Builds the rows at once, so the adapter already has content when the fragment attaches
		// it.
		updateListView();
	}
	
	@Override
	public void updateListView(){
		
		String leftText;
		String rightText;
		String contentDescription;
		
        List<BaseListItem> threeTimesTestChildren;
        List<BaseListItem> sevenTimesTestChildren;
        
        List<BaseListItem> children;

		String swLeft;
		String swRight;
		String swDesc;
		boolean swVal;
		
        //SETTING 1
        swLeft = this.mContext.getString(R.string.daily_fasting_reading);
        swRight = this.mContext.getString(R.string.daily_fasting);
        swDesc = this.mContext.getString(R.string.daily_fasting_toggle);
        // The daily fasting state is looked up by the notification type's authority status. The
        // two testing groups use ReminderManager's group keys instead.
        swVal = ReminderManager.getInstance().isReminderEnabled(NotificationType.DAILY_FASTING.getAuthorityStatus());
        ListSwitchItem dailyFastingSwitch = new ListSwitchItem(DAILY_FASTING_GROUP, swLeft, swRight, swDesc, swVal);
        
        //SETTING 2
        swLeft = this.mContext.getString(R.string.test_three_times);
        swRight = this.mContext.getString(R.string.three_times_per_day);
        swDesc = this.mContext.getString(R.string.three_times_per_day_toggle);
        swVal = ReminderManager.getInstance().isReminderEnabled(ReminderManager.threePerDayKey);
        ListSwitchItem testThreeTimesSwitch = new ListSwitchItem(TEST_3_GROUP, swLeft, swRight, swDesc, swVal);
        
        //SETTING 3
        swLeft = this.mContext.getString(R.string.test_seven_times);
        swRight = this.mContext.getString(R.string.seven_times_per_day);
        swDesc = this.mContext.getString(R.string.seven_times_per_day_toggle);
        swVal = ReminderManager.getInstance().isReminderEnabled(ReminderManager.sevenPerDayKey);
        ListSwitchItem testSevenTimesSwitch = new ListSwitchItem(TEST_7_GROUP, swLeft, swRight, swDesc, swVal);
        
        //SETTING 4
        swLeft = this.mContext.getString(R.string.add_a_reminder);
        swRight = "";
        swDesc = this.mContext.getString(R.string.add_a_reminder);
        ListImageItem addNewItemSwitch = new ListImageItem(CUSTOM_ADD, swLeft, swRight, swDesc, R.drawable.icon_sharing_plus);

        children = new ArrayList<BaseListItem>();
        leftText = this.mContext.getString(R.string.time);
        // Times are held as minutes since midnight and formatted for display; for example, 480 is
        // 08:00.
        rightText = DateUtils.formatMinuteOfDay(ReminderManager.getInstance().getTypeMinutes(NotificationType.DAILY_FASTING));
        contentDescription = this.mContext.getString(R.string.daily_fasting);
        children.add(new ListItem(NO_TAG, leftText, rightText, contentDescription));
        
        threeTimesTestChildren = new ArrayList<BaseListItem>();
        for(int i = 0; i < THREE_SETTINGS; i++) {
        	
			// Labels and tags count from 1. Child index i maps to the i-th three-per-day
			// notification type, so the three children carry tags 1 to 3.
			leftText = mContext.getString(R.string.glucose_test_num, i+1);
        	rightText = DateUtils.formatMinuteOfDay(ReminderManager.getInstance().getTypeMinutes(ReminderManager.getInstance().getThreePerDayType(i)));
        	contentDescription = mContext.getString(R.string.desc_3day_test_num, i+1);
            threeTimesTestChildren.add(new ListItem(i+1, leftText, rightText, contentDescription));
		}
    	
    	sevenTimesTestChildren = new ArrayList<BaseListItem>();
        // Seven-per-day child tags run from 4 (i = 0) to 10 (i = 6). These are child tags only,
        // and the fragment's custom-reminder check looks only at group tags.
        for(int i = 0; i < SEVEN_SETTINGS; i++) {
        	
        	leftText = mContext.getString(R.string.glucose_test_num, i+1);
        	rightText = DateUtils.formatMinuteOfDay(ReminderManager.getInstance().getTypeMinutes(ReminderManager.getInstance().getSevenPerDayType(i)));
        	contentDescription = mContext.getString(R.string.desc_7day_test_num, i+1);
        	// child tags continue after the three-per-day children
            sevenTimesTestChildren.add(new ListItem(THREE_SETTINGS + i + 1, leftText, rightText, contentDescription));
		}
        
        String title = this.mContext.getString(R.string.glucose_testing_schedules_title);
        ListHeader glucoseTestingSchedules = new ListHeader(NO_TAG, title);

        title = this.mContext.getString(R.string.custom_title);
        ListHeader customReminder = new ListHeader(NO_TAG, title);
        
        // This order fixes the group positions: header 0, daily fasting 1, three-per-day 2,
        // seven-per-day 3, custom header 4, then the custom reminders, with the add row last.
        mParentList.add(glucoseTestingSchedules);
        mParentList.add(dailyFastingSwitch);
        mParentList.add(testThreeTimesSwitch);
        mParentList.add(testSevenTimesSwitch);

        mParentList.add(customReminder);
        List<ListReminderItem> customItems = new ArrayList<ListReminderItem>();
        int index = CUSTOM_ITEM_START;
        // Each saved reminder gets the next tag from 10 upward and keeps its uuid, which the
        // fragment uses to fetch the reminder again when the row is tapped.
        for(Reminder r : ProfileSettings.instance.getNotificationList()){
			final String label = r.getLabel();
			final String description = translateBottomText(r);
			final ListReminderItem _item = new ListReminderItem(index++, label,description, "");
			_item.setRemId(r.getUuid());
			customItems.add(_item);
			mParentList.add(_item);
		}
        mParentList.add(addNewItemSwitch);
        
        // Only the three switch groups get child lists, so they are the only groups that can
        // expand.
        mChildMap.put(dailyFastingSwitch, children);
        mChildMap.put(testThreeTimesSwitch, threeTimesTestChildren);
        mChildMap.put(testSevenTimesSwitch, sevenTimesTestChildren);
	}

	/**
	 * Builds the second line of a custom reminder row: the reminder's formatted time, then ", ",
	 * then ReminderManager's description of its schedule.
	 */
	private String translateBottomText(final Reminder r) {
		final StringBuilder sb = new StringBuilder();
		sb.append(DateUtils.formatMinuteOfDay(r.getMinutesOfDay()));
		sb.append(", ");
		final ReminderManager reminderManager = ReminderManager.getInstance();
		final String allDescription = reminderManager.describeSchedule(r);
		sb.append(allDescription);
		return sb.toString();
	}
}
