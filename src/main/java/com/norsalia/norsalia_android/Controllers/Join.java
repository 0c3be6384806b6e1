/*
 * Collects sign-up details, checks them locally and posts them to the auth endpoint without a
 * signed-in user. The birthdate comes from a separate selection screen through onActivityResult,
 * which writes it into the button's text; validateFields later parses that text and formatDate
 * reformats it for the request, so the button text is the only place the chosen date is kept.
 * While the request runs the form is locked and a spinner shows. Success returns the email and
 * password to the caller with RESULT_OK; failure unlocks the form and shows the server message or
 * a default.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.UserAuthenticator;
import com.norsalia.norsalia_android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Join extends AppCompatActivity {

    EditText emailField;
    EditText nameField;
    EditText personaNameField;
    EditText passwordField;
    EditText confirmPasswordField;
    Button birthdateButton;
    CheckBox checkbox;
    Button createAccountButton;
    ProgressBar spinner;
    TextView termsText;

    /**
     * Supplies the per-field rules validateFields applies.
     */
    private UserAuthenticator authenticator;
    /**
     * Set only when the selection screen returns a date, and cleared again when that date fails to
     * parse or fails validateBirthdate.
     */
    private boolean birthdateSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        emailField = (EditText)findViewById(R.id.emailField);
        nameField = (EditText)findViewById(R.id.nameField);
        personaNameField = (EditText)findViewById(R.id.personaNameField);
        passwordField = (EditText)findViewById(R.id.textField);
        confirmPasswordField = (EditText)findViewById(R.id.confirmPasswordField);
        birthdateButton = (Button)findViewById(R.id.birthdateButton);
        checkbox = (CheckBox)findViewById(R.id.checkbox);
        createAccountButton = (Button)findViewById(R.id.createAccountButton);
        spinner = (ProgressBar)findViewById(R.id.spinner);
        termsText = (TextView)findViewById(R.id.termsText);

        authenticator = new UserAuthenticator();
    }

    /**
     * Request code 2 is the code onActivityResult matches to accept the picked date.
     */
    public void enterBirthdate(View view) {
        Intent birthdateSelection = new Intent(view.getContext(), BirthdateSelection.class);
        startActivityForResult(birthdateSelection, 2);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Missing extras default to 0.
            int month = data.getIntExtra("month", 0);
            int day = data.getIntExtra("day", 0);
            int year = data.getIntExtra("year", 0);
            // Example: month 3, day 7, year 1994 shows as 3/7/94; this two-digit text is what
            // validateFields later parses.
            String formattedYear = String.valueOf(year).substring(2);
            birthdateButton.setText(month + "/" + day + "/" + formattedYear);
            birthdateSelected = true;
            // White text replaces any red error color from an earlier failed attempt.
            birthdateButton.setTextColor(Color.rgb(255, 255, 255));
        }
    }

    public void createAccount(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.emailField.getWindowToken(), 0);
        // Colors go back to grey and white first so that only fields failing this attempt end up
        // red.
        resetTextFields();

        if (validateFields()) {
            spinner.setVisibility(View.VISIBLE);
            // Locking the inputs keeps the values the success callback reads back from changing
            // while the request runs.
            setFieldsEnabled(false);

            Networker.Callback accountCreatedCallback = (data, maxPage, errorMessage) -> {
                Intent intent = new Intent();
                // The email and password are read from the fields when the reply arrives and
                // returned in the result intent.
                intent.putExtra("email", emailField.getText().toString());
                intent.putExtra("password", passwordField.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            };

            Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
                spinner.setVisibility(View.INVISIBLE);
                setFieldsEnabled(true);

                // A non-null server message replaces this default text.
                String toastMessage = "Error Creating Account";
                if (errorMessage != null)
                    toastMessage = errorMessage;

                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            };

            HashMap<Object, Object> params = new HashMap<>();
            params.put("email", emailField.getText().toString());
            params.put("password", passwordField.getText().toString());
            params.put("password_confirmation", confirmPasswordField.getText().toString());
            params.put("formal_name", nameField.getText().toString());
            params.put("nickname", personaNameField.getText().toString());
            // Example: button text 3/7/94 is sent as 03/07/94.
            params.put("birthdate", formatDate(birthdateButton.getText().toString()));

            // Sent as a POST to the auth path through the call that does not use the signed-in
            // user.
            Norsalia.getInstance().networker.nonUserCallApi("auth", false, Request.Method.POST, params, accountCreatedCallback, failureCallback);
        }
    }

    public void openTermsSite(View view) {
        Uri uri = Uri.parse("https://www.vendor.example/about#terms-of-service-tab");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void setFieldsEnabled(boolean enabled) {
        // Text fields stop taking focus by touch instead of being disabled; the buttons, checkbox
        // and terms text stop responding.
        emailField.setFocusableInTouchMode(enabled);
        nameField.setFocusableInTouchMode(enabled);
        personaNameField.setFocusableInTouchMode(enabled);
        passwordField.setFocusableInTouchMode(enabled);
        confirmPasswordField.setFocusableInTouchMode(enabled);
        birthdateButton.setEnabled(enabled);
        checkbox.setClickable(enabled);
        termsText.setClickable(enabled);
        createAccountButton.setEnabled(enabled);
    }

    private void resetTextFields() {
        emailField.setHintTextColor(Color.rgb(128, 128, 128));
        nameField.setHintTextColor(Color.rgb(128, 128, 128));
        personaNameField.setHintTextColor(Color.rgb(128, 128, 128));
        passwordField.setHintTextColor(Color.rgb(128, 128, 128));
        confirmPasswordField.setHintTextColor(Color.rgb(128, 128, 128));
        confirmPasswordField.setHintTextColor(Color.rgb(128, 128, 128));
        birthdateButton.setTextColor(Color.rgb(255, 255, 255));
        termsText.setTextColor(Color.rgb(255, 255, 255));
    }

    private boolean validateFields() {
        // Every check runs instead of stopping at the first failure, so all bad fields are marked
        // in one pass; a failed text field is emptied so its red hint shows. Returns true only
        // when no check failed.
        int errors = 0;

        if (!authenticator.validateEmail(emailField.getText().toString())) {
            emailField.setHintTextColor(Color.rgb(240, 50, 40));
            emailField.setText("");
            errors++;
        }

        if (!authenticator.validateName(nameField.getText().toString())) {
            nameField.setHintTextColor(Color.rgb(240, 50, 40));
            nameField.setText("");
            errors++;
        }

        if (!authenticator.validatePersonaName(personaNameField.getText().toString())) {
            personaNameField.setHintTextColor(Color.rgb(240, 50, 40));
            personaNameField.setText("");
            errors++;
        }

        // A bad password empties both password fields; only a password that passes is compared
        // with its confirmation.
        if (!authenticator.validatePassword(passwordField.getText().toString())) {
            passwordField.setHintTextColor(Color.rgb(240, 50, 40));
            passwordField.setText("");
            confirmPasswordField.setText("");
            confirmPasswordField.setHintTextColor(Color.rgb(240, 50, 40));
            errors++;
        } else if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            confirmPasswordField.setHintTextColor(Color.rgb(240, 50, 40));
            confirmPasswordField.setText("");
            errors++;
        }

        if (!birthdateSelected) {
            birthdateButton.setTextColor(Color.rgb(240, 50, 40));
            errors++;
        } else {
            // Pattern M/d/y reads text such as 3/7/94; SimpleDateFormat places a two-digit year
            // within the century around the current date.
            DateFormat dateFormat = new SimpleDateFormat("M/d/y");
            try {
                Date birthdate = dateFormat.parse(birthdateButton.getText().toString());
                if (!authenticator.validateBirthdate(birthdate)) {
                    errors++;
                    // A rejected date is dropped and the button reset, so the user has to pick
                    // again.
                    birthdateSelected = false;
                    birthdateButton.setText("ENTER YOUR BIRTHDAY");
                }
            } catch (ParseException e) {
                errors++;
                birthdateSelected = false;
                birthdateButton.setText("ENTER YOUR BIRTHDAY");
            }
        }

        // The terms text turns red when the box is unchecked.
        if (!checkbox.isChecked()) {
            termsText.setTextColor(Color.rgb(240, 50, 40));
            errors++;
        }

        return errors == 0;
    }

    // Pads month and day to two digits
    private String formatDate(String date) {
        // Expects text split by "/" into month, day and year; the year part is passed on
        // unchanged, so 12/25/01 stays 12/25/01 and 3/7/94 becomes 03/07/94.
        String[] splitDate = date.split("/");
        if (splitDate[0].length() == 1)
            splitDate[0] = "0" + splitDate[0];
        if (splitDate[1].length() == 1)
            splitDate[1] = "0" + splitDate[1];

        return splitDate[0] + "/" + splitDate[1] + "/" + splitDate[2];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
