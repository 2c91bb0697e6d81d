/*
 * Part of the replacement server (stubs/server): stands in for Pusher's websocket service, which
 * the Hopper listens to. It speaks the Pusher protocol on its own port (ws://127.0.0.1:<port>/app/<key>)
 * with the websocket server of the Java-WebSocket library the Pusher client brings:
 * pusher:connection_established on connect, pusher:subscribe / pusher:unsubscribe for public
 * channels (answered by pusher_internal:subscription_succeeded), pusher:ping → pusher:pong, and
 * trigger() sends an event to every subscriber of a channel, as the back office's publish would.
 */
package com.solrelix.highthere.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PusherServer extends WebSocketServer {

    private static final Gson GSON = new Gson();

    /** Each open connection and the channels it subscribed to. */
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong sockets = new AtomicLong();

    private PusherServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    static PusherServer begin() {
        PusherServer server = new PusherServer();
        server.start();
        long end = System.currentTimeMillis() + 5000;
        while (server.getPort() <= 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return server;
    }

    /** The address for the app's Pusher setting. */
    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Sends the event with this data (JSON text) to everyone subscribed to the channel. */
    public void trigger(String channel, String event, String data) {
        for (Map.Entry<WebSocket, Set<String>> entry : subscriptions.entrySet()) {
            if (entry.getValue().contains(channel)) {
                send(entry.getKey(), event, channel, data);
            }
        }
    }

    public int subscribers(String channel) {
        int count = 0;
        for (Set<String> channels : subscriptions.values()) {
            count += channels.contains(channel) ? 1 : 0;
        }
        return count;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        subscriptions.put(connection, ConcurrentHashMap.newKeySet());
        Map<String, Object> established = new LinkedHashMap<>();
        established.put("socket_id", sockets.incrementAndGet() + "." + System.nanoTime() % 1000000);
        established.put("activity_timeout", 120);
        send(connection, "pusher:connection_established", null, GSON.toJson(established));
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        String event = json.get("event").getAsString();
        JsonElement data = json.get("data");
        // data comes as an object or as JSON text
        JsonObject fields = data == null || data.isJsonNull() ? new JsonObject()
                : data.isJsonObject() ? data.getAsJsonObject() : JsonParser.parseString(data.getAsString()).getAsJsonObject();
        Set<String> channels = subscriptions.get(connection);
        if ("pusher:subscribe".equals(event) && channels != null) {
            String channel = fields.get("channel").getAsString();
            channels.add(channel);
            send(connection, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if ("pusher:unsubscribe".equals(event) && channels != null) {
            channels.remove(fields.get("channel").getAsString());
        } else if ("pusher:ping".equals(event)) {
            send(connection, "pusher:pong", null, "{}");
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        subscriptions.remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection != null) {
            subscriptions.remove(connection);
        }
    }

    private static void send(WebSocket connection, String event, String channel, String data) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("event", event);
        if (channel != null) {
            message.put("channel", channel);
        }
        message.put("data", data);
        if (connection.isOpen()) {
            connection.send(GSON.toJson(message));
        }
    }
}
