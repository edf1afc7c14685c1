/*
 * Tests Recommendations against the backend from Fixtures. refreshIfNeeded fetches the list once,
 * and later calls are answered from what the instance holds. A fetch with one malformed item
 * leaves the list empty and never calls the listener. getNext and getPrevious rotate through the
 * items. The refresh helper blocks until either the refreshed listener or the request queue's
 * finished listener fires, because a failed fetch triggers only the second. Tests edit the backend
 * data in place to tell a held answer from a new fetch.
 */
package com.raltatia.ui.backend;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.Fixtures;
import com.raltatia.ui.model.Recommendation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    private Backend mBackend;

    @Before
    public void setUp() {
        // The backend whose data the tests read and edit in place.
        mBackend = Fixtures.backend();
    }

    /** Refreshes and waits until the listener ran or the request finished. */
    private static List<Recommendations> refresh(Recommendations recommendations) throws Exception {
        final List<Recommendations> refreshed = new ArrayList<>();
        final boolean[] finished = {false};
        // Volley calls this for every request that ends, whether it succeeded or failed, so the
        // wait below ends even when the refreshed listener never runs.
        RequestQueue.RequestFinishedListener<Object> finishedListener = new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                finished[0] = true;
            }
        };
        // The listener goes on the app-wide queue from Api, so it sees the fetch that
        // refreshIfNeeded sends through it.
        RequestQueue queue = Api.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        queue.addRequestFinishedListener(finishedListener);
        recommendations.refreshIfNeeded(new Recommendations.RefreshedListener() {
            @Override
            public void onRefresh(Recommendations r) {
                refreshed.add(r);
            }
        });
        Fixtures.waitFor(() -> !refreshed.isEmpty() || finished[0]);
        // Removed again so finished listeners don't pile up on the shared queue across calls and
        // tests.
        queue.removeRequestFinishedListener(finishedListener);
        return refreshed;
    }

    @Test
    public void refreshFetchesOnceThenAnswersFromTheCache() throws Exception {
        Recommendations recommendations = new Recommendations(RuntimeEnvironment.getApplication());

        assertEquals(1, refresh(recommendations).size());
        assertEquals(15, recommendations.getRotationInterval());
        assertEquals(4, recommendations.getItems().size());
        Recommendation first = recommendations.getItems().get(0);
        assertEquals(Backend.BASE + "/media/img/rec_match_day.png", first.getCoverImage());
        assertEquals("<b>Match Day Live</b> on Sports Arena", first.getTextLarge());
        assertEquals("channel", first.getActionTarget());
        assertEquals(2, first.getActionId());
        // An item without icon text yields an empty string rather than null.
        assertEquals("", recommendations.getItems().get(1).getTextIcon());

        // The backend now has no items, yet the second refresh still calls the listener and keeps
        // four items, so it did not fetch again.
        mBackend.data().getJSONObject("recommendations").put("items", new JSONArray());
        assertEquals(1, refresh(recommendations).size());
        assertEquals(4, recommendations.getItems().size());
    }

    @Test
    public void aFailedFetchKeepsTheItemsAndSkipsTheListener() throws Exception {
        Recommendations recommendations = new Recommendations(RuntimeEnvironment.getApplication());
        // Item 3 loses action_id, and this makes the whole fetch fail rather than dropping just
        // that one item.
        mBackend.data().getJSONObject("recommendations").getJSONArray("items").getJSONObject(3).remove("action_id");

        assertTrue(refresh(recommendations).isEmpty());
        assertEquals(0, recommendations.getItems().size());
        // With no items, even a forced getNext has nothing to return.
        assertNull(recommendations.getNext(true));
    }

    @Test
    public void rotationWrapsBothWaysAndRepeatsOnlyWhenForced() throws Exception {
        Recommendations recommendations = new Recommendations(RuntimeEnvironment.getApplication());
        refresh(recommendations);
        List<Recommendation> items = recommendations.getItems();

        // Before any move, stepping back lands on the last of the four items, index 3. Next then
        // wraps round to index 0, and two steps back give 3 and then 2.
        assertSame(items.get(3), recommendations.getPrevious());
        assertSame(items.get(0), recommendations.getNext());
        assertSame(items.get(3), recommendations.getPrevious());
        assertSame(items.get(2), recommendations.getPrevious());

        JSONObject only = mBackend.data().getJSONObject("recommendations").getJSONArray("items").getJSONObject(0);
        mBackend.data().getJSONObject("recommendations").put("items", new JSONArray().put(only));
        // A separate instance, refreshed against the one-item data.
        Recommendations single = new Recommendations(RuntimeEnvironment.getApplication());
        refresh(single);
        assertSame(single.getItems().get(0), single.getNext());
        // With a single item, unforced moves return it once and then null, so the same item is not
        // shown twice in a row; the forced calls return it again.
        assertNull(single.getNext());
        assertNull(single.getPrevious());
        assertSame(single.getItems().get(0), single.getPrevious(true));
        assertSame(single.getItems().get(0), single.getNext(true));
    }
}
