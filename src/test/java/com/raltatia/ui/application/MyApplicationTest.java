package com.raltatia.ui.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltatia.ui.Fixtures;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.welcome.MainMenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private MyApplication mApp;
    private JSONObject mSettings;

    @Before
    public void setUp() throws Exception {
        mApp = (MyApplication) RuntimeEnvironment.getApplication();
        // The settings object is the backend's live data, so put and remove here change what
        // processSettings receives.
        mSettings = Fixtures.backend().data().getJSONObject("settings");
    }

    /** Runs processSettings and waits for its one callback. */
    private void processSettings() throws Exception {
        // A one-element array lets the anonymous callback count. waitFor stops at the first call,
        // and the assert then fails if more than one had run by that point.
        final int[] calls = {0};
        mApp.processSettings(new OnApplicationSettingsRetrieved() {
            @Override
            public void onApplicationSettingsRetrieved(MyApplication app) {
                calls[0]++;
            }
        });
        Fixtures.waitFor(() -> calls[0] != 0);
        assertEquals(1, calls[0]);
    }

    @Test
    public void settingsFillTheMenuPermissionsTimeoutAndDictionaryOnce() throws Exception {
        processSettings();

        assertEquals(8, mApp.getMainMenuItems().size());
        // Index 4 is the fifth item, a radio entry whose target id is 51 and whose icon is a
        // drawable name.
        MainMenuItem radio = mApp.getMainMenuItems().get(4);
        assertEquals("Smooth Jazz radio|main_menu_channels|radio|51",
                radio.getTitle() + "|" + radio.getIcon() + "|" + radio.getTarget() + "|" + radio.getTargetId());
        assertTrue(mApp.hasPermissionUseSearch());
        // 120 minutes in milliseconds: 120 * 60 * 1000 = 7,200,000.
        assertEquals(120 * 60 * 1000, mApp.getPlayerTimeout());
        SharedPreferences dictionary = mApp.getSharedPreferences(MyApplication.DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE);
        assertEquals("This channel can't be played right now. Please try another one.", dictionary.getString("channel_playback_error", null));
        assertEquals("Resume", dictionary.getString("player_paused_option", null));

        mSettings.put("playerTimeout", 5);
        processSettings();
        // A second call with playerTimeout set to 5 leaves 7,200,000 in place, so a timeout once
        // set is not replaced by later settings.
        assertEquals(120 * 60 * 1000, mApp.getPlayerTimeout());
    }

    @Test
    public void withoutServerItemsTheMenuStaysEmptyForTheBuiltInOne() throws Exception {
        mSettings.getJSONObject("main_menu").remove("items");
        mSettings.getJSONObject("permissions").remove("use_search");
        mSettings.remove("dictionary");
        mSettings.remove("playerTimeout");

        processSettings();

        // Without these keys the menu is empty, search is not permitted, and the timeout falls
        // back to 90 minutes, 5,400,000 ms.
        assertEquals(0, mApp.getMainMenuItems().size());
        assertFalse(mApp.hasPermissionUseSearch());
        assertEquals(90 * 60 * 1000, mApp.getPlayerTimeout());
    }

    @Test
    public void settingsWithoutPermissionsAreAskedForAgain() throws Exception {
        JSONObject permissions = (JSONObject) mSettings.remove("permissions");
        processSettings();
        assertEquals(8, mApp.getMainMenuItems().size());
        // Without permissions the menu still fills with 8 items, but the timeout stays at its
        // 90-minute default.
        assertEquals(90 * 60 * 1000, mApp.getPlayerTimeout());

        mSettings.put("permissions", permissions);
        processSettings();
        // With permissions put back, the next call sets the 120-minute timeout.
        assertEquals(120 * 60 * 1000, mApp.getPlayerTimeout());
    }
}
