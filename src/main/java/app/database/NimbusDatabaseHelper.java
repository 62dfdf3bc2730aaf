/*
 * Owns the health-data SQLite database through one lazily created ORMLite helper and migrates
 * older schemas one version step at a time. On a new install, onCreate builds all nine tables. On
 * an older database, onUpgrade chains the version steps, and the version-5 step adds
 * days_since_ref columns and then fills them on a background task. A static Observable status
 * object tells registered observers when that background fill starts and ends, and isUpgrading
 * lets callers poll the same flag. A stored version outside 1 to 5 is handled by dropping and
 * recreating every table.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.connectedpartners.ConnectedPartner;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sharing.ShareBinding;
import com.solvobex.nimbus.sharing.SharingEvent;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Nimbus ORM database layer. This object is used to create and manage the health data tables,
 * during application upgrades this object migrates the necessary tables in the SQLite database
 * and updates the SQL syntax.
 */
public class NimbusDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Fills the days_since_ref columns off the calling thread. onPostExecute, which AsyncTask runs
     * on the main thread, then clears the upgrading flag and empties the task slot so
     * upgradeFromV5 can start a new task later.
     */
    private static class DaysSinceRefTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            refreshDaysSinceRef();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Observers receive false here, after all five tables have been refreshed.
            upgradeState.setUpgrading(false);
            upgradeTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * {@code Observable} flag that tells observers whether a background data migration is running.
     */
    public static class UpgradeStatus extends Observable {

        /**
         * The constructor is private and the only UpgradeStatus is the one created in the static
         * field below, so this single flag backs isUpgrading and every observer.
         */
        private static AtomicBoolean upgrading = new AtomicBoolean(false);

        private UpgradeStatus() { }

        public boolean isUpgrading() {
            return upgrading.get();
        }

        public void setUpgrading(boolean update) {

            // Observers will get notified of a status change through this interface
            upgrading.set(update);
            // Observable.notifyObservers does nothing unless the changed flag is set, so this call
            // must come first. Observers then receive the new value as a Boolean argument, on the
            // thread that called setUpgrading.
            setChanged();
            notifyObservers(update);

        }
    }

    /**
     * Shared singleton instance of the helper.
     */
    private static NimbusDatabaseHelper instance;

    // Tracks whether a database migration is in progress
    private static UpgradeStatus upgradeState = new UpgradeStatus();

    // Maintain a shared and static executable instance of the migration task
    private static DaysSinceRefTask upgradeTask;

    /**
     * Returns the shared helper, creating it on first use.
     */
    public static synchronized NimbusDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new NimbusDatabaseHelper(Nimbus.getInstance());
        }
        return instance;
    }

    /**
     * Returns whether a database migration is currently being performed.
     */
    public static boolean isUpgrading() { return upgradeState.isUpgrading(); }

    /**
     * Closes and clears the shared helper if it is open.
     */
    public static void releaseInstance() {
        // As in the module helper, a non-null but already closed instance is not cleared here.
        if (instance != null && instance.isOpen()) {
            instance.close();
            instance = null;
        }
    }

    // Recomputes and stores the days-since-reference value of each datum
    private static void updateDaysSinceRef(List<? extends Datum> data) {
        // Update the denormalized database column
        for (Datum obj : data) {
            // The object's own value is computed first and then written to its row. An empty list
            // leaves the table untouched.
            obj.setDaysSinceRefDate();
            obj.updateDaysSinceRefColumn();
        }
    }

    public NimbusDatabaseHelper(Context context) {
        // The version is parsed from a string resource, and when it is higher than the stored
        // version it drives onUpgrade. R.raw.ormlite_config supplies ORMLite's table
        // configuration.
        super(context, context.getString(R.string.database_name), null, Integer.valueOf(context.getString(R.string.database_version)),
            R.raw.ormlite_config);
    }

    private void upgradeFromV1(ConnectionSource connectionSource) {
        try {
            Log.d("Nimbus", "Upgrading database V1 TO V2");
            // As in the other steps, an SQL failure here aborts the upgrade.
            Dao glucoseDao = getInstance().getDao(Glucose.class);
            // Add database schema definitions
            glucoseDao.executeRaw("ALTER TABLE `glucose` ADD COLUMN meter_battery_level INTEGER DEFAULT 0;");
            // This VARCHAR column has no default, so existing rows hold NULL, while the two
            // numeric columns start at 0.
            glucoseDao.executeRaw("ALTER TABLE `glucose` ADD COLUMN meter_reading_error VARCHAR;");
            glucoseDao.executeRaw("ALTER TABLE `glucose` ADD COLUMN error_flag SMALLINT DEFAULT 0;");
            // Adds the meter table, which a version-1 database lacks.
            TableUtils.createTable(connectionSource, Meter.class);
        } catch (SQLException e) {
            Log.e("Nimbus", "Error updating", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeFromV2(ConnectionSource connectionSource) {
        Log.d("Nimbus", "Upgrading From Version 2");
        try {
            // Creates the three sharing tables in one block; an SQLException on any of them aborts
            // the upgrade.
            TableUtils.createTable(connectionSource, SharedGlucose.class);
            TableUtils.createTable(connectionSource, ShareBinding.class);
            TableUtils.createTable(connectionSource, SharingEvent.class);

        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeFromV3() {
        try {
            Log.d("Nimbus", "Upgrading database V3 TO V4");
            // executeRaw runs any statement on the shared connection, so this Insulin DAO also
            // alters the carbs, glucose, sharedglucose and meter tables below.
            Dao glucoseDao = getInstance().getDao(Insulin.class);

            // Update data for new structure
            glucoseDao.executeRaw("UPDATE `insulin` SET insulinType = UPPER(insulinType);");
            // Upper-casing runs first so that the capitalised patterns in the later REPLACE calls
            // match. For example, 'pre-breakfast' becomes 'PRE-BREAKFAST' and then
            // 'PRE_BREAKFAST', '(no tag)' becomes 'NO_TAG', and 'night' becomes 'EARLY_NIGHT'.
            glucoseDao.executeRaw("UPDATE `insulin` SET meal_tag = REPLACE(UPPER(meal_tag),'-','_');");
            glucoseDao.executeRaw("UPDATE `insulin` SET meal_tag = REPLACE(meal_tag,'(NO TAG)', 'NO_TAG');");
            glucoseDao.executeRaw("UPDATE `insulin` SET meal_tag = REPLACE(meal_tag,'NIGHT', 'EARLY_NIGHT');");
            // Carbs tags are only upper-cased; none of the insulin renames are applied to them.
            glucoseDao.executeRaw("UPDATE `carbs` SET meal_tag = UPPER(meal_tag);");

            // Add database schema definitions
            glucoseDao.executeRaw("ALTER TABLE `insulin` ADD COLUMN fasting SMALLINT DEFAULT 0;");
            glucoseDao.executeRaw("ALTER TABLE `glucose` ADD COLUMN fasting SMALLINT DEFAULT 0;");
            glucoseDao.executeRaw("ALTER TABLE `sharedglucose` ADD COLUMN fasting SMALLINT DEFAULT 0;");
            glucoseDao.executeRaw("ALTER TABLE `meter` ADD COLUMN meter_firmware VARCHAR;");
        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeFromV4(ConnectionSource connectionSource) {
        Log.d("Nimbus", "Upgrading From Version 4");
        try {
            // Adds the connected-partner table introduced at version 5.
            TableUtils.createTable(connectionSource, ConnectedPartner.class);
        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }
    }

    private void upgradeFromV5() {
        Log.d("Nimbus", "Upgrading From Version 5");
        // The flag is set before the columns exist, so observers see true for the whole schema
        // change and the background fill, until DaysSinceRefTask finishes.
        upgradeState.setUpgrading(true);

        try {
            Dao glucoseDao = getInstance().getDao(Glucose.class);

            // Add database schema definitions
            glucoseDao.executeRaw("ALTER TABLE `insulin` ADD COLUMN days_since_ref SMALLINT DEFAULT 0;");
            glucoseDao.executeRaw("ALTER TABLE `glucose` ADD COLUMN days_since_ref SMALLINT DEFAULT 0;");
            glucoseDao.executeRaw("ALTER TABLE `carbs` ADD COLUMN days_since_ref SMALLINT DEFAULT 0;");
            glucoseDao.executeRaw("ALTER TABLE `weight` ADD COLUMN days_since_ref SMALLINT DEFAULT 0;");
            // Every existing row starts at 0 until the background task below rewrites it.
            glucoseDao.executeRaw("ALTER TABLE `sharedglucose` ADD COLUMN days_since_ref SMALLINT DEFAULT 0;");
        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }

        // Fill the new columns in the background
        if(upgradeTask == null) {
            upgradeTask = new DaysSinceRefTask();
            // execute returns at once, so onUpgrade, and the database open that triggered it,
            // complete before the columns are filled.
            upgradeTask.execute();
        }
    }

    /**
     * Fills the days-since-reference columns of all tables; runs from {@link DaysSinceRefTask}.
     */
    private static void refreshDaysSinceRef() {
        // Tables are refreshed in the order glucose, insulin, carbs, weight, shared glucose. An
        // SQLException in one table is rethrown and stops the tables after it.
        try {
            Dao glucoseDao = getInstance().getDao(Glucose.class);

            // Update all model object data
            List<Glucose> glucoseList = glucoseDao.query(glucoseDao.queryBuilder().prepare());
            updateDaysSinceRef(glucoseList);
        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }

        // Update all model object data
        try {
            Dao insulinDao = getInstance().getDao(Insulin.class);
            List<Insulin> insulinList = insulinDao.query(insulinDao.queryBuilder().prepare());
            updateDaysSinceRef(insulinList);
        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }

        // Update all model object data
        try {
            Dao carbsDao = getInstance().getDao(Carbs.class);

            List<Carbs> carbsList = carbsDao.query(carbsDao.queryBuilder().prepare());
            updateDaysSinceRef(carbsList);

        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }

        // Update all model object data
        try {
            Dao weightDao = getInstance().getDao(Weight.class);

            List<Weight> weightList = weightDao.query(weightDao.queryBuilder().prepare());
            updateDaysSinceRef(weightList);

        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }

        // Update shared glucose table
        try {
            Dao sharedGlucoseDao = getInstance().getDao(SharedGlucose.class);

            List<SharedGlucose> sharedGlucoseList = sharedGlucoseDao.query(sharedGlucoseDao.queryBuilder().prepare());
            updateDaysSinceRef(sharedGlucoseList);

        } catch (SQLException e) {
            Log.e("Nimbus", "Error during database update", e);
            throw new RuntimeException(e);
        }

    }

    public void deleteDatabase(Context context) {
        // Removes the database file by name but neither closes this helper nor clears the shared
        // instance.
        context.deleteDatabase(context.getString(R.string.database_name));
    }

    public void removeObserver(Observer observer) {
        // Observers are held by the static status object, so adding or removing them through any
        // helper changes the same list.
        upgradeState.deleteObserver(observer);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Builds all nine tables directly from the model classes, so a new install skips every
            // version step in onUpgrade.
            TableUtils.createTable(connectionSource, Glucose.class);
            TableUtils.createTable(connectionSource, Insulin.class);
            TableUtils.createTable(connectionSource, Carbs.class);
            TableUtils.createTable(connectionSource, Weight.class);
            TableUtils.createTable(connectionSource, Meter.class);
            TableUtils.createTable(connectionSource, SharedGlucose.class);
            TableUtils.createTable(connectionSource, ShareBinding.class);
            TableUtils.createTable(connectionSource, SharingEvent.class);
            TableUtils.createTable(connectionSource, ConnectedPartner.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Makes the helper that created the database the shared instance.
        instance = this;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each case runs its step and falls through to the next, so a database several versions
        // behind receives every later step in order.
        switch (oldVersion) {
            // For example, oldVersion 3 runs upgradeFromV3, upgradeFromV4 and upgradeFromV5, while
            // oldVersion 5 runs only upgradeFromV5. newVersion is never consulted.
            case 1:
                upgradeFromV1(connectionSource);
                // fall through
            case 2:
                upgradeFromV2(connectionSource);
                // fall through
            case 3:
                upgradeFromV3();
                // fall through
            case 4:
                upgradeFromV4(connectionSource);
                // fall through
            case 5:
                upgradeFromV5();
                // Without this break, execution would continue into default and drop every table
                // just migrated.
                break;

            // Any other version: drop every table and recreate the schema
            default: {
                // Any other oldVersion, such as 0 or 6, loses all stored data. With the true flag,
                // ORMLite ignores drop errors such as a missing table, and onCreate then rebuilds
                // the full schema.
                try {
                    TableUtils.dropTable(connectionSource, Glucose.class, true);
                    TableUtils.dropTable(connectionSource, Insulin.class, true);
                    TableUtils.dropTable(connectionSource, Carbs.class, true);
                    TableUtils.dropTable(connectionSource, Weight.class, true);
                    TableUtils.dropTable(connectionSource, Meter.class, true);
                    TableUtils.dropTable(connectionSource, SharedGlucose.class, true);
                    TableUtils.dropTable(connectionSource, ShareBinding.class, true);
                    TableUtils.dropTable(connectionSource, SharingEvent.class, true);
                    TableUtils.dropTable(connectionSource, ConnectedPartner.class, true);

                    onCreate(sqLiteDatabase, connectionSource);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Observers added here are told of each later setUpgrading call, which passes the new flag as
     * a Boolean argument.
     */
    public void addObserver(Observer observer) { upgradeState.addObserver(observer); }

}
