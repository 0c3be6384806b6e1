/*
 * Drives the account screens through their real views: Join with the birthdate picker, Login with
 * a wrong password, a right password and a saved login, ResetPassword, and the return to Login
 * after a 401 reply. setUp calls StandIn.fresh before each test, and the test keeps the Norsalia
 * it returns to check the user afterwards. Robolectric does not launch started activities, so
 * screens are opened with StandIn.open and their results handed back by hand. Replies come back
 * asynchronously, so any check that depends on one goes through StandIn.waitFor.
 */
package com.norsalia.norsalia_android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.BirthdateSelection;
import com.norsalia.norsalia_android.Controllers.Join;
import com.norsalia.norsalia_android.Controllers.Login;
import com.norsalia.norsalia_android.Controllers.ResetPassword;
import com.norsalia.norsalia_android.Controllers.TabRoot;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static com.norsalia.norsalia_android.StandIn.answer;
import static com.norsalia.norsalia_android.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, log in, reset password and session expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Kept so a test can check the user and the pusher after the screens have reacted.
     */
    private Norsalia norsalia;

    @Before
    public void setUp() {
        norsalia = StandIn.fresh();
    }

    /**
     * Sets the text directly, with no key events. The screen reads the field only when its button
     * is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void joinChecksItsFieldsCreatesTheAccountAndLoginSignsItIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.joinButton).performClick();
        Intent joinIntent = shadowOf(login).getNextStartedActivity();
        Join join = StandIn.open(joinIntent);
        // "newbie@" has no domain, so the first Create Account click below must fail the email
        // check.
        type(join, R.id.emailField, "newbie@");
        type(join, R.id.nameField, "Nia Newbie");
        type(join, R.id.personaNameField, "Nia");
        type(join, R.id.textField, "password9");
        type(join, R.id.confirmPasswordField, "password9");
        ((CheckBox) join.findViewById(R.id.checkbox)).setChecked(true);

        // The birthdate button only starts BirthdateSelection for a result, so the test opens that
        // intent itself.
        join.findViewById(R.id.birthdateButton).performClick();
        Intent birthdateIntent = shadowOf(join).getNextStartedActivity();
        BirthdateSelection picker = StandIn.open(birthdateIntent);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1994, 2, 7);
        picker.findViewById(R.id.doneButton).performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result intent to Join, as the system would when the picker
        // finishes.
        answer(join, birthdateIntent, picker);
        assertEquals("3/7/94", ((Button) join.findViewById(R.id.birthdateButton)).getText().toString());

        // With the bad email, Create Account empties the email field and Join stays open.
        join.findViewById(R.id.createAccountButton).performClick();
        assertEquals("", text(join, R.id.emailField));
        assertFalse(join.isFinishing());

        type(join, R.id.emailField, "newbie@example.com");
        join.findViewById(R.id.createAccountButton).performClick();
        // Creating the account is a network call, so the test waits for Join to finish instead of
        // asserting at once.
        StandIn.waitFor(join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());

        // Join's result is handed to Login, which then signs the new account in and starts
        // TabRoot.
        shadowOf(login).receiveResult(joinIntent, Activity.RESULT_OK, shadowOf(join).getResultIntent());
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TabRoot.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Nia", norsalia.user.getCurrentPersona().optString("name"));
    }

    @Test
    public void loginRejectsAWrongPasswordThenKeepsTheLoginAndSubscribesTheUserChannel() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.emailField, "player@example.com");
        type(login, R.id.textField, "wrong-password");
        login.findViewById(R.id.loginButton).performClick();
        StandIn.waitFor(() -> "Error logging in".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed attempt the password field still hides its text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) login.findViewById(R.id.textField)).getInputType());
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, R.id.textField, "password1");
        login.findViewById(R.id.loginButton).performClick();
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TabRoot.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The channel name is built from the user id: user 1 subscribes to "user=1".
        assertTrue(norsalia.pusher.nativePusher().subscriptions.contains("user=1"));

        // The next start of the app: the saved login signs in by itself.
        StandIn.fresh();
        // Nothing is typed into this Login, so reaching TabRoot with the right email shows that
        // the sign-in came from the saved login.
        Login next = Robolectric.buildActivity(Login.class).setup().get();
        StandIn.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(TabRoot.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertEquals("player@example.com", Norsalia.getInstance().user.getEmail());
    }

    @Test
    public void resetPasswordChecksTheEmailAndSendsTheResetMail() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.emailField, "player@example.com");
        login.findViewById(R.id.resetPasswordButton).performClick();
        // The reset screen starts with the email already typed on Login.
        ResetPassword reset = StandIn.open(shadowOf(login).getNextStartedActivity());
        assertEquals("player@example.com", text(reset, R.id.emailField));
        // The send button is found by position, as the second child of the root view, so
        // reordering that layout breaks this lookup.
        Button send = (Button) ((ViewGroup) reset.findViewById(R.id.rootView)).getChildAt(1);

        type(reset, R.id.emailField, "player@");
        send.performClick();
        // The bad address is rejected without a reply being needed: once the main looper is idle,
        // the field is empty and no toast has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(reset, R.id.emailField));
        assertNull(ShadowToast.getTextOfLatestToast());

        type(reset, R.id.emailField, "player@example.com");
        send.performClick();
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Reset Email Sent Successfully!", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.emailField, "nobody@example.com");
        send.performClick();
        // Waits until the latest toast is no longer the earlier success message.
        StandIn.waitFor(() -> !ShadowToast.getTextOfLatestToast().startsWith("Reset"));
        assertEquals("Error Sending reset Email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionSendsTheUserBackToLogin() {
        // signIn returns the tabs intent without opening it, so the server can be reset before the
        // tabs make their first calls.
        Intent tabs = StandIn.signIn("player@example.com", "password1");
        StandInServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StandIn.openTabs(tabs);

        // The Login start is read from the application's shadow because the activity that starts
        // it is not held by this test.
        StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // shouldAutoLogin is false, so Login does not sign straight back in with a saved login,
        // and the token is cleared.
        assertFalse(next.getBooleanExtra("shouldAutoLogin", true));
        assertTrue(ShadowToast.showedToast("User Unauthorized"));
        assertNull(norsalia.user.getAuthenticationToken());
    }

    @Test
    public void a401IsSeenThoughALaterCallWasMadeOnTheSameNetworker() {
        StandIn.signIn("player@example.com", "password1");
        StandInServer.reset();
        norsalia.networker.userCallApi("events", false, Request.Method.GET, new HashMap<>(), (data, page, error) -> {}, (data, page, error) -> {});
        norsalia.networker.getGoogleAddress("main st", (data, page, error) -> {}, (data, page, error) -> {});

        StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
