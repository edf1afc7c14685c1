/*
 * Part of the backend stand-in (see Backend): the signed-in account's devices and subscriptions.
 * The caller is the account whose session (SignInRoutes.session) the X-Api-Auth-Key header
 * carries; its devices are its rows in "devices", how many it may link its "device_limit" and its
 * subscriptions the "packages" it bought. A device that could not sign in because its account had
 * no room left ("device_replacements", see SignInRoutes) may unlink one of that account's devices
 * without a session, and takes its place.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/devices", request -> {
            JSONObject user = SignInRoutes.session(backend, request);
            if (user == null) {
                return notSignedIn();
            }
            return Backend.ok(new JSONObject().put("devices", devices(backend, user.getString("username")))
                    .put("total_devices", user.getInt("device_limit")));
        });

        backend.route("POST", "/api/devices/remove", request -> {
            JSONObject user = SignInRoutes.session(backend, request);
            JSONObject replacement = null;
            if (user == null) {
                replacement = backend.data().getJSONObject("device_replacements").optJSONObject(String.valueOf(request.param("device_id")));
                if (replacement == null) {
                    return notSignedIn();
                }
                user = SignInRoutes.find(backend, "username", replacement.getString("username"));
            }
            JSONArray devices = backend.data().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (device.getString("id").equals(request.param("id")) && device.getString("username").equals(user.getString("username"))) {
                    devices.remove(i);
                    if (replacement != null) {
                        backend.data().getJSONObject("device_replacements").remove(request.param("device_id"));
                        SignInRoutes.link(backend, user, request.param("device_id"), replacement.getString("name"));
                    }
                    return Backend.ok(new JSONObject());
                }
            }
            return Backend.error(404, "Unknown device", "This device is not linked to your account.");
        });

        backend.route("GET", "/api/subscriptions", request -> {
            JSONObject user = SignInRoutes.session(backend, request);
            if (user == null) {
                return notSignedIn();
            }
            JSONArray bought = user.getJSONArray("packages");
            JSONArray packages = backend.data().getJSONArray("packages");
            JSONArray subscriptions = new JSONArray();
            for (int i = 0; i < packages.length(); i++) {
                for (int j = 0; j < bought.length(); j++) {
                    if (packages.getJSONObject(i).getInt("id") == bought.getInt(j)) {
                        subscriptions.put(packages.getJSONObject(i));
                    }
                }
            }
            return Backend.ok(new JSONObject().put("subscriptions", MediaRoutes.urls(subscriptions)));
        });
    }

    /**
     * The account's linked devices, as the app lists them.
     */
    static JSONArray devices(Backend backend, String username) throws Exception {
        JSONArray devices = backend.data().getJSONArray("devices");
        JSONArray linked = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.getString("username").equals(username)) {
                linked.put(new JSONObject().put("id", device.getString("id")).put("name", device.getString("name"))
                        .put("type", device.getString("type")).put("primary", device.getBoolean("primary"))
                        .put("updated", device.getLong("updated")));
            }
        }
        return linked;
    }

    private static Backend.Response notSignedIn() throws Exception {
        return Backend.error(401, "Not signed in", "Please sign in to see your account.");
    }
}
