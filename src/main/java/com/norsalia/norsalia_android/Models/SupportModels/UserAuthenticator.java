package com.norsalia.norsalia_android.Models.SupportModels;

import android.util.Patterns;

import java.util.Date;

/**
 * Checks the sign-up and login fields; each method returns false for a value the screen must
 * reject.
 */
public class UserAuthenticator {

    /**
     * Null input throws here rather than returning false; the same holds for the trim() checks
     * below.
     */
    public boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean validatePassword(String password) {
        return !password.trim().isEmpty();
    }

    public boolean validateName(String name) {
        return !name.trim().isEmpty();
    }

    public boolean validatePersonaName(String personaName) {
        return !personaName.trim().isEmpty();
    }

    /**
     * A date equal to now fails. Any earlier instant passes, with no lower bound on age.
     */
    public boolean validateBirthdate(Date birthdate) {
        return birthdate.before(new Date());
    }
}
