/*
 * Part of the backend stand-in (see Backend): the device notifier's endpoint. A device that the
 * app reports is looked up in "devices" (the devices linked to accounts); a linked one gets its
 * last use and played seconds recorded and its account's API auth key and username back.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotifyRoutes {
    private NotifyRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("POST", "/api/devices/notify", request -> {
            JSONArray devices = backend.data().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (device.getString("id").equals(request.param("id"))) {
                    device.put("updated", System.currentTimeMillis() / 1000L);
                    device.put("playback_time", device.optLong("playback_time") + Long.parseLong(request.param("playback_time")));
                    return Backend.ok(new JSONObject()
                            .put("api_auth_key", device.getString("api_auth_key"))
                            .put("username", device.getString("username")));
                }
            }
            return Backend.error(404, "Unknown device", "This device is not linked to an account.");
        });
    }
}
