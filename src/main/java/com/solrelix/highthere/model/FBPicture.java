package com.solrelix.highthere.model;

import com.google.gson.JsonObject;

/**
 * A Facebook photo from the Graph API's /{album-id}/photos: the full picture ("source") and its
 * thumbnail ("picture").
 */
public class FBPicture {

    private String imageUrl;
    private String thumb;

    public static FBPicture parseFBPicture(JsonObject json) {
        FBPicture picture = new FBPicture();
        picture.imageUrl = json.get("source").getAsString();
        picture.thumb = json.has("picture") ? json.get("picture").getAsString() : picture.imageUrl;
        return picture;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumb() {
        return thumb;
    }
}
