/*
 * Part of the replacement server (stubs/server): everything it knows, in memory.
 */
package com.solrelix.highthere.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class State {

    /** False while the server is down for maintenance: the ping then says not ready. */
    volatile boolean ready = true;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new LinkedHashMap<>();
    private long nextUserId = 1;

    static class User {
        long id;
        String email;
        String password;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    synchronized User userForSession(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    synchronized String newSession(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.id);
        return token;
    }

    synchronized User newUser(String email, String password) {
        User user = new User();
        user.id = nextUserId++;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user;
    }
}
