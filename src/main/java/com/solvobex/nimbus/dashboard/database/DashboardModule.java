package com.solvobex.nimbus.dashboard.database;

import app.database.ModulesDatabaseHelper;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Database object representing generic Module objects.
 */
public class DashboardModule extends Module {

	/**
	 * Stored time period codes: each value is persisted in the timeperiod column and mapped to a
	 * day count by Module.getTimePeriodInDays, so existing numbers must not change.
	 */
	public static final int TIME_PERIOD_7_DAYS = 0;
	public static final int TIME_PERIOD_14_DAYS = 1;
	public static final int TIME_PERIOD_30_DAYS = 2;
	public static final int TIME_PERIOD_90_DAYS = 3;
	public static final int TIME_PERIOD_CUSTOM = 4;
	
	/**
	 * Stored module names come from string resources; these are the keys written to module_name
	 * and used by moduleTypeMap to map a row back to its Type.
	 */
	private static final String PERCENT_IN_TARGET_DATABASE_NAME = Nimbus.getResourceString(R.string.percent_in_target_database_name);
	private static final String RECENT_ENTRIES_DATABASE_NAME = Nimbus.getResourceString(R.string.recent_entries_database_name);
	private static final String GLUCOSE_AVERAGES_DATABASE_NAME = Nimbus.getResourceString(R.string.glucose_averages_database_name);
	private static final String EMPTY_DASHBOARD_DATABASE_NAME = Nimbus.getResourceString(R.string.empty_dashboard_database_name);
	
	/**
	 * Each type pairs a title resource for display with the resource-backed name stored in the
	 * database.
	 */
	public static enum Type {
		PERCENT_IN_TARGET(R.string.percent_in_target_module_title, PERCENT_IN_TARGET_DATABASE_NAME  ),
		GLUCOSE_AVERAGES(R.string.glucose_averages_module_title, GLUCOSE_AVERAGES_DATABASE_NAME ),
		RECENT_ENTRIES(R.string.recent_entries_title, RECENT_ENTRIES_DATABASE_NAME),
		/**
		 * EMPTY_DASHBOARD uses its database name resource as its display title as well.
		 */
		EMPTY_DASHBOARD(R.string.empty_dashboard_database_name, EMPTY_DASHBOARD_DATABASE_NAME);

		String mDatabaseName;
		int mNameStringRes;
		Type(int nameStringRes, String dbName) {
			mDatabaseName = dbName;
			mNameStringRes = nameStringRes;
		}
		
		public String getDisplayName() {
			return Nimbus.getResourceString(mNameStringRes);
		}
	}

	/**
	 * Keyed by stored database name; getType relies on this to map a row back to its Type.
	 */
	private static final Map<String, Type> moduleTypeMap = new HashMap<String, Type>();

	static {
		moduleTypeMap.put(PERCENT_IN_TARGET_DATABASE_NAME, Type.PERCENT_IN_TARGET);
		moduleTypeMap.put(GLUCOSE_AVERAGES_DATABASE_NAME, Type.GLUCOSE_AVERAGES);
		moduleTypeMap.put(RECENT_ENTRIES_DATABASE_NAME, Type.RECENT_ENTRIES);
		moduleTypeMap.put(EMPTY_DASHBOARD_DATABASE_NAME, Type.EMPTY_DASHBOARD);
	}

	
	/**
	 * Resolves a stored database name first, then falls back to a case-insensitive match against
	 * localized display names. Throws IllegalArgumentException for null or unmatched names; if
	 * several display names match, the last one in declaration order wins.
	 */
	public static Type getModuleTypeForName(String name) {
		Type type;
		if(moduleTypeMap.containsKey(name)) {
			type =moduleTypeMap.get(name);
		}
		else {
			type = null;
			if(name != null) {
				for(Type t : Type.values()) {
					if(name.equalsIgnoreCase(t.getDisplayName())) {
						type = t;
					}
				}
			}
			if(type == null) {
				throw new IllegalArgumentException(name + " is not a valid Dashboard Module Name");
			}
		}	

		return type;
	}


	public void setIncludeCarbs(boolean includeCarbs) {
		mIncludeCarbs = includeCarbs;
	}

	public void setIncludeGlucose(boolean includeGlucose) {
		mIncludeGlucose = includeGlucose;
	}

	public void setIncludeInsulin(boolean includeInsulin) {
		mIncludeInsulin = includeInsulin;
	}

	public void setIncludeWeight(boolean includeWeight) {
		mIncludeWeight = includeWeight;
	}

	// No-argument constructor used by the ORM
	DashboardModule() {}

	/** Creates a new Dashboard Module with valid arguments as follows
	 *
	 * @param user - String must not be null
	 * @param visible
	 * @param type - Dashboard Type must not be null
	 */
	public DashboardModule(String user, boolean visible, Type type) {
		// A null type throws here, before any field is set.
		super(user, visible, type.mDatabaseName);

		//When creating a dashboard module they should always have those fields on
		mIncludeGlucose = true;
		mIncludeInsulin = true;
		mIncludeCarbs = true;
		mIncludeWeight = true;
	}


	/**
	 * Creates a Dashboard Module with the passed in arguments
	 */
	protected DashboardModule(boolean includeGlucose, boolean includeInsulin, boolean includeCarbs,
			boolean includeWeight) {
		mIncludeGlucose = includeGlucose;
		mIncludeInsulin = includeInsulin;
		mIncludeCarbs = includeCarbs;
		mIncludeWeight = includeWeight;
	}

	/**
	 * Loads the default modules if no modules are defined yet
	 */
	public static void loadDefaultModules() {

		// Only create modules if none are defined yet
		DashboardModuleList list = DashboardModuleList.newInstance();
		// getAllModules returns null when its query fails, so this line would throw in that case.
		if(list.getAllModules().isEmpty()) {

			DashboardModule glucoseAverageModule = new DashboardModule(
					ProfileSettings.instance.getGuid(),
					true,
					Type.GLUCOSE_AVERAGES);
			glucoseAverageModule.setPosition(0);

			DashboardModule percentInTargetModule = new DashboardModule(
					ProfileSettings.instance.getGuid(),
					true,
					Type.PERCENT_IN_TARGET);
			percentInTargetModule.setPosition(1);

			DashboardModule recentEntriesModule = new DashboardModule(
					ProfileSettings.instance.getGuid(),
					true,
					Type.RECENT_ENTRIES);
			recentEntriesModule.setPosition(2);


			glucoseAverageModule.commitToDatabase();
			percentInTargetModule.commitToDatabase();
			recentEntriesModule.commitToDatabase();
		}

		// Indicate modules have been created, no more required
		AppPreferences.setBooleanPref("load_default_modules", false);
	}

	@Override
	public void commitToDatabase() {
		try {
			final Dao<DashboardModule, Integer> moduleDao = ModulesDatabaseHelper
					.getInstance().getDao(DashboardModule.class);
			// createOrUpdate inserts when ormId is still unset and updates the existing row
			// otherwise, so the same call serves both new and loaded modules.
			moduleDao.createOrUpdate(this);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete() {
		try {
			final Dao<DashboardModule, Integer> moduleDao = ModulesDatabaseHelper
					.getInstance().getDao(DashboardModule.class);
			moduleDao.delete(this);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Compares stored fields but not ormId or the include flags, so two rows with the same
	 * settings compare equal. Null yields false directly; any other object that is not a
	 * DashboardModule yields false via the caught ClassCastException. hashCode is not overridden
	 * alongside this.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o == null) {
			return false;
		}
		try {
			final DashboardModule other = (DashboardModule) o;
			boolean sameUser = ( (getUser() != null && other.getUser() != null && other.getUser().equals(getUser()))
					|| (getUser() == null && other.getUser() == null));

			result = this.isVisible() == other.isVisible()
					&& this.getPosition() == other.getPosition()
					&& this.getTimePeriod() == other.getTimePeriod()
					&& this.getType() == other.getType()
					&& this.getModuleName().equals(other.getModuleName())
					&& this.getCustomTimePeriod() == other.getCustomTimePeriod()
					&& sameUser;
		}
		catch (final ClassCastException e) {

		}
		return result;
	}

	public boolean showGlucose(){
		return mIncludeGlucose;
	}

	public boolean showInsulin(){
		return mIncludeInsulin;
	}

	public boolean showCarbs(){
		return mIncludeCarbs;
	}

	public boolean showWeight(){
		return mIncludeWeight;
	}
	
	public String getCustomTimePeriodDaysString() {
		// Uses the index as stored, with no range check; an out-of-range index throws
		// ArrayIndexOutOfBoundsException. With the default index 2 this gives 3, formatted with
		// the plural resource.
		final int days = mCustomDateRanges[getCustomTimePeriod()];
		int id;
		if (days == 1) {
			id = R.string.nday;
		} else {
			 id = R.string.ndays;
		}
		final String daysStr = Nimbus.getInstance().getResources().getString(id, days);
		return daysStr;
	}
	
	public String getModuleNameLocalized() {
		return getType().getDisplayName();
	}

	/**
	 * An unknown or null stored name falls back to PERCENT_IN_TARGET and never returns null.
	 */
	public Type getType() {
		Type type = moduleTypeMap.get(getModuleName());
		if(type == null) {
			type = Type.PERCENT_IN_TARGET;
		}
		return type;
	}
	
	/**Refresh this module from the database
	 * 
	 * @return Module with current data from the db
	 */
	public DashboardModule reload() {
    	DashboardModule result = null;
    	try {
			final Dao<DashboardModule, Integer> modulesDao = ModulesDatabaseHelper.getInstance().getDao(DashboardModule.class);
			// Returns null if the row no longer exists, for example after delete.
			result = modulesDao.queryForId(this.ormId);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
    	
    	return result;
    }
}
