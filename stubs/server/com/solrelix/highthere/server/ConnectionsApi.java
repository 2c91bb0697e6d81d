/*
 * Part of the replacement server (stubs/server): meeting people (the deck, HiThere / ByeThere),
 * requests and buddies, the people searches, and reports.
 */
package com.solrelix.highthere.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ConnectionsApi {

    static final String NEW_HITHERE = "[\"New HiThere\"]";
    static final String APPROVED = "[\"HiThere Approved\"]";

    static void register(ReplacementServer server) {
        // Everyone I have not met yet, within the distance and of the gender asked for.
        server.route("GET", "/api/v3/meet", request -> {
            State.User me = request.user();
            String gender = request.param("gender");
            double maxMiles = request.intParam("max_distance", 150);
            String key = Aes.keyFor(request.param("app_result"));
            State state = request.state();
            List<Map<String, Object>> deck = new ArrayList<>();
            synchronized (state) {
                Set<Long> hidden = state.hidden.get(me.id);
                for (State.User user : state.users.values()) {
                    if (user == me || state.connectionBetween(me.id, user.id) != null
                            || (hidden != null && hidden.contains(user.id))
                            || (gender != null && !gender.isEmpty() && !gender.equalsIgnoreCase(user.gender))
                            || miles(me, user) > maxMiles) {
                        continue;
                    }
                    deck.add(state.userJson(user, key, request.baseUrl(), false));
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("connections", deck);
            return answer;
        });

        // HiThere: a request to the other user, or buddies when they had asked me already.
        server.route("POST", "/api/v1/meets/connect", request -> {
            State.User me = request.user();
            State state = request.state();
            synchronized (state) {
                State.User other = other(state, request.longParam("connection_id", 0));
                State.Connection connection = state.connectionBetween(me.id, other.id);
                if (connection == null) {
                    state.request(me, other);
                    state.push(other, NEW_HITHERE, me.firstName + " says HiThere!");
                } else if ("pending".equals(connection.status) && connection.recipientId == me.id) {
                    approve(state, connection);
                }
                Set<Long> hidden = state.hidden.get(me.id);
                if (hidden != null) {
                    hidden.remove(other.id);
                }
            }
            return ReplacementServer.success();
        });

        server.route("POST", "/api/v1/meets/skip", request -> {
            State.User me = request.user();
            synchronized (request.state()) {
                request.state().hide(me, other(request.state(), request.longParam("connection_id", 0)).id);
            }
            return ReplacementServer.success();
        });

        server.route("POST", "/api/v1/meets/approve", request -> {
            State.User me = request.user();
            State state = request.state();
            synchronized (state) {
                State.Connection connection = state.connections.get(request.longParam("hi_there_id", 0));
                if (connection == null || connection.recipientId != me.id || !"pending".equals(connection.status)) {
                    throw new ReplacementServer.HttpError(404, "No such request");
                }
                approve(state, connection);
            }
            return ReplacementServer.success();
        });

        // ByeThere to someone who asked: the request goes and they stay off my deck.
        server.route("POST", "/api/v1/meets/pass", request -> {
            State.User me = request.user();
            State state = request.state();
            synchronized (state) {
                State.User other = other(state, request.longParam("connection_id", 0));
                State.Connection connection = state.connectionBetween(me.id, other.id);
                if (connection != null && "pending".equals(connection.status)) {
                    state.connections.remove(connection.id);
                }
                state.hide(me, other.id);
            }
            return ReplacementServer.success();
        });

        server.route("DELETE", "/api/v1/connections/{id}/delete", request -> {
            State.User me = request.user();
            State state = request.state();
            synchronized (state) {
                State.Connection connection = state.connections.get(Long.parseLong(request.path("id")));
                if (connection == null || (connection.senderId != me.id && connection.recipientId != me.id)) {
                    throw new ReplacementServer.HttpError(404, "No such connection");
                }
                state.connections.remove(connection.id);
            }
            return ReplacementServer.success();
        });

        // Buddies, or with no status asked for, buddies and requests together.
        server.route("GET", "/api/v3/connections", request -> connections(request, request.param("status"), null));
        server.route("GET", "/api/v3/connections/requests", request -> connections(request, "pending", null));
        server.route("GET", "/api/v3/connections/search_buddies",
                request -> connections(request, "approved", request.param("name")));
        server.route("GET", "/api/v3/connections/search_requests",
                request -> connections(request, "pending", request.param("name")));

        // Anyone but me by name, as my connection with them or as a stranger.
        server.route("GET", "/api/v3/connections/search_global", request -> {
            State.User me = request.user();
            String name = request.param("name");
            String key = Aes.keyFor(request.param("app_result"));
            State state = request.state();
            List<Map<String, Object>> found = new ArrayList<>();
            synchronized (state) {
                for (State.User user : state.users.values()) {
                    if (user == me || !matches(user, name)) {
                        continue;
                    }
                    State.Connection connection = state.connectionBetween(me.id, user.id);
                    if (connection != null) {
                        found.add(state.connectionJson(connection, me, key, request.baseUrl()));
                    } else {
                        Map<String, Object> stranger = new LinkedHashMap<>();
                        stranger.put("id", "0");
                        stranger.put("sender_id", me.id);
                        stranger.put("recipient_id", String.valueOf(user.id));
                        stranger.put("recipient", state.userJson(user, key, request.baseUrl(), false));
                        stranger.put("name", user.firstName);
                        stranger.put("status", null);
                        found.add(stranger);
                    }
                }
            }
            return page(request, found);
        });

        server.route("GET", "/api/v1/report_profile/report_categories", request -> {
            request.user();
            return State.REPORT_CATEGORIES;
        });

        server.route("POST", "/api/v1/report_profile", request -> {
            State.User me = request.user();
            State.Report report = new State.Report();
            report.reporterId = me.id;
            report.reportedId = request.longParam("report_profile[connection_id]", 0);
            report.category = request.required("report_profile[category]");
            report.note = request.required("report_profile[note]");
            report.jointId = request.longParam("daily_joint_id", 0);
            report.commentId = request.longParam("joint_comment_id", 0);
            if (!State.REPORT_CATEGORIES.contains(report.category)) {
                throw new ReplacementServer.HttpError(422, "Unknown category");
            }
            synchronized (request.state()) {
                other(request.state(), report.reportedId);
                request.state().reports.add(report);
                request.state().hide(me, report.reportedId);
            }
            return ReplacementServer.success();
        });
    }

    private static State.User other(State state, long id) throws ReplacementServer.HttpError {
        State.User user = state.users.get(id);
        if (user == null) {
            throw new ReplacementServer.HttpError(404, "No such user");
        }
        return user;
    }

    /** The request becomes a buddy pair with their own conversation; the sender hears of it. */
    private static void approve(State state, State.Connection connection) {
        connection.status = "approved";
        connection.conversationId = state.nextId();
        connection.updatedAt = System.currentTimeMillis();
        State.User sender = state.users.get(connection.senderId);
        State.User recipient = state.users.get(connection.recipientId);
        state.push(sender, APPROVED, recipient.firstName + " said HiThere back!");
    }

    /** The viewer's connections of one status (newest activity first), optionally by name, a page of them. */
    private static Object connections(ReplacementServer.Request request, String status, String name) throws Exception {
        State.User me = request.user();
        String key = Aes.keyFor(request.param("app_result"));
        State state = request.state();
        List<Map<String, Object>> found = new ArrayList<>();
        int unread;
        synchronized (state) {
            List<State.Connection> mine = new ArrayList<>();
            for (State.Connection connection : state.connections.values()) {
                long otherId = connection.senderId == me.id ? connection.recipientId
                        : connection.recipientId == me.id ? connection.senderId : -1;
                if (otherId != -1 && (status == null || status.equals(connection.status))
                        && matches(state.users.get(otherId), name)) {
                    mine.add(connection);
                }
            }
            mine.sort(Comparator.comparingLong(state::activity).reversed());
            for (State.Connection connection : mine) {
                found.add(state.connectionJson(connection, me, key, request.baseUrl()));
            }
            unread = "pending".equals(status) ? state.unreadHitheres(me)
                    : state.unreadConversations(me) + ("approved".equals(status) ? 0 : state.unreadHitheres(me));
        }
        Map<String, Object> answer = page(request, found);
        answer.put("unread_count", unread);
        return answer;
    }

    private static Map<String, Object> page(ReplacementServer.Request request, List<Map<String, Object>> all) {
        int page = Math.max(1, request.intParam("page", 1));
        int perPage = Math.max(1, request.intParam("per_page", 30));
        int from = Math.min(all.size(), (page - 1) * perPage);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("connections", new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage))));
        answer.put("page", page);
        answer.put("total_count", all.size());
        return answer;
    }

    private static boolean matches(State.User user, String name) {
        if (name == null || name.trim().isEmpty()) {
            return true;
        }
        String full = (user.firstName + " " + user.lastName).toLowerCase(Locale.US);
        return full.contains(name.trim().toLowerCase(Locale.US));
    }

    /** Miles between two users' last locations; 0 when either is unknown. */
    static double miles(State.User a, State.User b) {
        if (a.latitude == null || b.latitude == null) {
            return 0;
        }
        return HopperApi.distance(new double[]{a.latitude, a.longitude}, new double[]{b.latitude, b.longitude}) / 1609.344;
    }
}
