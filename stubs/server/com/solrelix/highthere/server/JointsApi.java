/*
 * Part of the replacement server (stubs/server): the daily joints (posts) of the app's feed and
 * profiles, their comments and likes, trending hashtags and the suppliers a user follows.
 */
package com.solrelix.highthere.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class JointsApi {

    /** Joints, comments and likes per answer; an empty page ends the app's paging. */
    static final int PAGE = 20;

    static void register(ReplacementServer server) {
        // The latest joints of one user, newest first (a profile shows them).
        server.route("GET", "/api/v2/daily_joints", request -> {
            State.User viewer = request.user();
            long authorId = request.longParam("user_id", viewer.id);
            return newest(request, viewer, request.intParam("size", 20), joint -> joint.authorId == authorId);
        });

        // The feed, newest first, older than viewed_id when given: all joints, those of the
        // viewer's suppliers, of a hashtag, of an author (by name) or the viewer's own.
        server.route("GET", "/api/v3/daily_joints", request -> {
            State.User viewer = request.user();
            long viewedId = request.longParam("viewed_id", 0);
            boolean suppliers = "true".equals(request.param("suppliers"));
            boolean mine = "true".equals(request.param("mine"));
            String hashtag = request.param("hashtag");
            String author = request.param("author_name");
            State state = request.state();
            return newest(request, viewer, PAGE, joint -> !((viewedId > 0 && joint.id >= viewedId)
                    || (suppliers && !state.follows(viewer, joint.authorId))
                    || (mine && joint.authorId != viewer.id)
                    || (hashtag != null && !hasTag(joint, hashtag))
                    || (author != null && !isNamed(state.users.get(joint.authorId), author))));
        });

        // A joint by the signed-in user: its text, a picture or video address (or the markers)
        // and the hashtags the app found in the text.
        server.route("POST", "/api/v2/daily_joints", request -> {
            State.User author = request.user();
            String body = request.required("body");
            State state = request.state();
            synchronized (state) {
                State.Joint joint = state.joint(author, body);
                joint.imageUrl = orMarker(request.param("image_url"), "no-image");
                joint.videoUrl = orMarker(request.param("video_url"), "no-video");
                joint.tags.addAll(request.params("hashtags[]"));
                Map<String, Object> answer = ReplacementServer.success();
                answer.put("joint_id", joint.id);
                return answer;
            }
        });

        // Only the author deletes a joint; its comments and likes go with it.
        server.route("DELETE", "/api/v2/daily_joints/{id}", request -> {
            State.User user = request.user();
            State state = request.state();
            synchronized (state) {
                State.Joint joint = joint(request);
                if (joint.authorId != user.id) {
                    throw new ReplacementServer.HttpError(403, "Not your joint");
                }
                state.joints.remove(joint);
            }
            return ReplacementServer.success();
        });

        // Comments ("hits"), oldest first, those after viewed_id when given.
        server.route("GET", "/api/v3/daily_joints/{id}/joint_comments", request -> {
            request.user();
            long viewedId = request.longParam("viewed_id", 0);
            String key = Aes.keyFor(request.param("app_result"));
            State state = request.state();
            List<Map<String, Object>> answer = new ArrayList<>();
            synchronized (state) {
                State.Joint joint = joint(request);
                for (State.Comment comment : joint.comments) {
                    State.User author = state.users.get(comment.authorId);
                    if (comment.id <= viewedId || author == null || answer.size() == PAGE) {
                        continue;
                    }
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("id", comment.id);
                    json.put("user_id", comment.authorId);
                    json.put("user", state.userJson(author, key, request.baseUrl(), false));
                    json.put("daily_joint_id", joint.id);
                    json.put("body", comment.body);
                    json.put("created_at", State.time(comment.createdAt));
                    answer.add(json);
                }
            }
            return answer;
        });

        // A comment; the joint's author gets a push about it.
        server.route("POST", "/api/v2/daily_joints/{id}/joint_comments", request -> {
            State.User user = request.user();
            String body = request.required("body");
            State state = request.state();
            synchronized (state) {
                State.Joint joint = joint(request);
                State.Comment comment = state.comment(joint, user, body);
                State.User author = state.users.get(joint.authorId);
                if (author != null && author.id != user.id) {
                    state.push(author, "[\"New Joint Comment\"]", user.firstName + ": " + body);
                }
                Map<String, Object> answer = ReplacementServer.success();
                answer.put("id", comment.id);
                return answer;
            }
        });

        // Who liked a joint, in the order they did; a row's id is the liker's, the paging cursor.
        server.route("GET", "/api/v3/daily_joints/{id}/joint_likes", request -> {
            request.user();
            long viewedId = request.longParam("viewed_id", 0);
            String key = Aes.keyFor(request.param("app_result"));
            State state = request.state();
            List<Map<String, Object>> answer = new ArrayList<>();
            synchronized (state) {
                boolean after = viewedId == 0;
                for (long likerId : joint(request).likes) {
                    State.User liker = state.users.get(likerId);
                    if (after && liker != null && answer.size() < PAGE) {
                        answer.add(row(likerId, state.userJson(liker, key, request.baseUrl(), false)));
                    }
                    after |= likerId == viewedId;
                }
            }
            return answer;
        });

        // A like counts once per user; there is no unlike.
        server.route("POST", "/api/v2/daily_joints/{id}/joint_likes", request -> {
            State.User user = request.user();
            synchronized (request.state()) {
                State.Joint joint = joint(request);
                joint.likes.add(user.id);
                Map<String, Object> answer = ReplacementServer.success();
                answer.put("joint_likes_count", joint.likes.size());
                return answer;
            }
        });

        // Hashtags of the joints, most used first, each with the picture of its latest joint
        // that has one.
        server.route("GET", "/api/v2/joint_hashtags", request -> {
            request.user();
            State state = request.state();
            Map<String, Map<String, Object>> tags = new LinkedHashMap<>();
            synchronized (state) {
                for (int i = state.joints.size() - 1; i >= 0; i--) {
                    State.Joint joint = state.joints.get(i);
                    for (String tag : joint.tags) {
                        Map<String, Object> trend = tags.computeIfAbsent(tag.toLowerCase(Locale.US), name -> {
                            Map<String, Object> json = new LinkedHashMap<>();
                            json.put("id", 0);
                            json.put("hashtag", name);
                            json.put("image_url", "no-image");
                            json.put("hashtag_count", 0);
                            return json;
                        });
                        trend.put("hashtag_count", (int) trend.get("hashtag_count") + 1);
                        if ("no-image".equals(trend.get("image_url")) && !"no-image".equals(joint.imageUrl)) {
                            trend.put("image_url", joint.imageUrl);
                        }
                    }
                }
            }
            List<Map<String, Object>> answer = new ArrayList<>(tags.values());
            answer.sort((a, b) -> (int) b.get("hashtag_count") - (int) a.get("hashtag_count"));
            for (int i = 0; i < answer.size(); i++) {
                answer.get(i).put("id", i + 1);
            }
            return answer.subList(0, Math.min(answer.size(), PAGE));
        });

        // The signed-in user follows a supplier.
        server.route("POST", "/api/v2/joint_suppliers", request -> {
            State.User user = request.user();
            long supplierId = request.longParam("supplier_id", 0);
            State state = request.state();
            synchronized (state) {
                if (supplierId == user.id || !state.users.containsKey(supplierId)) {
                    throw new ReplacementServer.HttpError(422, "No such supplier");
                }
                state.suppliers.computeIfAbsent(user.id, id -> new LinkedHashSet<>()).add(supplierId);
            }
            return ReplacementServer.success();
        });

        // Unfollows the supplier {id}; with quit=true, {id} is a follower who is removed instead.
        server.route("DELETE", "/api/v2/joint_suppliers/{id}", request -> {
            State.User user = request.user();
            long other = Long.parseLong(request.path("id"));
            boolean quit = "true".equals(request.param("quit"));
            State state = request.state();
            synchronized (state) {
                Set<Long> followed = state.suppliers.get(quit ? other : user.id);
                if (followed != null) {
                    followed.remove(quit ? user.id : other);
                }
            }
            return ReplacementServer.success();
        });

        // The signed-in user's followers, in pages (page 0 and 1 are the first).
        server.route("GET", "/api/v3/joint_suppliers", request -> {
            State.User user = request.user();
            int perPage = Math.max(1, request.intParam("per_page", 10));
            int skip = (Math.max(1, request.intParam("page", 1)) - 1) * perPage;
            String key = Aes.keyFor(request.param("app_result"));
            State state = request.state();
            List<Map<String, Object>> answer = new ArrayList<>();
            synchronized (state) {
                for (Map.Entry<Long, Set<Long>> entry : state.suppliers.entrySet()) {
                    State.User follower = state.users.get(entry.getKey());
                    if (follower == null || !entry.getValue().contains(user.id) || skip-- > 0) {
                        continue;
                    }
                    if (answer.size() < perPage) {
                        answer.add(row(follower.id, state.userJson(follower, key, request.baseUrl(), false)));
                    }
                }
            }
            return answer;
        });

        // The connection between the signed-in user and a person (to tell a buddy from a
        // follower who is not one).
        server.route("GET", "/api/v2/connections", request -> {
            State.User user = request.user();
            long person = request.longParam("person", 0);
            List<Map<String, Object>> answer = new ArrayList<>();
            synchronized (request.state()) {
                for (State.Connection connection : request.state().connections.values()) {
                    if ((connection.senderId == user.id && connection.recipientId == person)
                            || (connection.senderId == person && connection.recipientId == user.id)) {
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("id", connection.id);
                        json.put("sender_id", connection.senderId);
                        json.put("recipient_id", connection.recipientId);
                        json.put("status", connection.status);
                        json.put("approved", "approved".equals(connection.status));
                        answer.add(json);
                    }
                }
            }
            return answer;
        });
    }

    /** The joints the filter lets through, newest first, at most limit of them, as the viewer sees them. */
    private static List<Map<String, Object>> newest(ReplacementServer.Request request, State.User viewer, int limit,
            Predicate<State.Joint> shown) throws Exception {
        String key = Aes.keyFor(request.param("app_result"));
        State state = request.state();
        List<Map<String, Object>> answer = new ArrayList<>();
        synchronized (state) {
            for (int i = state.joints.size() - 1; i >= 0 && answer.size() < limit; i--) {
                State.Joint joint = state.joints.get(i);
                if (shown.test(joint)) {
                    answer.add(state.jointJson(joint, viewer, key, request.baseUrl()));
                }
            }
        }
        return answer;
    }

    /** The joint of the request's {id}, or 404. */
    private static State.Joint joint(ReplacementServer.Request request) throws Exception {
        long id = Long.parseLong(request.path("id"));
        for (State.Joint joint : request.state().joints) {
            if (joint.id == id) {
                return joint;
            }
        }
        throw new ReplacementServer.HttpError(404, "No such joint");
    }

    /** A liker or follower row: {id, user}. */
    private static Map<String, Object> row(long id, Map<String, Object> user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("user", user);
        return json;
    }

    private static String orMarker(String url, String marker) {
        return url == null || url.isEmpty() ? marker : url;
    }

    /** "#Tag" or "tag" matches the joint's tag "#tag", whatever the case. */
    static boolean hasTag(State.Joint joint, String hashtag) {
        String wanted = hashtag.trim().startsWith("#") ? hashtag.trim() : "#" + hashtag.trim();
        for (String tag : joint.tags) {
            if (tag.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user's name ("First Last") starts with the searched name, whatever the case;
     * the "@" of a mention ("@Name" or "@Name@") is left out.
     */
    static boolean isNamed(State.User user, String name) {
        String wanted = name.replace("@", "").trim().toLowerCase(Locale.US);
        String full = user == null ? "" : (user.firstName + " " + user.lastName).toLowerCase(Locale.US);
        return !wanted.isEmpty() && full.startsWith(wanted);
    }
}
