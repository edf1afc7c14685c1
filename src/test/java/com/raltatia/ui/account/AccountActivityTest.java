package com.raltatia.ui.account;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.raltatia.ui.Fixtures.shown;
import static com.raltatia.ui.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AccountActivityTest {

    private Backend mBackend;
    private ActivityController<AccountActivity> mController;
    private AccountActivity mActivity;

    @Before
    public void setUp() {
        // Each test gets a reset backend, so data changed by one test, such as a removed device,
        // is not seen by the next.
        mBackend = Fixtures.backend();
    }

    private void open() throws Exception {
        // setup() drives the activity to resumed and visible; the wait then idles the main looper
        // until the loading fragment has been replaced.
        mController = Robolectric.buildActivity(AccountActivity.class).setup();
        mActivity = mController.get();
        Fixtures.waitFor(() -> !(shown(mActivity) instanceof LoadingFragment));
        // One more idle runs the work posted while the new fragment was swapped in, before the
        // test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAccountsDevicesAndSubscriptionsShowAndADeviceIsUnlinked() throws Exception {
        // Stores a session for the "family" account before the screen opens, so its requests go
        // out signed in.
        Utils.login(RuntimeEnvironment.getApplication(), "8e2f0b6c4d1a97355c3e7f9a0b2d4c61", "family");
        open();
        assertEquals("2 of 2 devices linked", text(mActivity, R.id.current_devices_linked));
        RecyclerView subscriptions = mActivity.findViewById(R.id.account_subscriptions);
        assertEquals(1, subscriptions.getAdapter().getItemCount());

        RecyclerView devices = mActivity.findViewById(R.id.recyclerview_devices);
        // The second device's action button opens a confirm dialog, and its positive button sends
        // the unlink.
        devices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.device_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> text(mActivity, R.id.current_devices_linked).equals("1 of 2 devices linked"));
        assertEquals("Kitchen TV", ((TextView) devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_name)).getText());
        // The unlink reached the backend: its device records now number 2.
        assertEquals(2, mBackend.data().getJSONArray("devices").length());

        // An unlink answered after the screen was left is taken without it.
        devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_action).performClick();
        // The second unlink is confirmed and the activity destroyed while the backend's monitor is
        // held. The toast count reaching 2 then shows the late answer was still handled.
        synchronized (mBackend) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            mController.pause().stop().destroy();
        }
        Fixtures.waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void aLoadCutShortByLeavingIsAskedForAgainOnReturn() throws Exception {
        Utils.login(RuntimeEnvironment.getApplication(), "8e2f0b6c4d1a97355c3e7f9a0b2d4c61", "family");
        synchronized (mBackend) {
            // The activity is stopped while the backend's monitor is held, and restart().resume()
            // must ask again for the count to show.
            mController = Robolectric.buildActivity(AccountActivity.class).setup().pause().stop();
        }
        mActivity = mController.restart().resume().get();
        assertEquals("2 of 2 devices linked", text(mActivity, R.id.current_devices_linked));
    }

    @Test
    public void withoutASessionTheRefusalShows() throws Exception {
        open();
        // Without a Utils.login call, the error screen shows the backend's status and message.
        assertEquals("401. Not signed in", text(mActivity, R.id.error_title));
    }
}
