/*
 * Turns the callbacks a meter client reports during one sync into stored glucose records, meter
 * updates and app broadcasts. KronosSyncManager builds one instance per sync, passes it to every
 * client request, and calls setClient and setDateFormatUpdateSent before the callbacks that depend
 * on them arrive. Each new reading is checked against the database by serial number and sequence,
 * reclassified by its sensor status bits, shifted by the meter's UTC offset, meal-tagged and
 * saved, and then a non-full app sync is started. Battery, time and glucose errors are kept as the
 * latest alert, which onSyncComplete broadcasts with the serial number and the settings error
 * flag.
 */
package com.solvobex.nimbus.kronos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.card.models.DatumList;

import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.ambtsdk.lib.callbacks.SolvoBexTimeListener;
import com.solvobex.ambtsdk.lib.callbacks.BatteryStatusListener;
import com.solvobex.ambtsdk.lib.callbacks.DeviceInformationListener;
import com.solvobex.ambtsdk.lib.callbacks.GlucoseMeasurementListener;
import com.solvobex.ambtsdk.lib.callbacks.SettingsListener;
import com.solvobex.ambtsdk.lib.callbacks.SyncListener;
import com.solvobex.ambtsdk.lib.model.SolvoBexTime;
import com.solvobex.ambtsdk.lib.model.DeviceInformation;
import com.solvobex.ambtsdk.lib.model.GlucoseContextMealTag;
import com.solvobex.ambtsdk.lib.model.GlucoseReading;
import com.solvobex.ambtsdk.lib.model.RecordListener;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.GmtOffsets;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements all six listener interfaces so that a single instance can be handed to each request
 * in a sync and collect every result in one place.
 */
public class KronosSyncHandler implements GlucoseMeasurementListener, BatteryStatusListener, SolvoBexTimeListener,
        SettingsListener, DeviceInformationListener, SyncListener {

    private static final String KRONOS_SOURCE = "Kronos";

    public static final String KEY_SERIAL_NUMBER = "serial_number";

    /* Bit #5 of the Sensor Anunciator field signifies Sensor Result High */
    private static final int SENSOR_ANUNCIATOR_BIT_5 = 5;
    /* Bit #6 of the Sensor Anunciator field signifies Sensor Result Low */
    private static final int SENSOR_ANUNCIATOR_BIT_6 = 6;

    /**
     * Equals 1440, the number of minutes in a day; a reading whose offset magnitude is larger
     * keeps the device's default time zone instead of a looked-up one.
     */
    private static final int TWENTY_FOUR_TIME_ZONES = 24 * 60;

    /**
     * Value of the reading's upper nibble that marks a control-solution test; such readings are
     * saved but are not meal-tagged or broadcast as new readings.
     */
    private static final byte CONTROL_SOLUTION_TYPE = 10;

    /**
     * Echoed in the completion broadcast as EXTRA_BONDING_SYNC.
     */
    private boolean mIsBondingSync;
    private SolvoBexDevice mClient;
    /**
     * May be replaced by the manufacturer string the device reports, after which all later lookups
     * and the completion broadcast use the new value.
     */
    private String mSerialNumber;
    /**
     * Set by onSettingsError, cleared only when the time-format write completes, and sent as the
     * error flag by onSyncComplete.
     */
    private boolean isError = false;
    private String mFirmwareRevision = "";
    /**
     * True from the date-format write until its completion callback, so onSettingsUpdateComplete
     * can tell which of the two settings writes has just finished.
     */
    private final AtomicBoolean mDateFormatUpdateSent = new AtomicBoolean(false);
    /**
     * Holds only the most recent alert; a later error callback replaces an earlier one.
     */
    private final AtomicReference<MeterSyncAlert> mMeterSyncAlert = new AtomicReference<>();
    /**
     * Stamped on every glucose record saved after it is written; it stays 0 if no battery level
     * has arrived yet.
     */
    private volatile int mCurrentBatteryReading;

    public KronosSyncHandler(String serialNumber, boolean isBondingSync) {
        mIsBondingSync = isBondingSync;
        mSerialNumber = serialNumber;
        mMeterSyncAlert.set(null);
    }

    /**
     * Returns the meal period for the given time, or NO_TAG when a non-deleted glucose record on
     * that same day already carries that period, so each period is auto-tagged at most once per
     * day. The calendar passed in is moved to the start and then the end of its day, which is why
     * the caller passes a copy.
     */
    private MealPeriod determineMealTag(Calendar selectedDateTime) {
        // Read before the calendar is moved, because toStartOfDay and toEndOfDay change it in
        // place.
        MealPeriod currentMealPeriod = MealPeriod.getMealByTime(selectedDateTime.getTimeInMillis(), null);

        GlucoseList datumList = GlucoseList.newInstance();
        DateUtils.toStartOfDay(selectedDateTime);
        Date startOfDay = selectedDateTime.getTime();
        DateUtils.toEndOfDay(selectedDateTime);
        Date endOfDay = selectedDateTime.getTime();
        DatumList currentDayDatums = datumList.getNonDeletedGlucoseInDateRange(startOfDay, endOfDay);
        boolean hasMealTag = false;
        if (currentDayDatums != null && !currentDayDatums.getEntries().isEmpty()) {
            for (Object aCurrentDayDatum : currentDayDatums.getEntries()) {
                Glucose glucose = (Glucose) aCurrentDayDatum;
                if (glucose.getMealTag().equals(currentMealPeriod)) {
                    hasMealTag = true;
                    break;
                }
            }
        }

        return hasMealTag ? MealPeriod.NO_TAG : currentMealPeriod;
    }

    /**
     * Classifies the meter by the first two characters of its serial number; the result is used
     * only to treat a pre-breakfast auto-tag as fasting when the reading has no context.
     */
    private boolean isV1Meter() {
        return !mSerialNumber.startsWith("HA") && !mSerialNumber.startsWith("HB");
    }

    /**
     * Called only for readings that are neither control nor error readings.
     */
    private void sendGlucoseAdded(Glucose datum) {
        Intent localIntent = new Intent(KronosSyncManager.ACTION_NEW_METER_READING);
        localIntent.putExtra("card_datum", datum);
        localIntent.putExtra("com.solvobex.nimbus.AnimateData", true);
        localIntent.putExtra("card_type", 1);
        Nimbus.getInstance().sendBroadcast(localIntent);
    }

    /**
     * On error it also marks the stored meter as having a sync error and records an analytics
     * event before the broadcast; args carry the serial number and any alert.
     */
    private void sendSyncCompleteMessage(boolean error, Bundle args) {
        Intent intent = new Intent(KronosSyncManager.ACTION_KRONOS_SYNC_COMPLETE);
        intent.putExtra(KronosSyncManager.EXTRA_BONDING_SYNC, mIsBondingSync);
        intent.putExtra(KronosSyncManager.EXTRA_SYNC_ERROR, error);
        if (error) {
            Meter meter = Meter.getMeterBySerialNumber(mSerialNumber);
            meter.setMeterSyncError(true);
            meter.updateMeter();
            Analytics.trackEvent("Syncing Failure");
        }
        if (args != null) {
            intent.putExtras(args);
        }

        Nimbus.getInstance().sendBroadcast(intent);
    }

    /**
     * Records the current time as the last sync and clears the meter's sync error flag, then
     * persists the meter.
     */
    private void updateMeter(Meter meter) {
        meter.setMeterLastTimeSync(Calendar.getInstance().getTimeInMillis());
        meter.setMeterSyncError(false);
        meter.updateMeter();
    }

    public void onSolvoBexTime(SolvoBexTime time) {
        NimbusLog.logInfo("Received Kronos SolvoBex Time");
    }

    /**
     * Time read failures are reported only as the stored alert, not as the sync error flag.
     */
    public void onSolvoBexTimeError(int error) {
        NimbusLog.logInfo("Kronos SolvoBex Time Error: " + error);
        MeterSyncAlert meterSync = MeterSyncAlert.TIME_UPDATE_ERROR;
        meterSync.setErrorCode(error);
        mMeterSyncAlert.set(meterSync);
    }

    @Override
    public void onSolvoBexTimeUpdated() {
        NimbusLog.logInfo("Received Successful Kronos Time Update message.");
    }

    @Override
    public void onSolvoBexTimeUpdatedError(int error) {
        NimbusLog.logInfo("Kronos Time Update Error: " + error);
    }

    @Override
    public void onBatteryStatusAvailable(int level) {
        NimbusLog.logInfo("Received Battery Status: " + level);
        mCurrentBatteryReading = level;
    }

    /**
     * Same alert pattern as the time error: the code is attached to the alert and reported at sync
     * completion.
     */
    @Override
    public void onBatteryStatusError(int error) {
        Log.e("Nimbus", "Received Battery Status Error: " + error);
        MeterSyncAlert meterSync = MeterSyncAlert.BATTERY_READING_ERROR;
        meterSync.setErrorCode(error);
        mMeterSyncAlert.set(meterSync);
    }

    /**
     * The model string is kept as the firmware revision used in analytics. If the reported
     * manufacturer differs, ignoring case, from the stored serial, both the meter and this handler
     * switch to it, so later callbacks find the meter under the new value. With no stored meter,
     * only the firmware field changes.
     */
    @Override
    public void onDeviceInformationAvailable(DeviceInformation info) {
        mFirmwareRevision = info.getModel();
        NimbusLog.logInfo("Looking up serial number: " + mSerialNumber);
        Meter meter = Meter.getMeterBySerialNumber(mSerialNumber);
        if (meter != null) {
            meter.setMeterFirmware(mFirmwareRevision);
            if (info.getManufacturer() != null
                    && !info.getManufacturer().equalsIgnoreCase(meter.getSerialNumber())) {
                mSerialNumber = info.getManufacturer();
                meter.setSerialNumber(mSerialNumber);
            }

            meter.updateMeter();
        }
    }

    @Override
    public void onDeviceInformationError(int error) {
        NimbusLog.logInfo("Kronos onDeviceInformationError: " + error);
    }

    /**
     * Only the first error code reaches the alert; an empty list is only logged, and the last-sync
     * time is still refreshed when errors exist.
     */
    @Override
    public void onGlucoseMeasurementErrors(List<Integer> errors) {
        NimbusLog.logInfo("Received Kronos Glucose Measurements list size: " + errors.size());
        if ( errors.size() > 0 ) {
            Meter meter = Meter.getMeterBySerialNumber(mSerialNumber);
            meter.setMeterLastTimeSync(Calendar.getInstance().getTimeInMillis());
            meter.updateMeter();
            MeterSyncAlert meterSync = MeterSyncAlert.GLUCOSE_READING_ERROR;
            meterSync.setErrorCode(errors.get(0));
            mMeterSyncAlert.set(meterSync);
        }
    }

    /**
     * Walks the list from its last element to its first, so readings are saved, broadcast and
     * reported in reverse delivery order. A missing meter stops everything; otherwise the meter is
     * updated at the end even for an empty batch.
     */
    @Override
    public void onGlucoseMeasurementsAvailable(ArrayList<GlucoseReading> glucoseData) {
        long totalDownloaded = 0;
        long matchedThisTime;

        NimbusLog.logInfo("Received Kronos Glucose Measurements for " + mSerialNumber);

        Calendar calendar = Calendar.getInstance();

        Meter meter = Meter.getMeterBySerialNumber(mSerialNumber);
        if (meter == null){
            Log.e("Nimbus", "Meter is NULL");
            return;
        }

        if (glucoseData.isEmpty()) {
            NimbusLog.logInfo("Glucose Measurements empty");
        } else {
            // Starting the iterator at size places it after the last element, so hasPrevious and
            // previous step backwards.
            ListIterator<GlucoseReading> iterator = glucoseData.listIterator(glucoseData.size());
            while (iterator.hasPrevious()) {
                GlucoseReading gr = iterator.previous();
                MealPeriod mealTag = MealPeriod.NO_TAG;
                NimbusLog.logInfo("glucose sequence number: " + gr.getSequence());
                NimbusLog.logInfo("glucose concentration: " + gr.getGlucoseValue());
                NimbusLog.logInfo("glucose measurement site: " + gr.getLowerNibble());
                NimbusLog.logInfo("glucose measurement type: " + gr.getUpperNibble());
                NimbusLog.logInfo("glucose timestamp: " + gr.getTimestamp());
                NimbusLog.logInfo("glucose time offset: " + gr.getTimeOffset());
                NimbusLog.logInfo("glucose sensor status annunciation: " + String.format("%02x", gr.getExtraValue()));

                // Two-digit lowercase hex of the sensor status, stored with the reading and sent
                // to analytics; for example a status of 32, with only bit 5 set, becomes "20".
                String extraValue = String.format("%02x", gr.getExtraValue());
                String sequence = String.valueOf(gr.getSequence());

                //First let's make sure the meter reading doesn't exist in the database
                if (!Glucose.doesMeterReadingExist(mSerialNumber, sequence)) {
                    float glucoseExtraValue;
                    boolean error = false;
                    /* Check if the SENSOR_RESULT_HIGH bit is set and if so, override it with 650 value */
                    if(isSet(gr.getExtraValue(), SENSOR_ANUNCIATOR_BIT_5)) {
                        glucoseExtraValue = 650f;
                    } else if(isSet(gr.getExtraValue(), SENSOR_ANUNCIATOR_BIT_6)) {
                        /* Check if the SENSOR_RESULT_LOW bit is set and if so, override it with 10 value */
                        glucoseExtraValue = 10f;
                    }else {
                        glucoseExtraValue = gr.getGlucoseValue();
                        //Error reading if the extra value is anything other than 0
                        if (gr.getExtraValue() > 0) {
                            error = true;
                            Analytics.trackErrorDatum("Error Datum", extraValue, mFirmwareRevision, mSerialNumber.substring(0, 2));
                        }
                    }

                    boolean controlReading = false;

                    if (gr.getUpperNibble() == CONTROL_SOLUTION_TYPE) {
                        controlReading = true;
                    }

                    // One calendar is reused for the whole batch; setTime resets it for each
                    // reading before the offset shift.
                    calendar.setTime(gr.getTimestamp());

                    //Setup time zone so we don't use local timezone
                    Pair<Integer, String> nearestOffset = GmtOffsets.findNearestOffset(gr.getTimeOffset());
                    // The pair's first value is applied in minutes; for example a delta of 60
                    // moves the timestamp one hour earlier.
                    int delta = nearestOffset.first;
                    NimbusLog.logInfo("delta: " + delta);
                    if (delta != 0) {
                        NimbusLog.logInfo("timestamp before: " + calendar.getTimeInMillis());
                        calendar.add(Calendar.MINUTE, -delta);
                        NimbusLog.logInfo("timestamp after: " + calendar.getTimeInMillis());
                    }

                    // When the offset is out of range, the device default zone is kept, but the
                    // timestamp has still been shifted by delta.
                    TimeZone timeZone = calendar.getTimeZone();

                    // For example an offset of 1500 exceeds 1440, so the default zone stays and a
                    // Bad UTC Offset event is recorded.
                    if (Math.abs(gr.getTimeOffset()) <= TWENTY_FOUR_TIME_ZONES) {
                        timeZone = TimeZone.getTimeZone(nearestOffset.second);
                    } else {
                        NimbusLog.logInfo("Time Offset is more than a day: " + gr.getTimeOffset());
                        Analytics.trackEvent("Bad UTC Offset");
                    }

                    NimbusLog.logInfo("Glucose timezone: " + timeZone.getDisplayName());

                    //If it isn't a control reading or an error, tag it with a meal period
                    if (!controlReading && !error) {
                        // A separate calendar is needed because determineMealTag moves the one it
                        // receives to the end of the day, which would corrupt the stored
                        // timestamp.
                        Calendar mealTagCal = Calendar.getInstance();
                        mealTagCal.setTimeInMillis(calendar.getTimeInMillis());

                        //Grab the proper mealPeriod based on the time
                        mealTag = determineMealTag(mealTagCal);
                    }

                    // Check if a certain context exists with the reading so we can determine fasting
                    boolean isFasting = false;
                    // The meter's own context decides fasting when present; without it, only a
                    // pre-breakfast auto-tag from a meter that isVV1Meter accepts counts as
                    // fasting.
                    if (gr.getContext() != null) {
                        NimbusLog.logInfo("glucose meal tag (for fasting): " + gr.getContext().getMealTag());
                        isFasting = gr.getContext().getMealTag().equals(GlucoseContextMealTag.MEAL_TAG_FASTING);
                    } else if (mealTag.equals(MealPeriod.PRE_BREAKFAST) && isV1Meter()) {
                        isFasting = true;
                    }

                    NimbusLog.logInfo("glucose is fasting: " + isFasting);
                    // The value is rounded to an int, the control flag is stored as the string
                    // "true" or "false", and the note field is empty.
                    Glucose glucose = new Glucose(Math.round(glucoseExtraValue), calendar.getTimeInMillis(), timeZone.getID(), mealTag, "",
                            mSerialNumber, sequence, controlReading ? "true" : "false", mCurrentBatteryReading, error, extraValue, isFasting);
                    glucose.saveNewAndWaitSyncChanges();

                    //Minutes between the reading and now, capped at one week
                    long timeTaken = (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 60000L;
                    if (timeTaken > 10080L)
                        timeTaken = 10080L;

                    // Counts only readings that were new; the meter object's highest reading id is
                    // set for each one and persisted by updateMeter after the loop.
                    totalDownloaded++;
                    meter.setHighestMeterReadingId(gr.getSequence());

                    //Notify listeners of the new reading
                    if (!controlReading && !error) {
                        sendGlucoseAdded(glucose);
                    }

                    //Reading type reported to analytics
                    String datumType;
                    if (controlReading) {
                        datumType = "Control";
                    } else if (error) {
                        datumType = "Error";
                    } else {
                        datumType = "Glucose";
                    }

                    Log.d("DBG", "Analytics EVENT_DATUM_DOWNLOAD " + timeTaken);
                    Analytics.trackDatumDownload("Datum Download", datumType, KRONOS_SOURCE,
                            mFirmwareRevision, mSerialNumber.substring(0, 2), String.valueOf(timeTaken));
                }
            }

            // Runs after any non-empty batch, even when every reading was already stored.
            Bundle syncArgs = new Bundle();
            syncArgs.putBoolean("FULL_SYNC", false);
            SyncManager.getInstance().startSync(syncArgs);

            matchedThisTime = totalDownloaded;
            // The count reported is the number of new readings saved in this batch.
            Analytics.trackDownload("Download", KRONOS_SOURCE, String.valueOf( matchedThisTime), mSerialNumber.substring(0, 2));
        }


        updateMeter(meter);
    }

    @Override
    public void onGlucoseMeasurementsCountAvailable(int size) {
        NimbusLog.logInfo("Received Kronos Glucose Measurements Count: " + size);
    }

    @Override
    public void onSettingsError(int error) {
        NimbusLog.logInfo("Kronos onSettingsError: " + error);
        isError = true;
    }

    @Override
    public void onSettingsRead(int which, byte id) {
        NimbusLog.logInfo("Kronos onSettingsRead: " + which + ", byte: " + id);
    }

    @Override
    public void onSettingsReadComplete(RecordListener records) {
        NimbusLog.logInfo("Kronos onSettingsReadComplete");
    }

    /**
     * Chains the two settings writes: the first completion, flagged by setDateFormatUpdateSent,
     * sends the time-format write with this handler, and the second clears isError. getAndSet
     * makes the time-format write go out once; mClient must have been set first.
     */
    @Override
    public void onSettingsUpdateComplete() {
        if (mDateFormatUpdateSent.getAndSet(false)) {
            NimbusLog.logInfo("Kronos onSettingsUpdateComplete: Date");
            NimbusLog.logInfo("Requesting Time Format Update");
            mClient.writeSettings(1, DateUtils.is24HourFormat(), this);
        } else {
            NimbusLog.logInfo("Kronos onSettingsUpdateComplete: Time");
            isError = false;
        }
    }

    @Override
    public void onSyncComplete() {
        NimbusLog.logInfo("Sync Complete!");
        // Sends the serial number as it stands now, which may have been replaced from the device
        // information.
        Bundle args = new Bundle();
        args.putString(KEY_SERIAL_NUMBER, mSerialNumber);
        if ( mMeterSyncAlert.get() != null ) {
            args.putSerializable("key_meter_error", mMeterSyncAlert.get());
        }
        sendSyncCompleteMessage(isError, args);
    }

    public void setClient(SolvoBexDevice client) {
        mClient = client;
    }

    public void setDateFormatUpdateSent(boolean isSent) {
        mDateFormatUpdateSent.set(isSent);
    }
    /**
     * Tests one bit by shifting it to the lowest place; for example data 0x20 with position 5
     * gives 1.
     */
    private boolean isSet(short data, int position) {
        return ((data >> position) & 1) == 1;
    }
}
