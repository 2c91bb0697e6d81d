/*
 * Part of the replacement server (stubs/server): chat. Two buddies share the conversation of
 * their approved connection (State.Connection.conversationId); its messages are State.messages.
 * Bodies are kept as plain text and travel AES-encrypted with the key of the request's app_result.
 */
package com.solrelix.highthere.server;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChatApi {

    static final String NEW_MESSAGE = "[\"New Message\"]";

    static void register(ReplacementServer server) {
        // The conversation with a buddy, made the first time it is asked for.
        server.route("POST", "/api/v1/messages/get_conversation_id", request -> {
            State.User me = request.user();
            long other = request.longParam("recipient_id", 0);
            State state = request.state();
            synchronized (state) {
                State.Connection c = state.connectionBetween(me.id, other);
                if (c != null && "approved".equals(c.status)) {
                    if (c.conversationId == 0) {
                        c.conversationId = state.nextId();
                    }
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("conversation_id", c.conversationId);
                    return answer;
                }
            }
            throw new ReplacementServer.HttpError(404, "Not a buddy");
        });

        // A page of a conversation, newest first (page 1 = the newest per_page messages).
        server.route("GET", "/api/v3/conversations/{id}", request -> {
            State.User me = request.user();
            String key = key(request);
            int page = Math.max(1, request.intParam("page", 1));
            int perPage = Math.max(1, request.intParam("per_page", 20));
            State state = request.state();
            List<Map<String, Object>> messages = new ArrayList<>();
            synchronized (state) {
                long id = conversation(request, me).conversationId;
                List<State.Message> all = new ArrayList<>();
                for (State.Message message : state.messages) {
                    if (message.conversationId == id) {
                        all.add(message);
                    }
                }
                all.sort(Comparator.comparingLong((State.Message m) -> m.time).thenComparingLong(m -> m.id).reversed());
                for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
                    State.Message message = all.get(i);
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("id", message.id);
                    json.put("conversation_id", message.conversationId);
                    json.put("user_id", message.senderId);
                    json.put("body", Aes.encrypt(key, message.body));
                    json.put("created_at", State.time(message.time));
                    json.put("read", message.read);
                    messages.add(json);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("messages", messages);
            return answer;
        });

        // A message typed in the chat: the app URL-encodes and encrypts it.
        server.route("POST", "/api/v3/messages", request -> {
            State.User me = request.user();
            String key = key(request);
            String text;
            try {
                text = Aes.decryptMessage(key, request.required("message"));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new ReplacementServer.HttpError(422, "message does not decrypt");
            }
            return store(request, me, text);
        });

        // A plain message (the notice sent to each buddy mentioned in a joint or a comment).
        server.route("POST", "/api/v1/messages", request ->
                store(request, request.user(), request.required("message")));

        // The ids (comma-joined) of messages to me that I have now seen.
        server.route("POST", "/api/v1/conversations/{id}/mark_read", request -> {
            State.User me = request.user();
            List<String> ids = Arrays.asList(request.required("message_id").split(","));
            State state = request.state();
            synchronized (state) {
                long id = conversation(request, me).conversationId;
                for (State.Message message : state.messages) {
                    if (message.conversationId == id && message.senderId != me.id
                            && ids.contains(String.valueOf(message.id))) {
                        message.read = true;
                    }
                }
            }
            return ReplacementServer.success();
        });
    }

    /** The key of the request's app_result; chat bodies can't travel without one. */
    private static String key(ReplacementServer.Request request) throws ReplacementServer.HttpError {
        String key = Aes.keyFor(request.param("app_result"));
        if (key == null) {
            throw new ReplacementServer.HttpError(422, "app_result is not usable");
        }
        return key;
    }

    /** The buddies' connection whose conversation the request names ("id" or "conversation_id"), with me in it. */
    private static State.Connection conversation(ReplacementServer.Request request, State.User me)
            throws ReplacementServer.HttpError {
        long id;
        try {
            id = Long.parseLong(request.path("id") != null ? request.path("id") : request.param("conversation_id"));
        } catch (RuntimeException e) {
            id = 0;
        }
        for (State.Connection c : request.state().connections.values()) {
            if (id > 0 && c.conversationId == id && (c.senderId == me.id || c.recipientId == me.id)) {
                return c;
            }
        }
        throw new ReplacementServer.HttpError(404, "No such conversation");
    }

    /** Stores a message from me in the request's conversation and tells the other buddy. */
    private static Object store(ReplacementServer.Request request, State.User me, String text) throws Exception {
        if (text.trim().isEmpty()) {
            throw new ReplacementServer.HttpError(422, "message is required");
        }
        State state = request.state();
        synchronized (state) {
            State.Connection c = conversation(request, me);
            State.Message message = new State.Message();
            message.id = state.nextId();
            message.conversationId = c.conversationId;
            message.senderId = me.id;
            message.body = text;
            state.messages.add(message);
            c.updatedAt = message.time;
            State.User other = state.other(c, me);
            if (other != null) {
                state.push(other, NEW_MESSAGE, "New message from " + me.firstName);
            }
            Map<String, Object> answer = ReplacementServer.success();
            answer.put("id", message.id);
            return answer;
        }
    }
}
