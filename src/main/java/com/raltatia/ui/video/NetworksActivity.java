/*
 * Looks up the networks' root category before listing anything. A positive root id hands over to
 * the normal category loading. A missing or zero id hides the networks tab and shows an error
 * instead.
 */
package com.raltatia.ui.video;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The networks: the children of the networks' root category, which is asked for first.
 */
public class NetworksActivity extends NetworkListingActivity {

    @Override
    void loadCategory(int categoryId) {
        Answer answer = new Answer() {
            @Override
            void onOk(JSONObject response) throws JSONException {
                int rootId = response.getJSONObject("category").optInt("id");
                if (rootId > 0) {
                    // NetworksActivity.super reaches CategoryListingActivity's loadCategory,
                    // skipping this override so the root lookup isn't repeated.
                    NetworksActivity.super.loadCategory(rootId);
                } else {
                    setNetworksTabVisible(false);
                    showErrorFragment(getString(R.string.no_networks_available), null);
                }
            }
        };
        Api.getInstance(getApplicationContext()).getVideoNetworksRoot(answer, answer);
    }
}
