/*
 * Holds one reminder's settings and carries them through Parcels and clones. Its fields are an
 * immutable uuid identity, a label, a boolean flag array, a time as minutes of the day, and a
 * frequency. writeToParcel and the private Parcel constructor must read and write fields in the
 * same order, or values land in the wrong fields. clone copies the flag array so a clone can be
 * edited without changing the original.
 */
package com.solvobex.nimbus.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.UUID;

public class Reminder implements Parcelable, Cloneable {

    private final String uuid;

    private String label;
    private boolean[] activeDays;
    private int minutesOfDay;
    private int frequency;

    public Reminder(String uuid) {
        this.uuid = uuid;
        label = "";
        // Default time is 7 * 60 = 420 minutes after midnight, which is 07:00.
        minutesOfDay = 7 * 60;
        // Eight flags: the first seven start true and the last starts false.
        activeDays = new boolean[]{true, true, true, true, true, true, true, false};
        frequency = 1;
    }

    public Reminder() {
        // A fresh random UUID makes each reminder created here distinct.
        this(UUID.randomUUID().toString());
    }

    @Override
    public Reminder clone() throws CloneNotSupportedException {
        Reminder clonedReminder = (Reminder) super.clone();
        // super.clone shares the array reference, so the array is copied here. The label is a
        // String and can stay shared.
        clonedReminder.setActiveDays(Arrays.copyOf(activeDays, activeDays.length));
        return clonedReminder;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getLabel() {
        return label;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the live array, so changes made by callers alter this reminder directly.
     */
    public boolean[] getActiveDays() {
        return activeDays;
    }

    public int getMinutesOfDay() {
        return minutesOfDay;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setActiveDays(boolean[] activeDays) {
        // Stores the given array without copying; later changes to it by the caller show through.
        this.activeDays = activeDays;
    }

    public void setMinutesOfDay(int minutesOfDay) {
        this.minutesOfDay = minutesOfDay;
    }

    /**
     * Reads in the exact order writeToParcel writes: uuid, label, minutes, flags, frequency.
     */
    private Reminder(Parcel in) {
        uuid = in.readString();
        label = in.readString();
        minutesOfDay = in.readInt();
        activeDays = in.createBooleanArray();
        frequency = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid);
        out.writeString(label);
        out.writeInt(minutesOfDay);
        out.writeBooleanArray(activeDays);
        out.writeInt(frequency);
    }

    public static final Parcelable.Creator<Reminder> CREATOR
            = new Parcelable.Creator<Reminder>() {
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
