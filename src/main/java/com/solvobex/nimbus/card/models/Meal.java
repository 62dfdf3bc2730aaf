/*
 * Lists four meal kinds, each pairing a string resource for its display label with a color
 * resource; toString returns the resolved label and fromString parses either that label or the
 * constant name.
 */
package com.solvobex.nimbus.card.models;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;

public enum Meal {

        SNACK(R.string.snack, R.color.carbs_snack),
        BREAKFAST(R.string.breakfast_header, R.color.carbs_breakfast),
        LUNCH(R.string.lunch_header, R.color.carbs_lunch),
        DINNER(R.string.dinner_header, R.color.carbs_dinner);

       
        private final int mMeal;
        private final int mColorRes;
        
        Meal(int meal, int colorRes) {
            mMeal = meal;
            mColorRes = colorRes;
        }

        /**
         * Accepts the resolved label or the enum name, case-insensitive, so "lunch" matches LUNCH
         * by name; null or any other text throws IllegalArgumentException.
         */
        public static Meal fromString(String value) {
            Meal selectedValue = null;

            if(value!=null){
                for (Meal e : Meal.values()) {  
                    if (value.equalsIgnoreCase(e.toString()) || value.equalsIgnoreCase(e.name()))
                        selectedValue = e;
                }
            }
            
            if (null == selectedValue) {
                throw new IllegalArgumentException(value + " is not a valid Meal");
            }
            return selectedValue;
        }
        
        public int getMealColor(){
            return mColorRes;
        }
        
        @Override
        public String toString() {
            return Nimbus.getResourceString(mMeal);
        }
}
