/*
 * Robolectric tests of the screen that resends an activation email. An inactive account's address
 * gets a new email record, a toast and a move to the login screen. Empty, malformed, unknown and
 * already activated addresses are refused, the last two with the backend's status and message.
 */
package com.raltatia.ui.activity;

import android.widget.EditText;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.raltatia.ui.Fixtures.click;
import static com.raltatia.ui.Fixtures.text;
import static com.raltatia.ui.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResendActivationEmailActivityTest {

    private Backend mBackend;
    private ResendActivationEmailActivity mActivity;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        mActivity = Robolectric.setupActivity(ResendActivationEmailActivity.class);
    }

    private void send(String email) {
        type(mActivity, R.id.email, email);
        // click idles the main looper once, but the backend's answer may need the waits that
        // follow.
        click(mActivity, "Send");
    }

    @Test
    public void anInactiveAccountGetsAnotherEmailThenSignIn() throws Exception {
        send("newbie@example.com");
        // The first toast marks the answer's arrival.
        Fixtures.waitFor(() -> ShadowToast.shownToastCount() == 1);

        assertEquals(mActivity.getString(R.string.activation_email_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // Index 1 is used because the data already holds one activation email, as the other test's
        // final count shows, so this send adds the second.
        assertEquals("newbie@example.com", mBackend.data().getJSONArray("activation_emails").getJSONObject(1).getString("email"));
    }

    @Test
    public void emptyInvalidUnknownAndActivatedAddressesAreRefused() throws Exception {
        EditText email = mActivity.findViewById(R.id.email);
        send("");
        assertEquals(mActivity.getString(R.string.validate_email_empty), email.getError());
        // "newbie" is not empty but fails the address check.
        send("newbie");
        assertEquals(mActivity.getString(R.string.validate_email_invalid), email.getError());

        send("nobody@example.com");
        assertNull(email.getError());
        assertEquals("404. Unknown email address", text(mActivity, R.id.error_title));

        // A new activity gives the next send a form to type into after the 404's error screen.
        mActivity = Robolectric.setupActivity(ResendActivationEmailActivity.class);
        send("demo@example.com");
        assertEquals("409. Already activated", text(mActivity, R.id.error_title));
        // Neither refusal added an email record, so the count stays at the one the data starts
        // with.
        assertEquals(1, mBackend.data().getJSONArray("activation_emails").length());
    }
}
