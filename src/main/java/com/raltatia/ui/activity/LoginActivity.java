package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.account.AccountActivity;
import com.raltatia.ui.account.DeviceAdapter;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Device;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in with a username or email address and a password. This device is linked to the account;
 * on success the session is stored and the screen closes. A refusal shows the server's reason in
 * place of the form, with a button back to it; an account without room for this device lists its
 * devices instead, one of which this device may replace.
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
                                } else if (response.has("devices")) {
                                    showDevices(response.getString("title"), response.getString("reason"), response.getJSONArray("devices"));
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

    /**
     * The account has no room for this device: its devices are listed, and replacing one of them
     * links this device in its place (DeviceAdapter's replace mode).
     */
    private void showDevices(String title, String reason, JSONArray devices) throws JSONException {
        List<Device> list = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            list.add(AccountActivity.getDeviceFromJson(devices.getJSONObject(i)));
        }
        DeviceAdapter adapter = new DeviceAdapter(this, true);
        adapter.addDevices(list);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.login_devices_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The first device takes the focus once the list is laid out, as on the account screen.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        ((TextView) findViewById(R.id.login_devices_title)).setText(title);
        ((TextView) findViewById(R.id.login_devices_reason)).setText(reason);
        findViewById(R.id.login_form).setVisibility(View.GONE);
        findViewById(R.id.login_devices).setVisibility(View.VISIBLE);
    }

    private void showErrorFragment(String title, CharSequence message) {
        showErrorInPlaceOf(findViewById(R.id.login_form), mPassword, title, message);
    }
}
