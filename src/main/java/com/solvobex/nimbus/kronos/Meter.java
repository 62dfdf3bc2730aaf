package com.solvobex.nimbus.kronos;

import android.util.Log;

import app.database.NimbusDatabaseHelper;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Meter bond model class which is used both to store meter to user relationship (bond) and is a
 * main class used for syncing with user's blood glucose meters.
 */

public class Meter {

    private static final String COLHighestMeterReadingId = "highest_reading_id";
    private static final String COLFirmware = "meter_firmware";

    private static final String COLID = "_id";
    private static final String COLSerialNumber = "serial_number";
    private static final String COLProductName = "product_name";
    private static final String COLMacAddress = "ble_address";
    private static final String COLMeterSyncError = "meter_sync_error";
    private static final String COLMeterLastTimeSync = "meter_last_sync";
    private static final String COLSynchronize = "meter_sync";
    private static final int SEQUENCE_NUMBER_RESET = -1;

    private static final Object meterLock = new Object();

    // Serial Number for meter.
    @DatabaseField(columnName = COLSerialNumber, unique = true)
    private String mSerialNumber;

    // Product Name.
    @DatabaseField(columnName = COLProductName)
    private String mProductName;

    // Mac Address
    @DatabaseField(columnName = COLMacAddress)
    private String mMacAddress;

    // Whether the meter is in a sync error state.
    @DatabaseField(columnName = COLMeterSyncError)
    private boolean mMeterSyncError;

    // Whether the meter is enabled.
    @DatabaseField(columnName = COLSynchronize)
    private boolean mSynchronize;
    @DatabaseField(columnName = COLHighestMeterReadingId)
    private int mHighestMeterReadingId;

    @DatabaseField(columnName = COLMeterLastTimeSync)
    private long mMeterLastTimeSync;

    @DatabaseField(generatedId = true, columnName = COLID)
    private int mId;

    @DatabaseField(columnName = COLFirmware)
    private String mMeterFirmware;

    public enum MeterBrand {
        SOLVOBEX("Brightmeter"),
        MEIJER("Lakeside Market"),
        SANOFI("Northwell Pharma"),
        CVS("Corner Pharmacy"),
        AMAZON("Riverstore"),
        UNKNOWN("Unknown");

        public String displayName;
        MeterBrand(String name) {
            displayName = name;
        }
    }


    /**
     * This is used for meter's ble serial num to manufacture prefix mapping. This mapping is used to get the name of the
     * meter manufacturer.
     */
    public static Map<String, MeterBrand> sMeterBrandMappings = new HashMap<>();

    static {
        sMeterBrandMappings.put("DA", MeterBrand.SOLVOBEX);
        sMeterBrandMappings.put("DB", MeterBrand.SOLVOBEX);
        sMeterBrandMappings.put("DE", MeterBrand.SOLVOBEX);

        sMeterBrandMappings.put("DF", MeterBrand.SANOFI);
        sMeterBrandMappings.put("DG", MeterBrand.SANOFI);
        sMeterBrandMappings.put("DH", MeterBrand.SANOFI);
        sMeterBrandMappings.put("HA", MeterBrand.SANOFI);
        sMeterBrandMappings.put("HB", MeterBrand.SANOFI);

        sMeterBrandMappings.put("PP", MeterBrand.MEIJER);
        sMeterBrandMappings.put("PQ", MeterBrand.CVS);
        sMeterBrandMappings.put("PR", MeterBrand.AMAZON);
    }

    /**
     * No-argument constructor used by ORMLite to build rows read back from the database.
     */
    private Meter() { }

    /**
     * Constructor. Sets the data elements for a meter.
     *
     * @param serialNumber the serial number for the meter.
     * @param productName the product name
     * @param macAddress the macAddress address for the meter
     * @param meterSyncError whether the meter is in a sync error state
     * @param meterLastTimeSync time stamp of last meter sync
     * @param synchronize whether the meter is enabled
     */


    public Meter(String serialNumber,  String productName, String macAddress,
                 boolean meterSyncError, long meterLastTimeSync, boolean synchronize) {
        mSerialNumber = serialNumber;
        mProductName = productName;
        mMacAddress = macAddress;
        mMeterSyncError = meterSyncError;
        mMeterLastTimeSync = meterLastTimeSync;
        mSynchronize = synchronize;
        // Firmware starts as an empty string rather than null until setMeterFirmware is called.
        mMeterFirmware = "";
    }

    /**
     * Return all bonded meters.
     */
    public static List<Meter> getAllBondedMeters() {
        // All reads share one static lock, so lookups never overlap one another; the write methods
        // below do not take it.
        synchronized (meterLock) {
            try {
                return NimbusDatabaseHelper.getInstance().getDao(Meter.class).queryBuilder().orderBy(
                        COLID, true).where().eq(COLSynchronize, true).query();
            } catch (SQLException e) {
                Log.e("Nimbus", "Meter SQLException", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Return the latest sync time among the synchronized meters.
     */
    public static long getLatestMeterSync() {
        synchronized (meterLock) {
            try {
                // The sync flag is a boolean column, stored as 1 for true, so the query compares
                // with "1"; with no synchronized meters, max() gives SQL NULL.
                return NimbusDatabaseHelper.getInstance().getDao(Meter.class).queryRawValue(
                                "select max(" +
                                COLMeterLastTimeSync + ") from meter where " +
                                COLSynchronize + " = ?",
                                "1");
            } catch (SQLException e) {
                Log.e("Nimbus", "Meter SQLException", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Return a meter class specified by macAddress address.
     *
     * @param macAddress macAddress address
     * @return the meter with the macAddress address
     */
    public static Meter getMeterByMacAddress(String macAddress) {
        // Returns null when no row has this address; if several match, the first is returned.
        synchronized (meterLock) {

            try {
                Meter meter = NimbusDatabaseHelper.getInstance().getDao(Meter.class).queryBuilder()
                        .where().eq(COLMacAddress, macAddress).queryForFirst();

                return meter;
            } catch (SQLException e) {
                Log.e("Nimbus", "Meter SQLException", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Return a meter specified by serial number.
     *
     * @param serialNumber serial number
     * @return the meter with the serial number
     */
    public static Meter getMeterBySerialNumber(String serialNumber) {
        // Serial numbers are unique in the table, so at most one row can match; null when none
        // does.
        synchronized (meterLock) {
            try {

                Meter meter = NimbusDatabaseHelper.getInstance().getDao(Meter.class).queryBuilder()
                        .where().eq(COLSerialNumber, serialNumber).queryForFirst();

                return meter;
            } catch (SQLException e) {
                Log.e("Nimbus", "Meter SQLException", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Commit changes to the database.
     */
    public void commitToDatabase() {
        try {
            // Inserts when the generated id is new, otherwise updates the existing row by id.
            NimbusDatabaseHelper.getInstance().getDao(Meter.class).createOrUpdate(this);
        } catch (SQLException e) {
            Log.e("Nimbus", "Meter SQLException", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Call the SQL delete method for this meter.
     */
    public void delete() {
        try {
            NimbusDatabaseHelper.getInstance().getDao(Meter.class).delete(this);
        } catch (SQLException e) {
            Log.e("Nimbus", "Meter SQLException", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Delete Meter by Serial number
     * @param serialNumber serial number of the meter to delete
     */
    public void deleteBySerialNumber(String serialNumber) {
            try {
                DeleteBuilder<Meter, ?> builder = NimbusDatabaseHelper.getInstance().getDao(Meter.class)
                        .deleteBuilder();
                builder.where().eq(COLSerialNumber, serialNumber);
                builder.delete();
                Log.d(Meter.class.getSimpleName(), "Deleted " + serialNumber);
            } catch (SQLException e) {
                Log.e("Nimbus", "Meter SQLException deleting " + serialNumber, e);
            }

    }

    /**
     * Fetch the highest meter reading Id stored in the local database.
     */
    public int fetchHighestMeterReadingId() {
        synchronized (meterLock) {
            try {

                Meter meter = NimbusDatabaseHelper.getInstance().getDao(Meter.class).queryBuilder()
                        .where().eq(COLSerialNumber, mSerialNumber).queryForFirst();

                if(meter != null)
                    return meter.getHighestMeterReadingId();
                else return 0;

            } catch (SQLException e) {
                Log.e("Nimbus", "Meter SQLException", e);
                throw new RuntimeException(e);
            }
        }
    }

    public int getHighestMeterReadingId() {
        return mHighestMeterReadingId;
    }

    public int getId() {
        return mId;
    }

    /**
     * Return the macAddress address for the meter.
     *
     * @return macAddress address
     */
    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Returns the meter brand based on the serial number prefix.
     */
    public MeterBrand getMeterBrand() {
        // Throws if the serial number is null or shorter than two characters, since substring(0,
        // 2) needs at least two.
        MeterBrand brand = sMeterBrandMappings.get(mSerialNumber.substring(0, 2));
        return brand == null ? MeterBrand.UNKNOWN : brand;
    }

    /**
     * Return the meter firmware for the meter.
     *
     * @return the meter firmware
     */
    public String getMeterFirmware() {
        return mMeterFirmware;
    }

    /**
     * Return the time of the last synchronization.
     *
     */

    public long getMeterLastTimeSync() {
        return mMeterLastTimeSync;
    }


    /**
     * Return the product name.
     *
     * @return the product name
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * Return the meter serial number.
     *
     * @return serial number for the meter
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Return whether the meter is in an error state.
     *
     * @return true if in an error state
     */
    public boolean isMeterSyncError() {
        return mMeterSyncError;
    }

    public void setHighestMeterReadingId(int highestMeterReadingId) {
        // -1 is the only value allowed to lower the stored id; it resets the counter so the next
        // sync starts over.
        if(highestMeterReadingId == SEQUENCE_NUMBER_RESET){
            mHighestMeterReadingId = highestMeterReadingId;
        } else if(mHighestMeterReadingId < highestMeterReadingId)
            mHighestMeterReadingId = highestMeterReadingId;
    }

    /**
     * Set macAddress address for the meter.
     */

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    /**
     * Set meter's firmware version.
     *
     * @param firmware firmware version name
     */
    public void setMeterFirmware(String firmware) {
        mMeterFirmware = firmware;
    }

    /**
     * Set meter's last sync time
     *
     */
    public void setMeterLastTimeSync(long meterLastTimeSync) {
        mMeterLastTimeSync = meterLastTimeSync;
    }


    /**
     * Set whether the meter is in an error state.
     *
     * @param meterError true for an error state
     */
    public void setMeterSyncError(boolean meterError) {
        mMeterSyncError = meterError;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    /**
     * Sets the serial number for a meter.
     *
     * @param serialNumber serial number
     */
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * Set whether the meter is enabled.
     *
     * @param synchronize true if enabled
     */
    public void setSynchronize(boolean synchronize) {
        mSynchronize = synchronize;
    }

    /**
     * Writes every column by _id, so a meter that was never committed (mId still 0) matches no row
     * and the result is 0 rows updated.
     */
    public int updateMeter() {
        try {

            UpdateBuilder<Meter, ?> ub = NimbusDatabaseHelper.getInstance().getDao(Meter.class).updateBuilder();
            ub.where().eq(COLID, mId);
            ub.updateColumnValue(COLProductName, mProductName);
            ub.updateColumnValue(COLSerialNumber, mSerialNumber);
            ub.updateColumnValue(COLHighestMeterReadingId, mHighestMeterReadingId);
            ub.updateColumnValue(COLMacAddress, mMacAddress);
            ub.updateColumnValue(COLMeterSyncError, mMeterSyncError);
            ub.updateColumnValue(COLMeterLastTimeSync, mMeterLastTimeSync);
            ub.updateColumnValue(COLSynchronize, mSynchronize);
            ub.updateColumnValue(COLFirmware, mMeterFirmware);
            return ub.update();
        } catch (SQLException e) {
            Log.e("Nimbus", "Meter SQLException for " + mSerialNumber, e);
            // Drop the stored rows for this serial number, then retry the update once.
            deleteBySerialNumber(mSerialNumber);
            // If the delete removed this meter's own row, the retry matches no row and returns 0
            // instead of throwing.
            try {
                UpdateBuilder<Meter, ?> ub = NimbusDatabaseHelper.getInstance().getDao(Meter.class).updateBuilder();
                ub.where().eq(COLID, mId);
                ub.updateColumnValue(COLProductName, mProductName);
                ub.updateColumnValue(COLSerialNumber, mSerialNumber);
                ub.updateColumnValue(COLHighestMeterReadingId, mHighestMeterReadingId);
                ub.updateColumnValue(COLMacAddress, mMacAddress);
                ub.updateColumnValue(COLMeterSyncError, mMeterSyncError);
                ub.updateColumnValue(COLMeterLastTimeSync, mMeterLastTimeSync);
                ub.updateColumnValue(COLSynchronize, mSynchronize);
                ub.updateColumnValue(COLFirmware, mMeterFirmware);
                return ub.update();
            } catch (SQLException ex) {
                Log.e("Nimbus", "2nd Meter SQLException for " + mSerialNumber, ex);
                throw new RuntimeException("2nd Meter SQLException for " + mSerialNumber, ex);
            }
        }
    }


}
