/*
 * Keeps one lazily created ORMLite helper for the dashboard-module database, built on the
 * application object from Nimbus.getInstance(). The database name and schema version come from
 * string resources, and the table mapping comes from a raw ORMLite config file. The first open
 * creates the DashboardModule table. Any later version change drops the Module table and rebuilds
 * through onCreate, so stored rows are discarded.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.shared.Nimbus;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Modules / Widget database layer. Stores the dashboard modules locally.
 */
public class ModulesDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Shared singleton instance of the helper.
     */
    private static ModulesDatabaseHelper instance;

    /**
     * Returns the shared helper, creating it on first use.
     */
    public static synchronized ModulesDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new ModulesDatabaseHelper(Nimbus.getInstance());
        }
        return instance;
    }

    /**
     * Closes and clears the shared helper if it is open.
     */
    public static void releaseInstance() {
        // An instance that is already closed is left in the slot, so getInstance keeps returning
        // that closed helper.
        if (instance != null && instance.isOpen()) {
            instance.close();
            instance = null;
        }
    }

    public ModulesDatabaseHelper(Context context) {
        // Integer.valueOf throws NumberFormatException if the version resource is not a whole
        // number.
        super(context, context.getString(R.string.modules_database_name), null, Integer.valueOf(context.getString(R.string.modules_database_version)),
                R.raw.ormlite_modules_config);
    }

    public void deleteDatabase(Context context) {
        context.deleteDatabase(context.getString(R.string.modules_database_name));
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DashboardModule.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Points the shared slot at whichever helper created the database, including one built
        // with the public constructor.
        instance = this;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // Drop the module table and recreate the schema
        try {
            TableUtils.dropTable(connectionSource, com.solvobex.nimbus.dashboard.database.Module.class, true);
            // Rebuilding goes through onCreate, so after an upgrade the shared slot also points at
            // this helper.
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
