/*
 * Part of the replacement server (stubs/server): everything it knows, in memory, and how a user
 * is shown to the app.
 */
package com.solrelix.highthere.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

    /** False while the server is down for maintenance: the ping then says not ready, and the rest of the API refuses. */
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
    /** User id → the ids of the users that user skipped, passed or reported (off the meet deck). */
    public final Map<Long, Set<Long>> hidden = new LinkedHashMap<>();
    /** Reports, oldest first. */
    public final List<Report> reports = new ArrayList<>();
    /** What a report can be about, as the app shows and sends them back. */
    static final List<String> REPORT_CATEGORIES = Arrays.asList("Inappropriate pictures", "Harassment",
            "Spam or scam", "Fake profile", "Underage", "Other");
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
        /** The photo albums of the Facebook account signed in with fbToken (GraphApi). */
        public final List<Album> albums = new ArrayList<>();
    }

    /** A Facebook photo album, its photos in order (the first is the cover). */
    public static class Album {
        public String id;
        public String name;
        public final List<Photo> photos = new ArrayList<>();
    }

    /** A Facebook photo: a picture of one colour (0xRRGGBB). */
    public static class Photo {
        public String id;
        public int rgb;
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

    public static class Report {
        public long reporterId;
        public long reportedId;
        public String category;
        public String note;
        public long jointId;
        public long commentId;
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

    /** The connection between two users, in either direction, or null. */
    synchronized Connection connectionBetween(long a, long b) {
        for (Connection connection : connections.values()) {
            if ((connection.senderId == a && connection.recipientId == b)
                    || (connection.senderId == b && connection.recipientId == a)) {
                return connection;
            }
        }
        return null;
    }

    /** The user at the other end of the connection from me. */
    synchronized User other(Connection connection, User me) {
        return users.get(connection.senderId == me.id ? connection.recipientId : connection.senderId);
    }

    /** Takes the user off the viewer's meet deck. */
    synchronized void hide(User viewer, long userId) {
        hidden.computeIfAbsent(viewer.id, id -> new LinkedHashSet<>()).add(userId);
    }

    /** The last message of a conversation, or null. */
    synchronized Message lastMessage(long conversationId) {
        Message last = null;
        for (Message message : messages) {
            if (conversationId != 0 && message.conversationId == conversationId) {
                last = message;
            }
        }
        return last;
    }

    /** When a connection last changed: its own time or its conversation's last message. */
    synchronized long activity(Connection connection) {
        Message last = lastMessage(connection.conversationId);
        return last == null ? connection.updatedAt : Math.max(connection.updatedAt, last.time);
    }

    /**
     * A connection as the viewer sees it: "recipient" is always the other person, "sender_id" the
     * one who asked.
     */
    synchronized Map<String, Object> connectionJson(Connection connection, User viewer, String key, String baseUrl)
            throws Exception {
        User other = other(connection, viewer);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", String.valueOf(connection.id));
        json.put("sender_id", connection.senderId);
        json.put("recipient_id", String.valueOf(other.id));
        json.put("recipient", userJson(other, key, baseUrl, false));
        json.put("name", other.firstName);
        json.put("status", connection.status);
        json.put("conversation_id", connection.conversationId);
        Message last = lastMessage(connection.conversationId);
        json.put("last_message", last == null ? null : last.body);
        json.put("unread_message_count", unreadMessages(connection.conversationId, viewer));
        json.put("created_at", time(connection.createdAt));
        json.put("updated_at", time(activity(connection)));
        return json;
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

    /** Messages of a conversation sent to the user that the user has not read (0 without one). */
    synchronized int unreadMessages(long conversationId, User user) {
        int unread = 0;
        for (Message message : messages) {
            if (conversationId != 0 && message.conversationId == conversationId
                    && message.senderId != user.id && !message.read) {
                unread++;
            }
        }
        return unread;
    }

    /** Conversations with a message to the user that the user has not read. */
    synchronized int unreadConversations(User user) {
        Set<Long> unread = new LinkedHashSet<>();
        for (Connection connection : connections.values()) {
            if ((connection.senderId == user.id || connection.recipientId == user.id)
                    && unreadMessages(connection.conversationId, user) > 0) {
                unread.add(connection.conversationId);
            }
        }
        return unread.size();
    }

    synchronized User userByFbToken(String token) {
        for (User user : users.values()) {
            if (user.fbToken != null && user.fbToken.equals(token)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Album newAlbum(User user, String name) {
        Album album = new Album();
        album.id = String.valueOf(nextId());
        album.name = name;
        user.albums.add(album);
        return album;
    }

    public synchronized Photo newPhoto(Album album, int rgb) {
        Photo photo = new Photo();
        photo.id = String.valueOf(nextId());
        photo.rgb = rgb;
        album.photos.add(photo);
        return photo;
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

    // --- push, notify-me and the Hopper ---

    /** Notify-me sign-ups from places the app does not serve yet, oldest first. */
    public final List<CannabisLegal> cannabisLegal = new ArrayList<>();
    /** The Hopper's routes by id, and its drivers' last reported positions by driver id. */
    public final Map<Long, HopperRoute> hopperRoutes = new LinkedHashMap<>();
    public final Map<Long, HopperDriver> hopperDrivers = new LinkedHashMap<>();
    /** Routes and drivers are numbered apart from the rest. */
    private long nextHopperId = 1;

    public static class CannabisLegal {
        public String email;
        public String zip;
        public String deviceType;
    }

    /** A shuttle route: its stops in driving order (a loop) and where the Hopper is on it. */
    public static class HopperRoute {
        public long id;
        public String name;
        public long startAt;
        public long endAt;
        public boolean active = true;
        /** The driver on the route, 0 while nobody drives it. */
        public long driverId;
        public final List<HopperStop> stops = new ArrayList<>();
        /** The stop the Hopper is at (atStop) or last left for the next one. */
        public int stop;
        public boolean atStop;
    }

    public static class HopperStop {
        public String name;
        public double latitude;
        public double longitude;
        /** The stop's picture, a path on this server. */
        public String avatar = NO_PICTURE;
    }

    public static class HopperDriver {
        public long id;
        public double latitude;
        public double longitude;
        /** Time to the next stop, as the app shows it (e.g. "4 min"). */
        public String eta;
    }

    /** A new route with these stops ({name, latitude, longitude} each), running today 16:00-02:00 UTC. */
    public synchronized HopperRoute hopperRoute(String name, Object[]... stops) {
        HopperRoute route = new HopperRoute();
        route.id = nextHopperId++;
        route.name = name;
        route.startAt = System.currentTimeMillis() / 86400000L * 86400000L + 16 * 3600000L;
        route.endAt = route.startAt + 10 * 3600000L;
        for (Object[] s : stops) {
            HopperStop stop = new HopperStop();
            stop.name = (String) s[0];
            stop.latitude = (double) s[1];
            stop.longitude = (double) s[2];
            route.stops.add(stop);
        }
        hopperRoutes.put(route.id, route);
        return route;
    }

    /** A driver on the route, at this position. */
    public synchronized HopperDriver hopperDriver(HopperRoute route, double latitude, double longitude, String eta) {
        HopperDriver driver = new HopperDriver();
        driver.id = nextHopperId++;
        driver.latitude = latitude;
        driver.longitude = longitude;
        driver.eta = eta;
        hopperDrivers.put(driver.id, driver);
        route.driverId = driver.id;
        return driver;
    }

    // The Hopper's routes in Denver: one driven (on its way from Union Station), one not.
    {
        HopperRoute downtown = hopperRoute("Downtown Loop", new Object[]{"Union Station", 39.7527, -105.0002},
                new Object[]{"16th Street Mall", 39.7475, -104.9925}, new Object[]{"Capitol Hill", 39.7313, -104.9792});
        hopperDriver(downtown, 39.7505, -104.9968, "4 min");
        hopperRoute("Highlands Night Ride", new Object[]{"LoHi", 39.7590, -105.0110},
                new Object[]{"Highland Square", 39.7627, -105.0393});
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
