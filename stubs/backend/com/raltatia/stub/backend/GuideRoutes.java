/*
 * Part of the backend stand-in (see Backend): the channel guide, computed from the clock. A
 * channel's "programmes" (and a radio's "songs") follow one another in a loop that started at the
 * epoch; each lasts its "minutes". A radio's guide is its current song, as the event with id
 * radio id + 100000000.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuideRoutes {
    /** The guide covers the past hour and the next day, in seconds. */
    private static final long BEFORE = 3600;
    private static final long AFTER = 24 * 3600;

    private GuideRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/guide", request -> {
            long now = System.currentTimeMillis() / 1000L;
            String apiAuthKey = request.headers.get("x-api-auth-key");
            JSONArray guide = new JSONArray();

            JSONArray channels = backend.data().getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                guide.put(new JSONObject()
                        .put("channel_id", channel.getInt("id"))
                        .put("channel_type", channel.optBoolean("social_broadcast") ? "social" : "ott")
                        .put("events", events(channel, "programmes", now - BEFORE, now + AFTER, now, apiAuthKey)));
            }

            JSONArray radios = backend.data().getJSONArray("radios");
            for (int i = 0; i < radios.length(); i++) {
                JSONObject radio = radios.getJSONObject(i);
                JSONArray songs = events(radio, "songs", now, now + 1, now, apiAuthKey);
                songs.getJSONObject(0).put("id", radio.getInt("id") + 100000000);
                guide.put(new JSONObject()
                        .put("channel_id", radio.getInt("id"))
                        .put("channel_type", "radio")
                        .put("events", songs));
            }

            return Backend.ok(new JSONObject().put("guide", MediaRoutes.urls(guide)));
        });
    }

    /**
     * The channel's programmes (under the given key) that overlap [from, to), in the app's event
     * JSON. An event's id is the channel id * 1000000 plus its start minute modulo 1000000.
     */
    static JSONArray events(JSONObject channel, String key, long from, long to, long now, String apiAuthKey) throws JSONException {
        JSONArray programmes = channel.getJSONArray(key);
        long cycle = 0;
        for (int i = 0; i < programmes.length(); i++) {
            cycle += programmes.getJSONObject(i).getInt("minutes") * 60L;
        }

        JSONArray events = new JSONArray();
        for (long cycleStart = from - from % cycle; cycleStart < to; cycleStart += cycle) {
            long start = cycleStart;
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject programme = programmes.getJSONObject(i);
                long end = start + programme.getInt("minutes") * 60L;
                if (end > from && start < to) {
                    events.put(event(channel.getInt("id"), programme, start, end, now, apiAuthKey));
                }
                start = end;
            }
        }
        return events;
    }

    private static JSONObject event(int channelId, JSONObject programme, long start, long end, long now, String apiAuthKey) throws JSONException {
        JSONObject event = new JSONObject()
                .put("id", channelId * 1000000 + (int) (start / 60 % 1000000))
                .put("name", programme.getString("name"))
                .put("description", programme.getString("description"))
                .put("start", start)
                .put("duration", end - start)
                .put("img", new JSONObject().put("medium", programme.optString("img")))
                .put("ppv", programme.optBoolean("ppv"));
        if (programme.optBoolean("ppv")) {
            // "tickets" lists the API auth keys of the users who bought one.
            JSONArray tickets = programme.getJSONArray("tickets");
            boolean hasTicket = false;
            for (int i = 0; i < tickets.length(); i++) {
                hasTicket |= tickets.getString(i).equals(apiAuthKey);
            }
            event.put("has_ticket", hasTicket);
        }
        if (programme.optBoolean("record")) {
            // A programme set to record: recorded once over, recording while on, pending before.
            event.put("dvr", new JSONObject().put("status", end <= now ? "finished" : start <= now ? "recording" : "pending"));
        }
        if (programme.has("purchase_url")) {
            event.put("purchase_url", programme.getString("purchase_url"));
        }
        return event;
    }
}
