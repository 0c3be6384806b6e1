/*
 * Calls UserAuthenticator's validators directly, each with an accepted and a rejected value. An
 * email with nothing after the @, empty or blank text, and a birthdate in the future are refused.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The field checks of Login, Join, ResetPassword and CreatePersona. */
@RunWith(RobolectricTestRunner.class)
public class UserAuthenticatorTest {

    @Test
    public void blankOrMalformedFieldsAndFutureBirthdatesAreRejected() {
        UserAuthenticator authenticator = new UserAuthenticator();

        assertTrue(authenticator.validateEmail("player@example.com"));
        assertFalse(authenticator.validateEmail("player@"));
        assertFalse(authenticator.validateEmail(""));

        assertTrue(authenticator.validatePassword("password1"));
        assertFalse(authenticator.validatePassword("   "));
        assertTrue(authenticator.validateName("Pat Player"));
        assertFalse(authenticator.validateName(""));
        assertTrue(authenticator.validatePersonaName("Pat"));
        assertFalse(authenticator.validatePersonaName(" "));

        // A day is 86,400,000 ms. The L keeps 365 * day, which is 31,536,000,000, in long
        // arithmetic, past the int limit.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(authenticator.validateBirthdate(new Date(System.currentTimeMillis() - 365 * day)));
        assertFalse(authenticator.validateBirthdate(new Date(System.currentTimeMillis() + day)));
    }
}
