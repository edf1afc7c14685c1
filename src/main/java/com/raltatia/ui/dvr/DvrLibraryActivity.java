/*
 * Shows the user's recorded-program library. onCreate puts a loading fragment in the container and
 * requests the DVR list. The response fills the shared DvrProvider map keyed by event id, notes
 * whether any entry has FAILED status and stores the usage limit. renderContent then swaps the
 * loading fragment for an empty-library screen, a details fragment or the tabbed library fragment.
 * onStop cancels the pending request, and onRestart asks again only while the loading fragment is
 * still shown; network errors go through showErrorFragment, the OnErrorAwareListener method.
 */
package com.raltatia.ui.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvrLibraryActivity extends BaseActivity implements OnErrorAwareListener {
    /**
     * Intent extra holding an event id; any value above 0 opens that item's details instead of the
     * library tabs.
     */
    public static final String ARG_SELECTED_ITEM_ID = "selected_dvr_item_id";
    /**
     * Intent extra holding the DvrStatus whose tab opens first; renderContent falls back to READY
     * when it is absent.
     */
    public static final String ARG_SELECTED_TAB = "selected_tab";

    private static final String TAG = DvrLibraryActivity.class.getName();

    /**
     * Shared store that loadDvrFiles empties before each request and refills, and that
     * renderContent reads to choose the screen.
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();

    private Api mApi;
    /**
     * Becomes true once any loaded entry has FAILED status; it is handed to the library fragment
     * and returned by hasFailedRequests.
     */
    private boolean mHasFailedRequests = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(getApplicationContext());

        setContentView(R.layout.activity_fragment);

        // The loading fragment stays in the container until a response or error replaces it, which
        // is what onRestart checks for.
        LoadingFragment loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_dvr_files_list));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, loadingFragment).commit();

        loadDvrFiles();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelling under this tag keeps a late callback from swapping fragments while the
        // activity is stopped, leaving the loading fragment in place for onRestart.
        mApi.cancelAll("Api:getDvrFiles");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A load cancelled at stop is asked for again while the loading screen still shows.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
            loadDvrFiles();
        }
    }

    private void loadDvrFiles() {
        // Emptied first so entries from an earlier load never mix with the new response.
        mDvrProvider.clear();

        mApi.getDvrFiles(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // This is the status field inside the JSON body; any other value is only
                    // logged, and an empty library is then shown.
                    if (response.getInt("status") == 200) {
                        Map<Integer, Dvr> files = mDvrProvider.getRequests();

                        JSONArray jsonFiles = response.getJSONArray("results");

                        for (int i = 0; i < jsonFiles.length(); ++i) {
                            try {
                                Dvr dvr = ApiHelper.getDvrFromJson(jsonFiles.getJSONObject(i), true);
                                // Keyed by event id, so two results for the same event leave only
                                // the later one.
                                files.put(dvr.getEvent().getId(), dvr);

                                if (dvr.getStatus().equals(DvrStatus.FAILED)) {
                                    mHasFailedRequests = true;
                                }
                            } catch (JSONException ex) {
                                // One malformed entry is logged and skipped; the rest of the array
                                // still loads.
                                Log.e(TAG, "Skipped loading DVR: " + ex.toString());
                            }
                        }

                        // A missing usage object throws to the outer catch after the files are
                        // already stored, so they still render.
                        JSONObject usage = response.getJSONObject("usage");
                        DvrUsage.getInstance(DvrLibraryActivity.this).setTotal(usage.getInt("limit"));
                    } else {
                        Log.e(TAG, "Failed to load DVR requests: received HTTPS status code " + response.getString("status"));
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "Failed to load DVR requests: " + ex.toString());
                }

                // Reached on success, on a non-200 status and on parse failures alike; with
                // nothing stored, renderContent shows the empty-library screen.
                renderContent();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Some Volley errors carry no message, so the error's string form is logged
                // instead.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = getResources().getString(R.string.communication_error_title);
                String message =  getResources().getString(R.string.communication_error_details);

                showErrorFragment(title, message);
            }
        });
    }

    private void renderContent() {
        if (mDvrProvider.getRequests().isEmpty()) {
            ErrorFragment errorFragment = ErrorFragment.newInstance(
                    getResources().getString(R.string.dvr_empty_library_title),
                    getResources().getString(R.string.dvr_empty_library_message));

            errorFragment.setButtonText(getResources().getString(R.string.button_open_channel_guide));
            errorFragment.setButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DvrLibraryActivity.this, ChannelActivity.class);
                    // Opens the channel guide as the initial fragment
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);

                    startActivity(intent);
                }
            });

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, errorFragment);
            transaction.commit();
        } else {
            // For example, an extra of 42 opens details for event 42, while a missing extra reads
            // as 0 and falls through to the tabs.
            int selectedItemId = getIntent().getIntExtra(ARG_SELECTED_ITEM_ID, 0);
            if (selectedItemId > 0) {
                DvrItemDetailsFragment dvrItemDetailsFragment = DvrItemDetailsFragment.newInstance(selectedItemId);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, dvrItemDetailsFragment);
                transaction.commit();
            } else {
                // A missing extra yields null here, which is replaced by READY below.
                DvrStatus selectedTab = (DvrStatus) getIntent().getSerializableExtra(ARG_SELECTED_TAB);
                if (selectedTab == null) {
                    selectedTab = DvrStatus.READY;
                }

                DvrLibraryActivityFragment fragment = DvrLibraryActivityFragment.newInstance(mHasFailedRequests, selectedTab);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        transaction.commit();

        // Runs the commit now so the error fragment is already added when setButtonDefaultAction
        // is called on it.
        fragmentManager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    /**
     * Reflects only the most recent load; it stays false until a response has been parsed.
     */
    public boolean hasFailedRequests() {
        return mHasFailedRequests;
    }
}
