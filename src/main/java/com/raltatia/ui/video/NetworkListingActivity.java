package com.raltatia.ui.video;

/**
 * A network ("category_id") under the networks tab: its videos, and the networks it holds.
 */
public class NetworkListingActivity extends CategoryListingActivity {

    @Override
    boolean isNetworks() {
        return true;
    }
}
