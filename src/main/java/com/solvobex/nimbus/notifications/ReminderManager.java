package com.solvobex.nimbus.notifications;

import android.util.Log;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The main interface between Reminders and the rest of the application. This is a singleton class
 * with no relation to Android's notification framework, but instead manages the ability to
 * schedule reminders through scheduled alarms. All requests to perform activity related to
 * reminders are handled here. This is a singleton class so that all application logic related to
 * reminders is restricted to one point of entry.
 */
public class ReminderManager
{
	/**
	 * This log tag does not match the class name, so log filtering has to use it exactly as
	 * written.
	 */
	private static final String TAG = "com.solvobex.nimbus.notifications.c";
	/**
	 * The keys are localized resource strings, so group flags are stored under names that depend
	 * on the locale. Both group matching and isTypeEnabled rely on this.
	 */
	public static final String threePerDayKey = Nimbus.getInstance().getString(R.string.three_times_per_day);
	public static final String sevenPerDayKey = Nimbus.getInstance().getString(R.string.seven_times_per_day);
	private final String[] weekdayLabels;
	private final List<NotificationType> threePerDayTypes;
	private final List<NotificationType> sevenPerDayTypes;

	private static class InstanceHolder
	{
		private static final ReminderManager INSTANCE = new ReminderManager();
	}

	public static ReminderManager getInstance() { return InstanceHolder.INSTANCE; }

	/*****************************************************************************************
	 * PUBLIC API
	 ****************************************************************************************/

	private String[] createShortWeekdayLabels()
	{
		// Build the locale-specific short weekday title strings.
		DateFormatSymbols weekdayFormatSymbols = new DateFormatSymbols(Locale.getDefault());
		String[] tempWeekdayLabels = weekdayFormatSymbols.getShortWeekdays();

		// Re-order to M, T, W, TH, F, S, S 'of' Month
		return new String[]{
				tempWeekdayLabels[Calendar.MONDAY],
				tempWeekdayLabels[Calendar.TUESDAY],
				tempWeekdayLabels[Calendar.WEDNESDAY],
				tempWeekdayLabels[Calendar.THURSDAY],
				tempWeekdayLabels[Calendar.FRIDAY],
				tempWeekdayLabels[Calendar.SATURDAY],
				tempWeekdayLabels[Calendar.SUNDAY],
				Nimbus.getResourceString(R.string.of_month)
		};
	}

	private boolean isTypeEnabled(NotificationType type)
	{
		// A type in the 3- or 7-per-day group uses the group's flag instead of its own, matched by
		// an authority prefix.
		if (type.getAuthority().startsWith(threePerDayKey))
		{
			return ProfileSettings.instance.isNotificationEnabled(threePerDayKey);
		}
		else if (type.getAuthority().startsWith(sevenPerDayKey))
		{
			return ProfileSettings.instance.isNotificationEnabled(sevenPerDayKey);
		}

		return ProfileSettings.instance.isNotificationEnabled(type.getAuthorityStatus());
	}

	public int getThreePerDayGapAfter(int index)
	{
		// The last entry returns 1440, the number of minutes in a day, as the upper bound. The
		// first entry's "before" value is -1.
		return index < 2 ? getTypeMinutes(getThreePerDayType(index + 1)) : 1440;
	}

	public int getThreePerDayGapBefore(int index)
	{
		return index > 0 ? getTypeMinutes(getThreePerDayType(index - 1)) : -1;
	}

	/**
	 * Return the 3 times per day notification type that will be used for the given index.
	 * @param index The index of the notification for which to retrieve its type instance.
	 * @return Returns the notification type for the given index. Index 0 will return the first
	 * reminder of the day, 1 the second, etc.
	 */
	public NotificationType getThreePerDayType(int index)
	{
		return threePerDayTypes.get(index);
	}

	public int getSevenPerDayGapAfter(int index)
	{
		return index < 6 ? getTypeMinutes(getSevenPerDayType(index + 1)) : 1440;
	}

	public int getSevenPerDayGapBefore(int index)
	{
		return index > 0 ? getTypeMinutes(getSevenPerDayType(index - 1)) : -1;
	}

	/**
	 * Return the 7 times per day notification type that will be used for the given index.
	 * @param index The index of the notification for which to retrieve its type instance.
	 * @return Returns the notification type for the given index. Index 0 will return the first
	 * reminder of the day, 1 the second, etc.
	 */
	public NotificationType getSevenPerDayType(int index)
	{
		return sevenPerDayTypes.get(index);
	}

	/**
	 * Returns the reminder for the given UUID if it is present. Returning a new instance of the
	 * reminder allows preservation of the internal state, and the ability to revert any accidental
	 * changes applied.
	 * @param uuid The UUID of the reminder to return.
	 * @return Returns a clone of the reminder, or null if the reminder does not exist.
	 */
	public Reminder getReminder(String uuid)
	{
		Reminder reminder = null;
		try
		{
			reminder = ProfileSettings.instance.getNotification(uuid);
			if (reminder != null)
			{
				// Returns a clone so the caller can edit it without changing the stored copy. If
				// cloning fails, null is returned, the same as when the reminder does not exist.
				reminder = reminder.clone();
			}
		}
		catch (CloneNotSupportedException e)
		{
			Log.e(Reminder.class.getName(), "Error cloning reminder: " + uuid, e);
		}

		return reminder;
	}

	/**
	 * Checks to see if a reminder with the given UUID exists and is enabled.
	 * @param uuid The UUID of the reminder to check.
	 * @return Returns true if the reminder exists and is enabled, or false otherwise.
	 */
	public boolean isReminderEnabled(String uuid)
	{
		return ProfileSettings.instance.isNotificationEnabled(uuid);
	}

	/**
	 * Returns the number of minutes from midnight of a notification. Regardless of the type of the
	 * notification, it will be returned as a single integer representing only minutes.
	 * @param type The notification type for which to retrieve the minute of the day during which
	 * it will sound.
	 * @return Returns the minute during the day that corresponds to when the notification will
	 * occur.
	 */
	public int getTypeMinutes(NotificationType type)
	{
		// Despite the name, the stored "priority" is the type's minute value: minutes of day for
		// daily types, or the offset for one-time types.
		return ProfileSettings.instance.getNotificationPriority(type);
	}

	/**
	 * Cancels the alarm of the provided custom reminder and removes it from the settings.
	 */
	public void deleteReminder(Reminder reminder)
	{
		ReminderScheduler.getInstance().cancelReminder(reminder);
		ProfileSettings.instance.removeNotification(reminder);
	}

	/**
	 * Iterates through all reminders and notifications and starts or cancels all alarms based on
	 * the state of the flag specified as the single parameter.
	 * @param isEnabled If true, then this method will start all alarms that are common to both
	 * notifications and reminders. Otherwise, a stop signal will be sent to cancel all these
	 * alarms.
	 */
	public void startOrCancelAll(boolean isEnabled)
	{
		// First, handle all types that are based on a single time value set for each of them.
		for(Map.Entry<NotificationType, Integer> iobEntry : ProfileSettings.instance
			.getNotificationPriorities().entrySet())
		{
			// If the notification type is enabled, schedule the alarm. Otherwise, cancel it.
			NotificationType type = iobEntry.getKey();
			// Types that are disabled in settings are skipped completely, so passing false does
			// not cancel their alarms.
			if (isTypeEnabled(type))
			{
				switch (type)
				{
					case DAILY_FASTING:
					case THREEPERDAY_1:
					case THREEPERDAY_2:
					case THREEPERDAY_3:
					case SEVENPERDAY_1:
					case SEVENPERDAY_2:
					case SEVENPERDAY_3:
					case SEVENPERDAY_4:
					case SEVENPERDAY_5:
					case SEVENPERDAY_6:
					case SEVENPERDAY_7:
						if (isEnabled)
						{
							Log.d(TAG, "Starting " + type.getAuthority() + " Reminder");
							ReminderScheduler.getInstance().scheduleDaily(type, getTypeMinutes
								(type));
						}
						else
						{
							Log.d(TAG, "Cancelling " + type.getAuthority() + " Reminder");
							ReminderScheduler.getInstance().cancelNotification(type);
						}
						break;
					case POSTHYPER:
					case POSTHYPO:
					case AFTERMEAL:
					case NO_BG_READING:
					case NO_WEIGHT_RECORDED:
						if (isEnabled)
						{
							Log.d(TAG, "Starting " + type.getAuthority() + " Reminder");
							ReminderScheduler.getInstance().scheduleOneTime(type, getTypeMinutes
								(type));
						}
						else
						{
							Log.d(TAG, "Cancelling " + type.getAuthority() + " Reminder");
							ReminderScheduler.getInstance().cancelNotification(type);
						}
						break;
				}
			}
		}

		// Next, start or cancel all custom reminders.
		for(Map.Entry<String, Reminder> entry : ProfileSettings.instance.getNotifications()
			.entrySet())
		{
			Reminder reminder = entry.getValue();
			if (isEnabled)
			{
				Log.d(TAG, "Starting Custom Reminder: " + reminder.getUuid());
				ReminderScheduler.getInstance().scheduleCustomReminder(reminder);
			}
			else
			{
				Log.d(TAG, "Cancelling Custom Reminder: " + reminder.getUuid());
				ReminderScheduler.getInstance().cancelReminder(reminder);
			}
		}
	}

	/**
	 * Returns a formatted string that describes the schedule of the provided reminder. The schedule
	 * generated will be a comma-delimited 'In Words' description of the user's currently saved
	 * schedule. It will attempt to avoid listing specific weekdays if all of them are enabled by
	 * computing the case where the 7 weekdays are all true, and instead replacing them with an
	 * 'Every Day' text prefix. If that pattern is not found and at least one weekday is false, each
	 * enabled weekday will be individually appended to a new StringBuilder.
	 * @return Returns a string comprised of the weekly and monthly schedule in a comma-delimited
	 * list, where an 'Of' word is used when composing the monthly part.
	 */
	public String describeSchedule(Reminder reminder)
	{
		// Build a string for each of the weekly days that are active with the associated comma, or
		// return an empty string if the day is not active.
		StringBuilder scheduleBuilder = new StringBuilder();
		boolean allTrue = true;
		int length = reminder.getActiveDays().length;
		for (int i = 0; i < length - 1; i++)
		{
			allTrue = reminder.getActiveDays()[i] && allTrue;
			// Each enabled day adds "Label, ". The trailing ", " is either followed by the monthly
			// part or removed below.
			scheduleBuilder.append(reminder.getActiveDays()[i] ? weekdayLabels[i] + ", " : "");
		}

		// If all values of the weekly schedule are true, create a new string that starts with the
		// 'Every Day' text and a comma.
		if (allTrue)
		{
			scheduleBuilder = new StringBuilder();
			scheduleBuilder.append(Nimbus.getResourceString(R.string.every_day) + ", ");
		}

		// If the monthly schedule is on, append the day number with an ordinal suffix followed by
		// the 'of month' label. Otherwise, just delete the last remaining comma and space since
		// there is no suffix value.
		if (reminder.getActiveDays()[length - 1])
		{
			scheduleBuilder.append(DateUtils.withOrdinalSuffix(reminder.getFrequency()) + " " +
				weekdayLabels[length - 1]);
		}
		else
		{
			// Remove the final comma and space.
			scheduleBuilder.delete(Math.max(0, scheduleBuilder.length() - 2), scheduleBuilder.length());
		}

		return scheduleBuilder.toString();
	}

	/**
	 * Creates and schedules the provided custom reminder, overwriting any previously saved version
	 * of the reminder.
	 */
	public void saveReminder(Reminder reminder)
	{
		// Scheduling happens before the save, so rescheduleAlarm still sees the previously saved
		// version and cancels its alarm even if the label or time changed.
		ReminderScheduler.getInstance().scheduleCustomReminder(reminder);
		ProfileSettings.instance.addNotification(reminder);
	}

	/**
	 * Sets the enabled and disabled flag for a given notification type both in the settings and
	 * in a cancelable alarm.
	 *
	 * @param type    The notification type for which to start or cancel the associated alarms.
	 * @param enabled If true, the alarm will be scheduled. IF false, the alarm will be canceled.
	 */
	public void setTypeEnabled(NotificationType type, boolean enabled)
	{
		if (enabled)
		{
			// Uses the one-time path. Daily types go through setTypeEnabledNow instead.
			ReminderScheduler.getInstance().scheduleOneTime(type, getTypeMinutes(type));
		}
		else
		{
			ReminderScheduler.getInstance().cancelNotification(type);
		}

		ProfileSettings.instance.setNotificationFlag(type.getAuthorityStatus(), enabled);
	}

	/**
	 * Updates an existing notification type's scheduled time. The provided time will be used to set
	 * the notification time in the settings for the user currently logged in, and in an associated
	 * alarm.
	 *
	 * @param type        The notification type the saved time for which to update.
	 * @param minutesOfDay The time offset of the notification.
	 */
	public void setTypeTime(NotificationType type, int minutesOfDay)
	{
		// Reschedules using the new offset before storing it, only while the reminder is on.
		if (isTypeEnabled(type))
		{
			ReminderScheduler.getInstance().scheduleOneTime(type, minutesOfDay);
		}
		ProfileSettings.instance.setNotificationPriority(type, minutesOfDay);
	}

	/**
	 * Sets the enabled and disabled flag for all notification types within the provided group.
	 *
	 * @param groupName The group for which to start or cancel the associated alarms.
	 * @param enabled If true, the alarms will be scheduled. IF false, the alarms will be canceled.
	 */
	public void setGroupEnabled(String groupName, boolean enabled)
	{
		final List<NotificationType> types;
		if (threePerDayKey.equals(groupName))
		{
			types = threePerDayTypes;
		}
		else if (sevenPerDayKey.equals(groupName))
		{
			types = sevenPerDayTypes;
		}
		else
		{
			// An unknown group name schedules nothing, but its flag is still stored.
			types = new ArrayList<NotificationType>();
		}

		for (NotificationType type : types)
		{
			if (enabled)
			{
				ReminderScheduler.getInstance().scheduleDaily(type, getTypeMinutes(type));
			}
			else
			{
				ReminderScheduler.getInstance().cancelNotification(type);
			}
		}

		ProfileSettings.instance.setNotificationFlag(groupName, enabled);
	}

	/**
	 * Sets the enabled and disabled flag for a given daily notification type both in the settings
	 * and in a cancelable alarm.
	 *
	 * @param type    The notification type for which to start or cancel the associated alarms.
	 * @param enabled If true, the alarm will be scheduled. IF false, the alarm will be canceled.
	 */
	public void setTypeEnabledNow(NotificationType type, boolean enabled)
	{
		if (enabled)
		{
			ReminderScheduler.getInstance().scheduleDaily(type, getTypeMinutes(type));
		}
		else
		{
			ReminderScheduler.getInstance().cancelNotification(type);
		}

		ProfileSettings.instance.setNotificationFlag(type.getAuthorityStatus(), enabled);
	}

	/**
	 * Updates an existing daily notification type's scheduled time. The provided time will be used
	 * to set the notification time in the settings for the user currently logged in, and in an
	 * associated alarm.
	 *
	 * @param type           The notification type the saved time for which to update.
	 * @param minutesOfDay The minute of the current day during which the alarm should occur.
	 */
	public void setTypeTimeNow(NotificationType type, int minutesOfDay)
	{
		if (isTypeEnabled(type))
		{
			ReminderScheduler.getInstance().scheduleDaily(type, minutesOfDay);
		}
		ProfileSettings.instance.setNotificationPriority(type, minutesOfDay);
	}

	/**************************************************************************************
	 * PRIVATE HELPERS AND INITIALIZATION
	 **************************************************************************************/

	// Prevents instantiation by other classes.
	private ReminderManager()
	{
		// Prepare the lists for 3-per-day and 7-per-day.
		weekdayLabels = createShortWeekdayLabels();
		threePerDayTypes = new ArrayList<NotificationType>();
		sevenPerDayTypes = new ArrayList<NotificationType>();
		threePerDayTypes.add(NotificationType.THREEPERDAY_1);
		threePerDayTypes.add(NotificationType.THREEPERDAY_2);
		threePerDayTypes.add(NotificationType.THREEPERDAY_3);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_1);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_2);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_3);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_4);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_5);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_6);
		sevenPerDayTypes.add(NotificationType.SEVENPERDAY_7);
	}
}
