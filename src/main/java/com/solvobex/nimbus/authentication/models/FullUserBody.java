/*
 * Adds a password, sent under the password key, to a copied user profile.
 */
package com.solvobex.nimbus.authentication.models;

import com.google.gson.annotations.SerializedName;

/**
 * Adds a password field to UserBody
 */
public class FullUserBody extends UserBody {

    @SerializedName("password")
    public String password = "";

    /**
     * The password stays empty after copying.
     */
    public FullUserBody(UserBody existingUserBody) {
        super(existingUserBody);
    }
}
