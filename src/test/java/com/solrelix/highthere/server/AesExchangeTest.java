/*
 * Runs the app's HighThereAES key exchange against the replacement server. It then checks, with
 * the server-side Aes helper, that both sides derive the same key for encrypting and decrypting
 * values in each direction.
 */
package com.solrelix.highthere.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrelix.highthere.Device;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.HighThereAES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The key exchange: the key the app derives from GET /v1/aes is the one the server derives from
 * the app_result it sends, in both directions.
 */
@RunWith(RobolectricTestRunner.class)
public class AesExchangeTest {

    @Test
    public void appAndServerShareTheKey() throws Exception {
        // The server has to be up before getKey sends its request.
        Device.server();
        HighThereAES aes = new HighThereAES();
        // A one-element array lets the listener lambda set a flag the test can read.
        boolean[] ready = {false};
        aes.setmAESListener(isReady -> ready[0] = isReady);
        aes.getKey();
        Device.waitFor(() -> ready[0]);
        // The server-side key is derived from the app_result the app produced during the exchange.
        String key = Aes.keyFor(String.valueOf(aes.getAppResult()));

        Map<String, String> latLng = new HashMap<>();
        latLng.put(HighThereAES.LATITUDE, "40.7128");
        latLng.put(HighThereAES.LONGITUDE, "-74.006");
        // encryptLatLgn replaces the map values in place, so the next line reads ciphertext from
        // the same map.
        aes.encryptLatLgn(latLng);
        assertEquals("40.7128", Aes.decrypt(key, latLng.get(HighThereAES.LATITUDE)));
        assertEquals("hi there & bye", Aes.decryptMessage(key, aes.encryptMessage("hi there & bye")));

        JsonObject json = new JsonObject();
        json.addProperty("latitude", Aes.encrypt(key, "34.05"));
        json.addProperty("longitude", Aes.encrypt(key, "-118.24"));
        // Server-encrypted coordinates are parsed into a User with Gson, then decrypted in place
        // by the app.
        User user = new Gson().fromJson(json, User.class);
        aes.decryptSingleUser(user);
        assertEquals("34.05", user.getLatitude());
        assertEquals("-118.24", user.getLongitude());
    }

    @Test
    public void appResultOutsideTheExchangeHasNoKey() {
        // Zero, Aes.P itself and text that is not a number all lie outside the exchange and give
        // no key.
        assertNull(Aes.keyFor("0"));
        assertNull(Aes.keyFor(String.valueOf(Aes.P)));
        assertNull(Aes.keyFor("not a number"));
    }
}
