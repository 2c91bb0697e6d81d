/*
 * Replacement server (stand-in for HighThere's own REST server, which can't be had here).
 * One small program on plain sockets (HTTP/1.1, header names sent as written, as S3 clients
 * expect) and Gson: it answers the app's REST API
 * under /api for the calls the app makes, keeping real state in memory (State) and computing every
 * answer from it. Tests and the start run it in-process on 127.0.0.1; it also runs on its own:
 *     java -cp <test class path> com.solrelix.highthere.server.ReplacementServer [port]
 */
package com.solrelix.highthere.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's API as a minimal HTTP/1.1 server on plain sockets, with all data held in
 * memory, so reset() or a restart loses it; there is no TLS, a request body is read only by
 * Content-Length or chunked transfer, and a compressed body is not decoded.
 */
public class ReplacementServer {

    /** Name of the session cookie set on sign-in. */
    static final String SESSION_COOKIE = "_highthere_session";

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    volatile State state = new State();
    private final ServerSocket socket;
    private final ExecutorService connections = Executors.newCachedThreadPool();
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
            // {name} is one path segment, {name*} the rest of the path
            Matcher m = Pattern.compile("\\{(\\w+)(\\*?)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, m.group(2).isEmpty() ? "([^/]+)" : "(.+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private ReplacementServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        AccountApi.register(this);
        MediaApi.register(this);
        GraphApi.register(this);
        JointsApi.register(this);
        ConnectionsApi.register(this);
        ChatApi.register(this);
        PushApi.register(this);
        HopperApi.register(this);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer(port);
        Thread acceptor = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try {
                    Socket connection = server.socket.accept();
                    server.connections.execute(() -> server.serve(connection));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "replacement-server");
        acceptor.start();
        return server;
    }

    public void stop() throws IOException {
        socket.close();
        connections.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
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

    /** One connection: requests answered in turn until the client closes it. */
    private void serve(Socket connection) {
        try (Socket open = connection) {
            InputStream in = new BufferedInputStream(open.getInputStream());
            OutputStream out = new BufferedOutputStream(open.getOutputStream());
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                Request request = new Request(this, parts[0], URI.create(parts[1]), headers, readBody(in, headers));
                write(answer(request), "HEAD".equals(parts[0]), out);
                if ("close".equalsIgnoreCase(headers.get("Connection"))) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private Reply answer(Request request) {
        try {
            return dispatch(request);
        } catch (HttpError e) {
            return new Reply(e.status, error(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return new Reply(500, error(String.valueOf(e)));
        }
    }

    private static void write(Reply reply, boolean head, OutputStream out) throws IOException {
        byte[] body = reply.raw != null ? reply.raw : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                .append(reply.status < 300 ? "OK" : reply.status < 500 ? "Client Error" : "Server Error").append("\r\n");
        text.append("Content-Type: ")
                .append(reply.contentType != null ? reply.contentType : "application/json; charset=utf-8").append("\r\n");
        text.append("Content-Length: ").append(body.length).append("\r\n");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /** A line up to CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    /** The body by Content-Length, or of a chunked transfer. */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Chunk extensions after ';' are dropped, and the trailer fields read below are thrown
            // away, so a trailer never reaches a handler.
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            while (!readLine(in).isEmpty()) {
                // trailer
            }
            return body.toByteArray();
        }
        String length = headers.get("Content-Length");
        return in.readNBytes(length == null ? 0 : Integer.parseInt(length));
    }

    private Reply dispatch(Request request) throws Exception {
        String path = request.uri.getRawPath();
        String method = request.method;
        // Down for maintenance: the API answers only the ping.
        if (!state.ready && path.startsWith("/api/") && !path.equals("/api/v1/")) {
            throw new HttpError(503, "Down for maintenance");
        }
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
            request.pathParams.clear();
            for (int i = 0; i < route.names.size(); i++) {
                // URLDecoder is a form decoder, so a '+' in a path segment becomes a space here,
                // whereas URI path syntax keeps '+' literal; a raw path /bucket/a+b.jpg stores its
                // object under the key "a b.jpg".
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

    /**
     * One request: query parameters and the fields of a form-encoded body (each form-decoded, names
     * as sent, e.g. "user[email]"), path parameters, body.
     */
    static class Request {
        final ReplacementServer server;
        final String method;
        final URI uri;
        final Map<String, String> headers;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, String> pathParams = new LinkedHashMap<>();
        private final byte[] body;

        Request(ReplacementServer server, String method, URI uri, Map<String, String> headers, byte[] body)
                throws IOException {
            this.server = server;
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
            decode(uri.getRawQuery(), params);
            String type = headers.get("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(new String(body, StandardCharsets.UTF_8), fields);
            }
        }

        private static void decode(String text, Map<String, List<String>> into) throws IOException {
            if (text != null) {
                for (String pair : text.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        /** A field of the form body: the app sends credentials there, never in the address. */
        String field(String name) {
            List<String> values = fields.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        String required(String name) throws HttpError {
            return required(name, param(name));
        }

        String requiredField(String name) throws HttpError {
            return required(name, field(name));
        }

        private static String required(String name, String value) throws HttpError {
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

        /** The address the app reached the server at, e.g. http://127.0.0.1:8080. */
        String baseUrl() {
            return "http://" + header("Host");
        }

        String path(String name) {
            return pathParams.get(name);
        }

        String header(String name) {
            return headers.get(name);
        }

        byte[] body() {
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
        System.out.println("Pusher protocol at " + HopperApi.pusher().url());
    }
}
