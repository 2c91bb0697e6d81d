/*
 * Part of the replacement server (stubs/server): stands in for Facebook's Graph API for the calls
 * the app makes (api/FacebookClient.java): the albums of the account an access token belongs to,
 * an album's cover and an album's photos, plus the photos' images. The account is the user who
 * signed in with that token (user[fb_token]); its albums and photos are kept in State.
 */
package com.solrelix.highthere.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class GraphApi {

    /** Image widths by URL suffix, as Facebook's: "s" the thumbnail ("picture"), "n" the photo ("source"). */
    private static final Map<String, Integer> SIZES = Map.of("s", 130, "n", 720);

    static void register(ReplacementServer server) {
        server.route("GET", "/me/albums", request -> {
            synchronized (request.state()) {
                State.User user = request.state().userByFbToken(request.param("access_token"));
                if (user == null) {
                    return invalidToken();
                }
                List<Object> albums = new ArrayList<>();
                for (State.Album album : user.albums) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("id", album.id);
                    json.put("name", album.name);
                    json.put("count", album.photos.size());
                    albums.add(json);
                }
                return data(albums);
            }
        });

        // The app asks only with redirect=false: the cover's address as JSON, not the image. The
        // cover is the first photo; an empty album has the silhouette.
        server.route("GET", "/{album}/picture", request -> {
            synchronized (request.state()) {
                State.User user = request.state().userByFbToken(request.param("access_token"));
                if (user == null) {
                    return invalidToken();
                }
                State.Album album = album(user, request.path("album"));
                if (album == null) {
                    return noSuchObject(request.path("album"));
                }
                Map<String, Object> cover = new LinkedHashMap<>();
                cover.put("url", album.photos.isEmpty() ? request.baseUrl() + State.NO_PICTURE
                        : url(request, album.photos.get(0), "s"));
                cover.put("is_silhouette", album.photos.isEmpty());
                return data(cover);
            }
        });

        server.route("GET", "/{album}/photos", request -> {
            synchronized (request.state()) {
                State.User user = request.state().userByFbToken(request.param("access_token"));
                if (user == null) {
                    return invalidToken();
                }
                State.Album album = album(user, request.path("album"));
                if (album == null) {
                    return noSuchObject(request.path("album"));
                }
                List<Object> photos = new ArrayList<>();
                for (State.Photo photo : album.photos) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("id", photo.id);
                    json.put("picture", url(request, photo, "s"));
                    json.put("source", url(request, photo, "n"));
                    photos.add(json);
                }
                return data(photos);
            }
        });

        // The images, like Facebook's CDN: public, no token.
        server.route("GET", "/fbcdn/{photo}_{size}.png", request -> {
            Integer width = SIZES.get(request.path("size"));
            synchronized (request.state()) {
                for (State.User user : request.state().users.values()) {
                    for (State.Album album : user.albums) {
                        for (State.Photo photo : album.photos) {
                            if (photo.id.equals(request.path("photo")) && width != null) {
                                return new ReplacementServer.Reply(200, null, png(photo.rgb, width), "image/png");
                            }
                        }
                    }
                }
            }
            return new ReplacementServer.Reply(404, null, new byte[0], "image/png");
        });
    }

    private static State.Album album(State.User user, String id) {
        for (State.Album album : user.albums) {
            if (album.id.equals(id)) {
                return album;
            }
        }
        return null;
    }

    private static String url(ReplacementServer.Request request, State.Photo photo, String size) {
        return request.baseUrl() + "/fbcdn/" + photo.id + "_" + size + ".png";
    }

    private static Map<String, Object> data(Object data) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("data", data);
        return json;
    }

    /** Graph's error answer: {"error": {"message", "type", "code"}}, status 400. */
    private static ReplacementServer.Reply error(String message, String type, int code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("type", type);
        error.put("code", code);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", error);
        return new ReplacementServer.Reply(400, json);
    }

    private static ReplacementServer.Reply invalidToken() {
        return error("Invalid OAuth access token.", "OAuthException", 190);
    }

    private static ReplacementServer.Reply noSuchObject(String id) {
        return error("Unsupported get request. Object with ID '" + id + "' does not exist, cannot be loaded"
                + " due to missing permissions, or does not support this operation", "GraphMethodException", 100);
    }

    /** A photo of one colour, 4:3. */
    private static byte[] png(int rgb, int width) throws Exception {
        BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
