/*
 * Part of the replacement server (stubs/server): push delivery and the notify-me list.
 * It also stands in for the GCM servers: the GCM stand-in on the device (stubs/android,
 * GcmConnection) fetches the pushes State.push queued for its token from /gcm/receive, which hands
 * each over once, and /gcm/unregister forgets a token the device deleted (as GCM then answers
 * "NotRegistered" and the server drops it from the user's devices).
 */
package com.solrelix.highthere.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PushApi {

    static void register(ReplacementServer server) {
        // The device's queued pushes, each as its data: "key" = text, "key2" = type.
        server.route("GET", "/gcm/receive", request -> {
            String token = request.required("token");
            List<Map<String, Object>> answer = new ArrayList<>();
            State state = request.state();
            synchronized (state) {
                for (Iterator<State.Push> it = state.pushes.iterator(); it.hasNext(); ) {
                    State.Push push = it.next();
                    if (push.deviceId.equals(token)) {
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("key", push.text);
                        data.put("key2", push.type);
                        answer.add(data);
                        it.remove();
                    }
                }
            }
            return answer;
        });

        server.route("POST", "/gcm/unregister", request -> {
            String token = request.required("token");
            State state = request.state();
            synchronized (state) {
                for (State.User user : state.users.values()) {
                    user.deviceIds.remove(token);
                }
                state.pushes.removeIf(push -> push.deviceId.equals(token));
            }
            return ReplacementServer.success();
        });

        // Notify me when the app comes to my place (no sign-in needed).
        server.route("POST", "/api/v1/cannabis_legal", request -> {
            State.CannabisLegal entry = new State.CannabisLegal();
            entry.email = request.required("cannabis_legal[email]").trim();
            entry.zip = request.required("cannabis_legal[zip]").trim();
            entry.deviceType = request.param("cannabis_legal[device_type]");
            synchronized (request.state()) {
                request.state().cannabisLegal.add(entry);
            }
            return ReplacementServer.success();
        });
    }
}
