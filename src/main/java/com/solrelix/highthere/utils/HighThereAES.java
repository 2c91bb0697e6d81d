package com.solrelix.highthere.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.HitsModel;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.Message;
import com.solrelix.highthere.model.SuppliersModel;
import com.solrelix.highthere.model.User;
import com.scottyab.aescrypt.AESCrypt;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class is used to encrypt and decrypt application information in order to keep secure information.
 */
public class HighThereAES {

    /*
    Tag for debugging propose.
     */
    private static final String TAG = "HighThereAES";
    /*
        Key to use to encrypt latitude.
     */
    public static final String LATITUDE = "LATITUDE";
    /*
        Key to use to encrypt longitude.
     */
    public static final String LONGITUDE = "LONGITUDE";
    /*
        The key to use for encryption.
     */
    private String mAESKey = "";

    private int appResult = 0;

    AESListener mAESListener;

    /**
     * Interface callback to know when the key was generated or failed.
     */
    public interface AESListener{

        void onKeyReady(boolean isReady);

    }

    /**
     * Fetch the parameters to generate the encryption key from the API.
     */
    public void getKey(){

        ApiClient.getClient().getAES(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                int p = jsonElement.getAsJsonObject().get("p").getAsInt();
                int g = jsonElement.getAsJsonObject().get("g").getAsInt();
                int hr = jsonElement.getAsJsonObject().get("hr").getAsInt();
                String ss = jsonElement.getAsJsonObject().get("ss").getAsString();
                deriveKey(p, g, hr, ss);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "failure: " + error.toString());
                if (getmAESListener() != null){
                    getmAESListener().onKeyReady(false);
                }
            }
        });
    }

    /**
     * Uses the parameters and a random number to derive the app result (g to the power of the
     * number, mod p) and the AES key (hr to the power of the number, mod p).
     * @param p value p.
     * @param g value G.
     * @param hr value hr
     * @param ss value Ss
     */
    private void deriveKey(int p, int g, int hr, String ss) {
        int secret = getRandomNumber();
        int result = BigInteger.valueOf(g).modPow(BigInteger.valueOf(secret), BigInteger.valueOf(p)).intValue();
        setAppResult(result);

        int sharedKey = BigInteger.valueOf(hr).modPow(BigInteger.valueOf(secret), BigInteger.valueOf(p)).intValue();
        String key = (String.valueOf(sharedKey) + ss).substring(0,33);
        setmAESKey(key);

        if (!TextUtils.isEmpty(mAESKey) && result > 0 ){
            if (getmAESListener() != null){
                getmAESListener().onKeyReady(true);
            }
        }
    }

    /**
     * Return a random number in the range [12000, 1000000).
     * @return the number.
     */
    private int getRandomNumber(){
        return (new SecureRandom().nextInt(988000)) + 12000;
    }

    /**
     * Checks if the number is a prime number.
     * @param n the number.
     * @return true if it is.
     */
    private boolean isPrime(int n) {
        if(n==1) return false;        // 1 is not prime
        if(n==2) return true;         // 2 is prime
        for(int i = 2; i < n; i++) {
            if(n%i == 0) return false;     // if n=i*k then it is not prime
        }
        return true;
    }

    public void setAppResult(int appResult) {
        this.appResult = appResult;
    }

    public int getAppResult() {
        return appResult;
    }

    public void setmAESKey(String mAESKey) {
        this.mAESKey = mAESKey;
    }

    /**
     * Encrypts the latitude and longitude values in the map.
     * @param latLgn the dictionary with the {LATITUDE, LONGITUDE} keys.
     * @return the encrypted dictionary.
     * @throws GeneralSecurityException
     */
    public Map<String, String> encryptLatLgn(Map<String, String> latLgn) throws GeneralSecurityException {
        if (latLgn.containsKey(LATITUDE) && latLgn.containsKey(LONGITUDE)) {
            encrypt(latLgn);
        }
        return latLgn;
    }

    /**
     * Decrypt latitude and longitude from users.
     * @param userList the list of users.
     * @return the decrypted list of users.
     * @throws GeneralSecurityException
     */
    public List<User> decryptUsers(List<User> userList) throws GeneralSecurityException {
        for (User user: userList){
            decryptUser(user);
        }
        return userList;
    }

    /**
     * Decrypt latitude and longitude of a single user.
     * @param user the user.
     * @throws GeneralSecurityException
     */
    public void decryptSingleUser(User user) throws GeneralSecurityException {
        decryptUser(user);
    }

    /**
     * Decrypt the users of all the joints.
     * @param jointList the list of joints.
     * @return the joint list.
     * @throws GeneralSecurityException
     */
    public List<JointModel> decryptJoint(List<JointModel> jointList) throws GeneralSecurityException {

        for (JointModel joint: jointList){
            decryptUser(joint.getUser());
        }
        return jointList;
    }

    /**
     * Decrypt all the users in a hit list.
     * @param hitsModels the list of hits.
     * @return the hit list.
     * @throws GeneralSecurityException
     */
    public List<HitsModel> decryptComment(List<HitsModel> hitsModels) throws GeneralSecurityException {

        for (HitsModel hit: hitsModels){
            decryptUser(hit.getUser());
        }
        return hitsModels;
    }

    /**
     * Decrypt users in a suppliers list.
     * @param suppliersModels the list
     * @return the decrypted supplier Model list.
     * @throws GeneralSecurityException
     */
    public List<SuppliersModel> decryptSuppliers(List<SuppliersModel> suppliersModels) throws GeneralSecurityException {

        for (SuppliersModel suppliers: suppliersModels){
            decryptUser(suppliers.getUser());
        }
        return suppliersModels;
    }

    /**
     * Decrypt users in a connection list.
     * @param connections the list.
     * @return the decrypted list.
     * @throws GeneralSecurityException
     */
    public List<Connection> decryptConnections(List<Connection> connections) throws GeneralSecurityException {

        for (Connection conn: connections){
            decryptUser(conn.getRecipient());
        }
        return connections;
    }

    /**
     * Decrypt messages in a messages list.
     * @param messagesList the list.
     * @return the list decrypted.
     * @throws GeneralSecurityException
     */
    public List<Message> decryptMessages(List<Message> messagesList) throws GeneralSecurityException {

        for (Message message: messagesList){
            decryptMessage(message);
        }
        return messagesList;
    }

    /**
     * Encrypts the String body..
     * @param body the message.
     * @return the message encrypted
     * @throws GeneralSecurityException
     */
    public String encryptMessage(final String body) throws GeneralSecurityException {
        return !TextUtils.isEmpty(body) ? encryptMessageBody(body) : "";
    }

    private String encryptMessageBody(final String body) throws GeneralSecurityException {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return AESCrypt.encrypt(mAESKey, encoded);
    }


    /**
     * Decrypt the body of the message model.
     * @param message the Message.
     * @throws GeneralSecurityException
     */
    private void decryptMessage(Message message) throws GeneralSecurityException {
        if (message.getBody() != null){
            String body = AESCrypt.decrypt(mAESKey, message.getBody());
            message.setBody(body);
        }
    }

    /**
     * Decrypt user latitude and longitude from user model.
     * @param user the user.
     * @throws GeneralSecurityException
     */
    private void decryptUser(User user) throws GeneralSecurityException {

        /*
        Check both latitudes and longitude to decrypt.
         */
        if (user.getLatitude() != null && !TextUtils.isEmpty(user.getLatitude()) &&
                user.getLongitude() != null && !TextUtils.isEmpty(user.getLongitude())) {
            String lat = AESCrypt.decrypt(mAESKey, user.getLatitude());
            String lng = AESCrypt.decrypt(mAESKey, user.getLongitude());
            user.setLatitude(lat);
            user.setLongitude(lng);
        }
    }

    /**
     * Encrypt the latitude and longitude values in the map.
     * @param latlng the map with the {LATITUDE, LONGITUDE} keys.
     * @throws GeneralSecurityException
     */
    private void encrypt(Map<String, String> latlng) throws GeneralSecurityException {
        String lat = AESCrypt.encrypt(mAESKey, latlng.get(LATITUDE));
        String lng = AESCrypt.encrypt(mAESKey, latlng.get(LONGITUDE));
        latlng.put(LATITUDE, lat);
        latlng.put(LONGITUDE, lng);
    }

    public void setmAESListener(AESListener mAESListener) {
        this.mAESListener = mAESListener;
    }

    public AESListener getmAESListener() {
        return mAESListener;
    }

}
