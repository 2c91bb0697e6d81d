package com.solrelix.highthere.utils;

/**
 * A BaseCallback for a call sent with app_result: it holds the HighThereAES whose key decrypts
 * the answer.
 */
public class AESCallBack extends BaseCallback {

    HighThereAES highThereAES;

    public void setHighThereAES(HighThereAES highThereAES) {
        this.highThereAES = highThereAES;
    }

    public HighThereAES getHighThereAES() {
        return this.highThereAES;
    }
}
