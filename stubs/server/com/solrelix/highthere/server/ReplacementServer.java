/*
 * Replacement server (stand-in for HighThere's own REST server, which can't be had here).
 * One small program on the JDK's com.sun.net.httpserver and Gson: it answers the app's REST API
 * under /api for the calls the app makes, keeping real state in memory (State) and computing every
 * answer from it. Tests and the start run it in-process on 127.0.0.1; it also runs on its own:
 *     java -cp <test class path> com.solrelix.highthere.server.ReplacementServer [port]
 */
package com.solrelix.highthere.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {

    /** Name of the session cookie set on sign-in. */
    static final String SESSION_COOKIE = "_highthere_session";

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    volatile State state = new State();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An answer other than 200 with a JSON body. */
    static class Reply {
        final int status;
        final Object json;
        final byte[] raw;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object json) {
            this(status, json, null, null);
        }

        Reply(int status, Object json, byte[] raw, String contentType) {
            this.status = status;
            this.json = json;
            this.raw = raw;
            this.contentType = contentType;
        }
    }

    /** Thrown by a handler to answer with an error status and {"success": false, "message": …}. */
    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        AccountApi.register(this);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The endpoint the app's ApiClient takes. */
    public String apiUrl() {
        return baseUrl() + "/api";
    }

    public State state() {
        return state;
    }

    /** Forgets everything: a new, empty state. */
    public void reset() {
        state = new State();
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (HttpError e) {
            reply = new Reply(e.status, error(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, error(String.valueOf(e)));
        }
        byte[] body = reply.raw != null ? reply.raw : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply.contentType != null ? reply.contentType : "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method) && !("HEAD".equals(method) && "GET".equals(route.method))) {
                continue;
            }
            Request request = new Request(this, exchange);
            for (int i = 0; i < route.names.size(); i++) {
                request.pathParams.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
            }
            Object result = route.handler.handle(request);
            return result instanceof Reply ? (Reply) result : new Reply(200, result);
        }
        throw new HttpError(pathKnown ? 405 : 404, "No route for " + method + " " + path);
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("message", message);
        return map;
    }

    static Map<String, Object> success() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        return map;
    }

    /** One request: query parameters (form-decoded, names as sent, e.g. "user[email]"), path parameters, body. */
    static class Request {
        final ReplacementServer server;
        final HttpExchange exchange;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> pathParams = new LinkedHashMap<>();
        private byte[] body;

        Request(ReplacementServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        String required(String name) throws HttpError {
            String value = param(name);
            if (value == null || value.trim().isEmpty()) {
                throw new HttpError(422, name + " is required");
            }
            return value;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        long longParam(String name, long fallback) {
            try {
                return Long.parseLong(param(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        State state() {
            return server.state;
        }

        String path(String name) {
            return pathParams.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        /** The session token of the Cookie header (which may carry the whole Set-Cookie text), or null. */
        String sessionToken() {
            String cookie = header("Cookie");
            if (cookie == null) {
                return null;
            }
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith(SESSION_COOKIE + "=")) {
                    return p.substring(SESSION_COOKIE.length() + 1);
                }
            }
            return null;
        }

        /** The signed-in user, or 401. */
        State.User user() throws HttpError {
            State.User user = state().userForSession(sessionToken());
            if (user == null) {
                throw new HttpError(401, "Not signed in");
            }
            return user;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer server = start(port);
        System.out.println("Replacement server: API at " + server.apiUrl());
    }
}
