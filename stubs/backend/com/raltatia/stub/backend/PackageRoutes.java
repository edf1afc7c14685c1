/*
 * Part of the backend stand-in (see Backend): the packages that unlock a channel, from
 * "packages", and buying one. The purchase goes through a stand-in for the billing provider that
 * answers unpaid while "billing"."paid" is false, as data.json ships it; only tests set it to
 * true. A paid package is added to the account's "packages".
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PackageRoutes {
    private PackageRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/api/channels/(\\d+)/packages", request ->
                Backend.ok(new JSONObject().put("packages", MediaRoutes.urls(offering(backend, request.group(1))))));

        backend.route("POST", "/api/packages/(\\d+)/buy", request -> {
            JSONObject user = SignInRoutes.session(backend, request);
            if (user == null) {
                return Backend.error(401, "Sign in required", "Sign in to buy a package.");
            }
            JSONObject pack = Backend.byId(backend.data().getJSONArray("packages"), request.group(1));
            if (pack == null) {
                return Backend.error(404, "Unknown package", "This package is not offered.");
            }
            if (!backend.data().getJSONObject("billing").getBoolean("paid")) {
                return Backend.error(402, "Payment not completed",
                        "The payment for " + pack.getString("name") + " did not go through. Nothing was charged.");
            }
            user.getJSONArray("packages").put(pack.getInt("id"));
            return Backend.ok(new JSONObject());
        });
    }

    /** The packages that unlock the channel. */
    static JSONArray offering(Backend backend, int channelId) throws JSONException {
        JSONArray packages = backend.data().getJSONArray("packages");
        JSONArray found = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONArray channels = packages.getJSONObject(i).getJSONArray("channels");
            for (int j = 0; j < channels.length(); j++) {
                if (channels.getInt(j) == channelId) {
                    found.put(packages.getJSONObject(i));
                }
            }
        }
        return found;
    }
}
