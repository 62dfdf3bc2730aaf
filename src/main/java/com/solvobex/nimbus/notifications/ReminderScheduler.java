package com.solvobex.nimbus.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Manages the system alarms that control all Reminders and Notifications, and creates the intents
 * that are associated with the registered alarms.
 */
public class ReminderScheduler
{
	/**
	 * Lazy holder idiom: the JVM builds INSTANCE on first access to this nested class, so
	 * getInstance() is thread-safe without locking.
	 */
	private static class InstanceHolder
	{
		private static final ReminderScheduler INSTANCE = new ReminderScheduler();
	}

	/**
	 * Creates the "sharing" and "reminders" channels, both at IMPORTANCE_HIGH. The channel IDs
	 * must match the ones used when notifications are posted, or the notifications will not show
	 * on Android 8.0 and later.
	 */
	public static void createNotificationChannels()
	{
		// Notification channels are only available as of Android 8.0, so bypass if this is an
		// earlier version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}

		// Get the information we need to create our two notification channels.
		String sharingChannelName = Nimbus.getInstance().getString(R.string.sharing);
		String sharingChannelDescription = Nimbus.getInstance().getString(R.string
			.sharing_notification_channel_description);
		String remindersChannelName = Nimbus.getInstance().getString(R.string.reminders);
		String remindersChannelDescription = Nimbus.getInstance().getString(R.string
			.reminder_noticication_channel_description);

		// Create our sharing notification channel.
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel sharingChannel = new NotificationChannel("sharing",
			sharingChannelName, importance);
		sharingChannel.setDescription(sharingChannelDescription);

		// Register our new sharing notification channel with the system.
		NotificationManager notificationManager = Nimbus.getInstance().getSystemService
			(NotificationManager.class);
		// Calling createNotificationChannel again with an existing ID does not duplicate the
		// channel, so this method can run on every start.
		notificationManager.createNotificationChannel(sharingChannel);

		// Create our reminders notification channel.
		NotificationChannel remindersChannel = new NotificationChannel(
			"reminders", remindersChannelName, importance);
		remindersChannel.setDescription(remindersChannelDescription);

		// Register our reminders notification channel with the system.
		notificationManager.createNotificationChannel(remindersChannel);
	}

	/**
	 * Gets the only instance of the ReminderScheduler class.
	 * @return Returns the shared ReminderScheduler instance.
	 */
	public static ReminderScheduler getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Clears all notifications of the application that are present in the top status bar.
	 */
	public void cancelAll()
	{
		NotificationManagerCompat.from(Nimbus.getInstance()).cancelAll();
	}

	/**
	 * Cancels the alarm associated with the specified custom reminder.
	 * @param reminder The reminder for which to cancel the alarm. If the reminder does not exist,
	 * no action will be performed.
	 */
	public void cancelReminder(Reminder reminder)
	{
		// The stored copy is used rather than the argument because the label in the Uri query must
		// equal the one the alarm was registered with. An edited label would no longer match.
		Reminder existing = ProfileSettings.instance.getNotification(reminder.getUuid());
		if (existing != null)
		{
			// Extras are ignored when intents are matched, so passing -1 for repeat still rebuilds
			// an intent that matches the registered alarm. Data (scheme, UUID authority, msg,
			// notificationId) and action are what must agree.
			Intent intent = buildReminderIntent(existing, -1);
			// Request code 0 must stay the same as the one used in rescheduleAlarm. Custom
			// reminders are told apart only by their data Uri.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(Nimbus.getInstance(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) Nimbus.getInstance().getSystemService(
				Context.ALARM_SERVICE);
			Log.d(ReminderScheduler.class.getName(), "Cancelling " + existing.getUuid());
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Clears the notification associated with the provided ID if it is present in the top status
	 * bar.
	 * @param notificationId The ID provided when the notification was created.
	 */
	public void cancelById(int notificationId)
	{
		NotificationManagerCompat.from(Nimbus.getInstance()).cancel(notificationId);
	}

	/**
	 * Cancels the alarm associated with the specified notification type.
	 * @param type The notification type for which to cancel the alarm.
	 */
	public void cancelNotification(NotificationType type)
	{
		// The repeat value and time are only extras, so a "none"/-1 intent still matches an alarm
		// that scheduleDaily registered with "daily" extras.
		Intent intent = buildNotificationIntent(type, "none", -1);
		// The request code is the type's ordinal, the same one used when scheduling. Reordering
		// the enum would leave old alarms that can no longer be cancelled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Nimbus.getInstance(), type
			.ordinal(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) Nimbus.getInstance().getSystemService(Context
			.ALARM_SERVICE);
		Log.d(ReminderScheduler.class.getName(), "Cancelling " + type.getAuthority());
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Computes the time at which the provided custom reminder will next occur.
	 * @param reminder The reminder for which to compute the next alarm time.
	 * @param startDate The date and time from which to search for the next occurrence.
	 * @return Returns a long value that can be used to create a Date object describing the time of
	 * the next reminder.
	 */
	public long getNextReminderTime(Reminder reminder, Calendar startDate)
	{
		// Get the next possible time for the weekly schedule.
		Calendar weekly = nextWeeklyTime(reminder, startDate);

		// Get the next possible time for the monthly schedule.
		Calendar monthly = nextMonthlyTime(reminder, startDate);

		// Return the earliest possible time between the weekly or the monthly schedules.
		Calendar customCalendar = weekly;
		// Picks whichever of the two schedules fires first, and treats null as "not active". If
		// both are null, customCalendar stays null and the log line below throws
		// NullPointerException. Callers must make sure at least one weekday or the monthly flag is
		// set.
		if (customCalendar == null || (monthly != null && customCalendar.compareTo(monthly) > 0))
		{
			customCalendar = monthly;
		}

		Log.d(ReminderScheduler.class.getName(), "potential getNextCustomReminderTime: " +
			customCalendar.getTime());

		return customCalendar.getTimeInMillis();
	}

	/**
	 * Creates an Intent to be used for scheduling an alarm associated with the provided custom
	 * reminder.
	 * @param reminder The reminder for which to create the associated intent.
	 * @param repeat If this reminder be repeated, specifies when.
	 * @return Returns an Intent instance than can be used to schedule an alarm, or for building a
	 * PendingIntent.
	 */
	public Intent buildReminderIntent(Reminder reminder, long repeat)
	{
		// Get a new intent that will point to the reminder receiver.
		Intent intent = new Intent(Nimbus.getInstance(), NotificationReceiver.class);

		// Create a Uri object that will be used to associate associated with this intent.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("reminder");

		// The authority will just be the generated GUID.
		uriBuilder.authority(reminder.getUuid());

		// The path and parameters for the Uri will be set with the details of the reminder.
		uriBuilder.appendPath("params").appendQueryParameter("msg", reminder.getLabel())
			.appendQueryParameter("notificationId", String.valueOf(reminder.getMinutesOfDay()
				+ reminder.getUuid().hashCode()));

		// Build the Uri object and associate it with the intent.
		intent.setData(uriBuilder.build());
		intent.setAction("com.solvobex.nimbus.notification");

		// -1 is the sentinel for "no repeat"; with it, no repeat extras are added.
		if (repeat != -1)
		{
			intent.putExtra("notificationRepeat", "customReminder");
			intent.putExtra("notificationRepeatTime", repeat);
		}

		return intent;
	}

	/**
	 * Builds a one-shot broadcast intent for a sharing notification. The "sharing" scheme
	 * separates it from reminder intents that have the same authority.
	 */
	public Intent buildSharingIntent(NotificationType type, String message)
	{
		// Get a new intent that will point to the notification receiver.
		Intent intent = new Intent(Nimbus.getInstance(), NotificationReceiver.class);

		// Create a Uri object that will be used to associate associated with this intent.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("sharing");

		// The authority will be the authority of the notification type.
		uriBuilder.authority(type.getAuthority());

		// The path and parameters for the Uri will be set with the details of the notification.
		uriBuilder.appendPath("params").appendQueryParameter("msg", message);

		// Build the Uri object and associate it with the intent.
		intent.setData(uriBuilder.build());
		intent.setAction("com.solvobex.nimbus.notification");

		return intent;
	}

	/**
	 * Creates an Intent to be used for scheduling an alarm associated with the provided type code.
	 * @param type The notification type code for which to create the associated intent.
	 * @return Returns an Intent instance than can be used to schedule an alarm, or for building a
	 * PendingIntent.
	 */
	public Intent buildNotificationIntent(NotificationType type, String repeat, long nextTime)
	{
		// Get a new intent that will point to the notification receiver.
		Intent intent = new Intent(Nimbus.getInstance(), NotificationReceiver.class);

		// Create a Uri object that will be used to associate associated with this intent.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("reminder");

		// The authority will be the authority of the notification type.
		uriBuilder.authority(type.getAuthority());

		// The path and parameters for the Uri will be set with the details of the notification.
		uriBuilder.appendPath("params").appendQueryParameter("msg", type.getMessage())
			.appendQueryParameter("notificationId", String.valueOf(type.ordinal()));

		// Build the Uri object and associate it with the intent.
		intent.setData(uriBuilder.build());
		intent.setAction("com.solvobex.nimbus.notification");

		// For daily alarms, nextTime carries minutesOfDay (see scheduleDaily), not an epoch time.
		// The receiver interprets the value according to the "notificationRepeat" string.
		if (nextTime != -1)
		{
			intent.putExtra("notificationRepeat", repeat);
			intent.putExtra("notificationRepeatTime", nextTime);
		}

		return intent;
	}

	/**
	 * Cancels the existing alarm of a custom reminder and schedules it again. This method handles
	 * building the necessary Intents, and the rescheduling logic for all custom reminders.
	 * @param reminder The reminder for which to reschedule the alarm.
	 * @param originalDate A calendar from which the time following the new alarm is computed.
	 * @param newDate A calendar containing the time of the next alarm for the reminder.
	 */
	private void rescheduleAlarm(Reminder reminder, Calendar originalDate, Calendar newDate)
	{
		// Cancel the existing alarm if present.
		AlarmManager alarmManager = (AlarmManager) Nimbus.getInstance().getSystemService(Context
			.ALARM_SERVICE);
		// The old alarm has to be cancelled using the saved reminder, because a changed label or
		// time changes the Uri and would leave the old alarm registered under a different match.
		Reminder existing = ProfileSettings.instance.getNotification(reminder.getUuid());
		if (existing != null)
		{
			// Rebuild the intent of the saved reminder without repeat information. The extras do
			// not take part in matching, so it matches the registered alarm.
			Intent intent = buildReminderIntent(existing, -1);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(Nimbus.getInstance(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Log.d(ReminderScheduler.class.getName(), "Cancelling " + existing.getUuid());
			alarmManager.cancel(pendingIntent);
		}

		// Create a special intent that will return the user to the pending reminders screen from
		// the alarm clock information.
		PendingIntent showIntent = PendingIntent.getActivity(
			Nimbus.getInstance(),
			0,
			new Intent(Nimbus.getInstance(), PendingRemindersActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		// Create an alarm for the next reminder time stored in newDate.
		AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(
			newDate.getTimeInMillis(), showIntent);

		// Create the intent carrying the reminder time that follows, computed from originalDate.
		// Any previous pending intent is cancelled and replaced by an immutable one.
		Intent newIntent = buildReminderIntent(reminder, getNextReminderTime(reminder,
			originalDate));
		// FLAG_CANCEL_CURRENT is needed because FLAG_UPDATE_CURRENT cannot change an immutable
		// PendingIntent's extras. Cancelling and recreating makes the new repeat time take effect.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Nimbus.getInstance(), 0, newIntent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		Log.d(ReminderScheduler.class.getName(), "ReScheduling " + reminder.getUuid() + " at " +
			newDate.getTime());
		// setAlarmClock fires exactly, even in Doze, and shows up as the user's next alarm.
		alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
	}

	/**
	 * Schedules the next daily notification for the provided type.
	 * @param type The notification type for which to start the daily notification.
	 * @param minutesOfDay The minute of the day during which the notification should sound.
	 */
	public void scheduleDaily(NotificationType type, int minutesOfDay)
	{
		// Build the time for the next alarm. This is the start of the current day, with the
		// specified number of minutes added to it.
		Calendar alarmCalendar = Calendar.getInstance();
		DateUtils.toStartOfDay(alarmCalendar);
		alarmCalendar.add(Calendar.MINUTE, minutesOfDay);

		// Make sure that the date is in the future. If not, then add a day to it.
		if(alarmCalendar.getTimeInMillis() < System.currentTimeMillis())
		{
			// A value of exactly now is kept. Only times strictly in the past move forward.
			alarmCalendar.add(Calendar.DATE, 1);
		}
		long alarmTime = alarmCalendar.getTimeInMillis();

		// Create the intent that shows the pending reminders screen for this alarm.
		Intent error = new Intent(Nimbus.getInstance(), PendingRemindersActivity.class);
		error.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		error.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		PendingIntent errorIntent = PendingIntent.getActivity(Nimbus.getInstance(), 0, error,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime,
			errorIntent);

		// Build the ultimate intent that is meant to be conducted by the alarm, and is also
		// immutable.
		Intent intent = buildNotificationIntent(type, "daily", minutesOfDay);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Nimbus.getInstance(), type
			.ordinal(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule the alarm.
		AlarmManager alarmManager = (AlarmManager) Nimbus.getInstance().getSystemService(Context
			.ALARM_SERVICE);
		alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
		Log.d(ReminderScheduler.class.getName(), "Scheduling " + type.getAuthority() + " at " +
			alarmCalendar.getTime());
	}

	/**
	 * Creates and schedules a one-time notification for the provided type. The time is computed
	 * from the latest matching event and the provided offset. If the computed time is in the past,
	 * this method will not create an alarm.
	 * @param type The notification type for which to start the one-time alarm.
	 * @param timeToCheck the time in minutes we are adding to previous event
	 */
	public void scheduleOneTime(NotificationType type, int timeToCheck)
	{
		// Let the computeNotificationTime() method figure out the time for this notification
		// based on the notification type. Along the way, it will determine if the notification
		// would be in the future. If not, no alarm will be scheduled, and the method will not
		// continue. If a time is returned, it will be used to build a Date object that will be
		// associated with the type code intent and used as the alarm time.
		long trueOccurredTime = computeNotificationTime(type, timeToCheck);
		// -1 means there is no recorded event, or the computed time has already passed. In that
		// case any existing alarm is left as it is.
		if (trueOccurredTime != -1)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(trueOccurredTime);

			// Create the intent that shows the pending reminders screen for this alarm.
			Intent error = new Intent(Nimbus.getInstance(), PendingRemindersActivity.class);
			error.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			error.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			PendingIntent errorIntent = PendingIntent.getActivity(Nimbus.getInstance(), 0, error,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar
					.getTimeInMillis(), errorIntent);

			// Build the ultimate intent that is meant to be conducted by the alarm, and is also
			// immutable.
			Intent intent = buildNotificationIntent(type, "none", -1);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(Nimbus.getInstance(), type
					.ordinal(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent
					.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) Nimbus.getInstance().getSystemService(
					Context.ALARM_SERVICE);
			alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
		}
	}

	/**
	 * Creates and schedules the provided custom reminder.
	 * @param customReminder The custom reminder to schedule.
	 */
	public void scheduleCustomReminder(Reminder customReminder)
	{
		// Build the time for the next alarm. This is the start of the current day, with the
		// specified number of minutes added to it.
		Calendar customCalendar = Calendar.getInstance();
		// Starts from today's occurrence time so that the weekly and monthly searches carry the
		// right time of day. Their past-time checks then move it forward if needed.
		DateUtils.toStartOfDay(customCalendar);
		customCalendar.add(Calendar.MINUTE, customReminder.getMinutesOfDay());
		customCalendar.setTimeInMillis(getNextReminderTime(customReminder, customCalendar));

		// Build a calendar that is 24 hours from the starting time so that the occurrence after
		// the scheduled one can be computed.
		Calendar originalDate = (Calendar) customCalendar.clone();
		// Adds a day so that getNextReminderTime in rescheduleAlarm finds the occurrence after
		// this one, not the same one.
		originalDate.add(Calendar.DATE, 1);

		// Schedule the custom reminder.
		rescheduleAlarm(customReminder, originalDate, customCalendar);
	}

	/**
	 * Creates and schedules the provided custom reminder for the given time that was calculated by
	 * offset.
	 * @param customReminder The custom reminder to schedule.
	 * @param trueOccurredTime The full value in milliseconds representing the time for the reminder
	 * to occur.
	 */
	public void scheduleCustomReminderAt(Reminder customReminder, long trueOccurredTime)
	{
		// Build the time for the next alarm from the provided value.
		Calendar customCalendar = Calendar.getInstance();
		customCalendar.setTimeInMillis(trueOccurredTime);

		// Build a calendar that is 24 hours from the starting time so that the occurrence after
		// the scheduled one can be computed.
		Calendar originalDate = (Calendar) customCalendar.clone();
		originalDate.add(Calendar.DATE, 1);

		// Schedule the custom reminder.
		rescheduleAlarm(customReminder, originalDate, customCalendar);
	}

	/**
	 * Sends a sharing notification broadcast to the notification receiver.
	 * @param type The notification type fo the notification that was sent.
	 * @param permissionText The text to be attached to the intent as the text of the notification.
	 * @param sharingData The hash map containing the data to be passed with the notification.
	 */
	public void sendSharingNotification(NotificationType type, final SpannableStringBuilder permissionText, HashMap<String, Long> sharingData)
	{
		// Build the intent for the notification, and indicate that this is a sharing
		// notification.
		Intent intent = buildSharingIntent(type, permissionText.toString());
		intent.putExtra("sharingNotification", true);
		// Fixed ID 51, so each new sharing notification from this method replaces the previous one
		// in the status bar.
		intent.putExtra("notificationId", 51);
		intent.putExtra("sharing_data", sharingData);
		intent.putExtra("notificationText", permissionText);

		// Send the broadcast.
		Nimbus.getInstance().sendBroadcast(intent);
	}

	/**
	 * Sets up and sends the broadcast that will trigger the local notification receiver.
	 * @param type The notification type of the notification that was sent.
	 */
	public void sendNotification(NotificationType type)
	{
		Intent intent = buildNotificationIntent(type, "none", -1);
		Nimbus.getInstance().sendBroadcast(intent);
	}

	/**
	 * Sends a sharing notification broadcast with the provided text and notification ID to the
	 * notification receiver.
	 * @param type The notification type of the notification that was sent.
	 * @param permissionText The text to be attached to the intent as the text of the notification.
	 * @param notificationId The ID under which the notification is displayed.
	 */
	public void sendSharingTextNotification(NotificationType type, final CharSequence permissionText, int
		notificationId)
	{
		// Build the intent for the notification, and indicate that this is a sharing
		// notification.
		Intent intent = buildSharingIntent(type, permissionText.toString());
		intent.putExtra("sharingNotification", true);
		intent.putExtra("notificationId", notificationId);
		intent.putExtra("notificationText", permissionText);

		// Send the broadcast.
		Nimbus.getInstance().sendBroadcast(intent);
	}

	/*****************************************************************************************
	 * PRIVATE HELPER METHODS
	 ****************************************************************************************/

	/**
	 * Computes the time of a one-time notification from the latest matching event.
	 * @param type The notification type for which to compute the time.
	 * @param timeToCheck The offset to add to the latest event.
	 * @return Returns the time in milliseconds, or -1 if there is no event or the time has passed.
	 */
	private long computeNotificationTime(NotificationType type, int timeToCheck)
	{
		Calendar calendar = Calendar.getInstance();
		// The default unit is hours. The meal and glucose types override it to minutes,
		// NO_BG_READING converts days to hours, and NO_WEIGHT_RECORDED uses either months or 168
		// hours (one week).
		int field = Calendar.HOUR;
		long latestTime;
		switch (type)
		{
			case POSTHYPO:
				latestTime = GlucoseList.getLatestGlucoseHypo();
				field = Calendar.MINUTE;
				break;
			case AFTERMEAL:
				latestTime = GlucoseList.getLatestGlucosePreMeal();
				field = Calendar.MINUTE;
				break;
			case POSTHYPER:
				latestTime = GlucoseList.getLatestGlucoseHyper();
				field = Calendar.MINUTE;
				break;
			case NO_BG_READING:
				// The offset is given in days.
				latestTime = GlucoseList.getLatestGlucoseTimeStamp();
				// Example: an offset of 3 days becomes 72 hours.
				timeToCheck *= 24;
				break;
			case NO_WEIGHT_RECORDED:
				// A value of 1 means one month, otherwise one week.
				latestTime = WeightList.getLatestWeightTimeStamp();
				if (timeToCheck == 1)
				{
					field = Calendar.MONTH;
				}
				else
				{
					timeToCheck = 168;
				}
				break;
			// Other types leave latestTime at 0, which skips scheduling and returns -1. A real
			// timestamp of 0 is treated the same as "no event".
			default:
				timeToCheck = 0;
				field = 0;
				latestTime = 0L;
				break;
		}

		if (latestTime != 0L)
		{
			calendar.setTimeInMillis(latestTime);
			calendar.add(field, timeToCheck);
			if (calendar.getTimeInMillis() > System.currentTimeMillis())
			{
				long notificationTime = calendar.getTimeInMillis();
				Log.d(ReminderScheduler.class.getName(), "Scheduling " + type.getAuthority() + " at " +
					calendar.getTime());
				return notificationTime;
			}
			Log.d(ReminderScheduler.class.getName(), "SKIPPING " + type.getAuthority() + " at " +
				calendar.getTime());
		}

		return -1L;
	}

	/**
	 * Converts the Java Calendar "day of the week" values into weekly schedule index values. The
	 * only difference is that Sunday is 0 for Calendar and 6 for the weekly schedule.
	 */
	private int toCalendarDayIndex(int weekDay)
	{
		// Calendar has SUNDAY=1 and MONDAY=2, so Monday maps to 0 and Saturday (7) to 5.
		return weekDay == Calendar.SUNDAY ? 6 : weekDay - 2;
	}

	/**
	 * Counts the number of days until the next weekly schedule reminder.
	 * @param startDay The day of the week on which to start computing, with 0 being Monday and 6
	 * being Sunday.
	 * @param weeklySchedule The weekly schedule for the reminder. It is a 7-entry array where each
	 * value corresponds to whether or not the reminder goes off on that day, with the first entry
	 * corresponding to Monday.
	 * @return Returns the number of days that pass from the startDay before the next true value is
	 * seen in weeklySchedule, or the equivalent to weeklySchedule.length if All values are false.
	 */
	private int countDaysUntilEnabled(int startDay, boolean[] weeklySchedule)
	{
		// Count days until there is a true value in the schedule.
		int days = 0;
		// Checks each day once, wrapping around from startDay. If no day is enabled, the result
		// equals the length, which callers treat as "none".
		for (int i = 0; i < weeklySchedule.length; i++)
		{
			// If we're currently on a true-value day, stop counting. Otherwise, increase the number
			// of days.
			if (weeklySchedule[(i + startDay) % weeklySchedule.length])
			{
				break;
			}
			else
			{
				days++;
			}
		}

		return days;
	}

	/**
	 * Computes the time at which the provided custom reminder will next occur based on the weekly
	 * schedule.
	 * @param customReminder The reminder for which to compute the next alarm time.
	 * @param startTime A calendar object corresponding to the time on which the computation should
	 * be performed. Only the day and time of day are factored into the computed value. The hours,
	 * minutes, seconds, and milliseconds should correspond to the time at which the reminder
	 * occurs during the day specified in the day of the week field.
	 * @return Returns the next date and time on which the custom reminder should occur based on
	 * the weekly schedule, or null if there is no value in the weekly schedule that is true.
	 */
	private Calendar nextWeeklyTime(Reminder customReminder, Calendar startTime)
	{
		// Pull out the weekly schedule portion of the reminder schedule.
		int startDay = toCalendarDayIndex(startTime.get(Calendar.DAY_OF_WEEK));
		Calendar alarmDate = Calendar.getInstance();
		alarmDate.setTimeInMillis(startTime.getTimeInMillis());
		// Takes the first seven entries, Monday to Sunday. The last entry is the monthly flag and
		// must not count as a weekday.
		boolean[] weeklySchedule = Arrays.copyOfRange(customReminder.getActiveDays(), 0,
			customReminder.getActiveDays().length - 1);

		// Count days until the next enabled day.
		int days = countDaysUntilEnabled(startDay, weeklySchedule);

		// As long as an enabled day was found in the weekly schedule, create the appropriate
		// date/time based on the found number of days and the original time.
		if (days < weeklySchedule.length)
		{
			// Steps in calendar days, so the time of day stays the same across a DST change.
			alarmDate.add(Calendar.DATE, days);

			// Check to make sure that this newly found date/time is not currently in the past. If
			// it is, then move to the next enabled day after it.
			long currentTimeInMilliseconds = System.currentTimeMillis();
			if (currentTimeInMilliseconds >= alarmDate.getTimeInMillis())
			{
				// Starts searching from the next day, so the result is always strictly after now.
				// With a single enabled day this lands a week later.
				alarmDate.add(Calendar.DATE, 1);
				days = countDaysUntilEnabled(toCalendarDayIndex(alarmDate.get(Calendar.DAY_OF_WEEK)),
					weeklySchedule);
				alarmDate.add(Calendar.DATE, days);
			}
		}
		else
		{
			alarmDate = null;
		}

		return alarmDate;
	}

	/**
	 * Computes the time at which the provided custom reminder will next occur based on the monthly
	 * schedule.
	 * @param customReminder The reminder for which to compute the next alarm time.
	 * @param startTime A calendar object corresponding to the time from which to compute the next
	 * alarm time. The hours, minutes, seconds, and milliseconds should correspond to the time at
	 * which the reminder occurs.
	 * @return Returns the next date and time on which the custom reminder should occur based on
	 * the monthly schedule, or null if the monthly schedule is not enabled.
	 */
	private Calendar nextMonthlyTime(Reminder customReminder, Calendar startTime)
	{
		// If the monthly schedule is enabled for this reminder, count the number of days. Otherwise
		// return null.
		Calendar alarmDate = null;
		// Index 7 is the monthly flag. getFrequency() holds the day of the month.
		if (customReminder.getActiveDays()[7])
		{
			// Pull out the monthly schedule portion of the reminder schedule.
			// There is a chance that the interval is greater than or equal to the number of days in
			// the month. In that case, set the date to be the very last day of the month.
			int startMonthValue = startTime.get(Calendar.DAY_OF_MONTH);
			// Example: a frequency of 31 in February becomes 28 or 29, the last day of the month.
			int intervalDate = Math.min(customReminder.getFrequency(), startTime
				.getActualMaximum(Calendar.DAY_OF_MONTH));
			alarmDate = Calendar.getInstance();
			alarmDate.setTimeInMillis(startTime.getTimeInMillis());
			alarmDate.set(Calendar.DAY_OF_MONTH, intervalDate);

			//Check to make sure that this newly found date/time is not currently in the past.
			if (startMonthValue > intervalDate || System.currentTimeMillis() >= alarmDate
				.getTimeInMillis())
			{
				// If the interval day of the month is earlier than the current starting day, or has
				// already passed, the date must be set to the next month.
				alarmDate.add(Calendar.MONTH, 1);
				// There is a chance that the interval is greater than or equal to the number of days in
				// the month. In that case, set the date to be the very last day of the next month.
				intervalDate = Math.min(customReminder.getFrequency(), alarmDate
					.getActualMaximum(Calendar.DAY_OF_MONTH));
				alarmDate.set(Calendar.DAY_OF_MONTH, intervalDate);
			}
		}

		return alarmDate;
	}
}
