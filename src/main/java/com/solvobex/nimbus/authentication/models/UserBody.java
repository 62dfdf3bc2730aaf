/*
 * Holds a user profile that Gson maps to and from JSON, each field under the key named in its
 * annotation rather than its Java name, so a field can be renamed without changing the JSON. Text
 * values such as glucose limits, height and birth year are kept as strings, and the meal and night
 * start values as ints. One constructor builds a blank body and the other copies every field from
 * an existing one, which FullUserBody reuses.
 */
package com.solvobex.nimbus.authentication.models;

import com.google.gson.annotations.SerializedName;

public class UserBody {

    /**
     * Final, so it is set only in a constructor: null in a blank body, and copied from other in
     * the copy constructor.
     */
    @SerializedName("guid")
    public final String guid;
    @SerializedName("email")
    public String email;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("gender")
    public String gender;
    @SerializedName("birthYear")
    public String birthYear;
    @SerializedName("height")
    public String height;
    @SerializedName("weightGoal")
    public String weightGoal;
    @SerializedName("glucoseHyper")
    public String glucoseHyper;
    @SerializedName("glucoseTargetHigh")
    public String glucoseTargetHigh;
    @SerializedName("glucoseHypo")
    public String glucoseHypo;
    @SerializedName("glucoseTargetLow")
    public String glucoseTargetLow;
    @SerializedName("glucoseTestingFrequency")
    public String glucoseTestingFrequency;
    @SerializedName("preBreakfastStart")
    public int preBreakfastStart;
    @SerializedName("postBreakfastStart")
    public int postBreakfastStart;
    @SerializedName("preLunchStart")
    public int preLunchStart;
    @SerializedName("postLunchStart")
    public int postLunchStart;
    @SerializedName("preDinnerStart")
    public int preDinnerStart;
    @SerializedName("postDinnerStart")
    public int postDinnerStart;
    @SerializedName("nightStart")
    public int nightStart;

    // consent settings
    @SerializedName("consent_nc_updates")
    public String appUpdatesAccepted;
    /**
     * The JSON key differs from the field name, so in a request or response this value appears
     * under consent_nr_prods.
     */
    @SerializedName("consent_nr_prods")
    public String solvobexUpdatesAccepted;

    /**
     * Creates an empty body with default values
     */
    public UserBody() {
        // guid, firstName and lastName start null while the other strings start empty; with Gson's
        // default settings null fields are left out of the serialized JSON, whereas empty strings
        // are sent as "".
        guid = null;
        email = "";
        firstName = null;
        lastName = null;
        gender = "";
        birthYear = "";
        height = "";
        weightGoal = "";
        glucoseHyper = "";
        glucoseTargetHigh = "";
        glucoseHypo = "";
        glucoseTargetLow = "";
        glucoseTestingFrequency = "";
        preBreakfastStart = 0;
        postBreakfastStart = 0;
        preLunchStart = 0;
        postLunchStart = 0;
        preDinnerStart = 0;
        postDinnerStart = 0;
        nightStart = 0;

        appUpdatesAccepted = "";
        solvobexUpdatesAccepted = "";
    }

    /**
     * Use this to populate data from another object
     */
    public UserBody(UserBody other) {
        // Copies field by field; strings are immutable and the rest are ints, so the new body
        // shares nothing changeable with other, and a null other throws NullPointerException here.
        guid = other.guid;
        email = other.email;
        firstName = other.firstName;
        lastName = other.lastName;
        gender = other.gender;
        birthYear = other.birthYear;
        height = other.height;
        weightGoal = other.weightGoal;
        glucoseHyper = other.glucoseHyper;
        glucoseTargetHigh = other.glucoseTargetHigh;
        glucoseHypo = other.glucoseHypo;
        glucoseTargetLow = other.glucoseTargetLow;
        glucoseTestingFrequency = other.glucoseTestingFrequency;
        preBreakfastStart = other.preBreakfastStart;
        postBreakfastStart = other.postBreakfastStart;
        preLunchStart = other.preLunchStart;
        postLunchStart = other.postLunchStart;
        preDinnerStart = other.preDinnerStart;
        postDinnerStart = other.postDinnerStart;
        nightStart = other.nightStart;

        appUpdatesAccepted = other.appUpdatesAccepted;
        solvobexUpdatesAccepted = other.solvobexUpdatesAccepted;
    }
}
