/*
 * Part of the replacement server (stubs/server): the server's side of the app's key exchange
 * (utils/HighThereAES) and the AESCrypt-compatible cipher (AES-256-CBC, key = SHA-256 of the key
 * text, zero IV, PKCS#7, Base64 without line breaks).
 */
package com.solrelix.highthere.server;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Aes {

    // GET /v1/aes: the prime p, the base g, hr = g^SECRET mod p, and ss (longer than 33
    // characters). The app sends app_result = g^r mod p for a random r of its own.
    static final int P = 1000003;
    static final int G = 9973;
    private static final BigInteger SECRET = BigInteger.valueOf(654321);
    static final int HR = BigInteger.valueOf(G).modPow(SECRET, BigInteger.valueOf(P)).intValue();
    static final String SS = "s3cr3tSaltForHighThereReplacement0123456789";

    /**
     * The key the app derived for this app_result (app_result^SECRET mod p, which is hr^r mod p),
     * or null when the value is not one the exchange can give.
     */
    static String keyFor(String appResult) {
        long sent;
        try {
            sent = Long.parseLong(appResult);
        } catch (RuntimeException e) {
            return null;
        }
        if (sent <= 0 || sent >= P) {
            return null;
        }
        return (BigInteger.valueOf(sent).modPow(SECRET, BigInteger.valueOf(P)) + SS).substring(0, 33);
    }

    static String encrypt(String key, String plain) throws GeneralSecurityException {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(String key, String base64) throws GeneralSecurityException {
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(base64));
        return new String(out, StandardCharsets.UTF_8);
    }

    /** A chat body: the app URL-encodes the text before encrypting it. */
    static String decryptMessage(String key, String base64) throws Exception {
        return URLDecoder.decode(decrypt(key, base64), "UTF-8");
    }

    /** What the app does before sending a chat body (for the server's own tests and tools). */
    static String encryptMessage(String key, String text) throws Exception {
        return encrypt(key, URLEncoder.encode(text, "UTF-8"));
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
