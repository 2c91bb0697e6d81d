/*
 * Part of the replacement server (stubs/server): the ping, the key exchange, sign-in, the account
 * and the signed-in user's own profile.
 */
package com.solrelix.highthere.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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

        server.route("POST", "/api/v1/create_account", request -> {
            State state = request.state();
            String email = request.requiredField("user[email]");
            String password = request.requiredField("user[password]");
            if (password.length() < 8) {
                throw new ReplacementServer.HttpError(422, "The password needs at least 8 characters");
            }
            synchronized (state) {
                if (state.userByEmail(email) != null) {
                    // 200 with success false: the app tells the user the e-mail is taken
                    return ReplacementServer.error("Email already in use");
                }
                State.User user = state.newUser(email);
                user.password = password;
                user.firstName = request.requiredField("user[first_name]");
                user.lastName = request.requiredField("user[last_name]");
                user.gender = request.field("user[gender]");
                user.birthDate = request.field("user[birth_date]");
                Map<String, Object> answer = ReplacementServer.success();
                answer.put("id", user.id);
                return answer;
            }
        });

        // E-mail and password, or e-mail and Facebook token (a Facebook user is created on its
        // first sign-in), both in the form body. The session goes back as a cookie. Refused
        // credentials are 422, not 401: the JVM's HttpURLConnection, which the tests' host runs,
        // drops the body of a 401 answer to a request with a body, and the app shows that body.
        server.route("POST", "/api/v1/users/sign_in", request -> {
            State state = request.state();
            String email = request.requiredField("user[email]");
            String fbToken = request.field("user[fb_token]");
            State.User user;
            synchronized (state) {
                user = state.userByEmail(email);
                if (fbToken != null && !fbToken.isEmpty()) {
                    if (user == null) {
                        user = state.newUser(email);
                    }
                    user.fbToken = fbToken;
                } else if (user == null || user.password == null
                        || !user.password.equals(request.field("user[password]"))) {
                    throw new ReplacementServer.HttpError(422, "Invalid e-mail or password");
                }
            }
            ReplacementServer.Reply reply = new ReplacementServer.Reply(200, ReplacementServer.success());
            reply.headers.put("Set-Cookie", ReplacementServer.SESSION_COOKIE + "=" + state.newSession(user)
                    + "; Path=/; HttpOnly");
            return reply;
        });

        // Ends the session the request carries, if any.
        server.route("GET", "/api/v1/logout", request -> {
            State state = request.state();
            String token = request.sessionToken();
            synchronized (state) {
                if (token != null) {
                    state.sessions.remove(token);
                }
            }
            return ReplacementServer.success();
        });

        server.route("POST", "/api/v1/users/password", request -> {
            State state = request.state();
            String email = request.param("user[email]");
            synchronized (state) {
                if (email == null || state.userByEmail(email) == null) {
                    throw new ReplacementServer.HttpError(404, "No account with that e-mail");
                }
                state.passwordResets.put(email.trim().toLowerCase(Locale.US), UUID.randomUUID().toString());
            }
            return ReplacementServer.success();
        });

        server.route("DELETE", "/api/v1/delete_account", request -> {
            State state = request.state();
            State.User user = request.user();
            state.deleteUser(user);
            return ReplacementServer.success();
        });

        server.route("GET", "/api/v3/me", request -> {
            State.User user = request.user();
            synchronized (request.state()) {
                return request.state().userJson(user, Aes.keyFor(request.param("app_result")),
                        request.baseUrl(), true);
            }
        });

        server.route("POST", "/api/v3/update_location", request -> {
            State.User user = request.user();
            String key = Aes.keyFor(request.param("app_result"));
            synchronized (request.state()) {
                setLocation(user, key, request.param("user[latitude]"), request.param("user[longitude]"));
                user.country = request.param("user[country]");
                user.region = request.param("user[state]");
                user.city = request.param("user[city]");
            }
            return ReplacementServer.success();
        });

        // Only the fields sent change.
        server.route("POST", "/api/v3/profile", request -> {
            State.User user = request.user();
            String key = Aes.keyFor(request.param("app_result"));
            synchronized (request.state()) {
                String first = request.param("user[first_name]");
                if (first != null && first.trim().isEmpty()) {
                    throw new ReplacementServer.HttpError(422, "The first name can't be empty");
                }
                user.firstName = or(first, user.firstName);
                user.lastName = or(request.param("user[last_name]"), user.lastName);
                user.energyLevel = or(request.param("user[energy_level]"), user.energyLevel);
                user.ingestionMethod = or(request.param("user[ingestion_method]"), user.ingestionMethod);
                user.interests = or(request.param("user[interests][]"), user.interests);
                user.status = or(request.param("user[status]"), user.status);
                user.myStory = or(request.param("user[my_story]"), user.myStory);
                user.birthDate = or(request.param("user[birth_date]"), user.birthDate);
                setLocation(user, key, request.param("user[latitude]"), request.param("user[longitude]"));
                return request.state().userJson(user, key, request.baseUrl(), true);
            }
        });

        // The whole ordered picture list, space-joined.
        server.route("POST", "/api/v1/update_images", request -> {
            State.User user = request.user();
            String images = request.param("user[image_urls][]");
            synchronized (request.state()) {
                user.imageUrls.clear();
                if (images != null && !images.trim().isEmpty()) {
                    user.imageUrls.addAll(Arrays.asList(images.trim().split("\\s+")));
                }
            }
            return ReplacementServer.success();
        });

        // The device's push token, for the pushes to this user.
        server.route("POST", "/api/v1/add_device_id", request -> {
            State.User user = request.user();
            String token = request.required("registration_id");
            synchronized (request.state()) {
                user.deviceIds.add(token);
            }
            return ReplacementServer.success();
        });

        server.route("GET", "/api/v1/aws", request -> {
            request.user();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("k", State.AWS_KEY);
            answer.put("s", State.AWS_SECRET);
            return answer;
        });
    }

    static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Coordinates as the app sends them: encrypted with the request's key (plain numbers when its
     * encryption failed). Values that are neither are ignored.
     */
    static void setLocation(State.User user, String key, String latitude, String longitude) {
        Double lat = coordinate(key, latitude);
        Double lng = coordinate(key, longitude);
        if (lat != null && lng != null) {
            user.latitude = lat;
            user.longitude = lng;
        }
    }

    private static Double coordinate(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(key != null ? Aes.decrypt(key, value) : value);
        } catch (Exception e) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException notPlain) {
                return null;
            }
        }
    }
}
