/*
 * Loads the account screen in two chained requests. On create, a loading fragment fills the
 * container and the device list is fetched. Only a 200 answer fills mDevices and mTotalDevices and
 * then asks for the subscriptions. The subscriptions' 200 answer fills the list and swaps in
 * AccountDevicesFragment. A non-200 status, an unparsable body or a transport error at either step
 * puts an ErrorFragment in the container instead. getDevices and getTotalDevices hand the loaded
 * state to other code.
 */
package com.raltatia.ui.account;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Device;
import com.raltatia.ui.model.Package;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in account: its subscriptions, and its linked devices (AccountDevicesFragment), which
 * can be unlinked there. Both are loaded before the devices are shown.
 */
public class AccountActivity extends BaseActivity {

    private static final String TAG = AccountActivity.class.getName();

    private Api mApi;
    /**
     * Final and refilled in place by each successful devices answer, so getDevices always returns
     * this same list object, and a holder of it sees the contents of a later reload.
     */
    private final List<Device> mDevices = new ArrayList<>();
    private int mTotalDevices;
    private PackageAdapter mPackageAdapter;

    /**
     * Shared by both requests, so a transport failure at either step ends in the same
     * communication error; the log gets the error's message, or its toString when the message is
     * empty.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        mApi = Api.getInstance(getApplicationContext());

        RecyclerView subscriptions = (RecyclerView) findViewById(R.id.account_subscriptions);
        subscriptions.setLayoutManager(new LinearLayoutManager(this));
        mPackageAdapter = new PackageAdapter(this);
        subscriptions.setAdapter(mPackageAdapter);

        // While this fragment stays in the container the load counts as unfinished, which is what
        // onRestart checks.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, LoadingFragment.newInstance(getString(R.string.loading_account)))
                .commit();
        loadDevices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A late answer must not swap fragments into a stopped activity.
        mApi.cancelAll("Api:getDevices");
        mApi.cancelAll("Api:getSubscriptions");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // What onStop cancelled is asked for again while the loading screen still shows.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
            loadDevices();
        }
    }

    public List<Device> getDevices() {
        return mDevices;
    }

    /**
     * How many devices the account may link.
     */
    public int getTotalDevices() {
        return mTotalDevices;
    }

    private void loadDevices() {
        mApi.getDevices(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The API's own status in the body decides; Volley delivers a non-200 API
                    // answer here as an ordinary response, not to mErrorListener.
                    if (response.getInt("status") == 200) {
                        JSONArray devices = response.getJSONArray("devices");
                        // Cleared first so a repeated load, as after onRestart, does not add the
                        // devices a second time.
                        mDevices.clear();
                        for (int i = 0; i < devices.length(); i++) {
                            mDevices.add(getDeviceFromJson(devices.getJSONObject(i)));
                        }
                        mTotalDevices = response.getInt("total_devices");
                        // The subscriptions are asked for only after the devices succeed, so the
                        // devices fragment is only ever shown once both have loaded.
                        loadSubscriptions();
                    } else {
                        // The title reads, for example, "403. Forbidden", with the server's reason
                        // as the message; a missing title or reason throws and ends in the JSON
                        // error instead.
                        showErrorFragment(response.getInt("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    showJsonError(e);
                }
            }
        }, mErrorListener);
    }

    private void loadSubscriptions() {
        mApi.getSubscriptions(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray subscriptions = response.getJSONArray("subscriptions");
                        List<Package> packages = new ArrayList<>();
                        for (int i = 0; i < subscriptions.length(); i++) {
                            packages.add(getPackageFromJson(subscriptions.getJSONObject(i)));
                        }
                        mPackageAdapter.addItems(packages);
                        // Replacing the loading fragment is what ends the load, so after this
                        // onRestart no longer asks again.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, AccountDevicesFragment.newInstance())
                                .commit();
                    } else {
                        showErrorFragment(response.getInt("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    showJsonError(e);
                }
            }
        }, mErrorListener);
    }

    /**
     * A device as the backend lists it; a type the app does not know is OTHER.
     */
    public static Device getDeviceFromJson(JSONObject json) throws JSONException {
        Device.Type type;
        try {
            // Upper-cased with Locale.US so the match does not depend on the device's language; a
            // Turkish default locale, for example, would turn "i" into a dotted capital I. A
            // missing "type" key throws JSONException, which this catch does not handle.
            type = Device.Type.valueOf(json.getString("type").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            type = Device.Type.OTHER;
        }
        // Every other field is required: a missing or mistyped one throws JSONException to the
        // caller, which shows the JSON error.
        return new Device(json.getString("id"), json.getString("name"), type, json.getBoolean("primary"), json.getInt("updated"));
    }

    /**
     * A package as the backend lists it, among the account's subscriptions or a channel's packages.
     */
    public static Package getPackageFromJson(JSONObject json) throws JSONException {
        // Only the exact strings "group" and "day" are recognised, so any other type becomes
        // CHANNEL and any other period MONTH; a missing key throws JSONException instead.
        return new Package(json.getString("name"), json.getString("thumb"),
                "group".equals(json.getString("type")) ? Package.Type.GROUP : Package.Type.CHANNEL,
                json.getBoolean("recurring"), json.getInt("price"), json.getInt("length"),
                "day".equals(json.getString("period")) ? Package.Period.DAY : Package.Period.MONTH);
    }

    private void showJsonError(JSONException e) {
        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
        showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
    }

    /**
     * Replaces whatever the container holds, the loading fragment included, so after an error
     * onRestart no longer reloads.
     */
    private void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        transaction.commit();
        // Runs the replace immediately so the fragment is added before its button action is set.
        fragmentManager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }
}
