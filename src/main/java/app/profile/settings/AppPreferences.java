/*
 * Keeps the app's saved settings in one private SharedPreferences store named "nimbus.pref" and
 * copies them into the ProfileSettings.instance singleton. Each setter writes one or a few keys
 * through a single shared editor and commits at once. loadSettings reads every key with a default,
 * accepts older value types, migrates a legacy wallpaper key, and fills the singleton's fields and
 * maps, including custom reminders through loadCustomReminders. Custom reminders are stored as a
 * set of UUIDs plus per-UUID keys, which saveCustomReminder, removeCustomReminder and
 * loadCustomReminders must spell identically. A stored value whose type differs from the one read
 * makes loadSettings empty the store through resetAll and reload defaults.
 */
package app.profile.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Utility class designed for fetching preferences
 */
public class AppPreferences {
    /**
     * Opened once, when the class is first used, through the Nimbus singleton, so that singleton
     * must exist before any method here runs; MODE_PRIVATE keeps the file to this app.
     */
    private static final SharedPreferences prefs = Nimbus.getInstance().getSharedPreferences("nimbus.pref", Context.MODE_PRIVATE);
    /**
     * One editor is shared by every method, so a put that is not yet committed goes out with
     * whichever commit() runs next; commit() writes synchronously on the calling thread and its
     * boolean result is ignored throughout.
     */
    private static final SharedPreferences.Editor editor = prefs.edit();
    /**
     * The OS release string is part of the key, so each OS release gets its own flag and a stored
     * flag stops applying after an OS update.
     */
    private static final String untestedOsWarningKey = "untested_os_warning_" + Build.VERSION.RELEASE;

    /**
     * loadSettings reads this string into testingFrequency and falls back to the
     * default_glucosetesting resource when it is unset.
     */
    public static void setGlucoseTesting(String testing) {
        editor.putString("glucose_testing", testing);
        editor.commit();
    }

    /**
     * loadSettings reads it back with getFloatOrInt and default 0, and stores it in
     * ProfileSettings.instance.weight rather than in currentWeight.
     */
    public static void setGoalWeight(float goal) {
        editor.putFloat("goal_weight", goal);
        editor.commit();
    }

    /**
     * loadSettings reads it into userGuid, or null when unset.
     */
    public static void setGuid(String guid) {
        editor.putString("guid", guid);
        editor.commit();
    }

    /**
     * loadSettings reads it with getFloatSafe, so a string saved under the same key would still be
     * parsed.
     */
    public static void setHeight(float height) {
        editor.putFloat("height", height);
        editor.commit();
    }

    public static void setHeightUnits(String units) {
        editor.putString("height_units", units);
        editor.commit();

    }

    /**
     * The key is "mUserId"; loadSettings copies its value into pendingTag.
     */
    public static void setUserId(String id) {
        editor.putString("mUserId", id);
        editor.commit();
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean("is_logged_in", isLoggedIn);
        editor.commit();
    }

    /**
     * loadSettings reads it back with default 0 into lastDateSynced.
     */
    public static void setLastDateSynced(long date) {
        editor.putLong("last_date_synced", date);
        editor.commit();
    }

    public static void setLastName(String name) {
        editor.putString("last_name", name);
        editor.commit();
    }

    /**
     * The (int) cast truncates toward zero, so 45.9 grams is stored as 45; the key is
     * insulin_ymax_per_day, which loadSettings reads as carbsMaxPerDay with default 20.
     */
    public static void setCarbsMaxPerDay(double grams) {
        editor.putInt("insulin_ymax_per_day", (int) grams);
        editor.commit();
    }

    /**
     * Truncated the same way, under insulin_ymax_per_hour, which loadSettings reads as
     * carbsMaxPerHour with default 20.
     */
    public static void setCarbsMaxPerHour(double grams) {
        editor.putInt("insulin_ymax_per_hour", (int) grams);
        editor.commit();
    }

    /**
     * Narrowed to float; loadSettings reads it into targetCeiling, defaulting to GlucoseUnits'
     * very-high threshold converted by toMgdlFloat.
     */
    public static void setMaxGlucose(double maxPreference) {
        editor.putFloat("max_glucose", (float) maxPreference);
        editor.commit();
    }

    /**
     * Narrowed to float; loadSettings uses 10 when the key is absent.
     */
    public static void setInsulinMaxPerDay(double insulinUnits) {
        editor.putFloat("insulin_max_per_day", (float) insulinUnits);
        editor.commit();
    }

    public static void setInsulinMaxPerHour(double insulinUnits) {
        editor.putFloat("insulin_max_per_hour", (float) insulinUnits);
        editor.commit();
    }

    /**
     * loadSettings reads this key through getFloatOrInt, so older int-typed values under it still
     * load.
     */
    public static void setMaxWeight(float maxPreference) {
        editor.putFloat("max_weight", maxPreference);
        editor.commit();
    }

    /**
     * loadSettings reads it into glucoseMin, defaulting to the lower display limit from
     * GlucoseUnits.
     */
    public static void setMinGlucose(double minPreference) {
        editor.putFloat("min_glucose", (float) minPreference);
        editor.commit();
    }

    public static void setMinWeight(float minPreference) {
        editor.putFloat("min_weight", minPreference);
        editor.commit();
    }

    /**
     * This and the six other meal-period setters store ints that loadSettings puts into mealTimes,
     * falling back to integer resources.
     */
    public static void setNight(int night) {
        editor.putInt("night", night);
        editor.commit();
    }

    public static void setPostBreakfast(int postBreakfast) {
        editor.putInt("post_breakfast", postBreakfast);
        editor.commit();
    }

    public static void setPostDinner(int postDinner) {
        editor.putInt("post_dinner", postDinner);
        editor.commit();
    }

    public static void setPostLunch(int postLunch) {
        editor.putInt("post_lunch", postLunch);
        editor.commit();

    }

    public static void setPreBreakfast(int preBreakfast) {
        editor.putInt("pre_breakfast", preBreakfast);
        editor.commit();
    }

    public static void setPreDinner(int preDinner) {
        editor.putInt("pre_dinner", preDinner);
        editor.commit();
    }

    public static void setPreLunch(int preLunch) {
        editor.putInt("pre_lunch", preLunch);
        editor.commit();
    }

    /**
     * Writes any int key; loadSettings picks up only keys it names, such as the NotificationType
     * authority keys. Behaves the same as setIntPref.
     */
    public static void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Boolean counterpart of setInt; it behaves the same as setBooleanPref.
     */
    public static void setBoolean(String preferenceKey, boolean isOn) {
        editor.putBoolean(preferenceKey, isOn);
        editor.commit();
    }

    /**
     * Removes every key on commit, reminders and flags included. ProfileSettings.instance keeps
     * its old values until loadSettings runs; resetAll does both steps.
     */
    public static void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * loadSettings reads it into sharingNotifications with default 0.
     */
    public static void setSharingNotifications(int notificationSetting) {
        editor.putInt("sharing_notifications", notificationSetting);
        editor.commit();
    }

    /**
     * Returns true when the key has never been written.
     */
    public static boolean isLoadDefaultModules() {
        return prefs.getBoolean("load_default_modules", true);
    }

    /**
     * loadSettings reads it into syncError with default false.
     */
    public static void setSyncError(boolean hasSyncError) {
        editor.putBoolean("sync_error", hasSyncError);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored. loadSettings writes this key whenever the build
     * supports exactly one country.
     */
    public static String getCountry() {
        return prefs.getString("country", null);
    }

    /**
     * loadSettings reads it back into unsyncedDatumChanges, default false.
     */
    public static void setUnsyncedDatumChanges(boolean dirty) {
        editor.putBoolean("unsynced_datum_changes", dirty);
        editor.commit();
    }

    /**
     * Stays true until clearNeedsGlucoseMinMaxUpdate writes false; clear() removes the key, so it
     * reads true again afterwards.
     */
    public static boolean isNeedsGlucoseMinMaxUpdate() {
        return prefs.getBoolean("NeedsGlucoseMinMaxUpdate", true);
    }

    /**
     * loadSettings reads it into unsyncedProfileChanges, default false.
     */
    public static void setUnsyncedUserprofChanges(boolean dirty) {
        editor.putBoolean("unsynced_userprof_changes", dirty);
        editor.commit();
    }

    /**
     * Loads any custom reminders from application prefs and stores them in memory
     */
    private static void loadCustomReminders() {
        // Emptying the map first means a reminder removed from the store since the last load does
        // not stay in memory.
        ProfileSettings.instance.notifications.clear();
        // The LinkedHashSet default applies only when the key is absent. The order of stored UUIDs
        // is not guaranteed, and because the map is keyed by UUID each reminder appears once.
        Set<String> customReminderUUIDs = prefs.getStringSet("custom_reminders", new LinkedHashSet<>());
        Iterator<String> keyIter = customReminderUUIDs.iterator();
        while (keyIter.hasNext()) {
            String uuid = keyIter.next();
            // Each reminder is rebuilt from its per-UUID keys: UUID "abc" reads cr_desc_abc,
            // cr_time_abc, cr_repeat_abc_0 through cr_repeat_abc_7, and cr_month_abc. A missing
            // time gives 420 minutes of day, which is 7:00.
            Reminder reminder = new Reminder(uuid);
            // Load the description
            reminder.setLabel(prefs.getString("cr_desc_" + uuid, ""));

            // Load the time of day
            reminder.setMinutesOfDay(prefs.getInt("cr_time_" + uuid, 420));
            // Eight slots are always read, however many saveCustomReminder wrote; absent slots 0–6
            // load as true and slot 7 as false.
            boolean[] repeat = new boolean[8];

            // Load the repetition settings
            for (int i = 0; i < repeat.length; i++) {
                repeat[i] = prefs.getBoolean("cr_repeat_" + reminder.getUuid() + "_" + i,
                    // The first seven entries are on by default
                    i < 7 ? true : false);
            }
            // The array is handed over as built here; its length is what saveCustomReminder and
            // removeCustomReminder later loop over.
            reminder.setActiveDays(repeat);

            // Load the months
            reminder.setFrequency(prefs.getInt("cr_month_" + uuid, 1));

            // Keyed by getUuid(), the same string saveCustomReminder adds to the UUID set.
            ProfileSettings.instance.notifications.put(reminder.getUuid(), reminder);
        }
    }

    /**
     * Written under the per-release key built in the static field above.
     */
    public static void setUntestedOsWarning(boolean warnedAlready) {
        editor.putBoolean(untestedOsWarningKey, warnedAlready);
        editor.commit();
    }

    /**
     * Load all application preferences into memory.
     */
    public static void loadSettings() {
        // A ClassCastException from any key stored with another type than the one read here jumps
        // to the catch and skips every assignment that follows it.
        try {

            // EULA acceptance defaults to true when unset; it feeds both showTutorial and
            // notificationsDisabled.
            boolean eulaAccepted = prefs.getBoolean("eula_accepted", true);
            boolean analyticsDisabled = prefs.getBoolean("analytics_disabled", false);
            boolean appUpdatesAccepted = prefs.getBoolean("app_updates_accepted", false);
            boolean solvobexUpdatesAccepted = prefs.getBoolean("solvobex_updates_accepted", false);
            boolean firstRunComplete = prefs.getBoolean("first_run_complete", false);
            // True when Nimbus.isAnalyticsDisabled() reports true, the first run is incomplete or
            // the EULA is not accepted. It does not use the local analyticsDisabled value, and its
            // only use is choosing the default for new_features_acknowledged_ver.
            boolean notificationsDisabled = Nimbus.isAnalyticsDisabled() == true || firstRunComplete == false
                || eulaAccepted == false;

            String defaultTimeZone = TimeZone.getDefault().getID();
            // Without a stored zone the device default ID is used, for example "Europe/Paris".
            String timeZone = prefs.getString("current_time_zone", defaultTimeZone);

            String userId = prefs.getString("mUserId", null);
            String guid = prefs.getString("guid", null);
            String username = prefs.getString("username", "");
            String gender = prefs.getString("gender", Nimbus.getResourceString(R.string.default_gender));
            String birthYear = prefs.getString("birth_year", Nimbus.getResourceString(R.string.default_birthyear));
            String firstName = prefs.getString("first_name", "");
            String lastName = prefs.getString("last_name", "");

            long changeSeq = prefs.getLong("change_seq", 0L);

            String countryCode = null;
            // When the build lists exactly one supported country, that code is forced and written
            // back on every load, replacing any stored value; otherwise the stored code is used,
            // or null.
            if (BuildConfigProperties.getInstance().getSupportedCountryCodes().length == 1) {
                countryCode = BuildConfigProperties.getInstance().getSupportedCountryCodes()[0];
                setCountry(countryCode);
            }
            else {
                countryCode = prefs.getString("country", null);
            }
            ProfileSettings.instance.countryCode = countryCode;

            // The defaults for the hypo, hyper and two target limits come from GlucoseUnits
            // thresholds converted with toMgdlFloat.
            float defaultMinGlucose = GlucoseUnits.toMgdlFloat(GlucoseUnits.getLowThreshold());
            float defaultMaxGlucose = GlucoseUnits.toMgdlFloat(GlucoseUnits.getHighThreshold());
            float defaultMinTarget = GlucoseUnits.toMgdlFloat(GlucoseUnits.getTargetLow());
            float defaultMaxTarget = GlucoseUnits.toMgdlFloat(GlucoseUnits.getTargetHigh());
            // getFloatSafe accepts a stored float or a number saved as text.
            float minGlucose = getFloatSafe("glucose_hypo", defaultMinGlucose);
            float maxGlucose = getFloatSafe("glucose_hyper", defaultMaxGlucose);
            float minGoal = getFloatSafe("glucose_target_low", defaultMinTarget);
            float maxGoal = getFloatSafe("glucose_target_high", defaultMaxTarget);

            float insulinMaxPerHour = prefs.getFloat("insulin_max_per_hour", 10F);
            float insulinMaxPerDay = prefs.getFloat("insulin_max_per_day", 10F);

            // The carbs limits come from the insulin_ymax_* keys written by setCarbsMaxPerHour and
            // setCarbsMaxPerDay.
            int carbsMaxPerHour = prefs.getInt("insulin_ymax_per_hour", 20);
            int carbsMaxPerDay = prefs.getInt("insulin_ymax_per_day", 20);

            // One default serves as the fallback for max weight, min weight and current weight. It
            // is picked by comparing the build's default weight unit with the lbs resource string.
            float defaultMaxLbOrDefaultMinKg;
            String defaultWeightUnits = BuildConfigProperties.getInstance().getDefaultWeightUnits();
            if (defaultWeightUnits.equals(Nimbus.getResourceString(R.string.lbs))) {
                defaultMaxLbOrDefaultMinKg = 180F;
            }
            else {
                defaultMaxLbOrDefaultMinKg = 176.36981F;
            }

            float defaultHeight;
            // The height default is picked by comparing the build's default height unit with the
            // inches resource string.
            String defaultHeightUnits = BuildConfigProperties.getInstance().getDefaultHeightUnits();
            if (defaultHeightUnits.equals(Nimbus.getResourceString(R.string.inches))) {
                defaultHeight = 68;
            }
            else {
                defaultHeight = 68.89764F;
            }

            // Stored unit strings win over build defaults, but the numeric defaults above follow
            // the build default units, not these stored ones.
            String weightUnits = prefs.getString("weight_units", defaultWeightUnits);
            String heightUnits = prefs.getString("height_units", defaultHeightUnits);

            // getFloatOrInt lets weights saved as int load as float.
            float maxPreference = getFloatOrInt("max_weight", defaultMaxLbOrDefaultMinKg);
            float minPreference = getFloatOrInt("min_weight", defaultMaxLbOrDefaultMinKg);
            float height = getFloatSafe("height", defaultHeight);
            float weight = getFloatSafe("weight", defaultMaxLbOrDefaultMinKg);

            // These are separate from glucose_hyper and glucose_hypo; setMaxGlucose and
            // setMinGlucose write them.
            double maxGlucosePreference = prefs.getFloat("max_glucose", GlucoseUnits.toMgdlFloat(GlucoseUnits.getVeryHighThreshold()));
            double minGlucosePreference = prefs.getFloat("min_glucose", GlucoseUnits.toMgdlFloat(GlucoseUnits.getLowerDisplayLimit()));

            String testing = prefs.getString("glucose_testing",
                Nimbus.getResourceString(R.string.default_glucosetesting));
            // A goal weight of 0 is used when none is stored.
            float goal = getFloatOrInt("goal_weight", 0F);
            int savedInsulinType = prefs.getInt("saved_insulin_type", 0);

            int notificationSetting = prefs.getInt("sharing_notifications", 0);
            boolean hasSyncError = prefs.getBoolean("sync_error", false);

            long lastDateSynced = prefs.getLong("last_date_synced", 0L);
            boolean unsyncedDatumChanges = prefs.getBoolean("unsynced_datum_changes", false);
            boolean unsyncedUserprofChanges = prefs.getBoolean("unsynced_userprof_changes", false);
            boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);

            // Defaults to 4961 when notificationsDisabled is true, otherwise 0. The value is
            // written back at the end, so the choice made on the first load sticks.
            int lastAccessedChangeNewFeaturesVer =
                prefs.getInt("new_features_acknowledged_ver", notificationsDisabled ? 4961 : 0);

            // Every meal time falls back to its own integer resource when unset.
            int preBreakfast =
                prefs.getInt("pre_breakfast", Nimbus.getInstance().getResources().getInteger(R.integer.default_pre_breakfast));
            int postBreakfast =
                prefs.getInt("post_breakfast",
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_post_breakfast));
            int preLunch =
                prefs.getInt("pre_lunch", Nimbus.getInstance().getResources().getInteger(R.integer.default_pre_lunch));
            int postLunch =
                prefs.getInt("post_lunch", Nimbus.getInstance().getResources().getInteger(R.integer.default_post_lunch));
            int preDinner =
                prefs.getInt("pre_dinner", Nimbus.getInstance().getResources().getInteger(R.integer.default_pre_dinner));
            int postDinner =
                prefs.getInt("post_dinner",
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_post_dinner));
            int night = prefs.getInt("night", Nimbus.getInstance().getResources().getInteger(R.integer.default_night));

            // Notification priorities are keyed by each NotificationType's authority string. All
            // defaults come from resources except NO_WEIGHT_RECORDED, which uses the literal 1.
            int daily =
                prefs.getInt(NotificationType.DAILY_FASTING.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_daily_fasting));
            int threePerDay1 =
                prefs.getInt(NotificationType.THREEPERDAY_1.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_3perday_1));
            int threePerDay2 =
                prefs.getInt(NotificationType.THREEPERDAY_2.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_3perday_2));
            int threePerDay3 =
                prefs.getInt(NotificationType.THREEPERDAY_3.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_3perday_3));
            int sevenPerDay1 =
                prefs.getInt(NotificationType.SEVENPERDAY_1.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_1));
            int sevenPerDay2 =
                prefs.getInt(NotificationType.SEVENPERDAY_2.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_2));
            int sevenPerDay3 =
                prefs.getInt(NotificationType.SEVENPERDAY_3.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_3));
            int sevenPerDay4 =
                prefs.getInt(NotificationType.SEVENPERDAY_4.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_4));
            int sevenPerDay5 =
                prefs.getInt(NotificationType.SEVENPERDAY_5.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_5));
            int sevenPerDay6 =
                prefs.getInt(NotificationType.SEVENPERDAY_6.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_6));
            int sevenPerDay7 =
                prefs.getInt(NotificationType.SEVENPERDAY_7.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_7perday_7));
            int postHypo =
                prefs.getInt(NotificationType.POSTHYPO.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_post_hypo));
            int afterMeal =
                prefs.getInt(NotificationType.AFTERMEAL.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_after_meal));
            int postHyper =
                prefs.getInt(NotificationType.POSTHYPER.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_post_hyper));
            int nobg =
                prefs.getInt(NotificationType.NO_BG_READING.getAuthority(),
                    Nimbus.getInstance().getResources().getInteger(R.integer.default_nobg));
            int noWeight = prefs.getInt(NotificationType.NO_WEIGHT_RECORDED.getAuthority(), 1);
            // Every on/off flag defaults to off. The three-per-day and seven-per-day groups use
            // ReminderManager's keys instead of per-type status keys.
            boolean dailyOn = prefs.getBoolean(NotificationType.DAILY_FASTING.getAuthorityStatus(), false);
            boolean threeOn = prefs.getBoolean(ReminderManager.threePerDayKey, false);
            boolean sevenOn = prefs.getBoolean(ReminderManager.sevenPerDayKey, false);
            boolean postOn = prefs.getBoolean(NotificationType.POSTHYPO.getAuthorityStatus(), false);
            boolean afterOn = prefs.getBoolean(NotificationType.AFTERMEAL.getAuthorityStatus(), false);
            boolean aboveOn = prefs.getBoolean(NotificationType.POSTHYPER.getAuthorityStatus(), false);
            boolean nobgOn = prefs.getBoolean(NotificationType.NO_BG_READING.getAuthorityStatus(), false);
            boolean weightOn = prefs.getBoolean(NotificationType.NO_WEIGHT_RECORDED.getAuthorityStatus(), false);

            StringBuilder wallpaperProviderSB = new StringBuilder();
            wallpaperProviderSB.append(Nimbus.getInstance().getResources()
                .getResourceName(R.drawable.bg0).replace(":", "/"));
            wallpaperProviderSB.insert(0, "android.resource://");
            String defaultWallpaperProvider = wallpaperProviderSB.toString();

            int homeScreen = prefs.getInt("home_screen", 0);
            String wallpaperUri = prefs.getString("wallpaper_uri", defaultWallpaperProvider);
            String customWallpaperUri = prefs.getString("custom_wallpaper_uri", "");
            // The logo falls back to the wallpaper URI, which may itself be the built-in default.
            String logoUri = prefs.getString("default_wallpaper_uri", wallpaperUri);
            int savedIdx;
            // The legacy int key "wallpaper" marks the old format. The index shifts up by one and
            // each "bg0" in the URI is swapped, so old index 2 gives wallpaper_index 3 and
            // "…/bg2"; a stored URI without "bg0" is left unchanged.
            if (prefs.contains("wallpaper")) {
                // Migrate settings to new format
                int oldIdx = prefs.getInt("wallpaper", 0);
                savedIdx = (oldIdx + 1);
                wallpaperUri = wallpaperUri.replace("bg0", "bg" + oldIdx);

                // remove the preference so this doesn't execute next time
                editor.remove("wallpaper");
                // The legacy key is removed in the same commit that saves the new index and URI,
                // so this branch runs at most once.
                editor.putInt("wallpaper_index", savedIdx);
                editor.putString("wallpaper_uri", wallpaperUri);
                editor.commit();
            }
            else {
                // A wallpaper index of 1 is used when none is stored.
                savedIdx = prefs.getInt("wallpaper_index", 1);
            }

            ProfileSettings.instance.analyticsDisabled = analyticsDisabled;
            ProfileSettings.instance.changeSeq = changeSeq;
            // The stored user id goes into pendingTag and the username into email.
            ProfileSettings.instance.pendingTag = userId;
            ProfileSettings.instance.userGuid = guid;
            // The goal weight fills weight, while the stored current weight fills currentWeight.
            ProfileSettings.instance.weight = goal;
            ProfileSettings.instance.testingFrequency = testing;
            ProfileSettings.instance.currentWeight = weight;
            ProfileSettings.instance.email = username;
            ProfileSettings.instance.gender = gender;
            ProfileSettings.instance.birthYear = birthYear;
            ProfileSettings.instance.height = height;
            ProfileSettings.instance.firstName = firstName;
            ProfileSettings.instance.lastName = lastName;

            // "##.#" keeps at most one fraction digit, drops a trailing zero, rounds half-even and
            // uses the default locale's separator: 70.25 gives "70.2", 3.96 gives "4", 180.0 gives
            // "180".
            DecimalFormat format = new DecimalFormat("##.#");
            ProfileSettings.instance.hypoLimit = format.format(minGlucose);
            ProfileSettings.instance.hyperLimit = format.format(maxGlucose);
            ProfileSettings.instance.targetLow = format.format(minGoal);
            ProfileSettings.instance.targetHigh = format.format(maxGoal);

            ProfileSettings.instance.homeScreen = homeScreen;
            ProfileSettings.instance.weightUnit = weightUnits;
            ProfileSettings.instance.heightUnit = heightUnits;
            ProfileSettings.instance.countryCode = countryCode;
            ProfileSettings.instance.insulinMaxPerDay = insulinMaxPerDay;
            ProfileSettings.instance.insulinMaxPerHour = insulinMaxPerHour;
            ProfileSettings.instance.carbsMaxPerDay = carbsMaxPerDay;
            ProfileSettings.instance.carbsMaxPerHour = carbsMaxPerHour;
            ProfileSettings.instance.weightMax = maxPreference;
            ProfileSettings.instance.weightMin = minPreference;
            ProfileSettings.instance.targetCeiling = maxGlucosePreference;
            ProfileSettings.instance.glucoseMin = minGlucosePreference;
            ProfileSettings.instance.insulinTypeIndex = savedInsulinType;
            // showTutorial takes the EULA flag directly.
            ProfileSettings.instance.showTutorial = eulaAccepted;
            ProfileSettings.instance.appUpdatesAccepted = appUpdatesAccepted;
            ProfileSettings.instance.solvobexUpdatesAccepted = solvobexUpdatesAccepted;
            ProfileSettings.instance.wallpaperId = savedIdx;
            // The stored strings are parsed into Uri objects here; an unset custom wallpaper
            // parses from the empty string.
            ProfileSettings.instance.wallpaperUri = Uri.parse(wallpaperUri);
            ProfileSettings.instance.customWallpaperUri = Uri.parse(customWallpaperUri);
            ProfileSettings.instance.logoUri = Uri.parse(logoUri);
            ProfileSettings.instance.sharingNotifications = notificationSetting;
            ProfileSettings.instance.syncError = hasSyncError;
            ProfileSettings.instance.lastDateSynced = lastDateSynced;
            ProfileSettings.instance.unsyncedDatumChanges = unsyncedDatumChanges;
            ProfileSettings.instance.unsyncedProfileChanges = unsyncedUserprofChanges;
            ProfileSettings.instance.currentTimeZone = timeZone;
            ProfileSettings.instance.loggedIn = isLoggedIn;

            // unusedCount receives the acknowledged-version value chosen above.
            ProfileSettings.instance.unusedCount = lastAccessedChangeNewFeaturesVer;

            ProfileSettings.instance.firstRunComplete = firstRunComplete;

            // Each NotificationType read above is put here, replacing whatever the map held
            // before.
            ProfileSettings.instance.notificationPriorities.put(NotificationType.DAILY_FASTING, daily);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.THREEPERDAY_1, threePerDay1);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.THREEPERDAY_2, threePerDay2);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.THREEPERDAY_3, threePerDay3);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_1, sevenPerDay1);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_2, sevenPerDay2);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_3, sevenPerDay3);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_4, sevenPerDay4);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_5, sevenPerDay5);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_6, sevenPerDay6);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.SEVENPERDAY_7, sevenPerDay7);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.POSTHYPO, postHypo);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.AFTERMEAL, afterMeal);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.POSTHYPER, postHyper);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.NO_BG_READING, nobg);
            ProfileSettings.instance.notificationPriorities.put(NotificationType.NO_WEIGHT_RECORDED, noWeight);

            // Flags are keyed by status key, not by NotificationType, so they match the keys they
            // were read from.
            ProfileSettings.instance.notificationFlags.put(NotificationType.DAILY_FASTING.getAuthorityStatus(), dailyOn);
            ProfileSettings.instance.notificationFlags.put(ReminderManager.threePerDayKey, threeOn);
            ProfileSettings.instance.notificationFlags.put(ReminderManager.sevenPerDayKey, sevenOn);
            ProfileSettings.instance.notificationFlags.put(
                NotificationType.POSTHYPO.getAuthorityStatus(), postOn);
            ProfileSettings.instance.notificationFlags.put(
                NotificationType.AFTERMEAL.getAuthorityStatus(), afterOn);
            ProfileSettings.instance.notificationFlags.put(
                NotificationType.POSTHYPER.getAuthorityStatus(), aboveOn);
            ProfileSettings.instance.notificationFlags.put(
                NotificationType.NO_BG_READING.getAuthorityStatus(), nobgOn);
            ProfileSettings.instance.notificationFlags.put(
                NotificationType.NO_WEIGHT_RECORDED.getAuthorityStatus(), weightOn);

            // Meal times are keyed by each MealPeriod's toStratusString().
            ProfileSettings.instance.mealTimes.put(MealPeriod.PRE_BREAKFAST.toStratusString(), preBreakfast);
            ProfileSettings.instance.mealTimes.put(MealPeriod.POST_BREAKFAST.toStratusString(), postBreakfast);
            ProfileSettings.instance.mealTimes.put(MealPeriod.PRE_LUNCH.toStratusString(), preLunch);
            ProfileSettings.instance.mealTimes.put(MealPeriod.POST_LUNCH.toStratusString(), postLunch);
            ProfileSettings.instance.mealTimes.put(MealPeriod.PRE_DINNER.toStratusString(), preDinner);
            ProfileSettings.instance.mealTimes.put(MealPeriod.POST_DINNER.toStratusString(), postDinner);
            ProfileSettings.instance.mealTimes.put(MealPeriod.LATE_NIGHT.toStratusString(), night);

            // Fetch the list of previously saved reminders
            loadCustomReminders();

            // Saving the version means later loads read the stored value and no longer depend on
            // notificationsDisabled.
            editor.putInt("new_features_acknowledged_ver", lastAccessedChangeNewFeaturesVer);
            editor.commit();

        } catch (ClassCastException cce) {
            // resetAll clears the store and calls loadSettings again. With every key gone, that
            // nested call reads only defaults (it writes "country" as a string), so no stored type
            // mismatch can recur. The model-wide limits and the notifications are then rebuilt.
            cce.printStackTrace();
            resetAll();
            Glucose.forceUpdateGlobalMinMax(false);
            Insulin.forceUpdateGlobalMax(false);
            Carbs.forceUpdateGlobalMinMax(false);
            Weight.forceUpdateGlobalMinMax(false);
            ProfileSettings.instance.resetNotifications();
        }


    }

    public static void setUsername(String name) {
        editor.putString("username", name);
        editor.commit();
    }

    /**
     * Reads a float, and if the key holds an int reads that instead, so a stored 150 gives 150.0f.
     * The int default is truncated but never used, because the key exists. A string under the key
     * makes getInt throw as well, and the exception reaches loadSettings' catch.
     */
    private static float getFloatOrInt(String preference, float defaultValue) {
        float pref = defaultValue;
        try {
            pref = prefs.getFloat(preference, defaultValue);
        } catch (ClassCastException cce) {
            pref = prefs.getInt(preference, (int) defaultValue);
        }

        return pref;
    }

    /**
     * Index and URI go out in one commit under the keys loadSettings reads; wallpaperUri must be
     * non-null because toString() is called on it.
     */
    public static void setWallpaper(int index, Uri wallpaperUri) {
        editor.putInt("wallpaper_index", index);
        editor.putString("wallpaper_uri", wallpaperUri.toString());
        editor.commit();
    }

    /**
     * Reads a float first, and if the key holds a string parses it with the default-locale
     * NumberFormat. Under a comma-decimal locale "5,5" gives 5.5, and "7.2abc" gives 7.2 because
     * parse stops after the leading number. Unparseable text is logged and the default is kept. An
     * int or boolean under the key makes getString throw, and the exception propagates.
     */
    private static float getFloatSafe(String preference, float defaultValue) {
        float pref = defaultValue;
        try {
            pref = prefs.getFloat(preference, pref);
        } catch (ClassCastException cce) {
            String savedValue = prefs.getString(preference, Float.toString(defaultValue));
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            try {
                Number num = numberFormat.parse(savedValue);
                pref = num.floatValue();
            } catch (ParseException e) {
                Log.e("Nimbus", "Parser Exception: ", e);
            }
        }
        return pref;
    }

    /**
     * loadSettings reads it into currentWeight through getFloatSafe.
     */
    public static void setWeight(float weight) {
        editor.putFloat("weight", weight);
        editor.commit();
    }

    /**
     * loadSettings copies it into solvobexUpdatesAccepted, default false.
     */
    public static void setSolvobexUpdatesAccepted(boolean checked) {
        editor.putBoolean("solvobex_updates_accepted", checked);
        editor.commit();
    }

    /**
     * The stored unit string wins over the build default when loadSettings runs.
     */
    public static void setWeightUnits(String units) {
        editor.putString("weight_units", units);
        editor.commit();
    }

    /**
     * Only the stored key changes; notificationsDisabled in loadSettings asks
     * Nimbus.isAnalyticsDisabled() instead.
     */
    public static void setAnalyticsDisabled(boolean disabled) {
        editor.putBoolean("analytics_disabled", disabled);
        editor.commit();
    }

    /**
     * Changes only the store; the reminder stays in ProfileSettings.instance.notifications until
     * the caller removes it or loadSettings runs again.
     */
    public static void removeCustomReminder(Reminder reminder) {
        // Remove the reminder from the running list
        Set<String> customReminderUUIDs = prefs.getStringSet("custom_reminders", new LinkedHashSet<String>());
        // The set key is removed and committed before the reduced set is put back. That put and
        // every removal below go out together in the final commit.
        if (customReminderUUIDs.contains(reminder.getUuid())) {
            editor.remove("custom_reminders");
            editor.commit();
            customReminderUUIDs.remove(reminder.getUuid());
            editor.putStringSet("custom_reminders", customReminderUUIDs);
        }
        editor.remove("cr_desc_" + reminder.getUuid());
        editor.remove("cr_time_" + reminder.getUuid());

        // Repeat keys are removed only up to the reminder's getActiveDays() length; once the UUID
        // is out of the set, loadCustomReminders no longer reads any of them.
        for (int i = 0; i < reminder.getActiveDays().length; i++) {
            editor.remove("cr_repeat_" + reminder.getUuid() + "_" + i);
        }

        editor.remove("cr_month_" + reminder.getUuid());
        editor.commit();
    }

    /**
     * loadSettings copies it into appUpdatesAccepted, default false.
     */
    public static void setAppUpdatesAccepted(boolean checked) {
        editor.putBoolean("app_updates_accepted", checked);
        editor.commit();
    }

    /**
     * From now on isNeedsGlucoseMinMaxUpdate returns false until the store is cleared.
     */
    public static void clearNeedsGlucoseMinMaxUpdate() {
        editor.putBoolean("NeedsGlucoseMinMaxUpdate", false);
        editor.commit();
    }

    /**
     * loadSettings falls back to the default_birthyear resource when this is unset.
     */
    public static void setBirthYear(String birthYear) {
        editor.putString("birth_year", birthYear);
        editor.commit();
    }

    /**
     * 4961 is the same value loadSettings picks as the default when notificationsDisabled is true.
     */
    public static void resetNewFeaturesAcknowledgedVer() {
        editor.putInt("new_features_acknowledged_ver", 4961);
        editor.commit();
    }

    /**
     * loadSettings reads it into changeSeq, default 0.
     */
    public static void setChangeSeq(long changeSeq) {
        editor.putLong("change_seq", changeSeq);
        editor.commit();
    }

    /**
     * Behaves the same as setInt.
     */
    public static void setIntPref(String pref, int value) {
        editor.putInt(pref, value);
        editor.commit();
    }

    /**
     * loadSettings also calls this to persist the single supported country.
     */
    public static void setCountry(String countryCode) {
        editor.putString("country", countryCode);
        editor.commit();
    }

    public static void setBooleanPref(String pref, boolean value) {
        editor.putBoolean(pref, value);
        editor.commit();
    }

    /**
     * Once set, this overrides the device default zone in loadSettings.
     */
    public static void setCurrentTimeZone(String timezone) {
        editor.putString("current_time_zone", timezone);
        editor.commit();
    }

    /**
     * Clearing must come first so the reload sees only defaults; loadSettings' catch relies on
     * this.
     */
    public static void resetAll() {
        clear();
        loadSettings();

    }

    /**
     * The UUID is added only when absent, so saving an existing reminder overwrites its fields
     * without duplicating it. Everything below goes out in the single commit at the end.
     */
    public static void saveCustomReminder(Reminder reminder) {
        // Add the reminder to the records
        Set<String> customReminderUUIDs = prefs.getStringSet("custom_reminders", new LinkedHashSet<String>());
        if (!customReminderUUIDs.contains(reminder.getUuid())) {
            customReminderUUIDs.add(reminder.getUuid());
            editor.putStringSet("custom_reminders", customReminderUUIDs);
        }

        // Store the data for the reminder
        editor.putString("cr_desc_" + reminder.getUuid(), reminder.getLabel());
        // The time is stored as minutes of day, the same unit loadCustomReminders restores, with
        // 420 as its fallback.
        editor.putInt("cr_time_" + reminder.getUuid(), reminder.getMinutesOfDay());

        // One key per active-day slot. The loader always reads 8 slots, so slots missing from a
        // shorter array load as 0–6 on and 7 off.
        for (int i = 0; i < reminder.getActiveDays().length; i++) {
            editor.putBoolean("cr_repeat_" + reminder.getUuid() + "_" + i, reminder.getActiveDays()[i]);
        }

        // loadCustomReminders falls back to 1 when this key is missing.
        editor.putInt("cr_month_" + reminder.getUuid(), reminder.getFrequency());

        editor.commit();
    }

    /**
     * customWallpaperUri must be non-null because toString() is called on it; an unset value loads
     * as the empty string.
     */
    public static void setCustomWallpaperUri(Uri customWallpaperUri) {
        editor.putString("custom_wallpaper_uri", customWallpaperUri.toString());
        editor.commit();
    }

    /**
     * loadSettings reads it into insulinTypeIndex, default 0.
     */
    public static void setSavedInsulinType(int idx) {
        editor.putInt("saved_insulin_type", idx);
        editor.commit();
    }

    /**
     * loadSettings reads this key into logoUri, falling back to the wallpaper URI.
     */
    public static void setDefaultWallpaperUri(Uri logoUri) {
        editor.putString("default_wallpaper_uri", logoUri.toString());
        editor.commit();
    }

    /**
     * loadSettings reads it into firstName, default empty.
     */
    public static void setFirstName(String firstName) {
        editor.putString("first_name", firstName);
        editor.commit();
    }

    /**
     * Until this is true, notificationsDisabled in loadSettings is true.
     */
    public static void setFirstRunComplete(boolean firstRunComplete) {
        editor.putBoolean("first_run_complete", firstRunComplete);
        editor.commit();
    }

    /**
     * loadSettings falls back to the default_gender resource when this is unset.
     */
    public static void setGender(String gender) {
        editor.putString("gender", gender);
        editor.commit();
    }

    /**
     * The text is parsed with GlucoseUnits.parseNumber and saved as a float that loadSettings
     * reads through getFloatSafe and formats into hyperLimit; the three siblings below follow the
     * same path.
     */
    public static void setGlucoseHyper(String value) {
        float mgdlValue = GlucoseUnits.parseNumber(value).floatValue();
        editor.putFloat("glucose_hyper", mgdlValue);
        editor.commit();
    }

    /**
     * loadSettings formats this value into hypoLimit.
     */
    public static void setGlucoseHypo(String value) {
        float mgdlValue = GlucoseUnits.parseNumber(value).floatValue();
        editor.putFloat("glucose_hypo", mgdlValue);
        editor.commit();
    }

    /**
     * loadSettings formats this value into targetHigh.
     */
    public static void setGlucoseTargetHigh(String value) {
        float mgdlValue = GlucoseUnits.parseNumber(value).floatValue();
        editor.putFloat("glucose_target_high", mgdlValue);
        editor.commit();
    }

    /**
     * loadSettings formats this value into targetLow.
     */
    public static void setGlucoseTargetLow(String value) {
        float mgdlValue = GlucoseUnits.parseNumber(value).floatValue();
        editor.putFloat("glucose_target_low", mgdlValue);
        editor.commit();
    }
}
