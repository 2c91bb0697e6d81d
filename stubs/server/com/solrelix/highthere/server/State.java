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
        }
        return json;
    }
}
