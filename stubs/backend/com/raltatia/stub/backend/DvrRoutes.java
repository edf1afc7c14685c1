/*
 * Part of the backend stand-in (see Backend): the DVR's recordings, from data.json's "dvr". A
 * recording's "start" counts minutes from the first DVR request after the data was loaded, and it
 * lasts "minutes": by the clock it is pending before its start, recording while on air and
 * finished after; one marked "failed" stays failed. A finished recording plays from
 * /media/dvr/<id>.m3u8, a VOD playlist of its length. "limit" is how many recordings the DVR
 * holds. A recording's id is its event's id.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DvrRoutes {
    private DvrRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/dvr", request -> {
            JSONObject dvr = backend.data().getJSONObject("dvr");
            JSONArray recordings = dvr.getJSONArray("recordings");
            JSONArray results = new JSONArray();
            for (int i = 0; i < recordings.length(); i++) {
                results.put(recording(backend, recordings.getJSONObject(i)));
            }
            return Backend.ok(new JSONObject()
                    .put("results", MediaRoutes.urls(results))
                    .put("usage", new JSONObject().put("limit", dvr.getInt("limit"))));
        });

        backend.route("GET", "/api/dvr/(\\d+)", request -> {
            JSONObject recording = find(backend, request.group(1));
            if (recording == null) {
                return Backend.error(404, "Not Found", "There is no such recording.");
            }
            return Backend.ok(new JSONObject().put("dvr", MediaRoutes.urls(recording(backend, recording))));
        });

        backend.route("GET", "/media/dvr/(\\d+)\\.m3u8", request -> {
            JSONObject recording = find(backend, request.group(1));
            JSONObject dvr = recording == null ? null : recording(backend, recording);
            if (dvr == null || !dvr.has("video")) {
                return Backend.text(404, "text/plain", "no such recording");
            }
            return MediaRoutes.vod(request.group(1), dvr.getInt("duration"));
        });
    }

    private static JSONObject find(Backend backend, int id) throws JSONException {
        return Backend.byId(backend.data().getJSONObject("dvr").getJSONArray("recordings"), id);
    }

    /** The recording in the app's DVR JSON, its status read from the clock. */
    private static JSONObject recording(Backend backend, JSONObject recording) throws JSONException {
        JSONObject data = backend.data().getJSONObject("dvr");
        long now = System.currentTimeMillis() / 1000L;
        if (!data.has("anchor")) {
            data.put("anchor", now - now % 60);
        }
        long start = data.getLong("anchor") + recording.getInt("start") * 60L;
        long end = start + recording.getInt("minutes") * 60L;
        String status = recording.optBoolean("failed") ? "failed" : end <= now ? "finished" : start <= now ? "recording" : "pending";

        JSONObject channel = Backend.byId(backend.data().getJSONArray("channels"), recording.getInt("channel_id"));

        String img = recording.getString("img");
        JSONObject dvr = new JSONObject()
                .put("event", new JSONObject()
                        .put("id", recording.getInt("id"))
                        .put("name", recording.getString("name"))
                        .put("description", recording.getString("description"))
                        .put("img", new JSONObject().put("medium", img)))
                .put("start", start)
                .put("end", end)
                .put("channel", new JSONObject()
                        .put("id", channel.getInt("id"))
                        .put("name", channel.getString("name"))
                        .put("img", channel.getJSONObject("img")))
                .put("status", status);
        if (status.equals("finished")) {
            dvr.put("duration", end - start).put("video", new JSONObject()
                    .put("img", new JSONObject().put("medium", img).put("large", img))
                    .put("sources", new JSONObject().put("hls", "/media/dvr/" + recording.getInt("id") + ".m3u8")));
        }
        return dvr;
    }
}
