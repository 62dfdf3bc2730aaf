package com.solvobex.nimbus.home.settings.reminders;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvobex.nimbus.notifications.ReminderManager;

/**
 * Registered by HomeActivity for changes of the exact-alarm permission. Once the permission is
 * granted, every enabled reminder is scheduled again.
 */
public class ExactAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Reschedules only for the permission-change action and only while exact alarms are
        // allowed. A revoked permission or any other broadcast does nothing.
        if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent.getAction())
                && alarmManager.canScheduleExactAlarms()) {
            ReminderManager.getInstance().startOrCancelAll(true);
        }
    }
}
