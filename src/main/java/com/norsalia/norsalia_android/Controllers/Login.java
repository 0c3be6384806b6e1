/*
 * Signs a user in by email and password and, on API level M and above, automatically on launch
 * from credentials saved after an earlier success. login() guards against double submission with
 * isLoggingIn, validates the fields, locks the inputs and posts to "auth/sign_in"; the success
 * callback saves the credentials, fills the shared Norsalia user, registers for push notifications
 * and opens TabRoot. The Join screen returns new credentials through onActivityResult, which feeds
 * them back into login(). The email and password text fields are the single source for the
 * request, the saved preferences and the user record, so they must keep their text until the
 * success callback has read them.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.UserAuthenticator;
import com.norsalia.norsalia_android.R;
import com.pusher.android.notifications.ManifestValidator;
import com.pusher.android.notifications.PushNotificationRegistration;
import com.pusher.android.notifications.tokens.PushNotificationRegistrationListener;

import java.util.HashMap;

public class Login extends AppCompatActivity {

    EditText passwordField;
    EditText emailField;
    Button loginButton;
    Button resetPasswordButton;
    Button joinButton;
    ProgressBar spinner;
    /**
     * The original key listeners are kept so setFieldsEnabled can restore typing after it nulls
     * them out to lock the fields.
     */
    KeyListener emailKeyListener;
    KeyListener passwordKeyListener;
    /**
     * Set on entry to login() and cleared on every exit path, including both network callbacks, so
     * a second tap or keyboard action while a request is running is ignored.
     */
    private boolean isLoggingIn = false;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // finish only schedules the close, so the rest of onCreate still runs.
        if (Norsalia.getInstance() == null){ this.finish(); }

        setContentView(R.layout.activity_login);

        emailField = (EditText) findViewById(R.id.emailField);
        emailKeyListener = emailField.getKeyListener();

        passwordField = (EditText) findViewById(R.id.textField);
        passwordKeyListener = passwordField.getKeyListener();

        // Add listener that hits "Login" on "OK" for password field
        TextView.OnEditorActionListener passwordActionListener = (v, actionId, event) -> {

            // Returning true consumes every editor action on the password field, whatever its
            // actionId, so any keyboard action submits.
            login();
            return true;
        };
        passwordField.setOnEditorActionListener(passwordActionListener);

        loginButton = (Button) findViewById(R.id.loginButton);
        joinButton = (Button) findViewById(R.id.joinButton);
        resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);

        spinner = (ProgressBar) findViewById(R.id.spinner);

        Intent intent = getIntent();
        // Defaults to true, so only a caller that explicitly passes shouldAutoLogin=false skips
        // the saved-credential login.
        boolean shouldAutoLogin = true;
        if (intent != null) {
            shouldAutoLogin = intent.getBooleanExtra("shouldAutoLogin", true);
        }

        if (shouldAutoLogin) {
            // attemptAutoLogin is marked as requiring API level M, so older devices always start
            // at the empty form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                attemptAutoLogin();
            }
        }
    }

    /**
     * Each invalid field is emptied and its hint turned red so the hint shows through; both fields
     * are checked even when the first fails, so all errors show at once.
     */
    public boolean validateFields(){
        UserAuthenticator userAuthenticator = new UserAuthenticator();
        int errors = 0;

        if (!userAuthenticator.validateEmail(emailField.getText().toString())){
            emailField.setHintTextColor(Color.rgb(240, 50, 40));
            emailField.setText("");
            errors++;
        }

        if (!userAuthenticator.validatePassword(passwordField.getText().toString())){
            passwordField.setHintTextColor(Color.rgb(240, 50, 40));
            passwordField.setText("");
            errors++;
        }

        return (errors == 0);
    }

    public void login(View view) {
        login();
    }

    public void login(){
        if (isLoggingIn) { return; }

        isLoggingIn = true;

        // This hides the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

        // Hints go back to grey before validation so a field marked red by an earlier attempt
        // loses the mark once it is valid.
        emailField.setHintTextColor(Color.rgb(128, 128, 128));
        passwordField.setHintTextColor(Color.rgb(128, 128, 128));

        if (!validateFields() || Norsalia.getInstance().user == null) {
            isLoggingIn = false;
            return;
        }

        // The shared user is wiped before the request so no data from a previous account survives
        // into this session.
        Norsalia.getInstance().user.clearUser(); // Just to make sure
        spinner.setVisibility(View.VISIBLE);

        setFieldsEnabled(false);

        Networker.Callback loginSuccessCallback = (data, info, message) -> {
            // Runs first, while the fields still hold the submitted text; the password field is
            // cleared only at the end of this callback.
            updateLoginInfo();

            Norsalia.getInstance().user.setPersonasWithAdoptions(data);

            Norsalia.getInstance().user.setEmail(emailField.getText().toString());
            Norsalia.getInstance().user.setPassword(passwordField.getText().toString());

            subscribeToNotifications();

            // Fields and spinner are reset after TabRoot starts so that returning to this screen
            // shows a usable, empty-password form.
            Intent i = new Intent(emailField.getContext(), TabRoot.class);
            startActivity(i);
            setFieldsEnabled(true);
            spinner.setVisibility(View.INVISIBLE);
            passwordField.setText("");

            isLoggingIn = false;
        };

        Networker.Callback loginFailureCallback = (data, info, message) -> {
            spinner.setVisibility(View.INVISIBLE);
            setFieldsEnabled(true);
            Toast.makeText(this, "Error logging in", Toast.LENGTH_SHORT).show();

            isLoggingIn = false;
        };

        HashMap<Object, Object> params = new HashMap<>();
        params.put("email", emailField.getText().toString());
        params.put("password", passwordField.getText().toString());

        Norsalia.getInstance().networker.nonUserCallApi("auth/sign_in", false, Request.Method.POST, params, loginSuccessCallback, loginFailureCallback);
    }


    public void join(View view){
        Intent i = new Intent(view.getContext(), Join.class);
        // Request code 1 is the one onActivityResult matches to pick up the credentials Join
        // returns.
        startActivityForResult(i, 1);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void forgetPasswordButtonClicked(View view) {
        Intent i = new Intent(this, ResetPassword.class);
        // The typed email, even if empty or invalid, is handed over as "filledEmail" for the reset
        // screen.
        i.putExtra("filledEmail", emailField.getText().toString());
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void subscribeToNotifications() {
        if (playServicesAvailable()) {
            final PushNotificationRegistration nativePusher = Norsalia.getInstance().pusher.nativePusher();

            try {
                nativePusher.registerFCM(this, new PushNotificationRegistrationListener() {
                    @Override
                    public void onSuccessfulRegistration() {

                        // Once FCM registration succeeds the device subscribes to a per-user
                        // channel, for example "user=42" for user id 42; a failed registration
                        // does nothing.
                        String channel = "user=" + Norsalia.getInstance().user.getUserId();
                        nativePusher.subscribe(channel);

                    }
                    @Override
                    public void onFailedRegistration(int statusCode, String response) {

                    }
                });

            } catch (ManifestValidator.InvalidManifestException e) {
                e.printStackTrace();

            }

        } else {
            Toast.makeText(getApplicationContext(), "Play Services not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for other results it still returns false
     * even when a resolution dialog is shown, so this login skips the notification subscription.
     */
    private boolean playServicesAvailable() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(this);

        boolean available = true;

        if (result != ConnectionResult.SUCCESS) {
            available = false;

            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }

        return available;
    }

    @Override
    public void onActivityResult(int requestCode, int  resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                // A successful Join result is expected to carry "email" and "password" extras;
                // they are typed into the fields and submitted just like a manual login.
                emailField.setText(data.getStringExtra("email"));
                passwordField.setText(data.getStringExtra("password"));
                login();
            }
        }
    }

    /**
     * Disabling nulls the key listeners, which stops typing but leaves the text visible; enabling
     * restores the saved listeners and then resets the input types, because setting a key listener
     * changes the field's input type and the password field would otherwise lose its masking.
     */
    public void setFieldsEnabled(boolean enabled){
        if (enabled){
            emailField.setKeyListener(emailKeyListener);
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            passwordField.setKeyListener(passwordKeyListener);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else{
            emailField.setKeyListener(null);
            passwordField.setKeyListener(null);
        }

        loginButton.setEnabled(enabled);
        joinButton.setEnabled(enabled);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void attemptAutoLogin() {
        try {
            // Get SharedPreferences.
            SharedPreferences sharedPreferences = getSharedPreferences("Norsalia", Context.MODE_PRIVATE);

            if (!sharedPreferences.contains("email")  || !sharedPreferences.contains("password")) {
                return;
            }

            // Get the Base64-encoded email and password from SharedPreferences.
            String encodedEmail = sharedPreferences.getString("email", null);
            String encodedPassword = sharedPreferences.getString("password", null);

            if (encodedEmail == null || encodedPassword == null) {
                return;
            }
            // The stored values are Base64 of the UTF-8 bytes, as written by updateLoginInfo;
            // malformed data throws and is caught below, leaving the form empty.
            byte[] emailBytes = Base64.decode(encodedEmail, Base64.DEFAULT);
            byte[] passwordBytes = Base64.decode(encodedPassword, Base64.DEFAULT);

            // Decode the email and password.
            String email = new String(emailBytes, "UTF-8");
            String password = new String(passwordBytes, "UTF-8");

            emailField.setText(email);
            passwordField.setText(password);

            // Goes through the normal login path, so the saved values are validated and the
            // double-submission guard applies.
            login();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLoginInfo() {
        try {
            // Get SharedPreferences.
            SharedPreferences sharedPreferences = getSharedPreferences("Norsalia", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Base64.DEFAULT adds line breaks, which Base64.decode accepts when attemptAutoLogin
            // reads the value back.
            String encodedEmail = Base64.encodeToString(emailField.getText().toString().getBytes("UTF-8"), Base64.DEFAULT);
            String encodedPassword = Base64.encodeToString(passwordField.getText().toString().getBytes("UTF-8"), Base64.DEFAULT);

            editor.putString("email", encodedEmail);
            editor.putString("password", encodedPassword);

            // commit writes synchronously, so the credentials are saved before TabRoot starts.
            editor.commit();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
