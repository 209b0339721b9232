/*
 * Decides at start whether to skip straight to MainActivty, when the SDK already holds a logged-in
 * user, or to show the login form. Both buttons share the fieldsFilled check and the finishLogin
 * result handling. Either path therefore ends the same way: it opens the main screen and finishes
 * this one, or it shows the server's error text. The two static id helpers need no activity
 * instance. MessageService reads id for its push data.
 */
package com.renrolix.chat.girlschat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.renrolix.chat.R;

import java.util.UUID;

/**
 * The launcher: logs in or signs up a Parse user, then opens MainActivty. Also gives this install's
 * ids, which the chat room checks against the admin's banned-id lists.
 */
public class LoginActivity extends Activity {
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a remembered session never inflates the form. The
        // return keeps the view lookups and listeners from being set up on an activity that is
        // already finishing.
        if (ParseUser.getCurrentUser() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);

        findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsFilled()) {
                    ParseUser.logInInBackground(username(), password(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            finishLogin(e);
                        }
                    });
                }
            }
        });

        findViewById(R.id.btSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsFilled()) {
                    // A new ParseUser is built on every tap. On a successful sign-up the SDK makes
                    // it the current user, which the chat screens read afterwards.
                    ParseUser user = new ParseUser();
                    user.setUsername(username());
                    user.setPassword(password());
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            finishLogin(e);
                        }
                    });
                }
            }
        });
    }

    private String username() {
        // Only the username is trimmed: "  ann " logs in as "ann", while a password containing
        // spaces is sent exactly as typed.
        return etUsername.getText().toString().trim();
    }

    private String password() {
        return etPassword.getText().toString();
    }

    private boolean fieldsFilled() {
        // A username of only spaces trims to empty and is refused here. The toast is the only
        // feedback, and no request is sent.
        if (username().isEmpty() || password().isEmpty()) {
            Toast.makeText(this, R.string.fill_in_fields, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void finishLogin(ParseException e) {
        if (e == null) {
            openMain();
        } else {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivty.class));
        // finish() removes the login screen from the back stack, so pressing back on MainActivty
        // does not return to it.
        finish();
    }

    /** This install's own id: a random UUID made once and kept in the preferences. */
    public static synchronized String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueId = prefs.getString(PREF_UNIQUE_ID, null);
        // The method is synchronized, so two first calls at once cannot each create a UUID and
        // store different ones. commit() writes synchronously, so the id is saved before it is
        // returned.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UNIQUE_ID, uniqueId).commit();
        }
        return uniqueId;
    }

    /** The device's id, built from its build fields, so it stays the same across installs. */
    public static String id2() {
        // The same build fields always give the same string. Each 32-bit hashCode is sign-extended
        // into one 64-bit half of the UUID, so the result has UUID form but carries only those two
        // hashes.
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return new UUID(device.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }
}
