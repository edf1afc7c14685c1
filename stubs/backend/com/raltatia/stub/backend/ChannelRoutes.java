/*
 * Part of the backend stand-in (see Backend): live channels and radios, from data.json's
 * "channels" and "radios". The lists leave out what only the details give: a channel's or radio's
 * "details" (live flag, sources, preview and membership terms) and its programmes. A premium
 * channel's subscription is a package with the channel (data.json's "packages") that the signed-in
 * user holds. The current event is the guide's programme on air. The streams are served here too, live HLS playlists and
 * radio streams, for the names listed in "streams"; any other name is not found. Playback error
 * reports are kept in "playback_errors".
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelRoutes {
    /** A live playlist's segment length and the number of segments it lists, from the clock. */
    private static final int SEGMENT_SECONDS = 6;
    private static final int SEGMENTS = 3;

    private ChannelRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/channels", request -> Backend.ok(new JSONObject().put("channels", list(backend, "channels", false))));
        backend.route("GET", "/api/social_broadcasts", request -> Backend.ok(new JSONObject().put("channels", list(backend, "channels", true))));
        backend.route("GET", "/api/radios", request -> Backend.ok(new JSONObject().put("radios", list(backend, "radios", false))));

        backend.route("GET", "/api/channels/(\\d+)", request -> {
            JSONObject channel = Backend.byId(backend.data().getJSONArray("channels"), request.group(1));
            if (channel == null) {
                return Backend.error(404, "Not Found", "There is no such channel.");
            }
            JSONObject details = (JSONObject) MediaRoutes.urls(channel.getJSONObject("details"));
            boolean premium = channel.optBoolean("is_premium");
            details.put("premium", premium);
            if (premium) {
                // Subscribed: the signed-in user holds a package with the channel.
                JSONObject user = SignInRoutes.session(backend, request);
                JSONArray held = user == null ? new JSONArray() : user.getJSONArray("packages");
                JSONArray offered = PackageRoutes.offering(backend, request.group(1));
                boolean subscribed = false;
                for (int i = 0; i < offered.length(); i++) {
                    subscribed |= contains(held, offered.getJSONObject(i).getString("id"));
                }
                details.put("has_subscription", subscribed);
                if (offered.length() > 0) {
                    details.put("subscription_available_packages", offered.length());
                }
            }
            return Backend.ok(new JSONObject().put("channel", details));
        });

        backend.route("GET", "/api/radios/(\\d+)", request -> {
            JSONObject radio = Backend.byId(backend.data().getJSONArray("radios"), request.group(1));
            if (radio == null) {
                return Backend.error(404, "Not Found", "There is no such radio.");
            }
            return Backend.ok(new JSONObject().put("radio", MediaRoutes.urls(radio.getJSONObject("details"))));
        });

        backend.route("GET", "/api/channels/(\\d+)/event", request -> {
            JSONObject channel = Backend.byId(backend.data().getJSONArray("channels"), request.group(1));
            long now = System.currentTimeMillis() / 1000L;
            JSONArray events = channel == null ? new JSONArray()
                    : GuideRoutes.events(channel, "programmes", now, now + 1, now, request.headers.get("x-api-auth-key"));
            if (events.length() == 0) {
                return Backend.error(404, "Not Found", "Nothing is on air.");
            }
            return Backend.ok(new JSONObject().put("event", MediaRoutes.urls(events.getJSONObject(0))));
        });

        backend.route("POST", "/api/playback_errors", request -> {
            JSONObject report = new JSONObject().put("time", System.currentTimeMillis() / 1000L);
            for (String key : new String[]{"user", "device_id", "device_name", "url", "type", "channel_id", "error_count", "message", "details"}) {
                report.put(key, request.param(key));
            }
            backend.data().getJSONArray("playback_errors").put(report);
            return Backend.ok(new JSONObject());
        });

        backend.route("GET", "/media/live/([^/]+)\\.m3u8", request -> {
            if (!contains(backend.data().getJSONArray("streams"), request.groups[1])) {
                return Backend.text(404, "text/plain", "no stream");
            }
            long sequence = System.currentTimeMillis() / 1000L / SEGMENT_SECONDS;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
            for (long i = sequence; i < sequence + SEGMENTS; i++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(request.groups[1]).append('/').append(i).append(".ts\n");
            }
            return Backend.text(200, "application/vnd.apple.mpegurl", playlist.toString());
        });

        backend.route("GET", "/media/radio/([^/]+)\\.mp3", request -> contains(backend.data().getJSONArray("streams"), request.groups[1])
                ? new Backend.Response(200, "audio/mpeg", new byte[8192])
                : Backend.text(404, "text/plain", "no stream"));
    }

    /** The channels (or radios) of the given kind as the lists give them. */
    private static JSONArray list(Backend backend, String key, boolean socialBroadcasts) throws JSONException {
        JSONArray all = backend.data().getJSONArray(key);
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optBoolean("social_broadcast") == socialBroadcasts) {
                JSONObject item = (JSONObject) MediaRoutes.urls(all.getJSONObject(i));
                item.remove("details");
                item.remove("programmes");
                item.remove("songs");
                list.put(item);
            }
        }
        return list;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
