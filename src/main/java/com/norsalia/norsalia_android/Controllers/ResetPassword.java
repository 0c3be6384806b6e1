/*
 * Lets the user request a password-reset email. The address can be prefilled from the intent's
 * "filledEmail" extra and is checked with UserAuthenticator before sending. It is then POSTed as
 * the "email" parameter to auth/password, with the progress bar shown until either callback
 * answers with a toast.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.UserAuthenticator;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

public class ResetPassword extends AppCompatActivity {

    ProgressBar progressBar;
    LinearLayout rootView;
    EditText emailField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        // Tapping the background hides the keyboard.
        rootView.setOnClickListener(v -> hideKeyboard(v));
        emailField = (EditText) findViewById(R.id.emailField);
        emailField.setText(getIntent().getStringExtra("filledEmail"));
        // Pressing Enter with a non-empty field sends the request. Returning false leaves the key
        // event for the field's normal handling too.
        emailField.setOnKeyListener((v, keyCode, event) -> {
            // If the event is a key-down event on the "enter" button
            if (emailField.getText().length() > 0
                    && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Perform action on key press
                resetPassword(emailField);
            }
            return false;
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void resetPassword(View view) {
        hideKeyboard(emailField);
        // An invalid address sends nothing and starts no loading; validateEmail has already marked
        // the field.
        if (validateEmail(emailField.getText().toString())) {
            startLoading();
            Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
                stopLoading();
                Toast.makeText(this,"Reset Email Sent Successfully!", Toast.LENGTH_SHORT).show();
            };

            Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
                stopLoading();
                Toast.makeText(this,"Error Sending reset Email",Toast.LENGTH_SHORT).show();
            };

            HashMap params = new HashMap();
            params.put("email", emailField.getText().toString());
            Norsalia.getInstance().networker.userCallApi("auth/password", false, Request.Method.POST, params, successCallback, failureCallback);
        }
    }

    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * On failure the text is cleared and the hint turns red, so the hint itself acts as the error
     * sign. Valid input is left untouched.
     */
    private boolean validateEmail(String email) {
        UserAuthenticator authenticator = new UserAuthenticator();
        if (!authenticator.validateEmail(email)) {
            emailField.setHintTextColor(Color.rgb(240, 50, 40));
            emailField.setText("");
            return false;
        }
        return true;
    }

    /**
     * Works from any view in the window, since only its window token is used.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
