/*
 * Builds an expandable settings list for a custom repeating reminder: one switch per weekday, a
 * blank header, then a once-a-month switch whose single child shows the reminder's day of month.
 * The constructor stores the reminder and at once fills the inherited parent list and child map
 * from it. Each switch's starting state comes from the reminder's active-days array, and
 * updateChild later rewrites the month child's day text and refreshes the view.
 */
package com.solvobex.nimbus.home.settings.reminders.custom;

import android.content.Context;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListHeader;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.home.models.ListSwitchItem;
import com.solvobex.nimbus.home.settings.reminders.ReminderExpandableAdapter;
import com.solvobex.nimbus.home.settings.reminders.SwitchCallback;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class RepeatReminderAdapter extends ReminderExpandableAdapter {
    /**
     * Also the month switch's parent position: seven weekdays (indexes 0 to 6) and the header (7)
     * come first, so it lands at index 8; as its tag it reads active-days slot 7.
     */
    public static final int MONTH_GROUP = 8;
    // children flags
    private static final int CHILD_MONTH_ITEM = 0;
    // days of week flags
    private static final int NO_TAG =       0;
    /**
     * Tags run 1 to 7 so that tag minus one indexes the reminder's active-days array, Monday at 0
     * through Sunday at 6.
     */
    private static final int MONDAY =       1;
    private static final int TUESDAY =      2;
    private static final int WEDNESDAY =    3;
    private static final int THURSDAY =     4;
    private static final int FRIDAY =       5;
    private static final int SATURDAY =     6;
    private static final int SUNDAY =       7;

    private final Reminder mCustomReminder;

    public RepeatReminderAdapter(Context context, SwitchCallback switchCallback, Reminder customReminder) {
        super(context, switchCallback);

        mCustomReminder = customReminder;

        // Must come after the assignment above, since building the list reads the reminder's
        // active days and frequency.
        updateListView();
    }

    @Override
    public void updateChild(int groupPosition, int childPosition, int day) {
        // The cast holds for the month group, whose only child is a ListItem; no child list is
        // built for the weekday switches.
        ListItem child = (ListItem) getChild(groupPosition, childPosition);
        child.setRightText(DateUtils.withOrdinalSuffix(day));
        // Without this refresh the list keeps showing the old day text.
        notifyDataSetChanged();
    }

    @Override
    public void updateListView() {
        ListSwitchItem mondaySwitchItem = new ListSwitchItem(MONDAY, mContext.getString(R.string.every_monday),
                mContext.getString(R.string.every_monday),
                mContext.getString(R.string.monday_toggle), mCustomReminder.getActiveDays()[MONDAY - 1]);
        ListSwitchItem tuesdaySwitchItem = new ListSwitchItem(TUESDAY, mContext.getString(R.string.every_tuesday),
                mContext.getString(R.string.every_tuesday),
                mContext.getString(R.string.tuesday_toggle), mCustomReminder.getActiveDays()[TUESDAY - 1]);
        ListSwitchItem wednesdaySwitchItem = new ListSwitchItem(WEDNESDAY, mContext.getString(R.string.every_wednesday),
                mContext.getString(R.string.every_wednesday),
                mContext.getString(R.string.wednesday_toggle), mCustomReminder.getActiveDays()[WEDNESDAY - 1]);
        ListSwitchItem thursdaySwitchItem = new ListSwitchItem(THURSDAY, mContext.getString(R.string.every_thursday),
                mContext.getString(R.string.every_thursday),
                mContext.getString(R.string.thursday_toggle), mCustomReminder.getActiveDays()[THURSDAY - 1]);
        ListSwitchItem fridaySwitchItem = new ListSwitchItem(FRIDAY, mContext.getString(R.string.every_friday),
                mContext.getString(R.string.every_friday),
                mContext.getString(R.string.friday_toggle), mCustomReminder.getActiveDays()[FRIDAY - 1]);
        ListSwitchItem saturdaySwitchItem = new ListSwitchItem(SATURDAY, mContext.getString(R.string.every_saturday),
                mContext.getString(R.string.every_saturday),
                mContext.getString(R.string.saturday_toggle), mCustomReminder.getActiveDays()[SATURDAY - 1]);
        ListSwitchItem sundaySwitchItem = new ListSwitchItem(SUNDAY, mContext.getString(R.string.every_sunday),
                mContext.getString(R.string.every_sunday),
                mContext.getString(R.string.sunday_toggle), mCustomReminder.getActiveDays()[SUNDAY - 1]);
        ListSwitchItem monthSwitchItem = new ListSwitchItem(MONTH_GROUP, mContext.getString(R.string.once_a_month),
                mContext.getString(R.string.once_a_month),
                mContext.getString(R.string.once_a_month_toggle), mCustomReminder.getActiveDays()[MONTH_GROUP - 1]);

        // The reminder's frequency is shown as the day of the month, formatted with an ordinal
        // suffix.
        ListItem monthDayChildItem = new ListItem(CHILD_MONTH_ITEM, mContext.getString(R.string.day_of_month),
                DateUtils.withOrdinalSuffix(mCustomReminder.getFrequency()), mContext.getString(R.string.day_of_month));
        List<BaseListItem> monthDayItemList = new ArrayList<>();
        monthDayItemList.add(monthDayChildItem);


        // Items are appended in this order, which fixes each parent's position and so the group
        // positions the expandable list reports.
        mParentList.add(mondaySwitchItem);
        mParentList.add(tuesdaySwitchItem);
        mParentList.add(wednesdaySwitchItem);
        mParentList.add(thursdaySwitchItem);
        mParentList.add(fridaySwitchItem);
        mParentList.add(saturdaySwitchItem);
        mParentList.add(sundaySwitchItem);
        // Untagged blank header that separates the weekly switches from the monthly one.
        mParentList.add(new ListHeader(NO_TAG, ""));
        mParentList.add(monthSwitchItem);
        // The month switch is the only parent given children here, keyed by the item object
        // itself.
        mChildMap.put(monthSwitchItem, monthDayItemList);
    }
}
