/*
 * Checks ChoosePackageActivity, opened with a channel id and name, which lists the backend
 * packages that include that channel and buys the one chosen. Setup signs in with the first
 * device's key. If billing answers unpaid, an error screen with 402 appears. If it answers paid,
 * the package is added to the first user's packages and the screen finishes with a toast. A
 * signed-out user gets 401.
 */
package com.raltatia.ui.upgrade;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChoosePackageActivityTest {

    private Backend mBackend;
    private ChoosePackageActivity mActivity;
    private RecyclerView mPackages;

    @Before
    public void setUp() throws Exception {
        mBackend = Fixtures.backend();
        JSONObject device = mBackend.data().getJSONArray("devices").getJSONObject(0);
        // The username "demo" is stored with the first device's key.
        Utils.login(RuntimeEnvironment.getApplication(), device.getString("api_auth_key"), "demo");
    }

    /** Opens the screen as the premium channel's purchase button does, until its packages show. */
    private void open(int channelId, String channelName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class)
                .putExtra("selected_channel_id", channelId)
                .putExtra("selected_channel_name", channelName);
        mActivity = Robolectric.buildActivity(ChoosePackageActivity.class, intent).setup().get();
        mPackages = mActivity.findViewById(R.id.packages);
        // Packages arrive asynchronously, so open waits until the list has at least one row.
        Fixtures.waitFor(() -> mPackages.getChildCount() > 0);
    }

    private String choose(int position) throws Exception {
        mPackages.getChildAt(position).performClick();
        // A choice ends either with the activity finishing, meaning the purchase went through, or
        // with an error title appearing; the method returns "finished" or that title.
        Fixtures.waitFor(() -> mActivity.isFinishing() || mActivity.findViewById(R.id.error_title) != null);
        return mActivity.isFinishing() ? "finished" : ((TextView) mActivity.findViewById(R.id.error_title)).getText().toString();
    }

    private JSONArray bought() throws Exception {
        return mBackend.data().getJSONArray("users").getJSONObject(0).getJSONArray("packages");
    }

    @Test
    public void theChannelsPackagesShowAndBillingAnswersUnpaid() throws Exception {
        open(4, "Cinema Classics");

        assertEquals("Packages with Cinema Classics", ((TextView) mActivity.findViewById(R.id.choose_package_title)).getText());
        assertEquals(3, mPackages.getChildCount());
        // The first package gets focus, so a remote can move through the list straight away.
        assertTrue(mPackages.getChildAt(0).isFocused());
        assertEquals("402. Payment not completed", choose(1));
        // The error screen hides the package chooser.
        assertFalse(mActivity.findViewById(R.id.choose_package).isShown());
        // An unpaid answer adds nothing to the user's packages.
        assertEquals(0, bought().length());
    }

    @Test
    public void aPaidPackageIsAddedToTheAccountAndAGuestMustSignIn() throws Exception {
        // This flag makes the fixture billing answer paid.
        mBackend.data().getJSONObject("billing").put("paid", true);
        open(2, "Sports Arena");

        assertEquals(1, mPackages.getChildCount());
        assertEquals("finished", choose(0));
        assertEquals(mActivity.getString(R.string.package_bought), ShadowToast.getTextOfLatestToast());
        // The package bought for channel 2 is package 3.
        assertEquals(3, bought().getInt(0));

        // Passing null key and username signs the user out.
        Utils.login(mActivity, null, null);
        open(2, "Sports Arena");
        assertEquals("401. Sign in required", choose(0));
        // The refused purchase leaves the earlier package as the only one.
        assertEquals(1, bought().length());
    }
}
