/*
 * Part of the backend stand-in (see Backend): what the welcome screen asks of the servers. The
 * location of the caller's address ("locations"), the weather service's daily forecast
 * ("weather", dated from today), the update check and its apk ("update"), and the push tokens
 * devices register ("push_tokens", by device id).
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class WelcomeRoutes {
    private static final long DAY_SECONDS = 24L * 60 * 60;

    private WelcomeRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/location", request -> {
            JSONArray locations = backend.data().getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                if (location.getString("ip").equals(request.remote)) {
                    return Backend.ok(new JSONObject()
                            .put("location", location.getJSONObject("location"))
                            .put("timezone", location.getString("timezone")));
                }
            }
            return Backend.error(404, "Unknown location", "No location is known for " + request.remote + ".");
        });

        // The weather service's own format: each day's "dt" (noon UTC, in seconds) from today on.
        backend.route("GET", "/weather/forecast/daily", request -> {
            JSONObject city = backend.data().getJSONObject("weather").optJSONObject(String.valueOf(request.param("q")));
            if (city == null) {
                return Backend.text(404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}");
            }
            // Unlike a live forecast, the stored days are re-dated on every call: the first day
            // gets today's UTC midnight plus 43200 s (noon), the next a day later, so the same
            // values return each day.
            long today = System.currentTimeMillis() / 1000L / DAY_SECONDS * DAY_SECONDS;
            JSONArray days = city.getJSONArray("days");
            JSONArray list = new JSONArray();
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                list.put(new JSONObject()
                        .put("dt", today + i * DAY_SECONDS + DAY_SECONDS / 2)
                        .put("temp", new JSONObject().put("max", day.getDouble("max")))
                        .put("weather", new JSONArray().put(new JSONObject().put("id", day.getInt("weather_id")))));
            }
            return Backend.json(new JSONObject().put("cod", "200")
                    .put("city", new JSONObject().put("name", city.getString("name")).put("country", city.getString("country")))
                    .put("cnt", list.length())
                    .put("list", list));
        });

        // The updater's format (see stubs/updater UpdateManager).
        backend.route("GET", "/updates/android-stb/update", request -> {
            JSONObject update = backend.data().getJSONObject("update");
            return Backend.json(new JSONObject()
                    .put("packageName", update.getString("package_name"))
                    .put("versionCode", update.getInt("version_code"))
                    .put("apkUrl", update.getString("apk"))
                    .put("updateTips", update.getString("tips")));
        });

        backend.route("GET", "/updates/[^/]+\\.apk", request -> {
            JSONObject update = backend.data().getJSONObject("update");
            if (!request.path.endsWith(update.getString("apk"))) {
                return Backend.text(404, "text/plain", "no such apk");
            }
            // The apk answered is apk_size zero bytes, only the length of a package, where a real
            // update server serves the package's contents.
            return new Backend.Response(200, "application/vnd.android.package-archive", new byte[update.getInt("apk_size")]);
        });

        backend.route("POST", "/api/devices/push_token", request -> {
            String id = request.param("id");
            String token = request.param("token");
            if (id == null || token == null || token.isEmpty()) {
                return Backend.error(400, "Missing token", "A device id and a token are needed.");
            }
            backend.data().getJSONObject("push_tokens").put(id, token);
            return Backend.ok(new JSONObject());
        });
    }
}
