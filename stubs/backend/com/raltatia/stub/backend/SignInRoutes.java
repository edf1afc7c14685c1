/*
 * Part of the backend stand-in (see Backend): sign-in, registration and activation emails.
 * Accounts in "users" keep a salted SHA-256 of the password and whether they are activated; the
 * activation emails sent are recorded in "activation_emails". Signing in links the device to the
 * account in "devices" under a new API auth key, the row the device notifier reads, while the
 * account has fewer devices than its "device_limit"; else the answer lists its devices, one of
 * which this device may replace (AccountRoutes).
 */
package com.raltatia.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

final class SignInRoutes {
    private SignInRoutes() {
    }

    static void register(final Backend backend) {
        backend.route("POST", "/api/users/login", request -> {
            JSONObject user = find(backend, "username", request.param("username"));
            if (user == null) {
                user = find(backend, "email", request.param("username"));
            }
            String password = request.param("password");
            if (user == null || password == null || !hash(user.getString("salt"), password).equals(user.getString("password"))) {
                return Backend.error(401, "Wrong username or password", "Check the username or email address and the password.");
            }
            if (!user.getBoolean("active")) {
                return Backend.error(403, "Account not activated",
                        "Open the link in the activation email sent to " + user.getString("email") + ", or ask for a new one.");
            }
            String deviceId = request.param("device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                return Backend.error(400, "Unknown device", "The device sent no id.");
            }
            String username = user.getString("username");
            JSONArray linked = AccountRoutes.devices(backend, username);
            boolean known = false;
            for (int i = 0; i < linked.length(); i++) {
                known |= linked.getJSONObject(i).getString("id").equals(deviceId);
            }
            if (!known && linked.length() >= user.getInt("device_limit")) {
                // The device may take the place of one of these (AccountRoutes).
                backend.data().getJSONObject("device_replacements").put(deviceId,
                        new JSONObject().put("username", username).put("name", request.param("device_name")));
                return Backend.json(new JSONObject().put("status", 409).put("title", "Device limit reached")
                        .put("reason", "This account has no room for another device: choose one of its devices for this one to replace.")
                        .put("devices", linked));
            }
            String key = link(backend, user, deviceId, request.param("device_name"));
            return Backend.ok(new JSONObject().put("api_auth_key", key).put("username", username));
        });

        backend.route("POST", "/api/users/register", request -> {
            String username = request.param("username");
            String email = request.param("email");
            String password = request.param("password");
            if (username == null || username.isEmpty() || email == null || email.isEmpty() || password == null || password.isEmpty()) {
                return Backend.error(400, "Missing details", "A username, an email address and a password are needed.");
            }
            if (find(backend, "username", username) != null || find(backend, "email", email) != null) {
                return Backend.error(409, "Already registered", "This username or email address belongs to another account.");
            }
            String salt = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            JSONObject user = new JSONObject().put("username", username).put("email", email)
                    .put("salt", salt).put("password", hash(salt, password))
                    .put("active", false).put("packages", new JSONArray()).put("device_limit", 2);
            backend.data().getJSONArray("users").put(user);
            sendActivationEmail(backend, user);
            return Backend.ok(new JSONObject());
        });

        backend.route("POST", "/api/users/activation_email", request -> {
            JSONObject user = find(backend, "email", request.param("email"));
            if (user == null) {
                return Backend.error(404, "Unknown email address", "No account is registered with this email address.");
            }
            if (user.getBoolean("active")) {
                return Backend.error(409, "Already activated", "This account is activated: sign in.");
            }
            sendActivationEmail(backend, user);
            return Backend.ok(new JSONObject());
        });
    }

    /** The account signed in with the request's X-Api-Auth-Key, or null. */
    static JSONObject session(Backend backend, Backend.Request request) throws JSONException {
        String apiAuthKey = request.headers.get("x-api-auth-key");
        JSONArray devices = backend.data().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.getString("api_auth_key").equals(apiAuthKey)) {
                return find(backend, "username", device.getString("username"));
            }
        }
        return null;
    }

    /**
     * Links the device to the account under a new API auth key, the row the device notifier reads.
     */
    static String link(Backend backend, JSONObject user, String deviceId, String deviceName) throws JSONException {
        String username = user.getString("username");
        String key = UUID.randomUUID().toString().replace("-", "");
        JSONArray devices = backend.data().getJSONArray("devices");
        JSONObject device = null;
        boolean primary = true;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject row = devices.getJSONObject(i);
            if (row.getString("id").equals(deviceId)) {
                device = row;
            } else if (row.getString("username").equals(username)) {
                primary = false;
            }
        }
        if (device == null) {
            device = new JSONObject().put("id", deviceId).put("type", "android").put("playback_time", 0);
            devices.put(device);
        }
        // A device moving to this account is its primary one when the account has no other.
        if (!username.equals(device.optString("username"))) {
            device.put("primary", primary).put("username", username);
        }
        device.put("name", deviceName)
                .put("updated", System.currentTimeMillis() / 1000L)
                .put("api_auth_key", key);
        return key;
    }

    static JSONObject find(Backend backend, String field, String value) throws JSONException {
        JSONArray users = backend.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString(field).equalsIgnoreCase(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static void sendActivationEmail(Backend backend, JSONObject user) throws JSONException {
        // No mail leaves the stub: each call only appends a row to activation_emails, so asking
        // again for the same account adds a second row for it.
        backend.data().getJSONArray("activation_emails").put(new JSONObject()
                .put("username", user.getString("username"))
                .put("email", user.getString("email"))
                .put("sent", System.currentTimeMillis() / 1000L));
    }

    private static String hash(String salt, String password) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
