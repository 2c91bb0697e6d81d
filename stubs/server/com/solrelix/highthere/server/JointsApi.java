/*
 * Part of the replacement server (stubs/server): the daily joints (posts) of the app's feed and
 * profiles.
 */
package com.solrelix.highthere.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JointsApi {

    static void register(ReplacementServer server) {
        // The latest joints of one user, newest first (a profile shows them).
        server.route("GET", "/api/v2/daily_joints", request -> {
            State.User viewer = request.user();
            long authorId = request.longParam("user_id", viewer.id);
            int size = request.intParam("size", 20);
            String key = Aes.keyFor(request.param("app_result"));
            State state = request.state();
            List<Map<String, Object>> answer = new ArrayList<>();
            synchronized (state) {
                for (int i = state.joints.size() - 1; i >= 0 && answer.size() < size; i--) {
                    State.Joint joint = state.joints.get(i);
                    if (joint.authorId == authorId) {
                        answer.add(state.jointJson(joint, viewer, key, request.baseUrl()));
                    }
                }
            }
            return answer;
        });
    }
}
