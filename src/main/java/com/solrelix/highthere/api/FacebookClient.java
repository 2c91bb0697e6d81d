/*
 * Lazily builds and caches a Retrofit client for the Facebook Graph API, using the highthere.graph
 * system property as the endpoint when it is set. It adds no interceptor, so each call passes the
 * user's access token itself as a query value, and every reply reaches its callback as unparsed
 * JSON.
 */
package com.solrelix.highthere.api;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class FacebookClient {

    private static FacebookGraphApiInterface sService;

    public static FacebookGraphApiInterface getClient() {
        if (sService == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("highthere.graph", "https://graph.facebook.com/"))
                    .build();

            sService = restAdapter.create(FacebookGraphApiInterface.class);
        }

        return sService;
    }

    public interface FacebookGraphApiInterface {

        @GET("/me/albums")
        void getAlbums(@Query("access_token") String token, Callback<JsonElement> callback);

        /**
         * album fills {album-id}, so an album id of "123" gives GET /123/photos.
         */
        @GET("/{album-id}/photos")
        void getPictures(@Path("album-id") String album, @Query("access_token") String token, Callback<JsonElement> callback);

        /**
         * redirect goes on the query as "true" or "false".
         */
        @GET("/{album-id}/picture")
        void getAlbumCover(@Path("album-id") String album, @Query("access_token") String token, @Query("redirect") boolean redirect, Callback<JsonElement> callback);

    }
}
