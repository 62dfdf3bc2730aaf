/*
 * Checks the notification that reports new shared data. setUp creates the notification channels
 * first, because the test expects the notification on the "sharing" channel. The test posts a
 * sharing notification, then unwraps its pending intents. Tapping the notification must open
 * HomeActivity with the sharing map, and dismissing it must reach SharingDataReceiver with the
 * same map.
 */
package com.solvobex.nimbus.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.sharing.SharingDataReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Before
    public void setUp() {
        // The channels are created before anything is posted, so the channel the notification
        // names already exists.
        ReminderScheduler.createNotificationChannels();
    }

    @Test
    public void sharingNotificationOpensHomeWithTheSharedData() {
        HashMap<String, Long> bookmarks = new HashMap<>();
        // One contact key mapped to a time in milliseconds; the map must come back unchanged in
        // both intents.
        bookmarks.put("contact-guid", 1772431200000L);

        ReminderScheduler.getInstance().sendSharingNotification(NotificationType.NEW_SHARED_GLUCOSE_READING,
                new SpannableStringBuilder("Ann has a new glucose reading"), bookmarks);
        // Idling lets work posted to the main thread run before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = ReminderClock.notifications().get(0);
        assertEquals("sharing", notification.getChannelId());
        assertEquals("Ann has a new glucose reading", ReminderClock.text(notification));
        // getSavedIntent gives the intent wrapped in the pending intent, without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bookmarks, open.getSerializableExtra("sharing_data"));
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(SharingDataReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals(bookmarks, dismiss.getSerializableExtra("sharing_data"));
    }
}
