package com.solrelix.highthere.utils;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's usual Retrofit callback: callers override success; a failure goes to Util.onError.
 */
public class BaseCallback implements Callback<JsonElement> {

    @Override
    public void success(JsonElement jsonElement, Response response) {

    }

    @Override
    public void failure(RetrofitError error) {
        Util.onError(ApplicationData.getAppContext(), error);
    }
}
