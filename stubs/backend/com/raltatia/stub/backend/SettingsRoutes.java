/*
 * Part of the backend stand-in (see Backend): the app's settings (main menu, permissions,
 * dictionary, player timeout) and the welcome screen's recommendations, from data.json's
 * "settings" and "recommendations".
 */
package com.raltatia.stub.backend;

import org.json.JSONObject;

final class SettingsRoutes {
    private SettingsRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/settings", request ->
                Backend.ok(new JSONObject().put("settings", MediaRoutes.urls(backend.data().getJSONObject("settings")))));

        backend.route("GET", "/api/recommendations", request -> {
            JSONObject recommendations = backend.data().getJSONObject("recommendations");
            return Backend.ok(new JSONObject()
                    .put("recommendations", MediaRoutes.urls(recommendations.getJSONArray("items")))
                    .put("rotation_interval", recommendations.getInt("rotation_interval")));
        });
    }
}
