package com.solrelix.highthere.model;

/**
 * Storage credentials from GET /v1/aws: access key id and secret.
 */
public class AWS {

    private String k;
    private String s;

    public String getK() {
        return k;
    }

    public String getS() {
        return s;
    }
}
