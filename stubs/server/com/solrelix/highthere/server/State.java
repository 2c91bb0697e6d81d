/*
 * Part of the replacement server (stubs/server): everything it knows, in memory, and how a user
 * is shown to the app.
 */
package com.solrelix.highthere.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class State {

    /** The server's picture for a user without pictures (the app looks for this name). */
    static final String NO_PICTURE = "/avatars/missing.png";

    /** Credentials GET /v1/aws hands out; the storage accepts only these. */
    static final String AWS_KEY = "AKIAREPLACEMENT00001";
    static final String AWS_SECRET = "replacementSecretKey0000000000000000000000";

    /** False while the server is down for maintenance: the ping then says not ready. */
    volatile boolean ready = true;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new LinkedHashMap<>();
    /** E-mail → reset token, for each password reset asked for. */
    final Map<String, String> passwordResets = new LinkedHashMap<>();
    /** "bucket/key" → stored object. */
    final Map<String, StoredObject> objects = new LinkedHashMap<>();
    /** Connection requests and buddies, by id. */
    public final Map<Long, Connection> connections = new LinkedHashMap<>();
    /** Daily joints, oldest first. */
    public final List<Joint> joints = new ArrayList<>();
    /** Follower id → the ids of the suppliers the follower follows. */
    public final Map<Long, Set<Long>> suppliers = new LinkedHashMap<>();
    /** Pushes handed to devices, oldest first (see push). */
    public final List<Push> pushes = new ArrayList<>();
    /** Chat messages, oldest first. */
    public final List<Message> messages = new ArrayList<>();
    private long nextId = 1;

    public static class User {
        public long id;
        public String email;
        public String password;
        public String fbToken;
        public String firstName;
        public String lastName;
        public String gender;
        public String birthDate;
        public String energyLevel;
        public String ingestionMethod;
        public String interests;
        public String status;
        public String myStory;
        public final List<String> imageUrls = new ArrayList<>();
        public boolean verified;
        public Double latitude;
        public Double longitude;
        public String country;
        public String region;
        public String city;
        public final Set<String> deviceIds = new LinkedHashSet<>();
    }

    /** A request from sender to recipient; "approved" makes the two buddies with a conversation. */
    public static class Connection {
        public long id;
        public long senderId;
        public long recipientId;
        public String status = "pending";
        public long conversationId;
        public long createdAt = System.currentTimeMillis();
        public long updatedAt = createdAt;
    }

    public static class Message {
        public long id;
        public long conversationId;
        public long senderId;
        public String body;
        public long time = System.currentTimeMillis();
        public boolean read;
    }

    /** A daily joint: text with an optional picture or video, its likes and comments. */
    public static class Joint {
        public long id;
        public long authorId;
        public String body;
        public String imageUrl = "no-image";
        public String videoUrl = "no-video";
        public final List<String> tags = new ArrayList<>();
        public long createdAt = System.currentTimeMillis();
        public final Set<Long> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Comment {
        public long id;
        public long authorId;
        public String body;
        public long createdAt = System.currentTimeMillis();
    }

    /** A push message for one device: the app reads "key2" as its type and "key" as its text. */
    public static class Push {
        public String deviceId;
        public String type;
        public String text;
    }

    static class StoredObject {
        byte[] data;
        String contentType;
    }

    synchronized long nextId() {
        return nextId++;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    public synchronized String passwordReset(String email) {
        return passwordResets.get(email.trim().toLowerCase(Locale.US));
    }

    public synchronized byte[] object(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : object.data;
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

    public synchronized User newUser(String email) {
        User user = new User();
        user.id = nextId();
        user.email = email.trim();
        users.put(user.id, user);
        return user;
    }

    /**
     * Hands a push of this type (e.g. "[\"New Message\"]", as the app matches it) to each device
     * of the user.
     */
    public synchronized void push(User user, String type, String text) {
        for (String deviceId : user.deviceIds) {
            Push push = new Push();
            push.deviceId = deviceId;
            push.type = type;
            push.text = text;
            pushes.add(push);
        }
    }

    /** A new joint by the author. */
    public synchronized Joint joint(User author, String body) {
        Joint joint = new Joint();
        joint.id = nextId();
        joint.authorId = author.id;
        joint.body = body;
        joints.add(joint);
        return joint;
    }

    /** Whether the viewer follows the user as a supplier. */
    synchronized boolean follows(User viewer, long supplierId) {
        Set<Long> followed = suppliers.get(viewer.id);
        return followed != null && followed.contains(supplierId);
    }

    /** A joint as the app reads it, with the viewer's own flags. */
    Map<String, Object> jointJson(Joint joint, User viewer, String key, String baseUrl) throws Exception {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", joint.id);
        json.put("user_id", joint.authorId);
        User author = users.get(joint.authorId);
        json.put("user", author == null ? null : userJson(author, key, baseUrl, false));
        json.put("body", joint.body);
        json.put("image_url", joint.imageUrl);
        json.put("video_url", joint.videoUrl);
        json.put("tags", joint.tags);
        json.put("created_at", time(joint.createdAt));
        json.put("joint_likes_count", joint.likes.size());
        json.put("joint_comments_count", joint.comments.size());
        json.put("liked", joint.likes.contains(viewer.id));
        boolean commented = false;
        for (Comment comment : joint.comments) {
            commented |= comment.authorId == viewer.id;
        }
        json.put("commented", commented);
        json.put("supplier", follows(viewer, joint.authorId));
        return json;
    }

    /** A pending request from one user to another. */
    public synchronized Connection request(User sender, User recipient) {
        Connection connection = new Connection();
        connection.id = nextId();
        connection.senderId = sender.id;
        connection.recipientId = recipient.id;
        connections.put(connection.id, connection);
        return connection;
    }

    /** Pending requests to the user. */
    synchronized int unreadHitheres(User user) {
        int count = 0;
        for (Connection connection : connections.values()) {
            if (connection.recipientId == user.id && "pending".equals(connection.status)) {
                count++;
            }
        }
        return count;
    }

    /** Conversations with a message to the user that the user has not read. */
    synchronized int unreadConversations(User user) {
        Set<Long> unread = new LinkedHashSet<>();
        for (Connection connection : connections.values()) {
            if (connection.conversationId == 0
                    || (connection.senderId != user.id && connection.recipientId != user.id)) {
                continue;
            }
            for (Message message : messages) {
                if (message.conversationId == connection.conversationId && message.senderId != user.id && !message.read) {
                    unread.add(connection.conversationId);
                }
            }
        }
        return unread.size();
    }

    /** Forgets the user and all its sessions. */
    synchronized void deleteUser(User user) {
        users.remove(user.id);
        sessions.values().removeIf(id -> id == user.id);
        connections.values().removeIf(c -> c.senderId == user.id || c.recipientId == user.id);
        joints.removeIf(j -> j.authorId == user.id);
    }

    /** A time as the app parses it: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * A user as the app reads it. Coordinates are encrypted with the request's key (null when the
     * request has no usable key or the user no location); the private fields only for the user
     * itself.
     */
    Map<String, Object> userJson(User user, String key, String baseUrl, boolean self) throws Exception {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("energy_level", user.energyLevel);
        json.put("ingestion_method", user.ingestionMethod);
        json.put("interests", user.interests);
        json.put("status", user.status);
        json.put("my_story", user.myStory);
        String images = user.imageUrls.isEmpty() ? baseUrl + NO_PICTURE : String.join(" ", user.imageUrls);
        json.put("image_urls", images);
        json.put("url", images.split(" ")[0]);
        json.put("verified", user.verified);
        boolean located = key != null && user.latitude != null && user.longitude != null;
        json.put("latitude", located ? Aes.encrypt(key, String.valueOf(user.latitude)) : null);
        json.put("longitude", located ? Aes.encrypt(key, String.valueOf(user.longitude)) : null);
        if (self) {
            json.put("email", user.email);
            json.put("gender", user.gender);
            json.put("birth_date", user.birthDate);
            json.put("fb_token", user.fbToken);
            int hitheres = unreadHitheres(user);
            int conversations = unreadConversations(user);
            json.put("unread_hitheres", hitheres);
            json.put("unread_conversations", conversations);
            json.put("unread_count", hitheres + conversations);
        }
        return json;
    }

    // --- joints ---

    /** A comment by the author on the joint. */
    public synchronized Comment comment(Joint joint, User author, String body) {
        Comment comment = new Comment();
        comment.id = nextId();
        comment.authorId = author.id;
        comment.body = body;
        joint.comments.add(comment);
        return comment;
    }

    /** An object in the S3-style store, as if the app had uploaded it. */
    public synchronized void store(String bucket, String key, byte[] data, String contentType) {
        StoredObject object = new StoredObject();
        object.data = data;
        object.contentType = contentType;
        objects.put(bucket + "/" + key, object);
    }
}
