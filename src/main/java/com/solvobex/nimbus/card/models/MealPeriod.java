/*
 * Tags glucose readings with a meal period, each constant holding a display label resource, an
 * index and a server tag resource, and picks a period for a time of day from the per-period meal
 * minutes in ProfileSettings. LATE_NIGHT and EARLY_NIGHT share their label, index and server tag:
 * determineMealPeriod tells them apart by AM/PM, and getMealByTime relies on declaration order,
 * with EARLY_NIGHT placed last to end its scan.
 */
package com.solvobex.nimbus.card.models;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;

import java.util.Calendar;
import java.util.TimeZone;

public enum MealPeriod {
    NO_TAG(R.string.notag, -1, R.string.empty_string), 
    PRE_BREAKFAST(R.string.prebreakfast, 0, R.string.pre_breakfast_stratus), 
    POST_BREAKFAST(R.string.postbreakfast, 1, R.string.post_breakfast_stratus), 
    PRE_LUNCH(R.string.prelunch, 2, R.string.pre_lunch_stratus), 
    POST_LUNCH(R.string.postlunch, 3, R.string.post_lunch_stratus), 
    PRE_DINNER(R.string.predinner, 4, R.string.pre_dinner_stratus), 
    POST_DINNER(R.string.postdinner,5, R.string.post_dinner_stratus), 
    LATE_NIGHT(R.string.night, 6, R.string.night_stratus), 
    EARLY_NIGHT(R.string.night, 6, R.string.night_stratus);

    private static final int DISPLAY_VALUE_LENGTH = 8; // only want to return the first this many items when generating display values
       
    private final int mMealTagResource;
    private final int mIndex;
    private final int mStratusMealTagResource;

    /**
     * A night label before noon (AM_PM 0) becomes EARLY_NIGHT and a later one becomes LATE_NIGHT;
     * any other string is parsed by fromString.
     */
    public static MealPeriod determineMealPeriod(Calendar cal, String mealPeriodStr) {
        MealPeriod mealPeriod = null;

        if (Nimbus.getResourceString(R.string.night).equals(mealPeriodStr)) {
            mealPeriod = (cal.get(Calendar.AM_PM) == 0) ? EARLY_NIGHT : LATE_NIGHT;
        }
        else {
            mealPeriod = MealPeriod.fromString(mealPeriodStr);
        }
        return mealPeriod;
    }

    /**
     * Case-insensitive match on the display label or the server tag; the loop keeps the last
     * match, so the shared night strings resolve to EARLY_NIGHT. Null or unmatched input throws
     * IllegalArgumentException.
     */
    public static MealPeriod fromString(String value) {
        MealPeriod selectedValue = null;

        if(value!=null){
            for (MealPeriod e : MealPeriod.values()) {  
                if (value.equalsIgnoreCase(e.toString()) 
                        || value.equalsIgnoreCase(e.toStratusString()))
                    selectedValue = e;
            }
        }

        if (null == selectedValue) {
            throw new IllegalArgumentException(value + " is not a valid MealPeriod");
        }
        return selectedValue;
    }

    MealPeriod(int mealTagResource, int idx, int statusMealTagResource) {
        mMealTagResource = mealTagResource;
        mIndex = idx;
        mStratusMealTagResource = statusMealTagResource;
    }

    /**
     * Takes only the first eight constants, NO_TAG through LATE_NIGHT, so the second night entry
     * is not listed twice.
     */
    public static String[] getMealPeriodDisplayValues() {
        String[] mealTags = new String[MealPeriod.DISPLAY_VALUE_LENGTH];
        for(int i=0; i < MealPeriod.DISPLAY_VALUE_LENGTH; i++){
            mealTags[i] = MealPeriod.values()[i].toString();
        }
        return mealTags;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    /**
     * EARLY_NIGHT is fixed at minute 0 (midnight); every other period reads its minute from the
     * profile, keyed by its server tag.
     */
    public int getMinuteOfDay(){
        return EARLY_NIGHT.equals(this) ? 0 : ProfileSettings.instance.getMealTime(toStratusString());
    }
    
    public String toStratusString() {
        return this.equals(NO_TAG) ? null : Nimbus.getResourceString(mStratusMealTagResource);
    }
    
    @Override
    public String toString() {
        return Nimbus.getResourceString(mMealTagResource);
    }

    /**
     * Example: with meal times 420 and 540 for the two breakfast periods, 08:00 gives timeOfDay
     * 480; PRE_BREAKFAST matches because 480 > 420 and 480 > 0, so meal becomes PRE_BREAKFAST, and
     * then 480 < 540 returns it. A time before the first meal time returns the initial
     * EARLY_NIGHT, and a time after all of them returns LATE_NIGHT once the loop reaches
     * EARLY_NIGHT.
     */
    public static MealPeriod getMealByTime(long timestamp,
            String overrideTimeZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        if (overrideTimeZone != null ){
            cal.setTimeZone(TimeZone.getTimeZone(overrideTimeZone));
        }

        int timeOfDay = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
        MealPeriod meal = EARLY_NIGHT ;
        
        int mealTimeAsMinutes = 0;
        MealPeriod[] mealArray = MealPeriod.values();
        for(MealPeriod curMeal : mealArray) {
            if (curMeal.equals(NO_TAG)){
                continue;
            }
            
            if (curMeal.equals(EARLY_NIGHT)){
                return meal;
            }
            
            // compared against the meal time of the previous period
            int previousMealTime = mealTimeAsMinutes;
            mealTimeAsMinutes = curMeal.getMinuteOfDay();

            if (timeOfDay == mealTimeAsMinutes){
                return curMeal;
            }
            else if (timeOfDay < mealTimeAsMinutes) {
                return meal;
            }
            else if (timeOfDay > previousMealTime){
                meal = curMeal;
            }
        }
        return meal;
    }

}
