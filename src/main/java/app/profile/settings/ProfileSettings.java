/*
 * Keeps the user's profile, glucose, weight, meal-time, wallpaper and notification settings in one
 * eagerly created instance, and writes most changes straight to AppPreferences. Setters that take
 * a sync flag can also mark the profile unsynced and queue a USER sync through SyncManager.
 * toUserBody and updateFromBody translate between these fields and a UserBody, and the Raw glucose
 * setters take values already in stored units. Glucose is held as mg/dL strings, weight in pounds
 * and height in inches, and getters convert back through GlucoseUnits or UnitConverter. Changes
 * that affect the display reach a static change listener, and wallpaper setters mark a static
 * drawable cache dirty so that getWallpaper reloads it.
 */
package app.profile.settings;

import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.models.UserBody;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.SyncDataType;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.NimbusLog;
import com.solvobex.nimbus.util.UnitConverter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton holding the user's profile settings and persisting changes to them.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class ProfileSettings {
    // The private constructor makes this the only instance. It is built at class load, so field
    // initializers such as the weight and height unit defaults read BuildConfigProperties at that
    // point.
    public static final ProfileSettings instance = new ProfileSettings();
    // Both listeners are static and hold one slot each. notifyChange and notifyMinMaxChanged send
    // to changeListener, and only setCountry calls minMaxListener. When a listener is null, its
    // notification is skipped.
    private static PropertyChangeListener changeListener, minMaxListener;
    // Static cache of the loaded wallpaper. It stays null until the first successful loadWallpaper
    // and keeps its last image when a later load fails.
    private static Drawable wallpaperDrawable;

    int wallpaperId, homeScreen, unusedCount, insulinTypeIndex, sharingNotifications;
    // weight is the goal weight, sent as weightGoal and set through setWeight. currentWeight is
    // set separately through setCurrentWeight. Both hold pounds.
    float weight, currentWeight;
    float height;
    // The chart bounds are stored in mg/dL. The target setters push them outward when a new target
    // falls outside them.
    double glucoseMin;
    double carbsMaxPerDay, carbsMaxPerHour, insulinMaxPerDay, insulinMaxPerHour;
    double targetCeiling;
    double weightMax, weightMin;
    // The glucose limit and target strings start as null. Their setters treat a null stored value
    // as changed, so the first assignment always passes the change check.
    String gender, birthYear, email, userGuid, countryCode, firstName, lastName, pendingTag, hyperLimit, hypoLimit, targetHigh, targetLow,
            weightUnit = BuildConfigProperties.getInstance().getDefaultWeightUnit(),
            heightUnit = BuildConfigProperties.getInstance().getDefaultHeightUnit(),
            testingFrequency = "1";
    // Keyed by MealPeriod.toStratusString. Insertion order matters because getMealTimes copies the
    // values in map order. The field is not final because getMealTime replaces it when it is
    // empty.
    Map<String, Integer> mealTimes = new LinkedHashMap<>();
    // notificationPriorities and notifications are returned directly by their getters, so callers
    // that edit them change this state without writing AppPreferences.
    final Map<NotificationType, Integer> notificationPriorities = new LinkedHashMap<>();
    // Flags keyed by preference key; isNotificationEnabled treats an absent key as false.
    final Map<String, Boolean> notificationFlags = new LinkedHashMap<>();
    // Custom reminders keyed by UUID, so adding a reminder with an existing UUID replaces the
    // earlier entry.
    final Map<String, Reminder> notifications = new LinkedHashMap<>();
    boolean appUpdatesAccepted = false, solvobexUpdatesAccepted = false, firstRunComplete;
    boolean syncError;
    boolean analyticsDisabled = false;
    boolean loggedIn;
    boolean showTutorial;
    boolean unsyncedDatumChanges;
    boolean unsyncedProfileChanges;
    // Starts as an empty string rather than null, so getCurrentTimeZone returns a non-null value
    // before any time zone is set.
    String currentTimeZone = "";
    Uri customWallpaperUri, wallpaperUri, logoUri;

    // Both start at zero. changeSeq can only grow through setChangeSeq.
    long changeSeq = 0, lastDateSynced = 0;

    // Starts true so the first getWallpaper loads. Setters set it, and loadWallpaper clears it
    // before reading and sets it again on a missing file.
    private AtomicBoolean wallpaperDirty = new AtomicBoolean(true);

    // Replaces any earlier listener; with a single slot, a second caller displaces the first.
    public static void setChangeListener(PropertyChangeListener changeListener) {
        ProfileSettings.changeListener = changeListener;
    }
    // notified whenever the country changes
    public static void setMinMaxListener(PropertyChangeListener minMaxListener) { ProfileSettings.minMaxListener = minMaxListener; }

    // Fields keep their declared or Java default values until setters run.
    private ProfileSettings() {
    }

    public Uri getCustomWallpaperUri() {
        return customWallpaperUri;
    }

    // figure out country details
    public String getCountryName() {
        // The code-to-name map is untyped, hence the cast. A code with no entry yields null.
        return (String) BuildConfigProperties.getInstance().getCountryCodeMap().get(countryCode);
    }

    public String getCountryDisplayName() {
        // Two parallel arrays are matched by index. Names come from build config when Nimbus
        // reports analytics disabled and from the localized supported_countries resource
        // otherwise. Codes always come from build config.
        String[] localizedCountries;
        if (Nimbus.isAnalyticsDisabled())
            localizedCountries = BuildConfigProperties.getInstance().getSupportedCountries();
        else
            localizedCountries = Nimbus.getInstance().getResources().getStringArray(R.array.supported_countries);
        String[] localizedCountryCodes =  BuildConfigProperties.getInstance().getSupportedCountryCodes();
        // When the lengths differ, the index pairing cannot be relied on, so an error is logged
        // and "---" is returned instead of a possibly mismatched name.
        if (localizedCountries.length != localizedCountryCodes.length) {
            Log.e("Nimbus", "Localized Country list != supported country codes list length!");
            return "---";
        } else {
            // Codes match case-insensitively. For example, a stored "us" matches a listed "US" at
            // index 3 and returns localizedCountries[3].
            for (int i=0; i < localizedCountryCodes.length; i++) {
                if (localizedCountryCodes[i].equalsIgnoreCase(countryCode)) {
                    return localizedCountries[i];
                }
            }
        }
        // Reached when no listed code matches; falls back to the untranslated name from the code
        // map, which may be null.
        return (String) BuildConfigProperties.getInstance().getCountryCodeMap().get(countryCode);
    }

    // the goal weight counts as set once it reaches the converter's minimum
    public boolean isWeightValid() {
        return weight >= UnitConverter.getDistancePanelWidth();
    }

    // return Wallpaper object, or build a new one if none exists or it has changed
    public Drawable getWallpaper() {
        // Reloads whenever a wallpaper, logo or custom wallpaper setter has marked the cache dirty,
        // not only on first use.
        if (wallpaperDrawable == null || wallpaperDirty.get())
            loadWallpaper();
        // Still null if no load has ever succeeded, for example when the very first load hit a
        // missing file.
        return wallpaperDrawable;
    }

    public Uri getWallpaperUri() {
        return wallpaperUri;
    }

    // Builds the payload for a user sync from the current fields. Empty first and last names are
    // sent as null, and the glucose strings are reparsed so they are sent in float form.
    public UserBody toUserBody() {
        UserBody userBody = new UserBody();
        userBody.email = getEmail();
        userBody.birthYear = getBirthYear();
        // "" becomes null, and a non-empty name passes through. A null name also stays null
        // because "".equals(null) is false.
        userBody.firstName = "".equals(getFirstName()) ? null : getFirstName();
        // Same rule as the first name, with the test written the other way round.
        userBody.lastName = !"".equals(getLastName()) ? getLastName() : null;
        userBody.gender = getGenderDisplay();
        userBody.weightGoal = String.valueOf(weight);
        userBody.height = String.valueOf(height);
        // parseNumber reads the stored string and floatValue reformats it. For example, a stored
        // "180" that parses to 180 is sent as "180.0".
        userBody.glucoseHyper = String.valueOf(GlucoseUnits.parseNumber(hyperLimit).floatValue());
        userBody.glucoseHypo = String.valueOf(GlucoseUnits.parseNumber(hypoLimit).floatValue());
        userBody.glucoseTargetHigh = String.valueOf(GlucoseUnits.parseNumber(targetHigh).floatValue());
        userBody.glucoseTargetLow = String.valueOf(GlucoseUnits.parseNumber(targetLow).floatValue());
        userBody.glucoseTestingFrequency = getTestingFrequency();
        // Each meal start falls back to its integer resource default when the period has no entry
        // in mealTimes, so a missing period still sends a value.
        userBody.preBreakfastStart = mealTimes.containsKey(MealPeriod.PRE_BREAKFAST.toStratusString()) ?
                mealTimes.get(MealPeriod.PRE_BREAKFAST.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_pre_breakfast);
        userBody.postBreakfastStart = mealTimes.containsKey(MealPeriod.POST_BREAKFAST.toStratusString()) ?
                mealTimes.get(MealPeriod.POST_BREAKFAST.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_post_breakfast);
        userBody.preLunchStart = mealTimes.containsKey(MealPeriod.PRE_LUNCH.toStratusString()) ?
                mealTimes.get(MealPeriod.PRE_LUNCH.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_pre_lunch);
        userBody.postLunchStart = mealTimes.containsKey(MealPeriod.POST_LUNCH.toStratusString()) ?
                mealTimes.get(MealPeriod.POST_LUNCH.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_post_lunch);
        userBody.preDinnerStart = mealTimes.containsKey(MealPeriod.PRE_DINNER.toStratusString()) ?
                mealTimes.get(MealPeriod.PRE_DINNER.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_pre_dinner);
        userBody.postDinnerStart = mealTimes.containsKey(MealPeriod.POST_DINNER.toStratusString()) ?
                mealTimes.get(MealPeriod.POST_DINNER.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_post_dinner);
        userBody.nightStart = mealTimes.containsKey(MealPeriod.LATE_NIGHT.toStratusString()) ?
                mealTimes.get(MealPeriod.LATE_NIGHT.toStratusString()) :
                Nimbus.getInstance().getResources().getInteger(R.integer.default_night);
        // The two consent flags are sent as the strings "true" or "false".
        userBody.appUpdatesAccepted = String.valueOf(isAppUpdatesAccepted());
        userBody.solvobexUpdatesAccepted = String.valueOf(isSolvobexUpdatesAccepted());
        return userBody;
    }

    // Applies a UserBody to local state without queueing another sync. Every setter here that has
    // a sync flag gets false, and the per-period meal setters never sync. Glucose fields go
    // through the Raw setters, so values are stored as received and not converted from display
    // units.
    public void updateFromBody(UserBody userBody) {
        setGuid(userBody.guid);
        setEmail(userBody.email, false);
        setBirthYear(userBody.birthYear, false);
        setFirstName(userBody.firstName, false);
        setLastName(userBody.lastName, false);
        setGender(userBody.gender, false);
        // Weight and height are parsed with Locale.US, so a decimal point is expected whatever the
        // device locale. The goal weight goes straight to setWeight and skips the pound conversion
        // of setWeightInUnits.
        setWeight(GlucoseUnits.parseNumberForLocale(Locale.US, userBody.weightGoal).floatValue(), false);
        float calculatedHeight = GlucoseUnits.parseNumberForLocale(Locale.US, userBody.height).floatValue();
        // A height of exactly "0" is treated as unset and replaced by 68 before storing. "0.0"
        // does not match, so it is stored as 0.
        if (userBody.height.equals("0")) calculatedHeight = 68;
        setHeight(calculatedHeight, false);
        setHyperLimitRaw(userBody.glucoseHyper, false);
        setHypoLimitRaw(userBody.glucoseHypo, false);
        setTargetHighRaw(userBody.glucoseTargetHigh, false);
        setTargetLowRaw(userBody.glucoseTargetLow, false);
        setTestingFrequency(userBody.glucoseTestingFrequency, false);
        // Uses the private per-period setters. These write AppPreferences and mealTimes but skip
        // the analytics event and the sync that setMealTime adds.
        setPreBreakfastStart(userBody.preBreakfastStart);
        setPostBreakfastStart(userBody.postBreakfastStart);
        setPreLunchStart(userBody.preLunchStart);
        setPostLunchStart(userBody.postLunchStart);
        setPreDinnerStart(userBody.preDinnerStart);
        setPostDinnerStart(userBody.postDinnerStart);
        setNightStart(userBody.nightStart);
        // Boolean.valueOf gives true only for "true" in any case. null and any other text give
        // false.
        setAppUpdatesAccepted(Boolean.valueOf(userBody.appUpdatesAccepted));
        setSolvobexUpdatesAccepted(Boolean.valueOf(userBody.solvobexUpdatesAccepted));
    }

    // load the wallpaper drawable; if the file is missing, mark it dirty so it is retried
    public void loadWallpaper() {
        try {
            // Cleared before loading, so a setter that marks the cache dirty while this load runs
            // causes one more reload on the next getWallpaper.
            wallpaperDirty.set(false);
            // Reads the singleton's wallpaperUri through the app content resolver. The URI string
            // is also passed as the drawable's source name.
            InputStream is = Nimbus.getInstance().getContentResolver().openInputStream(instance.getWallpaperUri());
            Drawable wallpaper = Drawable.createFromStream(is, instance.getWallpaperUri().toString());
            // mutate gives this drawable its own state, so later changes to it do not leak into
            // other drawables that share the same source.
            wallpaper.mutate();
            wallpaperDrawable = wallpaper;
        } catch (FileNotFoundException e) {
            Log.e("Nimbus", "Error loading the selected image for wallpaper", e);
            // Only a missing file is caught. The flag goes back to true so the next getWallpaper
            // retries, and wallpaperDrawable keeps its previous image.
            wallpaperDirty.set(true);
        }
    }

    // Constant false, so no account is treated as legacy.
    public boolean isLegacyAccount() {
        return false;
    }


    // Converts the value to pounds before caching and persisting it. This is the current weight,
    // separate from the goal weight held in weight.
    public void setCurrentWeight(float weight) {
        AppPreferences.setWeight(currentWeight = UnitConverter.toPoundsFloat(weight));
    }

    public void setGuid(String guid) {
        AppPreferences.setGuid(userGuid = guid);
    }

    // The email is persisted as the AppPreferences username.
    public void setEmail(String email, boolean sync) {
        AppPreferences.setUsername(this.email = email);
        if (sync) syncUser();
    }

    // Maps a localized label back to a fixed English value for storage. The comparison ignores
    // case, and any unmatched text, including an empty string, becomes "Prefer not to answer". A
    // null argument throws at the first comparison.
    public void setGender(String genderString, boolean sync) {
        if (genderString.equalsIgnoreCase(Nimbus.getResourceString(R.string.male))) {
            gender = "Male";
        } else if (genderString.equalsIgnoreCase(Nimbus.getResourceString(R.string.female))) {
            gender = "Female";
        } else if (Nimbus.getResourceString(R.string.other).equalsIgnoreCase(genderString)) {
            gender = "Other";
        } else {
            gender = "Prefer not to answer";
        }
        AppPreferences.setGender(gender);
        if (sync) syncUser();
    }

    // localized label for the user's set gender
    public String getGenderLabel() {
        // Inverse of setGender: turns the stored English value into the current localized label.
        // null and any unknown value show as prefer_not_to_answer.
        String genderStr;
        if ("Male".equalsIgnoreCase(gender))
            genderStr = Nimbus.getResourceString(R.string.male);
        else if ("Female".equalsIgnoreCase(gender))
            genderStr = Nimbus.getResourceString(R.string.female);
        else
            if("Other".equalsIgnoreCase(gender))
                genderStr = Nimbus.getResourceString(R.string.other);
            else
                genderStr = Nimbus.getResourceString(R.string.prefer_not_to_answer);
        return genderStr;
    }

    // Kept as a string exactly as given, with no range check.
    public void setBirthYear(String birthYear, boolean sync) {
        AppPreferences.setBirthYear(this.birthYear = birthYear);
        if (sync) syncUser();
    }

    // weight boundaries
    public double getWeightMin() { return UnitConverter.toKilogramsRounded(weightMin); }

    // Both weight bounds are held in pounds and returned through UnitConverter.toKilogramsRounded.
    public double getWeightMax() { return UnitConverter.toKilogramsRounded(weightMax); }

    // height is stored in a fixed unit; setHeightInUnits converts from the user's units
    private void setHeight(float height, boolean sync) {
        // Private, so outside callers go through setHeightInUnits. updateFromBody calls it
        // directly with a height already in stored units.
        this.height = height;
        AppPreferences.setHeight(height);
        if (sync) syncUser();
    }
    // Converts the user-unit input with UnitConverter.toInchesFloat before storing.
    public void setHeightInUnits(float heightInUnits, boolean sync) {
        setHeight(UnitConverter.toInchesFloat(heightInUnits), sync);
    }

    // weight is always stored in lbs, with option to convert depending on user preferences
    private void setWeight(float weight, boolean sync) {
        // Assigns and persists in one expression. The sync is queued before listeners are
        // notified.
        AppPreferences.setGoalWeight(this.weight = weight);
        if (sync) syncUser();
        // Unlike setHeight, a goal weight change also notifies the change listener.
        notifyChange();
    }

    // Converts with UnitConverter.toPoundsFloat before storing, matching the pound storage used by
    // setCurrentWeight and the weight bounds.
    public void setWeightInUnits(float weightInUnits, boolean sync) {
        setWeight(UnitConverter.toPoundsFloat(weightInUnits), sync);
    }

    // glucose values are always stored in mg/dl, with option to convert depending on user preferences
    public void setHypoLimit(String hypoLimit, boolean sync) {
        // The change test compares the stored string with the argument as given, before
        // toMgdlString converts it.
        if (this.hypoLimit == null || !this.hypoLimit.equals(hypoLimit)) {
            this.hypoLimit = GlucoseUnits.toMgdlString(hypoLimit);
            AppPreferences.setGlucoseHypo(this.hypoLimit);
            notifyChange();
            Analytics.logEvent("Settings Change", "element", "Hypo limit");
        }
        // The sync is queued whenever it is requested, even when the value did not change.
        if (sync) syncUser();
    }

    // Raw variant: stores the string unconverted, for values already in stored units such as those
    // from updateFromBody. The listener and analytics fire only on change.
    public void setHypoLimitRaw(String hypoLimitRaw, boolean sync) {
        if (hypoLimit == null || !hypoLimit.equals(hypoLimitRaw)) {
            hypoLimit = hypoLimitRaw;
            AppPreferences.setGlucoseHypo(hypoLimit);
            notifyChange();
            Analytics.logEvent("Settings Change", "element", "Hypo limit");
        }
        if (sync) syncUser();
    }

    // Same steps as setHypoLimit for the hyper limit: converted to mg/dL, persisted, notified and
    // logged only when the argument differs from the stored string.
    public void setHyperLimit(String hyperLimit, boolean sync) {
        if (this.hyperLimit == null || !this.hyperLimit.equals(hyperLimit)) {
            this.hyperLimit = GlucoseUnits.toMgdlString(hyperLimit);
            AppPreferences.setGlucoseHyper(this.hyperLimit);
            notifyChange();
            Analytics.logEvent("Settings Change", "element", "Hyper limit");
        }
        if (sync) syncUser();
    }

    // Raw counterpart of setHyperLimit; stores the string unconverted.
    public void setHyperLimitRaw(String hyperLimitRaw, boolean sync) {
        if (hyperLimit == null || !hyperLimit.equals(hyperLimitRaw)) {
            hyperLimit = hyperLimitRaw;
            AppPreferences.setGlucoseHyper(hyperLimit);
            notifyChange();
            Analytics.logEvent("Settings Change", "element", "Hyper limit");
        }
        if (sync) syncUser();
    }

    public void setTargetHigh(String targetHigh, boolean sync) {
        // Besides storing the converted value, raises the chart ceiling when the new target lies
        // above it.
        if (this.targetHigh == null || !this.targetHigh.equals(targetHigh)) {
            this.targetHigh = GlucoseUnits.toMgdlString(targetHigh);
            // Parsed from the argument in display units so it can be compared with the ceiling
            // converted back to display units.
            float targetHighNumber = GlucoseUnits.parseNumber(targetHigh).floatValue();
            // When toMgdlString yields null, nothing is persisted or notified, and the field keeps
            // the null.
            if (this.targetHigh != null) {
                // setTargetCeiling converts the display value to mg/dL itself and rejects values
                // below the very-high threshold. A target under that threshold therefore leaves
                // the ceiling unchanged.
                if (targetHighNumber > GlucoseUnits.toDisplayFloat((float) targetCeiling)) setTargetCeiling(targetHighNumber, true);
                AppPreferences.setGlucoseTargetHigh(this.targetHigh);
                notifyChange();
                Analytics.logEvent("Settings Change", "element", "Target range");
            }
        }
        if (sync) syncUser();
    }

    // Raw variant: compares with targetCeiling in stored units. The value is then converted to
    // display units before it is passed on, because setTargetCeiling expects display input.
    public void setTargetHighRaw(String targetHigh, boolean sync) {
        if (this.targetHigh == null || !this.targetHigh.equals(targetHigh)) {
            this.targetHigh = targetHigh;
            if (targetHigh != null) {
                if (GlucoseUnits.parseNumber(targetHigh).doubleValue() > targetCeiling)
                    setTargetCeiling(GlucoseUnits.toDisplayFloat(GlucoseUnits.parseNumber(this.targetHigh).floatValue()), true);
                AppPreferences.setGlucoseTargetHigh(this.targetHigh);
                notifyChange();
                Analytics.logEvent("Settings Change", "element", "Target range");
            }
        }
        if (sync) syncUser();
    }

    // Lower-bound counterpart of setTargetHigh. A new low below the chart minimum lowers it
    // through setGlucoseMin with fireEvent true.
    public void setTargetLow(String targetLow, boolean sync) {
        if (this.targetLow == null || !this.targetLow.equals(targetLow)) {
            this.targetLow = GlucoseUnits.toMgdlString(targetLow);
            float targetLowNumber = GlucoseUnits.parseNumber(targetLow).floatValue();
            if (this.targetLow != null) {
                if (targetLowNumber < glucoseMin) setGlucoseMin(targetLowNumber, true);
                AppPreferences.setGlucoseTargetLow(this.targetLow);
                notifyChange();
                Analytics.logEvent("Settings Change", "element", "Target range");
            }
        }
        if (sync) syncUser();
    }

    // Raw variant: parsed in stored units, then converted to display units for setGlucoseMin,
    // which converts it back to mg/dL.
    public void setTargetLowRaw(String targetLowRaw, boolean sync) {
        if (targetLow == null || !targetLow.equals(targetLowRaw)) {
            targetLow = targetLowRaw;
            if (targetLow != null) {
                if (GlucoseUnits.parseNumber(targetLow).doubleValue() < glucoseMin)
                    setGlucoseMin(GlucoseUnits.toDisplayFloat(GlucoseUnits.parseNumber(this.targetLow).floatValue()), true);
                AppPreferences.setGlucoseTargetLow(targetLow);
                notifyChange();
                Analytics.logEvent("Settings Change", "element", "Target range");
            }
        }
        if (sync) syncUser();
    }

    // Stored with no validation or change check. The field defaults to "1", and listeners are
    // notified on every call.
    public void setTestingFrequency(String testingFrequency, boolean sync) {
        this.testingFrequency = testingFrequency;
        AppPreferences.setGlucoseTesting(testingFrequency);
        if (sync) syncUser();
        notifyChange();
    }

    // meal time setters
    private void setPreBreakfastStart(int preBreakfastStart) {
        // Each period setter persists to its own preference and puts the value under the period's
        // key. Re-putting an existing key keeps its original position in the LinkedHashMap.
        AppPreferences.setPreBreakfast(preBreakfastStart);
        mealTimes.put(MealPeriod.PRE_BREAKFAST.toStratusString(), preBreakfastStart);
    }

    private void setPostBreakfastStart(int postBreakfastStart) {
        AppPreferences.setPostBreakfast(postBreakfastStart);
        mealTimes.put(MealPeriod.POST_BREAKFAST.toStratusString(), postBreakfastStart);
    }

    private void setPreLunchStart(int preLunchStart) {
        AppPreferences.setPreLunch(preLunchStart);
        mealTimes.put(MealPeriod.PRE_LUNCH.toStratusString(), preLunchStart);
    }

    private void setPostLunchStart(int postLunchStart) {
        AppPreferences.setPostLunch(postLunchStart);
        mealTimes.put(MealPeriod.POST_LUNCH.toStratusString(), postLunchStart);
    }

    private void setPreDinnerStart(int preDinnerStart) {
        AppPreferences.setPreDinner(preDinnerStart);
        mealTimes.put(MealPeriod.PRE_DINNER.toStratusString(), preDinnerStart);
    }

    private void setPostDinnerStart(int postDinnerStart) {
        AppPreferences.setPostDinner(postDinnerStart);
        mealTimes.put(MealPeriod.POST_DINNER.toStratusString(), postDinnerStart);
    }

    private void setNightStart(int nightStart) {
        AppPreferences.setNight(nightStart);
        mealTimes.put(MealPeriod.LATE_NIGHT.toStratusString(), nightStart);
    }

    // Public entry for changing one meal time. EARLY_NIGHT and LATE_NIGHT both write the single
    // night start. A period without a case stores nothing but is still logged and synced, and
    // every call queues a user sync.
    public void setMealTime(MealPeriod period, int value) {
        switch(period) {
            case EARLY_NIGHT:
            case LATE_NIGHT:
                setNightStart(value);
                break;
            case POST_BREAKFAST:
                setPostBreakfastStart(value);
                break;
            case PRE_BREAKFAST:
                setPreBreakfastStart(value);
                break;
            case PRE_LUNCH:
                setPreLunchStart(value);
                break;
            case POST_LUNCH:
                setPostLunchStart(value);
                break;
            case PRE_DINNER:
                setPreDinnerStart(value);
                break;
            case POST_DINNER:
                setPostDinnerStart(value);
                break;
        }
        Analytics.logEvent("Time Bucket Change", "period", period.toStratusString());
        syncUser();
    }

    // Takes a display-unit value and stores it in mg/dL. Returns true only when the stored value
    // was replaced, and fires a "ChartMinMax" event only when fireEvent is true.
    public boolean setGlucoseMin(float glucoseMin, boolean fireEvent) {
        float glucoseNew = GlucoseUnits.toMgdlFloat(glucoseMin);

        if (this.glucoseMin != glucoseMin) {
            this.glucoseMin = glucoseNew;
            AppPreferences.setMinGlucose(this.glucoseMin);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Returns false and stores nothing when the converted ceiling equals the current one or falls
    // below the very-high threshold in mg/dL.
    public boolean setTargetCeiling(float targetCeiling, boolean fireEvent) {
        double targetCeilingNew = GlucoseUnits.toMgdlFloat((float)targetCeiling);

        if (this.targetCeiling != targetCeilingNew && targetCeilingNew >= GlucoseUnits.toMgdlFloat(GlucoseUnits.getVeryHighThreshold())) {
            this.targetCeiling = targetCeilingNew;
            AppPreferences.setMaxGlucose(this.targetCeiling);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Converts to pounds before comparing and storing. If the pound value equals the stored bound,
    // it returns false and fires no event.
    public boolean setWeightMin(float weightMin, boolean fireEvent) {
        double weightNew = UnitConverter.toPoundsFloat((float) weightMin);

        if (this.weightMin != weightNew) {
            this.weightMin = weightNew;
            AppPreferences.setMinWeight((float) this.weightMin);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Same pattern as setWeightMin, applied to the upper weight bound.
    public boolean setWeightMax(float weightMax, boolean fireEvent) {
        double weightMaxNew = UnitConverter.toPoundsFloat((float)weightMax);
        if (this.weightMax != weightMaxNew) {
            this.weightMax = weightMaxNew;
            AppPreferences.setMaxWeight((float) this.weightMax);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // The carb and insulin limits are not converted. An exactly equal double returns false without
    // persisting or notifying.
    public boolean setCarbsMaxPerDay(double carbsMaxPerDay, boolean fireEvent) {
        if (this.carbsMaxPerDay != carbsMaxPerDay) {
            this.carbsMaxPerDay = carbsMaxPerDay;
            AppPreferences.setCarbsMaxPerDay(this.carbsMaxPerDay);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Same contract as setCarbsMaxPerDay.
    public boolean setCarbsMaxPerHour(double carbsMaxPerHour, boolean fireEvent) {
        if (this.carbsMaxPerHour != carbsMaxPerHour) {
            this.carbsMaxPerHour = carbsMaxPerHour;
            AppPreferences.setCarbsMaxPerHour(this.carbsMaxPerHour);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Same contract as setCarbsMaxPerDay.
    public boolean setInsulinMaxPerDay(double insulinMaxPerDay, boolean fireEvent) {
        if (this.insulinMaxPerDay != insulinMaxPerDay) {
            this.insulinMaxPerDay = insulinMaxPerDay;
            AppPreferences.setInsulinMaxPerDay(this.insulinMaxPerDay);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Same contract as setCarbsMaxPerDay.
    public boolean setInsulinMaxPerHour(double insulinMaxPerHour, boolean fireEvent) {
        if (this.insulinMaxPerHour != insulinMaxPerHour) {
            this.insulinMaxPerHour = insulinMaxPerHour;
            AppPreferences.setInsulinMaxPerHour(this.insulinMaxPerHour);

            if (fireEvent)
                notifyMinMaxChanged("ChartMinMax");
        } else {
            return false;
        }

        return true;
    }

    // Stored as given. Unlike setChangeSeq, this accepts a value earlier than the current one.
    public void setLastDateSynced(long lastDateSynced) {
        this.lastDateSynced = lastDateSynced;
        AppPreferences.setLastDateSynced(this.lastDateSynced);
    }

    // Stored as given and replaces the empty-string default.
    public void setCurrentTimeZone(String currentTimeZone) {
        this.currentTimeZone = currentTimeZone;
        AppPreferences.setCurrentTimeZone(currentTimeZone);
    }

    // Stored as given; toUserBody later sends an empty name as null.
    public void setFirstName(String firstName, boolean sync) {
        this.firstName = firstName;
        AppPreferences.setFirstName(this.firstName);
        if (sync) syncUser();
    }

    public void setLastName(String lastName, boolean sync) {
        this.lastName = lastName;
        AppPreferences.setLastName(this.lastName);
        if (sync) syncUser();
    }

    // Marks the cache dirty but leaves wallpaperUri, which is what loadWallpaper reads, unchanged.
    // The custom URI is only cached and persisted here.
    public void setCustomWallpaperUri(Uri customWallpaperUri) {
        wallpaperDirty.set(true);
        AppPreferences.setCustomWallpaperUri(customWallpaperUri);
        this.customWallpaperUri = customWallpaperUri;
    }

    // Records both the wallpaper id and the URI that loadWallpaper reads, and marks the cache
    // dirty so the next getWallpaper reloads.
    public void setWallpaper(int wallpaperId, Uri customWallpaper) {
        wallpaperDirty.set(true);
        AppPreferences.setWallpaper(this.wallpaperId = wallpaperId, wallpaperUri = customWallpaper);
        // Analytics label: a path containing "bg" is logged as "bg" plus the id minus one, so id 3
        // gives "bg2". Any other path is logged as "custom".
        Analytics.logEvent("Wallpaper", "image", customWallpaper.getPath().contains("bg") ? "bg" + (wallpaperId - 1): "custom");
    }

    // Stores the URI as logoUri and persists it as the default wallpaper. It marks the cache
    // dirty, though loadWallpaper reads wallpaperUri.
    public void setLogoUri(Uri defaultWallpaper) {
        wallpaperDirty.set(true);
        AppPreferences.setDefaultWallpaperUri(logoUri = defaultWallpaper);
    }

    // Persisted only; no field here holds the user id.
    public void setUserId(String userId) {
        AppPreferences.setUserId(userId);
    }

    // Assigns and persists in one expression, with no range check on the index.
    public void setInsulinTypeIndex(int insulinTypeIndex) {
        AppPreferences.setSavedInsulinType(this.insulinTypeIndex = insulinTypeIndex);
    }

    // Persisted under the generic "home_screen" int key.
    public void setHomeScreen(int pos) {
        AppPreferences.setIntPref("home_screen", homeScreen = pos);
    }

    // boolean setters
    public void setUntestedOsWarning(boolean warnedAlready) {
        // Persisted only; no field here keeps this flag.
        AppPreferences.setUntestedOsWarning(warnedAlready);
    }

    public void setSyncError(boolean syncError) {
        AppPreferences.setSyncError(this.syncError = syncError);
    }

    // Cached for hasUnsyncedDatumChanges and persisted.
    public void setUnsyncedDatumChanges(boolean unsyncedDatumChanges) {
        AppPreferences.setUnsyncedDatumChanges(this.unsyncedDatumChanges = unsyncedDatumChanges);
    }

    public void setFirstRunComplete(boolean firstRunComplete) {
        this.firstRunComplete = firstRunComplete;
        AppPreferences.setFirstRunComplete(firstRunComplete);
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        AppPreferences.setLoggedIn(loggedIn);
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        // the EULA always counts as accepted - nothing is stored, the call is only logged.
        NimbusLog.logInfo("SetEulaAccepted should not be called anymore as it is always set to true.");
    }

    public void setAppUpdatesAccepted(boolean appUpdatesAccepted) {
        AppPreferences.setAppUpdatesAccepted(this.appUpdatesAccepted = appUpdatesAccepted);
    }

    public void setSolvobexUpdatesAccepted(boolean solvobexUpdatesAccepted) {
        AppPreferences.setSolvobexUpdatesAccepted(this.solvobexUpdatesAccepted = solvobexUpdatesAccepted);
    }

    // Analytics is switched first, then the flag is cached and persisted. The field and
    // Analytics.setEnabled always receive opposite values.
    public void setAnalyticsDisabled(boolean analyticsDisabled) {
        Analytics.setEnabled(!analyticsDisabled);
        AppPreferences.setAnalyticsDisabled(this.analyticsDisabled = analyticsDisabled);
    }

    // notification methods
    public void addNotification(Reminder reminder) {
        // Persisted before the in-memory put, and keyed by the reminder's UUID.
        AppPreferences.saveCustomReminder(reminder);
        this.notifications.put(reminder.getUuid(), reminder);
    }

    // Removes by UUID, so any reminder object with the same UUID removes the cached entry.
    public void removeNotification(Reminder reminder) {
        AppPreferences.removeCustomReminder(reminder);
        this.notifications.remove(reminder.getUuid());
    }

    // Persisted under the type's authority string and cached by type.
    public void setNotificationPriority(NotificationType type, int priority) {
        AppPreferences.setInt(type.getAuthority(), priority);
        this.notificationPriorities.put(type, priority);
    }

    // Unboxes the cached Integer, so a type never set throws NullPointerException instead of
    // returning a default.
    public int getNotificationPriority(NotificationType type) {
        return notificationPriorities.get(type);
    }

    public boolean isNotificationEnabled(String key) {
        // A missing key or a null value yields false.
        return (notificationFlags.get(key) != null ? notificationFlags.get(key) : false);
    }

    public void setNotificationFlag(String key, boolean value) {
        AppPreferences.setBoolean(key, value);
        notificationFlags.put(key, value);
    }

    // Cancels all scheduled reminders through ReminderManager before resetting AppPreferences.
    public void resetNotifications() {
        ReminderManager.getInstance().startOrCancelAll(false);
        AppPreferences.resetAll();
    }

    // storing time that the app syncs; only moves forward
    public void setChangeSeq(long changeSeq) {
        // Only a larger sequence is accepted. With 10 stored, 7 is ignored, while 12 is cached and
        // persisted.
        if (this.changeSeq < changeSeq) {
            this.changeSeq = changeSeq;
            AppPreferences.setChangeSeq(this.changeSeq);
        }
    }
    public void setSharingNotifications(int setting) {
        AppPreferences.setSharingNotifications(sharingNotifications = setting);
    }

    // syncUser sets this to true before each queued user sync.
    public void setUnsyncedProfileChanges(boolean unsyncedProfileChanges) {
        AppPreferences.setUnsyncedUserprofChanges(this.unsyncedProfileChanges = unsyncedProfileChanges);
    }

    // unit settings
    public void setWeightUnit(String weightUnit) {
        // Maps the localized lbs label to "lbs" and anything else to "kg". It then forces Weight's
        // global min/max to update and logs the unit.
        this.weightUnit = weightUnit.equals(Nimbus.getResourceString(R.string.lbs)) ? "lbs" : "kg";
        AppPreferences.setWeightUnits(this.weightUnit);
        Weight.forceUpdateGlobalMinMax(true);
        Analytics.logEvent("Units Change", "units", this.weightUnit);
    }

    public void setHeightUnit(String heightUnit) {
        // Same mapping for height: only the localized inches label gives "inches", and all else
        // gives "cm". No min/max refresh follows.
        this.heightUnit = heightUnit.equals(Nimbus.getResourceString(R.string.inches)) ? "inches" : "cm";
        AppPreferences.setHeightUnits(this.heightUnit);
        Analytics.logEvent("Units Change", "units", this.heightUnit);
    }

    // min/max are refreshed only when the old and new country use the same glucose units
    public void setCountry(String countryCode) {
        // Computed before countryCode is overwritten. Assigning first would compare the new
        // country with itself, which always gives true.
        boolean sameUnits = GlucoseUnits.getUnitsForCountry(this.countryCode).equals(GlucoseUnits.getUnitsForCountry(countryCode));
        this.countryCode = countryCode;
        AppPreferences.setCountry(countryCode);
        // Called with a null event on every country change, whether or not the units match.
        if (minMaxListener != null)
            minMaxListener.propertyChange(null);
        if (sameUnits) {
            Glucose.forceUpdateGlobalMinMax(true);
            notifyChange();
        }
    }

    // mark the user profile as changed and queue a user sync
    private void syncUser() {
        // The bundle names the USER data type for SyncManager.
        Bundle bundle = new Bundle();
        bundle.putString("DATA_TYPE", SyncDataType.USER.getDataType());
        // Persists the pending-change flag before SyncManager is asked to sync.
        setUnsyncedProfileChanges(true);
        SyncManager.getInstance().startSync(bundle);
    }

    // Sends a null event, so listeners cannot tell which setting changed.
    void notifyChange() {
        if (changeListener != null)
            changeListener.propertyChange(null);
    }

    // Sends an event with a fresh Object as source and the given name, which sets min/max changes
    // apart from the null events of notifyChange.
    void notifyMinMaxChanged(String propertyName) {
        if (changeListener != null)
            changeListener.propertyChange(new PropertyChangeEvent(new Object(), propertyName, null, null));
    }

    // True when any notification flag is on or at least one custom reminder exists. Returns false
    // when both maps are empty.
    public boolean hasActiveNotifications() {
        boolean hasNotifications = false;
        // Values are copied to an array before the loop; a null value would throw when unboxed in
        // the loop.
        Boolean[] flags = notificationFlags.values().toArray(new Boolean[]{});
        for (boolean pref : flags) {
            if (pref) {
                hasNotifications = true;
                break;
            }
        }
        if (hasNotifications || notifications.size() > 0)
            return true;
        return false;

    }

    // True only when exactly one account of the app's type exists. Zero accounts or several give
    // false.
    public boolean hasSingleAccount(Context ctx) {
        AccountManager accounts = AccountManager.get(ctx);
        if (accounts.getAccountsByType("com.solvobex.nimbus").length == 1) {
            return true;
        }
        return false;
    }

    public boolean isSupported() {
        return true;
    }

    // Returns the map's live values view, not a copy.
    public Collection<Reminder> getNotificationList() {
        return notifications.values();
    }

    // Returns the map itself, so edits through it skip AppPreferences.
    public Map<String, Reminder> getNotifications() {
        return notifications;
    }
    // Null when no reminder has that UUID.
    public Reminder getNotification(String uuid) {
        return notifications.get(uuid);
    }

    // Delegates to AppPreferences.loadSettings; getMealTime calls this when the map is empty.
    public void resetMealTimes() {
        AppPreferences.loadSettings();
    }

    // A null key gives 0. A null or empty map is replaced and settings are reloaded before the
    // lookup, and a key still missing after that also gives 0.
    public int getMealTime(String key) {
        if (key == null) return 0;
        if (mealTimes == null || mealTimes.isEmpty()) {
            mealTimes = new LinkedHashMap<>();
            resetMealTimes();
        }
        Integer mealTime = mealTimes.get(key);
        return mealTime != null ? mealTime : 0;
    }

    // Copies the meal times into a fixed seven-slot array in map insertion order. Fewer entries
    // leave trailing zeros, and more than seven would throw ArrayIndexOutOfBoundsException.
    public int[] getMealTimes() {
        int[] mealTimeGlobal = new int[7];
        int ii = 0;
        for (Integer mealTime: mealTimes.values()) {
            mealTimeGlobal[ii] = mealTime;
            ii++;
        }
        return mealTimeGlobal;
    }

    public boolean isFirstRunComplete() {
        return firstRunComplete;
    }

    public boolean hasUnsyncedDatumChanges() {
        return unsyncedDatumChanges;
    }

    public String getGender() {
        return gender;
    }
    // Form sent in toUserBody: "Prefer not to answer" becomes "Unspecified", and other values pass
    // through.
    public String getGenderDisplay() {
        return "Prefer not to answer".equalsIgnoreCase(gender) ? "Unspecified" : gender;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    // all the things getters
    public String getGuid() {
        return userGuid;
    }
    public long getLastDateSynced() {
        return lastDateSynced;
    }
    public long getChangeSeq() {
        return changeSeq;
    }

    // Returns an int through UnitConverter.toKilogramsRounded from the pound value held in weight.
    public int getWeight() { return UnitConverter.toKilogramsRounded(weight); }
    public String getWeightUnitLabel() { return Nimbus.getResourceString(isWeightInLbs() ? R.string.lbs : R.string.kg); }
    // Case-insensitive; setWeightUnit only writes "lbs" or "kg".
    public boolean isWeightInLbs() {
        return weightUnit.equalsIgnoreCase("lbs");
    }

    // Height is held in inches and returned through UnitConverter.roundToMetric.
    public float getHeight() { return UnitConverter.roundToMetric(height); }
    public String getHeightUnitLabel() { return Nimbus.getResourceString(isHeightInches() ? R.string.inches : R.string.cm); }
    public boolean isHeightInches() { return heightUnit.equalsIgnoreCase("inches"); }

    public String getHyperLimit() {
        return hyperLimit;
    }
    // The Display getters format the stored strings through GlucoseUnits.formatDisplayString. The
    // plain getters return the stored string.
    public String getHyperLimitDisplay() {
        return GlucoseUnits.formatDisplayString(hyperLimit);
    }

    public String getHypoLimitDisplay() {
        return GlucoseUnits.formatDisplayString(hypoLimit);
    }
    public String getHypoLimit() {
        return hypoLimit;
    }
    public String getTargetHigh() {
        return targetHigh;
    }
    public String getTargetHighDisplay() {
        return GlucoseUnits.formatDisplayString(targetHigh);
    }

    public String getTargetLow() { return targetLow; }
    public String getTargetLowDisplay() {
        return GlucoseUnits.formatDisplayString(targetLow);
    }

    public String getTestingFrequency() {
        return testingFrequency;
    }

    // Held in mg/dL and converted with GlucoseUnits.toDisplayValue, matching the display units
    // that setTargetCeiling takes.
    public double getTargetCeiling() {
        return GlucoseUnits.toDisplayValue(targetCeiling);
    }
    public double getCarbsMaxPerDay() {
        return carbsMaxPerDay;
    }
    public double getCarbsMaxPerHour() {
        return carbsMaxPerHour;
    }
    public double getInsulinMaxPerDay() {
        return insulinMaxPerDay;
    }
    public double getInsulinMaxPerHour() {
        return insulinMaxPerHour;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getCountryCode() {
        return countryCode;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public String getCurrentTimeZone() {
        return currentTimeZone;
    }
    public String getEmail() {
        return email;
    }
    public boolean isAnalyticsDisabled() {
        return analyticsDisabled;
    }
    // Returns the map itself, not a copy.
    public Map<NotificationType, Integer> getNotificationPriorities() {
        return notificationPriorities;
    }
    public boolean hasSyncError() {
        return syncError;
    }
    public Uri getLogoUri() {
        return logoUri;
    }
    public int getWallpaperId() { return wallpaperId; }
    public int getHomeScreen() { return homeScreen; }
    public int getInsulinTypeIndex() {
        return insulinTypeIndex;
    }
    public int getSharingNotifications() {
        return sharingNotifications;
    }
    public boolean hasUnsyncedProfileChanges() {
        return unsyncedProfileChanges;
    }
    public boolean isAppUpdatesAccepted() {
        return appUpdatesAccepted;
    }
    public boolean isSolvobexUpdatesAccepted() {
        return solvobexUpdatesAccepted;
    }
}
