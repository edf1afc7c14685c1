/*
 * Lets a user ask the backend to resend an account activation email. sendEmail checks the typed
 * address and only then calls Api.resendActivationEmail with a success listener and an error
 * listener. A JSON status of 200 clears the field, shows a toast and opens LoginActivity. Any
 * other status, an unparseable reply or a transport failure hides the form and shows an
 * ErrorFragment through showErrorFragment. onResume clears the shared History every time the
 * screen returns to the foreground.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendActivationEmailActivity extends BaseActivity {
    private static final String TAG = ResendActivationEmailActivity.class.getName();

    /**
     * Bound in onCreate and read by sendEmail and the response listener, so it is only valid after
     * onCreate has run.
     */
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_activation_email);

        mEmail = (EditText) findViewById(R.id.email);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not just on first creation, so returning here from another screen
        // also empties the History.
        History.getInstance(this).clearHistory();
    }

    /**
     * The public void method taking a View matches the shape of a layout click handler. The empty
     * check comes first, so a blank field gets the "empty" message rather than the "invalid" one.
     * Either failure sets the error, focuses the field and sends no request.
     */
    public void sendEmail(View view) {
        String email = mEmail.getText().toString();

        if (email.isEmpty()) {
            mEmail.setError(getString(R.string.validate_email_empty));
            mEmail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.validate_email_invalid));
            mEmail.requestFocus();
        } else {
            // Clears any error left over from an earlier failed attempt before the request goes
            // out.
            mEmail.setError(null);

            Api api = Api.getInstance(getApplicationContext());

            api.resendActivationEmail(email,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());

                            try {
                                // getInt throws JSONException when "status" is missing or not
                                // numeric, which sends control to the catch block below.
                                if (response.getInt("status") == 200) {
                                    mEmail.setText("");

                                    // Display toast
                                    Toast.makeText(getApplicationContext(), R.string.activation_email_sent,
                                            Toast.LENGTH_LONG
                                    ).show();

                                    // Go to login
                                    Intent loginIntent = new Intent(ResendActivationEmailActivity.this, LoginActivity.class); //LOGIN activity
                                    // finish() is not called, so this screen stays on the back
                                    // stack under the login screen.
                                    startActivity(loginIntent);
                                } else {
                                    // Render error
                                    String title = response.getString("status") +
                                            ". " +
                                            response.getString("title");
                                    String message = response.getString("reason");

                                    // Show error fragment
                                    showErrorFragment(title, message);
                                }
                            } catch (JSONException exception) {
                                // Falls back to toString() when the exception message is null or
                                // empty, so the log line is never blank.
                                Log.e(TAG, (!TextUtils.isEmpty(exception.getMessage()))?exception.getMessage():exception.toString());

                                String title = getResources().getString(R.string.json_error_title);
                                String message = getResources().getString(R.string.json_error_message);

                                // Show custom error
                                showErrorFragment(title, message);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.e(TAG, (!TextUtils.isEmpty(volleyError.getMessage()))?volleyError.getMessage():volleyError.toString());

                            // Render error
                            String title = getResources().getString(R.string.communication_error_title);
                            // Transport failures show fixed resource text rather than any server
                            // reason, because no JSON body is parsed on this path.
                            String message = getResources().getString(R.string.communication_error_details);

                            showErrorFragment(title, message);
                        }
                    }
            );
        }
    }

    /**
     * Hides the form and puts the error fragment in the container. executePendingTransactions runs
     * the commit at once, so the replace has already happened before setButtonDefaultAction is
     * called on the fragment.
     */
    private void showErrorFragment(String title, CharSequence message) {
        // Hide resend email
        findViewById(R.id.resend_activation_email).setVisibility(View.GONE);

        // Create error fragment
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        // Put fragment into view
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        transaction.commit();

        fragmentManager.executePendingTransactions();

        // Set Default OK action
        errorFragment.setButtonDefaultAction();
    }
}
