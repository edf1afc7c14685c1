/*
 * Caches a list of recommendations fetched through Api and moves a cursor over it for rotating
 * display. refreshIfNeeded fetches from the server when the cache is at least an hour old, and
 * otherwise calls the listener at once with the cached data. A successful response replaces the
 * list, resets the cursor and the rotation interval, and then calls the listener. getNext and
 * getPrevious move the cursor with wrap-around.
 */
package com.raltatia.ui.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.model.Recommendation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recommendations {
    private static final String TAG = Recommendations.class.getName();

    private List<Recommendation> items;
    /**
     * -1 marks "never fetched", so the first refreshIfNeeded always goes to the server.
     */
    private long mLastRetrieved = -1;
    /**
     * Kept at 30 until a successful response supplies rotation_interval.
     */
    private int rotationInterval = 30;
    /**
     * Starting at -1 makes the first getNext return index 0 and the first getPrevious return the
     * last item.
     */
    private int currentIndex = -1;

    private Api api;

    public Recommendations(Context ctx) {
        api = Api.getInstance(ctx);
        items = new ArrayList<>();
    }

    public List<Recommendation> getItems() { return items; }

    public int getRotationInterval() {return rotationInterval;}

    // Rotating recommendation support

    public Recommendation getNext(boolean force) {
        if(items.size()==0) return null;

        // null is returned when the cursor did not actually move, unless force is set. With one
        // item whose cursor is already at 0, the index wraps back to 0 and the result is null.
        int previousIndex = currentIndex;
        currentIndex++;
        if (currentIndex > items.size() - 1) currentIndex = 0;

        if(previousIndex!=currentIndex || force)
            return items.get(currentIndex);
        else return null;
    }

    public Recommendation getNext(){ return getNext(false); }

    public Recommendation getPrevious(boolean force) {
        if(items.size()==0) return null;

        int previousIndex = currentIndex;
        currentIndex--;
        // Going back from index 0 with three items wraps to index 2.
        if (currentIndex < 0) currentIndex = items.size()-1;

        if(previousIndex!=currentIndex || force)
            return items.get(currentIndex);
        else return null;
    }

    public Recommendation getPrevious(){ return getPrevious(false); }

    public interface RefreshedListener {
        void onRefresh(Recommendations recommendations);
    }

    public void refreshIfNeeded(final RefreshedListener refreshListener) {
        long current = System.currentTimeMillis();
        // The cache is stale once the last fetch was at least 3,600,000 ms ago. Otherwise the
        // listener runs synchronously on the cached data.
        if(mLastRetrieved <= (current - (3600 * 1000))) {
            retrieveFromServer(refreshListener);
        } else {
            refreshListener.onRefresh(this);
        }
    }

    private void retrieveFromServer(final RefreshedListener refreshListener) {
        // The results are built in a local list, so the current items stay in use until the whole
        // response parses.
        final List<Recommendation> items = new ArrayList<>();

        api.getRecommendations(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only status 200 updates the state. In the non-200, parse-error and
                    // network-error paths the listener is never called and mLastRetrieved is
                    // unchanged, so the next refreshIfNeeded tries again.
                    if(response.getInt("status") == 200) {

                        JSONArray jsonRecommendations = response.getJSONArray("recommendations");

                        for(int i=0; i<jsonRecommendations.length(); i++) {
                            JSONObject jsonRecommendation = jsonRecommendations.getJSONObject(i);

                            Recommendation recommendation = new Recommendation();
                            recommendation.setCoverImage(jsonRecommendation.getString("cover_image"));
                            recommendation.setTextLarge(jsonRecommendation.getString("text_large"));
                            recommendation.setTextSmall(jsonRecommendation.getString("text_small"));
                            recommendation.setTextIcon(jsonRecommendation.getString("text_icon"));
                            recommendation.setActionTarget(jsonRecommendation.getString("action_target"));
                            recommendation.setActionId(jsonRecommendation.getInt("action_id"));

                            items.add(recommendation);
                        }

                        // The state is updated only after every entry has parsed. If
                        // rotation_interval is missing, the items, timestamp and cursor are
                        // already replaced but the listener is not called.
                        Recommendations.this.items = items;
                        Recommendations.this.mLastRetrieved = System.currentTimeMillis();
                        Recommendations.this.currentIndex = -1;
                        Recommendations.this.rotationInterval = response.getInt("rotation_interval");

                        refreshListener.onRefresh(Recommendations.this);
                    } else {
                        String status = response.getString("status");
                        String title = response.getString("title");
                        String reason = response.getString("reason");

                        Log.e(TAG, status + ". " + title + " => " + reason);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Falls back to toString() when the error has no message.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }
}
