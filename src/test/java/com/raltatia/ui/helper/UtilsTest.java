/*
 * Checks two Utils helpers. isPreviousUri compares two stream URIs after normalising scheme and
 * host case and dot segments, and returns false whenever either side is null; a different path or
 * an added query means no match. formatTemperature rounds a value to a whole degree in the units
 * stored in preferences.
 */
package com.raltatia.ui.helper;

import android.content.Context;

import com.raltatia.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void isPreviousUriComparesUrisAndNeverMatchesAMissingOne() {
        String url = "http://127.0.0.1:18080/media/live/1.m3u8";
        assertFalse(Utils.isPreviousUri(null, url));
        assertFalse(Utils.isPreviousUri(url, null));
        assertFalse(Utils.isPreviousUri(null, null));
        assertTrue(Utils.isPreviousUri(url, url));
        // This pair differs only in scheme and host case and a "./" segment, so it counts as the
        // same URI.
        assertTrue(Utils.isPreviousUri("HTTP://Example.com/live/./1.m3u8", "http://example.com/live/1.m3u8"));
        assertFalse(Utils.isPreviousUri(url, "http://127.0.0.1:18080/media/live/2.m3u8"));
        assertFalse(Utils.isPreviousUri(url, url + "?token=2"));
    }

    @Test
    public void formatTemperatureFollowsTheStoredUnits() {
        // Under the default metric units, 21.4 rounds to 21.
        assertEquals("21\u00B0", Utils.formatTemperature(mContext, 21.4));
        Utils.setWeatherUnits(mContext, mContext.getString(R.string.pref_units_imperial));
        // Under imperial units, 21.4 × 9 / 5 + 32 = 70.52, which rounds to 71.
        assertEquals("71\u00B0", Utils.formatTemperature(mContext, 21.4));
        Utils.setWeatherUnits(mContext, mContext.getString(R.string.pref_units_metric));
        // Negative values round toward the nearest whole number, so -3.2 shows as -3.
        assertEquals("-3\u00B0", Utils.formatTemperature(mContext, -3.2));
    }
}
