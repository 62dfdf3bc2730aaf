package com.solvobex.nimbus.authentication.models;

import c.d.c.y.c_2;

/**
 * Adds a password field to UserBody
 */
public class FullUserBody extends UserBody {

    @c_2("password")
    public String password = "";

    public FullUserBody(UserBody existingUserBody) {
        super(existingUserBody);
    }
}
