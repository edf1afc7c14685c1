package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with a username or email address and a password. This device is linked to the account;
 * on success the session is stored and the screen closes. A refusal shows the server's reason in
 * place of the form, with a button back to it.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getName();

    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
    }

    @Override
    protected void onResume() {
        super.onResume();

        History.getInstance(this).clearHistory();
    }

    public void login(View view) {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        // Only the first field found wrong keeps a message.
        mUsername.setError(null);
        mPassword.setError(null);

        if (username.isEmpty()) {
            mUsername.setError(getString(R.string.validate_login_empty));
            mUsername.requestFocus();
        } else if (password.isEmpty()) {
            mPassword.setError(getString(R.string.validate_password_empty));
            mPassword.requestFocus();
        } else {
            DeviceNotifier deviceNotifier = PlaybackTimer.getInstance(this).getDeviceNotifier();

            Api.getInstance(getApplicationContext()).login(username, password,
                    deviceNotifier.getDeviceId(), deviceNotifier.getDeviceName(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getInt("status") == 200) {
                                    Utils.login(LoginActivity.this, response.getString("api_auth_key"), response.getString("username"));
                                    finish();
                                } else {
                                    showErrorFragment(response.getString("status") + ". " + response.getString("title"),
                                            response.getString("reason"));
                                }
                            } catch (JSONException exception) {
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

    /**
     * Register and the activation email both lead to a new sign-in screen, so this one closes.
     */
    public void register(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    public void resendActivationEmail(View view) {
        startActivity(new Intent(this, ResendActivationEmailActivity.class));
        finish();
    }

    private void showErrorFragment(String title, CharSequence message) {
        final View form = findViewById(R.id.login_form);
        form.setVisibility(View.GONE);

        final ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, errorFragment).commit();
        fragmentManager.executePendingTransactions();

        errorFragment.setButtonText(getString(R.string.try_again));
        errorFragment.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.beginTransaction().remove(errorFragment).commit();
                form.setVisibility(View.VISIBLE);
                mPassword.requestFocus();
            }
        });
    }
}
