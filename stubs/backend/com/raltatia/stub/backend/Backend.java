/*
 * Stand-in for the app's backend servers, run on this machine: the REST API behind
 * backend.Api, the weather API, the update check, the speed-test download, media playlists and
 * images. A JDK HTTP server on 127.0.0.1:18080 (the port the app's settings name). Its data is
 * read from stubs/backend/data.json at start and on reset(); requests work on that data in
 * memory. Tests and the start command's host start it in-process.
 */
package com.raltatia.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final File DATA = new File("stubs/backend/data.json");

    private static Backend sInstance;

    private final List<Route> mRoutes = new ArrayList<>();
    private final HttpServer mServer;
    private JSONObject mData;

    /** One request: its method, path parts matched by the route, query and body parameters. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        /** The caller's IP address. */
        public String remote;
        public String[] groups;
        public byte[] body;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public int group(int i) {
            return Integer.parseInt(groups[i]);
        }
    }

    /** An answer: a content type and the bytes sent with the HTTP code. */
    public static final class Response {
        public final int code;
        public final String type;
        public final byte[] body;

        public Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private Backend() throws IOException {
        mData = load();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        Routes.register(this);
        mServer.start();
    }

    /** Starts the server once per process and gives it back with its data as loaded. */
    public static synchronized Backend start() {
        try {
            if (sInstance == null) {
                sInstance = new Backend();
            } else {
                sInstance.reset();
            }
            return sInstance;
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " is taken: another backend runs", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void reset() {
        mData = load();
    }

    public synchronized JSONObject data() {
        return mData;
    }

    public void route(String method, String regex, Handler handler) {
        mRoutes.add(new Route(method, regex, handler));
    }

    /** The row of the data array whose "id" is the given one, or null. */
    static JSONObject byId(JSONArray rows, int id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject load() {
        try {
            return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA.getAbsolutePath(), e);
        }
    }

    // ---- answers

    public static Response json(JSONObject body) {
        return new Response(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The API's success answer: HTTP 200 and "status": 200 in the body. */
    public static Response ok(JSONObject body) throws JSONException {
        return json(body.put("status", 200));
    }

    /** The API's refusal: still HTTP 200, with the status, title and reason in the body. */
    public static Response error(int status, String title, String reason) throws JSONException {
        return json(new JSONObject().put("status", status).put("title", title).put("reason", reason));
    }

    public static Response text(int code, String type, String body) {
        return new Response(code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- serving

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            Response response = text(404, "text/plain", "no route");
            for (Route route : mRoutes) {
                Matcher m = route.pattern.matcher(request.path);
                if (route.method.equals(request.method) && m.matches()) {
                    request.groups = new String[m.groupCount() + 1];
                    for (int i = 0; i <= m.groupCount(); i++) {
                        request.groups[i] = m.group(i);
                    }
                    synchronized (this) {
                        response = route.handler.handle(request);
                    }
                    break;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } catch (Exception e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        request.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        for (String name : exchange.getRequestHeaders().keySet()) {
            request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            request.body = bytes.toByteArray();
        }
        String type = request.headers.get("content-type");
        String body = new String(request.body, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            try {
                JSONObject json = new JSONObject(body);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    request.params.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body, request.params);
        }
        return request;
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
