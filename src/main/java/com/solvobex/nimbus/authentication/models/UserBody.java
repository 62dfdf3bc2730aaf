package com.solvobex.nimbus.authentication.models;

import c.d.c.y.c_2;

public class UserBody {

    @c_2("guid")
    public final String guid;
    @c_2("email")
    public String email;
    @c_2("firstName")
    public String firstName;
    @c_2("lastName")
    public String lastName;
    @c_2("gender")
    public String gender;
    @c_2("birthYear")
    public String birthYear;
    @c_2("height")
    public String height;
    @c_2("weightGoal")
    public String weightGoal;
    @c_2("glucoseHyper")
    public String glucoseHyper;
    @c_2("glucoseTargetHigh")
    public String glucoseTargetHigh;
    @c_2("glucoseHypo")
    public String glucoseHypo;
    @c_2("glucoseTargetLow")
    public String glucoseTargetLow;
    @c_2("glucoseTestingFrequency")
    public String glucoseTestingFrequency;
    @c_2("preBreakfastStart")
    public int preBreakfastStart;
    @c_2("postBreakfastStart")
    public int postBreakfastStart;
    @c_2("preLunchStart")
    public int preLunchStart;
    @c_2("postLunchStart")
    public int postLunchStart;
    @c_2("preDinnerStart")
    public int preDinnerStart;
    @c_2("postDinnerStart")
    public int postDinnerStart;
    @c_2("nightStart")
    public int nightStart;

    // consent settings
    @c_2("consent_nc_updates")
    public String appUpdatesAccepted;
    @c_2("consent_nr_prods")
    public String solvobexUpdatesAccepted;

    /**
     * Creates an empty body with default values
     */
    public UserBody() {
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
