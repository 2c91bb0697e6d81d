package com.solrelix.highthere.model;

import com.google.gson.JsonObject;

/**
 * A Facebook photo album from the Graph API's /me/albums ({id, name, count}); its cover URL is
 * fetched separately.
 */
public class FBAlbum {

    private String id;
    private String name;
    private int count;
    private String imageUrl;

    public static FBAlbum parseAlbum(JsonObject json) {
        FBAlbum album = new FBAlbum();
        album.id = json.get("id").getAsString();
        album.name = json.has("name") ? json.get("name").getAsString() : "";
        album.count = json.has("count") ? json.get("count").getAsInt() : 0;
        return album;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
