/*
 * Handles broadcasts that either post a sharing notification or fire a scheduled reminder.
 * onReceive branches on the "sharingNotification" boolean extra. The sharing path reads its text,
 * id and sharing data from extras and posts on the "sharing" channel with a dismiss broadcast. The
 * reminder path reads message and id from the data URI's query, and the reminder key from its
 * authority. It posts on the "reminders" channel and then reschedules when a repeat time is
 * present. All system calls use the Nimbus singleton as context instead of the receiver's context.
 */
package com.solvobex.nimbus.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sharing.SharingDataReceiver;

import java.io.Serializable;

public class NotificationReceiver extends BroadcastReceiver {

    private void showReminderNotification(String msg, int notificationId) {
        NotificationCompat.BigTextStyle notifBuilder = new NotificationCompat.BigTextStyle();
        notifBuilder.bigText(msg);

        Intent resultIntent = new Intent(Nimbus.getInstance(), HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code is the notification id and FLAG_ONE_SHOT: the tap intent works once, and
        // each reminder has its own request code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                Nimbus.getInstance(),
                notificationId,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        // Vibration pattern alternates off and on durations: wait 0, buzz 500 ms, wait 0, buzz 500
        // ms, giving about a second of vibration.
        long[] vibrateArray = new long[]{0, 500, 0, 500};

        NotificationCompat.Builder notifTypeBuilder = new NotificationCompat.Builder(Nimbus.getInstance(), "reminders");
        notifTypeBuilder.setSmallIcon(R.drawable.nimbus_logo);
        notifTypeBuilder.setColor(Nimbus.getInstance().getResources().getColor(R.color.action_bar_blue));
        notifTypeBuilder.setContentTitle(Nimbus.getInstance().getString(R.string.notification_header));
        notifTypeBuilder.setStyle(notifBuilder);
        notifTypeBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        notifTypeBuilder.setAutoCancel(true);
        notifTypeBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notifTypeBuilder.setContentIntent(resultPendingIntent);
        notifTypeBuilder.setContentText(msg);

        AudioManager audioManager = (AudioManager) Nimbus.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Only normal ringer mode gets the default sound; silent and vibrate modes both fall
        // through to the vibration pattern.
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            notifTypeBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        else  {
            notifTypeBuilder.setVibrate(vibrateArray);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Nimbus.getInstance());
        notificationManager.notify(notificationId, notifTypeBuilder.build());
    }

    private PendingIntent createSharingPendingIntent(Serializable sharingData) {
        Intent share = new Intent(Nimbus.getInstance(), SharingDataReceiver.class);
        share.putExtra("sharing_data", sharingData);
        // Request code 50 is fixed and FLAG_UPDATE_CURRENT is set, so every call returns the same
        // PendingIntent with its extras replaced. A dismiss therefore delivers whichever sharing
        // data was set most recently.
        return PendingIntent.getBroadcast(Nimbus.getInstance().getApplicationContext(), 50, share, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void scheduleReminder(String authority, String repeatType, long repeatTime) {
        // For custom reminders the authority is used as the lookup key in ReminderManager; if no
        // reminder has that key, nothing is rescheduled.
        if ("customReminder".equals(repeatType)) {
            Reminder reminder = ReminderManager.getInstance().getReminder(authority);
            if (reminder != null) {
                ReminderScheduler.getInstance().scheduleCustomReminderAt(reminder, repeatTime);
            }
        } else {
            // fromString throws IllegalArgumentException for an authority that matches no
            // NotificationType.
            NotificationType reminderType = NotificationType.fromString(authority);
            // Daily scheduling receives repeatTime narrowed to int, while the custom path above
            // receives the full long.
            ReminderScheduler.getInstance().scheduleDaily(reminderType, (int) repeatTime);
        }
    }

    private void showSharingNotification(CharSequence message, int notificationId, Serializable sharingData) {
        NotificationCompat.BigTextStyle notifBuilder = new NotificationCompat.BigTextStyle();
        notifBuilder.bigText(message);

        Intent resultIntent = new Intent(Nimbus.getInstance(), HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sharing data rides on the tap intent so HomeActivity receives it when the notification
        // is opened.
        resultIntent.putExtra("sharing_data", sharingData);
        // Request code is the notification id, so distinct ids give distinct tap intents.
        // FLAG_UPDATE_CURRENT lets a repost with the same id replace the stored sharing data.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                Nimbus.getInstance(),
                notificationId,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        long[] vibrateArray = new long[]{0, 500, 0, 500};

        NotificationCompat.Builder notifTypeBuilder = new NotificationCompat.Builder(Nimbus.getInstance(), "sharing");
        notifTypeBuilder.setSmallIcon(R.drawable.nimbus_logo);
        notifTypeBuilder.setColor(Nimbus.getInstance().getResources().getColor(R.color.action_bar_blue));
        // Unlike reminders, sharing notifications always vibrate regardless of ringer mode.
        notifTypeBuilder.setVibrate(vibrateArray);
        notifTypeBuilder.setContentTitle(Nimbus.getInstance().getString(R.string.notification_header));
        notifTypeBuilder.setStyle(notifBuilder);
        notifTypeBuilder.setAutoCancel(true);
        notifTypeBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notifTypeBuilder.setContentIntent(resultPendingIntent);
        notifTypeBuilder.setContentText(message);
        notifTypeBuilder.setDeleteIntent(createSharingPendingIntent(sharingData));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Nimbus.getInstance());
        notificationManager.notify(notificationId, notifTypeBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getBooleanExtra("sharingNotification", false))
        {
            CharSequence notificationText = intent.getCharSequenceExtra("notificationText");
            // A missing id falls back to 42, so sharing notifications without an id replace each
            // other.
            int notificationId = intent.getIntExtra("notificationId", 42);
            Serializable sharingData = intent.getSerializableExtra("sharing_data");
            showSharingNotification(notificationText, notificationId, sharingData);
        } else {
            // Reminder broadcasts carry their payload in the data URI, so getData must be non-null
            // here.
            String msg = intent.getData().getQueryParameter("msg");
            String notificationId = intent.getData().getQueryParameter("notificationId");
            String authority = intent.getData().getAuthority();
            long repeatTime = intent.getLongExtra("notificationRepeatTime", -1);
            String repeatType = intent.getStringExtra("notificationRepeat");

            // notificationId must be a decimal integer in the URI query; otherwise parseInt throws
            // before anything is shown.
            showReminderNotification(msg, Integer.parseInt(notificationId));

            // -1 is the default used when the repeat extra is absent and marks a one-time
            // reminder; any other value triggers rescheduling.
            if (-1 != repeatTime) {
                scheduleReminder(authority, repeatType, repeatTime);
            }
        }
    }
}
