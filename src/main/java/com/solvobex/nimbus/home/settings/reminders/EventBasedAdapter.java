/*
 * Backs the event-based reminder list with seven fixed rows: a glucose header, four glucose
 * reminders, a weight header and one weight reminder. The constructor reads each reminder's stored
 * time and on/off state from ReminderManager once and turns the times into row text with the
 * format helpers. EventBasedReminderFragment reuses those helpers to build its picker choices and
 * initial values. getView asks the SwitchCallback for each row's click listener and reports switch
 * flips to it by the row's tag. updateReminderTime rewrites one row's text after the picker saves
 * a new time and redraws the list.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListHeader;
import com.solvobex.nimbus.home.models.ListSwitchItem;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.shared.Nimbus;

import java.util.ArrayList;
import java.util.List;

class EventBasedAdapter extends BaseAdapter {

    /**
     * Tags identify the reminder a row stands for and are what the callback receives; they are not
     * list positions, since the weight reminder has tag 5 but sits at position 6.
     */
    public static final int POST_HYPO_ITEM = 1;             // Post Hypoglycemic Reminder
    public static final int AFTER_MEAL_ITEM = 2;            // After Meal Reminder
    public static final int POST_HYPER_ITEM = 3;            // Post Hyperglycemic Reminder
    public static final int NO_BG_ITEM = 4;                 // No Bg Reading
    public static final int NO_WEIGHT_ITEM = 5;             // No Weight Recorded
    /**
     * Given to header rows, which match no case in the callback's switches.
     */
    private static final int NO_TAG = 0;                    // Container item, view does nothing
    private static final int ONE_HOUR = 1;
    private static final int SEVEN_HOURS = 7;
    private final SwitchCallback mSwitchCallback;
    private final List<BaseListItem> mParentList = new ArrayList<>();
    private final Context mContext;

    /**
     * The order of adds fixes the positions: 0 and 5 are headers, 1 to 4 are the glucose reminders
     * and 6 is the weight reminder; isEnabled and getView decide by the class of the item at each
     * position.
     */
    public EventBasedAdapter(Context context, SwitchCallback switchCallback) {
        mSwitchCallback = switchCallback;
        mContext = context;

        ListSwitchItem postHypoReminder = new ListSwitchItem(POST_HYPO_ITEM, mContext.getString(R.string.after_hypo, getPostHypoFormatted(ReminderManager.getInstance().getTypeMinutes(NotificationType.POSTHYPO))), mContext.getString(R.string.post_hypo_reminder), mContext.getString(R.string.post_hypo_reminder_toggle), ReminderManager.getInstance().isReminderEnabled(NotificationType.POSTHYPO.getAuthorityStatus()));
        ListSwitchItem afterMealReminder = new ListSwitchItem(AFTER_MEAL_ITEM, mContext.getString(R.string.after_meal, getAfterMealFormatted()), mContext.getString(R.string.after_meal_reminder), mContext.getString(R.string.after_meal_reminder_toggle), ReminderManager.getInstance().isReminderEnabled(NotificationType.AFTERMEAL.getAuthorityStatus()));
        ListSwitchItem postHyperReminder = new ListSwitchItem(POST_HYPER_ITEM, mContext.getString(R.string.after_hyper, getPostHyperFormatted()), mContext.getString(R.string.post_hyper_reminder), mContext.getString(R.string.post_hyper_reminder_toggle), ReminderManager.getInstance().isReminderEnabled(NotificationType.POSTHYPER.getAuthorityStatus()));
        ListSwitchItem noBGReminder = new ListSwitchItem(NO_BG_ITEM, mContext.getString(R.string.no_bg_reading_for, getNoBGFormatted(ReminderManager.getInstance().getTypeMinutes(NotificationType.NO_BG_READING))), mContext.getString(R.string.no_bg_reminder), mContext.getString(R.string.no_bg_reminder_toggle), ReminderManager.getInstance().isReminderEnabled(NotificationType.NO_BG_READING.getAuthorityStatus()));
        ListSwitchItem noWeightReminder = new ListSwitchItem(NO_WEIGHT_ITEM, mContext.getString(R.string.no_weight_recorded_for, getNoWeightFormatted()), mContext.getString(R.string.no_weight_reminder), mContext.getString(R.string.no_weight_reminder_toggle), ReminderManager.getInstance().isReminderEnabled(NotificationType.NO_WEIGHT_RECORDED.getAuthorityStatus()));
        ListHeader testGlucose = new ListHeader(NO_TAG, mContext.getString(R.string.test_glucose_title));
        ListHeader enterWeight = new ListHeader(NO_TAG, mContext.getString(R.string.enter_weight_title));

        //Add items to the list
        mParentList.add(testGlucose);
        mParentList.add(postHypoReminder);
        mParentList.add(afterMealReminder);
        mParentList.add(postHyperReminder);
        mParentList.add(noBGReminder);
        mParentList.add(enterWeight);
        mParentList.add(noWeightReminder);
    }

    /**
     * Turns minutes into a label: 45 gives nminutes(45), 60 gives nhour(1) with no minute part,
     * 120 gives nhours(2), and 90 gives nhour(1) and nminutes(30) joined by a space.
     */
    public String formatMinutesHours(int minutes) {
        if (minutes < 60) {
            return mContext.getString(R.string.nminutes, minutes);
        } else {
            int hours = minutes / 60;
            int mins = minutes % 60;

            String hourFormat;
            String minFormat;

            if (hours == 1) {
                hourFormat = mContext.getString(R.string.nhour, hours);
            } else {
                hourFormat = mContext.getString(R.string.nhours, hours);
            }
            if (mins == 0) {
                return hourFormat;
            } else {
                minFormat = mContext.getString(R.string.nminutes, mins);
                return hourFormat + " " + minFormat;
            }
        }
    }

    public String getAfterMealFormatted() {
        return formatMinutesHours(ReminderManager.getInstance().getTypeMinutes(NotificationType.AFTERMEAL));
    }

    @Override
    public int getCount() {
        return mParentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mParentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Here the argument is a day count, not minutes: a count equal to ONE_HOUR (1) uses the
     * singular nday, one equal to SEVEN_HOURS (7) is shown as one_week, and any other count, such
     * as 3, uses ndays.
     */
    public String getNoBGFormatted(int day) {
        if (day == ONE_HOUR) {
            return mContext.getString(R.string.nday, day);
        } else if (day == SEVEN_HOURS) {
            return mContext.getString(R.string.one_week);
        } else {
            return mContext.getString(R.string.ndays, day);
        }
    }

    /**
     * The stored NO_WEIGHT_RECORDED value is a choice index, not minutes: 1 means one month and
     * anything else one week, matching the picker's two entries.
     */
    public String getNoWeightFormatted() {
        String week = Nimbus.getResourceString(R.string.one_week);
        int weight_reminder_time = ReminderManager.getInstance().getTypeMinutes(NotificationType.NO_WEIGHT_RECORDED);
        if (weight_reminder_time == 1) {
            return Nimbus.getResourceString(R.string.one_month);
        } else {
            return week;
        }
    }

    public String getPostHyperFormatted() {
        return formatMinutesHours(ReminderManager.getInstance().getTypeMinutes(NotificationType.POSTHYPER));
    }

    /**
     * Only exactly 60 becomes an hour label; every other value, such as 25, stays in minutes, so
     * this fits values up to an hour.
     */
    public String getPostHypoFormatted(int minutes) {
        if (minutes == 60) {
            return mContext.getString(R.string.nhour, 1);
        } else {
            return mContext.getString(R.string.nminutes, minutes);
        }
    }

    /**
     * Inflates a new row on every call: headers get a plain text row, and switch items get a
     * clickable row with a text label and a switch.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = null;
        final BaseListItem baseListItem = mParentList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (baseListItem instanceof ListHeader) {
            ListHeader header = (ListHeader) baseListItem;
            rowView = inflater.inflate(R.layout.list_header, parent, false);
            TextView textHeader = (TextView) rowView.findViewById(R.id.text_header);

            textHeader.setText(header.getHeader());
            rowView.setClickable(false);

        } else if (baseListItem instanceof ListSwitchItem) {
            final ListSwitchItem switchItem = (ListSwitchItem) baseListItem;
            rowView = inflater.inflate(R.layout.list_switch_item, parent, false);
            rowView.setBackground(Nimbus.getInstance().getDrawable(R.drawable.list_item_state));
            rowView.setClickable(true);
            // The callback builds the listener when the row is drawn, so after
            // notifyDataSetChanged the redraw picks up a newly saved time as the picker's initial
            // value.
            rowView.setOnClickListener(mSwitchCallback.getItemClickListener(position));

            TextView leftText = (TextView) rowView.findViewById(R.id.text_item_left);
            leftText.setText(switchItem.getLeftText());

            SwitchCompat rightText = (SwitchCompat) rowView.findViewById(R.id.view_switch);
            rightText.setContentDescription(switchItem.getSwitchContentDescription());
            // The state is set before the listener is attached, so restoring it on a redraw does
            // not report a flip to the callback.
            rightText.setChecked(switchItem.isSwitchOn());
            rightText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Sends the item's tag rather than its position so the callback can tell the
                    // reminders apart, then stores the new state in the item so later redraws show
                    // the switch where the user left it.
                    mSwitchCallback.handleReminderSwitch(isChecked, baseListItem.getTag());
                    ((ListSwitchItem) getItem(position)).setSwitchState(isChecked);
                }
            });
        }

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so the list does not treat them as selectable.
        return !(mParentList.get(position) instanceof ListHeader);
    }

    /**
     * position must hold a ListSwitchItem, because a header position fails the cast.
     */
    public void updateReminderTime(int position, String lefttext) {
        ListSwitchItem item = ((ListSwitchItem) getItem(position));
        item.setLeftText(lefttext);
        notifyDataSetChanged();
    }
}
