/*
 * Validates the sign-up form, then posts it through the shared Api instance. A 200 answer shows a
 * toast about the activation email, opens LoginActivity and finishes this screen. Any other
 * status, an unparsable answer or a transport error puts an error fragment in place of the form
 * through BaseActivity.showErrorInPlaceOf. No request is sent until every field passes the checks.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account, which the link in the activation email the backend sends activates; then
 * goes to sign-in. A refusal shows the server's reason in place of the form, with a button back
 * to it.
 */
public class RegisterActivity extends BaseActivity {
    private static final String TAG = RegisterActivity.class.getName();

    private EditText mUsername;
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mUsername = (EditText) findViewById(R.id.username);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
    }

    @Override
    protected void onResume() {
        super.onResume();

        History.getInstance(this).clearHistory();
    }

    public void register(View view) {
        String username = mUsername.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        // Only the first field found wrong keeps a message.
        mUsername.setError(null);
        mEmail.setError(null);
        mPassword.setError(null);

        // The checks run in field order and stop at the first failure. An empty username with a
        // malformed email, for example, marks and focuses only the username.
        if (username.isEmpty()) {
            mUsername.setError(getString(R.string.validate_username_empty));
            mUsername.requestFocus();
        } else if (email.isEmpty()) {
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.validate_email_invalid));
            mEmail.requestFocus();
        } else if (password.isEmpty()) {
            mPassword.setError(getString(R.string.validate_password_empty));
            mPassword.requestFocus();
        } else {
            Api.getInstance(getApplicationContext()).register(username, email, password,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // As on the other screens, success is the body's status 200. Any
                                // other status shows as status and title, for example "409.
                                // Conflict", with the reason below; a missing field drops to the
                                // JSON error.
                                if (response.getInt("status") == 200) {
                                    // The toast uses the application context because it stays on
                                    // screen after this activity finishes on the next lines.
                                    Toast.makeText(getApplicationContext(), R.string.activation_email_sent, Toast.LENGTH_LONG).show();

                                    // Sign-in is started before this screen finishes, and since
                                    // this screen is finished, Back from sign-in does not return
                                    // to it.
                                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    showErrorFragment(response.getString("status") + ". " + response.getString("title"),
                                            response.getString("reason"));
                                }
                            } catch (JSONException exception) {
                                // Logs the exception's message, or its toString when the message
                                // is empty, before the generic JSON error is shown.
                                Log.e(TAG, (!TextUtils.isEmpty(exception.getMessage()))?exception.getMessage():exception.toString());

                                showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.e(TAG, (!TextUtils.isEmpty(volleyError.getMessage()))?volleyError.getMessage():volleyError.toString());

                            showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
                        }
                    }
            );
        }
    }

    private void showErrorFragment(String title, CharSequence message) {
        // Try again brings the form back with the focus on the username, the first field,
        // whichever field the server refused.
        showErrorInPlaceOf(findViewById(R.id.register_form), mUsername, title, message);
    }
}
