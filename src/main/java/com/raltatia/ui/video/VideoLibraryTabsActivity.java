package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video library's screens: the breadcrumbs, a tab bar (categories, popular, latest episodes,
 * networks) and the container that shows the screen's loading, error or content fragment. A
 * subclass selects its own tab.
 */
public abstract class VideoLibraryTabsActivity extends BaseActivity {

    private static final String TAG = VideoLibraryTabsActivity.class.getName();

    protected TextView mTabCategories;
    protected TextView mTabPopular;
    protected TextView mTabLatestEpisodes;
    protected TextView mTabNetworks;

    private TextView mBreadcrumbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library_tabs);

        mBreadcrumbs = (TextView) findViewById(R.id.breadcrumbs);
        mTabCategories = setupTab(R.id.tab_categories, TopLevelCategoriesActivity.class);
        mTabPopular = setupTab(R.id.tab_popular, PopularContentActivity.class);
        mTabLatestEpisodes = setupTab(R.id.tab_latest_episodes, LatestEpisodesActivity.class);
        mTabNetworks = setupTab(R.id.tab_networks, NetworksActivity.class);

        // The networks tab shows as the server said last time, until this screen's answer tells.
        mTabNetworks.setVisibility(getSharedPreferences(MyApplication.VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean("networks_previous_status", false) ? View.VISIBLE : View.GONE);
    }

    /**
     * A tab opens its screen without animation; the tab of this very screen does nothing.
     */
    private TextView setupTab(int id, final Class<? extends Activity> target) {
        TextView tab = (TextView) findViewById(id);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoLibraryTabsActivity.this.getClass() != target) {
                    startActivity(new Intent(VideoLibraryTabsActivity.this, target));
                    overridePendingTransition(0, 0);
                }
            }
        });
        return tab;
    }

    /**
     * Shows the networks tab as the server says and keeps that for the next screen.
     */
    void setNetworksTabVisible(boolean visible) {
        mTabNetworks.setVisibility(visible ? View.VISIBLE : View.GONE);
        getSharedPreferences(MyApplication.VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean("networks_previous_status", visible).apply();
    }

    protected void setBreadcrumbsTitle(String title) {
        mBreadcrumbs.setText(" / " + title);
    }

    /**
     * A loading fragment already shown only gets the new message.
     */
    protected void showLoadingFragment(int messageResId) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof LoadingFragment) {
            ((LoadingFragment) current).setMessage(getString(messageResId));
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LoadingFragment.newInstance(getString(messageResId)))
                    .commitAllowingStateLoss();
        }
    }

    protected void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, errorFragment).commitAllowingStateLoss();

        // Runs the replace at once, so the fragment is added before its button action is set.
        fragmentManager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    /**
     * An Api answer for this screen: status 200 goes to onOk; another status, a JSON error or no
     * answer at all shows the error fragment.
     */
    abstract class Answer implements Response.Listener<JSONObject>, Response.ErrorListener {

        abstract void onOk(JSONObject response) throws JSONException;

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    onOk(response);
                } else {
                    showErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                }
            } catch (JSONException e) {
                Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
        }
    }
}
