package com.raltatia.ui.activity;

import android.widget.EditText;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.R;

import org.json.JSONArray;
import org.json.JSONObject;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private Backend mBackend;
    private RegisterActivity mActivity;

    @Before
    public void setUp() {
        mBackend = Fixtures.backend();
        mActivity = Robolectric.setupActivity(RegisterActivity.class);
    }

    /**
     * All three fields are typed before each click, so each call replaces the values of the
     * attempt before it.
     */
    private void register(String username, String email, String password) {
        type(mActivity, R.id.username, username);
        type(mActivity, R.id.email, email);
        type(mActivity, R.id.password, password);
        click(mActivity, "Register");
    }

    /**
     * Null means the field shows no error.
     */
    private CharSequence error(int id) {
        return ((EditText) mActivity.findViewById(id)).getError();
    }

    @Test
    public void registeringCreatesAnInactiveAccountAndSendsTheActivationEmail() throws Exception {
        register("viewer", "viewer@example.com", "secret99");
        // Success is seen as the activity finishing, after which its toast and the start of
        // LoginActivity can be checked.
        Fixtures.waitFor(() -> mActivity.isFinishing());

        assertEquals(mActivity.getString(R.string.activation_email_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        JSONArray users = mBackend.data().getJSONArray("users");
        JSONObject user = users.getJSONObject(users.length() - 1);
        assertEquals("viewer|viewer@example.com|false", user.getString("username") + "|" + user.getString("email") + "|" + user.getBoolean("active"));
        // Only proves that the typed password is not stored as typed; what is stored instead is
        // the backend's choice.
        assertNotEquals("secret99", user.getString("password"));
        JSONArray emails = mBackend.data().getJSONArray("activation_emails");
        // The new user's activation email is the last entry of activation_emails.
        assertEquals("viewer@example.com", emails.getJSONObject(emails.length() - 1).getString("email"));
    }

    @Test
    public void eachFieldIsCheckedAndATakenNameIsRefused() throws Exception {
        register("", "viewer@example.com", "secret99");
        assertEquals(mActivity.getString(R.string.validate_username_empty), error(R.id.username));
        register("viewer", "", "secret99");
        // Each attempt fills the field the last one left empty and empties the next, so exactly
        // one error is expected each time.
        assertNull(error(R.id.username));
        assertEquals(mActivity.getString(R.string.validate_email_empty), error(R.id.email));
        register("viewer", "viewer.example.com", "secret99");
        // "viewer.example.com" is not empty, so it gets the invalid message rather than the empty
        // one.
        assertEquals(mActivity.getString(R.string.validate_email_invalid), error(R.id.email));
        register("viewer", "viewer@example.com", "");
        assertEquals(mActivity.getString(R.string.validate_password_empty), error(R.id.password));

        // "Demo" differs from the shipped "demo" user only in case, yet it is refused as taken.
        register("Demo", "viewer@example.com", "secret99");
        assertEquals("409. Already registered", text(mActivity, R.id.error_title));
        assertFalse(mActivity.isFinishing());
        // After the 409 the screen stays open and the users stay at 3, so no account was created.
        assertEquals(3, mBackend.data().getJSONArray("users").length());
    }
}
