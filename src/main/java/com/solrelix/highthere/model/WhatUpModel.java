package com.solrelix.highthere.model;

/**
 * The connection between me and another user, as GET /v2/connections?whatup answers it.
 */
public class WhatUpModel {

    private boolean approved;

    public boolean isApproved() {
        return approved;
    }
}
