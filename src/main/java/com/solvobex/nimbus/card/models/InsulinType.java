/*
 * Enumerates three insulin kinds, each tying together a short display name, a capitalized long
 * name (string resources resolved through Nimbus), a fixed server name and a color resource.
 * fromString maps either the server name or the resolved short name back to a constant, and
 * getShortNameArray lists the short names in declaration order.
 */
package com.solvobex.nimbus.card.models;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;

public enum InsulinType {
    RAPID(R.string.insulin_rapid, R.string.insulin_rapid_acting_capitalized, "rapid-acting", R.color.insulin_rapid),
    LONG(R.string.insulin_long, R.string.insulin_long_acting_capitalized, "long-acting", R.color.insulin_long),
    PREMIX(R.string.insulin_premix, R.string.insulin_premix_capitalized, "premix", R.color.insulin_premix);

    private final int mShortName;
    private final int mLongName;
    private final String mStratusName;
    private final int mColorResource;

    InsulinType(int shortName, int longName, String stratusName, int colorResource){
        mShortName = shortName;
        mLongName = longName;
        mStratusName = stratusName;
        mColorResource=colorResource;
    }
    
    /**
     * Matching is case-insensitive against both the server name and the resolved short name, and
     * the loop keeps the last match. A null value or an unmatched one such as "fast" throws
     * IllegalArgumentException instead of returning null.
     */
    public static InsulinType fromString(String value){
        InsulinType insulinType = null;
        if(value !=null){
            for(InsulinType currentType : InsulinType.values()){
                if(value.equalsIgnoreCase(currentType.getStratusName())
                        || value.equalsIgnoreCase(currentType.getShortName())){
                    insulinType = currentType;
                }
            }
        }
        if(insulinType == null){
            throw new IllegalArgumentException(value + " is not a valid InsulinType");
        }
        return insulinType;
    }
    
    /**
     * Entries follow values() order, so index 0 holds RAPID's short name, 1 holds LONG's and 2
     * holds PREMIX's.
     */
    public static String[] getShortNameArray(){
        String[] insulinTypes = new String[InsulinType.values().length];
        for(int i=0;i<InsulinType.values().length;i++){
            insulinTypes[i] = InsulinType.values()[i].getShortName();
        }
        return insulinTypes;
    }

    public int getColorForInsulinType(){
        return mColorResource;
    }
    
    public String getLongName(){
        return Nimbus.getResourceString(mLongName);
    }

    public String getShortName(){
        return Nimbus.getResourceString(mShortName);
    }

    public String getStratusName() {
        return mStratusName;
    }

}
