/*
 * Runs one guide fetch per start. The Api callback turns each channel's events into rows for the
 * events table and, for events with a recording status, rows for the dvrs table. It then writes
 * them through the content resolver and notifies observers. Both the response path and the error
 * path end with stopSelf for their own start id.
 */
package com.raltatia.ui.guide;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the guide and stores its events, with their recording statuses, in
 * ChannelGuideContentProvider, then notifies the events URI. A radio's current song is one event
 * with id radio id + 100000000 and its purchase URL. Started by ChannelGuideUpdater.sync.
 */
public class ChannelGuideUpdaterService extends Service {
    private static final String TAG = ChannelGuideUpdaterService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The fetch is asynchronous: onStartCommand returns at once, and the service keeps running
        // until a callback calls stopSelf.
        Api.getInstance(this).getGuide(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        store(response.getJSONArray("guide"));
                    } else {
                        // getString throws on a missing title or reason; that JSONException is
                        // caught below, so the service still stops.
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
                // Passing startId stops the service only if no later start has arrived, so a newer
                // fetch is not cut off.
                stopSelf(startId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                stopSelf(startId);
            }
        });

        // If the process is killed before a callback runs, the system does not restart this
        // service.
        return START_NOT_STICKY;
    }

    private void store(JSONArray guide) throws JSONException {
        // One timestamp in epoch seconds marks every row of this fetch; for example 12,345,678 ms
        // gives 12,345.
        long modified = System.currentTimeMillis() / 1000L;
        List<ContentValues> events = new ArrayList<>();
        List<ContentValues> dvrs = new ArrayList<>();
        Map<Integer, String> purchaseUrls = new HashMap<>();

        // Rows are only collected here and nothing is written until the loop ends. A JSONException
        // on any channel or event therefore leaves the provider unchanged.
        for (int i = 0; i < guide.length(); i++) {
            JSONObject jsonChannel = guide.getJSONObject(i);
            JSONArray jsonEvents = jsonChannel.getJSONArray("events");

            for (int j = 0; j < jsonEvents.length(); j++) {
                JSONObject jsonEvent = jsonEvents.getJSONObject(j);
                Event event = ApiHelper.getEventFromJson(jsonEvent);

                ContentValues values = new ContentValues();
                values.put("id", event.getId());
                values.put("channel_id", jsonChannel.getInt("channel_id"));
                values.put("channel_type", jsonChannel.getString("channel_type"));
                values.put("name", event.getName());
                values.put("description", event.getDescription());
                values.put("start", event.getStart());
                // The end is derived from the start and duration; for example start 1000 with
                // duration 1800 gives end 2800.
                values.put("end", event.getStart() + event.getDuration());
                values.put("img", event.getImageUrl());
                values.put("ppv", event.isPpv());
                values.put("ticket", event.hasTicket());
                values.put("modified", modified);
                events.add(values);

                // Events without a recording status get no dvrs row. The status is stored as the
                // enum constant's name.
                if (event.getDvrStatus() != EventDvrStatus.NONE) {
                    ContentValues dvr = new ContentValues();
                    dvr.put("event_id", event.getId());
                    dvr.put("status", event.getDvrStatus().name());
                    dvrs.add(dvr);
                }

                if (jsonEvent.has("purchase_url")) {
                    // The URL is keyed by event id so that the update below can address each row
                    // by appending the id to the events URI.
                    purchaseUrls.put(event.getId(), jsonEvent.getString("purchase_url"));
                }
            }
        }

        ContentResolver contentResolver = getContentResolver();
        contentResolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, events.toArray(new ContentValues[0]));
        contentResolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, dvrs.toArray(new ContentValues[0]));

        // The bulk insert leaves purchase_url out, so a song's link is written after it.
        for (Map.Entry<Integer, String> purchaseUrl : purchaseUrls.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("purchase_url", purchaseUrl.getValue());
            contentResolver.update(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, purchaseUrl.getKey()), values, null, null);
        }

        // The notification is sent after the inserts and the purchase URL updates, so a reload
        // triggered by it also sees the purchase URLs.
        contentResolver.notifyChange(ChannelGuideContentProvider.CONTENT_URI_EVENTS, null);
    }
}
