/*
 * Listens for location fixes, stores each one on the current user and, when a geocoded address is
 * cached, sends the coordinates to the server encrypted. Coordinates are saved as strings through
 * UserHelper.saveCurrentUser, and the cached address is refreshed from the user when
 * HighTherePrefs reports it expired. A HighThereAES key request then starts, and only once its
 * listener reports the key ready are the coordinates encrypted and passed with the address parts
 * to updateLocation_V3. The provider callbacks only log.
 */
package com.solrelix.highthere.utils;

import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonElement;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.User;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationTracker implements LocationListener {




    @Override
    public void onLocationChanged(Location location) {
        if(location != null && UserHelper.getCurrentUser() != null) {

            // Final so the key-ready listener below can read it later.
            final Address cachedAddress;
            final User user = UserHelper.getCurrentUser();
            user.setLatitude(String.valueOf(location.getLatitude()));
            user.setLongitude(String.valueOf(location.getLongitude()));
            UserHelper.saveCurrentUser(user);
            // The refresh runs before the read below, so an expired entry is replaced from the
            // user's address first.
            if (HighTherePrefs.isGeoLocationExpired()) {
                Address address = user.getAddress();
                HighTherePrefs.setGeoLocation(address);
            }
            cachedAddress = HighTherePrefs.getGeoLocation();
            // With no cached address nothing is sent, though the new coordinates are already saved
            // locally.
            if (cachedAddress != null){

                final HighThereAES highThereAES = new HighThereAES();
                final AESCallBack aesCallBack = new AESCallBack() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        super.success(jsonElement, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                    }
                };

                // The callback and the listener share this one HighThereAES instance, the same one
                // whose getAppResult() goes out with the request.
                aesCallBack.setHighThereAES(highThereAES);

                // The listener is set before getKey() so it is in place however soon the key is
                // reported.
                highThereAES.setmAESListener(new HighThereAES.AESListener() {
                    @Override
                    public void onKeyReady(boolean ready) {

                        if(ready) {
                            // Reads the user captured above, so the values are the ones saved for
                            // this fix.
                            Map<String, String> latlng = new HashMap<>();
                            latlng.put(HighThereAES.LATITUDE,user.getLatitude());
                            latlng.put(HighThereAES.LONGITUDE, user.getLongitude());

                            try {
                                // The map returned by encryptLatLgn replaces the plain one, and
                                // its values under the same LATITUDE and LONGITUDE keys are what
                                // is sent.
                                latlng = highThereAES.encryptLatLgn(latlng);
                            } catch (GeneralSecurityException e) {
                                // Plain coordinates are never sent.
                                e.printStackTrace();
                                return;
                            }

                            String elat = latlng.get(HighThereAES.LATITUDE);
                            String elng = latlng.get(HighThereAES.LONGITUDE);

                            ApiClient.getClient().updateLocation_V3(elat, elng,
                                    cachedAddress.getCountryName(), cachedAddress.getAdminArea(),
                                    cachedAddress.getLocality(), highThereAES.getAppResult(), aesCallBack);
                        }
                    }
                });

                highThereAES.getKey();
            }

        }
    }

    /**
     * The provider status callbacks only write debug log lines and change no state.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.d("LOCATION", "STATUS CHANGED");
    }

    @Override
    public void onProviderEnabled(String provider) {

        Log.d("LOCATION", "PROVIDER ENABLED");
    }

    @Override
    public void onProviderDisabled(String provider) {

        Log.d("LOCATION", "PROVIDER DISABLED");
    }
}
