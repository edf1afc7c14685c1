/*
 * Lists the packages for one premium channel and buys the one clicked. onCreate shows a
 * LoadingFragment, asks the Api for the channel's packages, fills the PackageAdapter and the
 * parallel mPackageIds list in one loop, then removes the loading fragment. A click maps the row's
 * adapter position to its backend id and calls buyPackage, where success shows a toast and
 * finishes. A non-200 status, unparsable JSON or a Volley error all end in showErrorFragment,
 * which hides the list. onDestroy cancels both request tags.
 */
package com.raltatia.ui.upgrade;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.account.AccountActivity;
import com.raltatia.ui.account.PackageAdapter;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Package;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages that unlock a premium channel (extras "selected_channel_id" and
 * "selected_channel_name"); choosing one asks the backend to buy it. A bought package closes the
 * screen; a refusal or an error replaces the list with an ErrorFragment.
 */
public class ChoosePackageActivity extends BaseActivity {
    private static final String TAG = ChoosePackageActivity.class.getName();

    private Api mApi;
    private RecyclerView mPackages;
    private PackageAdapter mPackageAdapter;
    // The backend's ids of the adapter's packages, by position.
    private final List<Integer> mPackageIds = new ArrayList<>();

    /**
     * The row's adapter position indexes mPackageIds, which only works because ids and adapter
     * items are appended in the same order in the same loop.
     */
    private final View.OnClickListener mOnPackageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            buyPackage(mPackageIds.get(mPackages.getChildAdapterPosition(view)));
        }
    };

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Logs the error's message, or its toString when the message is null or empty.
            Log.e(TAG, (!TextUtils.isEmpty(volleyError.getMessage()))?volleyError.getMessage():volleyError.toString());

            // Shared by both requests, so a network failure while loading or while buying ends on
            // the same communication error screen.
            showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_package);

        ((TextView) findViewById(R.id.choose_package_title)).setText(
                getString(R.string.choose_package_title, getIntent().getStringExtra("selected_channel_name")));

        mPackageAdapter = new PackageAdapter(this);
        mPackages = (RecyclerView) findViewById(R.id.packages);
        mPackages.setLayoutManager(new LinearLayoutManager(this));
        mPackages.setAdapter(mPackageAdapter);
        // Rows get the click listener as they attach rather than inside the adapter, and the first
        // row to attach while nothing in the list has focus takes it, so a remote has a row to
        // start from.
        mPackages.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(mOnPackageClickListener);
                if (mPackages.getFocusedChild() == null) {
                    view.requestFocus();
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        // The loading fragment holds the container until the package list arrives or an error
        // replaces it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, LoadingFragment.newInstance(getString(R.string.loading_packages)))
                .commit();

        mApi = Api.getInstance(getApplicationContext());
        // A missing channel id extra falls back to 0.
        mApi.getPackages(getIntent().getIntExtra("selected_channel_id", 0),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The status checked is a field in the JSON body; any other value is
                            // shown through showErrorFragment(response), which reads status, title
                            // and reason.
                            if (response.getInt("status") == 200) {
                                JSONArray packages = response.getJSONArray("packages");
                                List<Package> items = new ArrayList<>();

                                for (int i = 0; i < packages.length(); i++) {
                                    JSONObject item = packages.getJSONObject(i);

                                    mPackageIds.add(item.getInt("id"));
                                    items.add(AccountActivity.getPackageFromJson(item));
                                }

                                mPackageAdapter.addItems(items);
                                // Whatever fragment is in the container at this point, normally
                                // the loading one, is removed so that only the list stays.
                                getSupportFragmentManager().beginTransaction()
                                        .remove(getSupportFragmentManager().findFragmentById(R.id.container))
                                        .commit();
                            } else {
                                showErrorFragment(response);
                            }
                        } catch (JSONException exception) {
                            showJsonError(exception);
                        }
                    }
                }, mErrorListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels pending requests under these two tags, because their listeners use this
        // activity's views and fragment manager.
        mApi.cancelAll("Api:getPackages");
        mApi.cancelAll("Api:buyPackage");
    }

    private void buyPackage(int packageId) {
        mApi.buyPackage(packageId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 200) {
                                Toast.makeText(getApplicationContext(), R.string.package_bought, Toast.LENGTH_LONG).show();
                                // A bought package closes the screen at once and leaves the result
                                // to the toast.
                                finish();
                            } else {
                                showErrorFragment(response);
                            }
                        } catch (JSONException exception) {
                            showJsonError(exception);
                        }
                    }
                }, mErrorListener);
    }

    private void showJsonError(JSONException exception) {
        Log.e(TAG, (!TextUtils.isEmpty(exception.getMessage()))?exception.getMessage():exception.toString());

        showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
    }

    private void showErrorFragment(JSONObject response) throws JSONException {
        // The title joins the status and the title, so status 402 with title "X" gives "402. X". A
        // missing field throws, and both callers catch that and fall back to showJsonError.
        showErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
    }

    private void showErrorFragment(String title, CharSequence message) {
        // The package list is hidden so that only the error is visible.
        findViewById(R.id.choose_package).setVisibility(View.GONE);

        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, errorFragment).commit();
        // Runs the replace at once, so the fragment is attached with its view created before
        // setButtonDefaultAction is called on it.
        fragmentManager.executePendingTransactions();

        errorFragment.setButtonDefaultAction();
    }
}
