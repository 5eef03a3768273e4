package com.zenrovex.letstalkh.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * The HTTP layer: a table of routes over Jetty's core handler. Each call reads its body first (bounded), then runs
 * its action under the one lock of the server's state, so the rules need no other locking.
 */
final class Http extends Handler.Abstract {
    static final Gson GSON = new Gson();
    private static final int JSON_LIMIT = 1 << 20;

    interface Action { void run(Exchange x) throws Exception; }

    private record Route(String method, String[] parts, Action action) {}

    private final List<Route> routes = new ArrayList<>();
    private final Object lock;
    private final long mediaLimit;

    Http(Object lock, long mediaLimit) {
        this.lock = lock;
        this.mediaLimit = mediaLimit;
    }

    /** Adds a route; "{name}" in the path matches one segment, read back with {@link Exchange#param}. */
    void on(String method, String path, Action action) {
        routes.add(new Route(method, path.substring(1).split("/"), action));
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        Exchange x = new Exchange(request, response, callback);
        try {
            String[] parts = Request.getPathInContext(request).substring(1).split("/", -1);
            boolean pathFound = false;
            for (Route route : routes) {
                Map<String, String> params = match(route.parts, parts);
                if (params == null) continue;
                pathFound = true;
                if (!route.method.equals(request.getMethod())) continue;
                x.params = params;
                boolean media = parts.length > 2 && parts[2].startsWith("media");
                x.body = readBody(request, media ? mediaLimit : JSON_LIMIT);
                synchronized (lock) {
                    route.action.run(x);
                }
                return true;
            }
            throw pathFound ? fail(405, "method_not_allowed", "Method not allowed") : fail(404, "not_found", "Not found");
        } catch (Fail f) {
            x.error(f.status, f.code, f.getMessage());
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException
                 | NullPointerException | UnsupportedOperationException e) { // a missing or mistyped member
            x.error(400, "bad_request", "Malformed request");
        } catch (Exception e) {
            e.printStackTrace();
            x.error(500, "internal", "Internal server error");
        }
        return true;
    }

    private static Map<String, String> match(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            if (pattern[i].startsWith("{")) {
                if (parts[i].isEmpty()) return null;
                params.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
            } else if (!pattern[i].equals(parts[i])) {
                return null;
            }
        }
        return params;
    }

    private static byte[] readBody(Request request, long limit) throws Exception {
        if (request.getLength() > limit) throw fail(413, "too_large", "The request is too large");
        try (InputStream in = Request.asInputStream(request)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > limit) throw fail(413, "too_large", "The request is too large");
            }
            return out.toByteArray();
        }
    }

    /** An HTTP failure with the app's error body {"error": message, "code": code}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    static Fail fail(int status, String code, String message) {
        return new Fail(status, code, message);
    }

    /** A JSON object in insertion order: obj("a", 1, "b", "x"). Null values are left out by Gson. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** One call: its path parameters, query, headers and body, and the ways to answer it. */
    static final class Exchange {
        final Request request;
        final Response response;
        private final Callback callback;
        private Map<String, String> params = Map.of();
        private byte[] body = new byte[0];
        private Fields query;
        private boolean done;

        Exchange(Request request, Response response, Callback callback) {
            this.request = request;
            this.response = response;
            this.callback = callback;
        }

        String param(String name) {
            return params.get(name);
        }

        String query(String name) {
            if (query == null) query = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
            return query.getValue(name);
        }

        String header(String name) {
            return request.getHeaders().get(name);
        }

        byte[] bytes() {
            return body;
        }

        /** The body as a JSON object; a missing or malformed body is a 400. */
        JsonObject json() {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) throw fail(400, "bad_request", "A JSON object was expected");
            return element.getAsJsonObject();
        }

        /** A string member of the body, or null when absent or JSON null. */
        static String str(JsonObject json, String key) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** A required string member: a 400 when it is missing or blank. */
        static String need(JsonObject json, String key) {
            String value = str(json, key);
            if (value == null || value.isBlank()) throw fail(400, "missing_field", "Missing field: " + key);
            return value;
        }

        void send(int status, Object value) {
            bytes(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        void empty(int status) {
            bytes(status, null, new byte[0]);
        }

        void bytes(int status, String type, byte[] data) {
            if (done) return;
            done = true;
            response.setStatus(status);
            if (type != null) response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
            response.getHeaders().put(HttpHeader.CONTENT_LENGTH, data.length);
            response.write(true, data.length == 0 ? BufferUtil.EMPTY_BUFFER : ByteBuffer.wrap(data), callback);
        }

        /** Hands the response over to a writer that completes the callback itself. */
        Callback takeOver() {
            done = true;
            return callback;
        }

        void error(int status, String code, String message) {
            send(status, obj("error", message, "code", code));
        }
    }
}
