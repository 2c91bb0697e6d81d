/*
 * Retrofit callback for a User response that does nothing on success, reports failures through
 * Util.onError with the application context, and carries a HighThereAES instance for callers to
 * set and read.
 */
package com.solrelix.highthere.utils;

import com.solrelix.highthere.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserAESCallback implements Callback<User> {

    HighThereAES highThereAES;

    @Override
    public void success(User user, Response response) {

    }

    @Override
    public void failure(RetrofitError error) {
        Util.onError(ApplicationData.getAppContext(), error);

    }

    public void setHighThereAES(HighThereAES highThereAES){
        this.highThereAES = highThereAES;
    }

    public HighThereAES getHighThereAES(){
        return this.highThereAES;
    }
}
