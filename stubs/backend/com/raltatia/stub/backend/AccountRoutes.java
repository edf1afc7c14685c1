/*
 * Part of the backend stand-in (see Backend): the signed-in account's devices and subscriptions.
 * "accounts" holds each account (by username) with its API auth key, how many devices it may
 * link and its subscriptions; "devices" holds the linked devices. The caller is the account whose
 * key the X-Api-Auth-Key header carries.
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/devices", request -> {
            String username = username(backend, request);
            if (username == null) {
                return notSignedIn();
            }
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
            return Backend.ok(new JSONObject().put("devices", linked)
                    .put("total_devices", backend.data().getJSONObject("accounts").getJSONObject(username).getInt("device_limit")));
        });

        backend.route("POST", "/api/devices/remove", request -> {
            String username = username(backend, request);
            if (username == null) {
                return notSignedIn();
            }
            JSONArray devices = backend.data().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (device.getString("id").equals(request.param("id")) && device.getString("username").equals(username)) {
                    devices.remove(i);
                    return Backend.ok(new JSONObject());
                }
            }
            return Backend.error(404, "Unknown device", "This device is not linked to your account.");
        });

        backend.route("GET", "/api/subscriptions", request -> {
            String username = username(backend, request);
            if (username == null) {
                return notSignedIn();
            }
            return Backend.ok(new JSONObject().put("subscriptions",
                    MediaRoutes.urls(backend.data().getJSONObject("accounts").getJSONObject(username).getJSONArray("subscriptions"))));
        });
    }

    /**
     * The account whose key the request carries, or null.
     */
    private static String username(Backend backend, Backend.Request request) throws Exception {
        String key = request.headers.get("x-api-auth-key");
        JSONObject accounts = backend.data().getJSONObject("accounts");
        for (Iterator<String> names = accounts.keys(); names.hasNext(); ) {
            String name = names.next();
            if (accounts.getJSONObject(name).getString("api_auth_key").equals(key)) {
                return name;
            }
        }
        return null;
    }

    private static Backend.Response notSignedIn() throws Exception {
        return Backend.error(401, "Not signed in", "Please sign in to see your account.");
    }
}
