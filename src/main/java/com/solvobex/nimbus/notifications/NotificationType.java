/*
 * Enumerates notification kinds, each pairing a string resource for its authority key with a
 * string resource for its message text. Strings are resolved through Nimbus.getResourceString on
 * every call rather than stored, so lookups depend on the app's resources being available.
 * fromString maps an authority back to its constant, which NotificationReceiver uses when
 * rescheduling daily reminders.
 */
package com.solvobex.nimbus.notifications;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;

public enum NotificationType {

    LOW_BATTERY_WARNING(R.string.low_battery_reminder, R.string.low_battery_message),
    SIGNIFICANT_TIME_CHANGE(R.string.significant_time_change_reminder, R.string.sig_time_change_message),
    DAILY_FASTING(R.string.daily_fasting, R.string.daily_fasting_message),
    THREEPERDAY_1(R.string.three_times_per_day_1, R.string.three_per_day_1_message),
    THREEPERDAY_2(R.string.three_times_per_day_2, R.string.three_per_day_2_message),
    THREEPERDAY_3(R.string.three_times_per_day_3, R.string.three_per_day_3_message),
    SEVENPERDAY_1(R.string.seven_times_per_day_1, R.string.seven_per_day_1_message),
    SEVENPERDAY_2(R.string.seven_times_per_day_2, R.string.seven_per_day_2_message),
    SEVENPERDAY_3(R.string.seven_times_per_day_3, R.string.seven_per_day_3_message),
    SEVENPERDAY_4(R.string.seven_times_per_day_4, R.string.seven_per_day_4_message),
    SEVENPERDAY_5(R.string.seven_times_per_day_5, R.string.seven_per_day_5_message),
    SEVENPERDAY_6(R.string.seven_times_per_day_6, R.string.seven_per_day_6_message),
    SEVENPERDAY_7(R.string.seven_times_per_day_7, R.string.seven_per_day_7_message),
    POSTHYPO(R.string.post_hypo_reminder, R.string.post_hypo_message),
    AFTERMEAL(R.string.after_meal_reminder, R.string.post_premeal_message),
    POSTHYPER(R.string.post_hyper_reminder, R.string.post_hyper_message),
    NO_BG_READING(R.string.no_bg_reminder, R.string.no_bg_reading_message),
    NO_WEIGHT_RECORDED(R.string.no_weight_reminder, R.string.no_weight_recorded_message),
    SHARING_INVITE_ACCEPTED(R.string.sharing_invite_accepted_notif, R.string.accepted_invite),
    NEW_SHARING_INVITE(R.string.sharing_invite_notif, R.string.new_sharing_invitation),
    NEW_SHARED_GLUCOSE_READING(R.string.sharing_new_glucose_notif, R.string.sharing_notification_new_glucose_reading),
    SHARING_STOPPED(R.string.sharing_stopped_notif, R.string.stopped_sharing),
    WATCHING_STOPPED(R.string.watching_stopped_notif, R.string.stopped_watching),
    CUSTOM(R.string.custom_reminder, R.string.empty_string);

    final static String STATUS = "Status";

    /**
     * Resource id whose string is the authority key that fromString matches against.
     */
    final int mNotificationAuthResource;
    /**
     * Resource id of the message text returned by getMessage.
     */
    final int mStringResource;

    NotificationType(int notificationAuthResource, int stringResource) {
        mNotificationAuthResource = notificationAuthResource;
        mStringResource = stringResource;
    }

    /**
     * Compares the value case-insensitively against every constant's resolved authority. The loop
     * does not stop at a match, so if two authorities matched, the later constant would win. A
     * null value or no match throws IllegalArgumentException instead of returning null.
     */
    public static NotificationType fromString(String value) {
        NotificationType type = null;
        if (value != null) {
            for (NotificationType checkType : values()) {
                if (value.equalsIgnoreCase(checkType.getAuthority())) {
                    type = checkType;
                }
            }
        }

        if (type == null) {
            throw new IllegalArgumentException(value + " is not a valid NotificationType");
        }

        return type;
    }

    public String getAuthority() {
        return Nimbus.getResourceString(mNotificationAuthResource);
    }

    /**
     * Example: an authority "foo" gives "fooStatus".
     */
    public String getAuthorityStatus() {
        return getAuthority() + STATUS;
    }

    public String getMessage() {
        return Nimbus.getResourceString(mStringResource);
    }

}
