/*
 * Part of the replacement server (stubs/server): the ping, the key exchange, sign-in and the
 * account calls.
 */
package com.solrelix.highthere.server;

import java.util.LinkedHashMap;
import java.util.Map;

class AccountApi {

    static void register(ReplacementServer server) {
        // Ready unless down for maintenance; a session the server doesn't know is "error_401",
        // on which the app signs its stored user out.
        server.route("GET", "/api/v1/", request -> {
            State state = request.state();
            Map<String, Object> answer = new LinkedHashMap<>();
            String token = request.sessionToken();
            if (!state.ready) {
                answer.put("ready", false);
                answer.put("status", "maintenance");
            } else if (token != null && state.userForSession(token) == null) {
                answer.put("ready", false);
                answer.put("status", "error_401");
            } else {
                answer.put("ready", true);
                answer.put("status", null);
            }
            return answer;
        });

        server.route("GET", "/api/v1/aes", request -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("p", Aes.P);
            answer.put("g", Aes.G);
            answer.put("hr", Aes.HR);
            answer.put("ss", Aes.SS);
            return answer;
        });
    }
}
