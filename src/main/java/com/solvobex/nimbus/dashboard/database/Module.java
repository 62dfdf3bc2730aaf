/*
 * Holds the fields and column names that ORMLite maps for a stored dashboard module, together with
 * their defaults and the conversion from a time period code to a number of days. Subclasses supply
 * commitToDatabase and delete, and DashboardModule passes its type's database name in as the
 * module name. The time period is a code matching DashboardModule's constants 0 to 4, and code 4
 * means the day count comes from mCustomDateRanges at index mCustomTimePeriod.
 */
package com.solvobex.nimbus.dashboard.database;

import com.solvobex.nimbus.util.NimbusLog;
import com.j256.ormlite.field.DatabaseField;

public abstract class Module {
	public static final String COLID = "_id";
	public static final String COLUser = "user";
	public static final String COLIsVisible = "deleted";
	public static final String COLModuleName = "module_name";
	public static final String COLPosition = "position";
	public static final String COLSection = "section";

	public static final String COLIncludeGlucose = "include_glucose";
	public static final String COLIncludeInsulin = "include_insulin";
	public static final String COLIncludeCarbs = "include_carbs";
	public static final String COLIncludeWeight = "include_weight";

	public static final String COLTimePeriod = "timeperiod";
	public static final String COLCustomTimePeriod = "custom_timeperiod";
	
	
	/**
	 * Day counts for the custom period, indexed by mCustomTimePeriod; its 51 entries make the
	 * valid indexes 0 to 50.
	 */
	public static final int[] mCustomDateRanges = {1,2,3,4,5,6,7,8,9,10,15,20,25,30,35,40,45,50,55,60,70,80,90,100,110,120,130,140, 150,160,170,180,190,200,210,220,230,240,250,260,270,280,290,300,310,320,330,340,350,360,365};
	/**
	 * Index 2 selects 3 days. It is read at construction, so changing it affects only modules
	 * built afterwards.
	 */
	public static int DEFAULT_CUSTOM_TIME_RANGE_INDEX = 2;	

	//Fields in which the user wants to include in the dashboard
	@DatabaseField(columnName = COLIncludeCarbs)
	public boolean mIncludeCarbs;

	@DatabaseField(columnName = COLIncludeGlucose)
	public boolean mIncludeGlucose;

	@DatabaseField(columnName = COLIncludeInsulin)
	public boolean mIncludeInsulin;

	@DatabaseField(columnName = COLIncludeWeight)
	public boolean mIncludeWeight;

	/**
	 * Assigned by the database on first insert; reload uses it as the lookup key.
	 */
	@DatabaseField(columnName = COLID, generatedId = true)
	int ormId;	

	@DatabaseField(columnName = COLUser)
	public String mUser;

	@DatabaseField(columnName = COLIsVisible)
	public boolean mIsVisible;

	@DatabaseField(columnName = COLTimePeriod)
	public int mTimePeriod;
	
	@DatabaseField(columnName = COLCustomTimePeriod)
	public int mCustomTimePeriod;

	@DatabaseField(columnName = COLModuleName)
	public String mModuleName;	

	@DatabaseField(columnName = COLPosition)
	public int mPosition;

	@DatabaseField(columnName = COLSection)
	public int mSection;



	/**
	 * Used on the ORM loading path, where values read from the row replace these defaults.
	 */
	protected Module() {
		super();
		mUser = "";
		mIsVisible =  false;
		mTimePeriod = 0;
		mCustomTimePeriod = DEFAULT_CUSTOM_TIME_RANGE_INDEX;
		mModuleName = null;
		mPosition = 0;
		mSection = 0;
	}

	protected Module(String user, boolean visible, String name) {
		super();
		mUser = user;
		mIsVisible =  visible;
		mTimePeriod = 0;
		mCustomTimePeriod = DEFAULT_CUSTOM_TIME_RANGE_INDEX;
		mModuleName = name;
		mPosition = 0;
		mSection = 0;
	}


	public int getCustomTimePeriod() {
		return mCustomTimePeriod;
	}

	public String getModuleName() {
		return mModuleName;
	}

	public int getPosition() {
		return mPosition;
	}

	public int getSection() {
		return mSection;
	}

	public int getTimePeriod() {
		return mTimePeriod;
	}
	
	public int getTimePeriodInDays() {
		int timeRange;
		switch(getTimePeriod()) {
			case DashboardModule.TIME_PERIOD_7_DAYS:
				timeRange = 7;
				break;
			case DashboardModule.TIME_PERIOD_14_DAYS:
				timeRange = 14;
				break;
			case DashboardModule.TIME_PERIOD_30_DAYS:
				timeRange = 30;
				break;
			case DashboardModule.TIME_PERIOD_90_DAYS:
				timeRange = 90;
				break;
			case DashboardModule.TIME_PERIOD_CUSTOM:
				// Example: code 4 with the default index 2 gives mCustomDateRanges[2], which is 3
				// days.
				timeRange = mCustomDateRanges[mCustomTimePeriod];
				break;
				
			default:
				// Any code outside 0 to 4 falls back to 7 days, the same as code 0.
				timeRange = 7;
				break;
		}
		
		return timeRange;
	}

	public String getUser() {
		return mUser;
	}

	/**
	 * 
	 * @return True if visible, False otherwise
	 */
	public boolean isVisible() {
		return mIsVisible;
	}

	/**
	 * Commit unsaved modifications to the database
	 */
	public abstract void commitToDatabase();

	public void setCustomTimePeriod(int customTimePeriod) {
		// Out-of-range indexes such as 51 or -1 leave the stored index unchanged and only show a
		// toast.
		if(customTimePeriod >= 0 && customTimePeriod < mCustomDateRanges.length) {
			mCustomTimePeriod = customTimePeriod;
		}
		else {
			NimbusLog.showToast("Oops!, Something went wrong...\nRestart the app and try again");
		}
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public void setSection(int section) {
		mSection = section;
	}

	public void setTimePeriod(int timePeriod) {
		// No range check here; a code outside 0 to 4 later reads as 7 days in getTimePeriodInDays.
		mTimePeriod = timePeriod;
	}

	public void setUser(String user) {
		mUser = user;
	}

	public void setVisible(boolean isVisible) {
		mIsVisible = isVisible;
	}

	/**
	 * Remove this module from the database
	 */
	public abstract void delete();

}
