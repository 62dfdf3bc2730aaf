/*
 * Shows the time of the system's next scheduled alarm clock under a notification header, with an
 * app-branded custom action bar. onCreate looks up AlarmManager.getNextAlarmClock, formats its
 * trigger time as 12-hour text, and tints the time and icon blue. The activity finishes and
 * removes its task as soon as it stops, so it never lingers in the background.
 */
package com.solvobex.nimbus.notifications;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusPermissionActivity;
import com.solvobex.nimbus.shared.Nimbus;

import java.util.Calendar;

public class PendingRemindersActivity extends NimbusPermissionActivity {
    /**
     * Builds h:mm AM/PM in the default time zone. Calendar.HOUR runs 0 to 11, so 0 is shown as 12.
     * Example: 13:05 gives HOUR 1 and MINUTE 5, which prints "1:05 PM". Example: 00:30 prints
     * "12:30 AM".
     */
    private String formatTime(long millisecondsSinceEpoch) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisecondsSinceEpoch);
        StringBuilder sb = new StringBuilder();

        if (calendar.get(Calendar.HOUR) == 0) {
            sb.append("12");
        } else {
            sb.append(calendar.get(Calendar.HOUR));
        }

        sb.append(":");

        // Pads single-digit minutes so 7 minutes prints as "07".
        if (calendar.get(Calendar.MINUTE) < 10) {
            sb.append("0");
        }

        sb.append(calendar.get(Calendar.MINUTE));

        // AM or PM comes from HOUR_OF_DAY, because HOUR alone cannot tell 1 AM from 1 PM.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 11) {
            sb.append(" PM");
        } else {
            sb.append(" AM");
        }

        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_reminders);

        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.actionbar_logo_title);

            // The title view lives inside the custom view just set, and it is reachable from the
            // activity's hierarchy only after setCustomView.
            TextView title = (TextView) findViewById(R.id.text_actionbar_title);
            title.setText(getResources().getString(R.string.notification_header));
        }

        AlarmManager alarmManager = (AlarmManager) Nimbus.getInstance().getSystemService(Context.ALARM_SERVICE);
        // getNextAlarmClock returns null when no alarm clock is set; then no time is shown.
        AlarmManager.AlarmClockInfo nextAlarm = alarmManager.getNextAlarmClock();

        String timeAsString = nextAlarm != null ? formatTime(nextAlarm.getTriggerTime()) : "";

        TextView reminderTime = (TextView) findViewById(R.id.txtReminderTime);
        reminderTime.setText(timeAsString);
        reminderTime.setTextColor(getResources().getColor(R.color.action_bar_blue));
        ImageView alarmIcon = (ImageView) findViewById(R.id.icon_alarm_clock);
        alarmIcon.setColorFilter(getResources().getColor(R.color.action_bar_blue));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing and removing the task on every stop means leaving the screen discards it;
        // reopening it recreates the activity and re-reads the next alarm.
        finishAndRemoveTask();
    }
}
