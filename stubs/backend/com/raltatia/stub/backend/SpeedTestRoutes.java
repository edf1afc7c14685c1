/*
 * Part of the backend stand-in (see Backend): the speed test, from data.json's "speed_test". The
 * settings name the test download on this server, its size, the ISP and the grades; the download
 * answers as many bytes as its name says. Results are stored for any device; a result sent to an
 * account needs the X-Api-Auth-Key of a session (a linked device in "devices").
 */
package com.raltatia.stub.backend;

import org.json.JSONObject;

final class SpeedTestRoutes {
    private SpeedTestRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/speedtest/settings", request -> {
            JSONObject speedTest = backend.data().getJSONObject("speed_test");
            if (!speedTest.has("download_url")) {
                return Backend.error(503, "Speed test unavailable", "No test server is available. Please try again later.");
            }
            return Backend.ok(new JSONObject()
                    .put("download_url", MediaRoutes.urls(speedTest.getString("download_url")))
                    .put("expected_byte_size", speedTest.getInt("expected_byte_size"))
                    .put("location", new JSONObject().put("isp", speedTest.opt("isp")))
                    .put("grades", speedTest.opt("grades")));
        });

        backend.route("GET", "/media/speedtest/(\\d+)\\.bin", request ->
                new Backend.Response(200, "application/octet-stream", new byte[request.group(1)]));

        backend.route("POST", "/api/speedtest/results", request -> {
            store(backend, "results", request).put("device_name", request.param("device_name"));
            return Backend.ok(new JSONObject());
        });

        backend.route("POST", "/api/speedtest/results/send", request -> {
            JSONObject user = SignInRoutes.session(backend, request);
            if (user == null) {
                return Backend.error(401, "Not signed in", "Sign in to send your results.");
            }
            store(backend, "sent", request).put("username", user.getString("username"));
            return Backend.ok(new JSONObject());
        });
    }

    /** Appends the request's result to the given list and gives it back. */
    private static JSONObject store(Backend backend, String list, Backend.Request request) throws Exception {
        JSONObject result = new JSONObject()
                .put("download_speed", Long.parseLong(request.param("download_speed")))
                .put("latency", Long.parseLong(request.param("latency")))
                .put("time", System.currentTimeMillis() / 1000L);
        backend.data().getJSONObject("speed_test").getJSONArray(list).put(result);
        return result;
    }
}
