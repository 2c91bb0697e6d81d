/*
 * Holds a supplier's id and User, readable only through getters.
 */
package com.solrelix.highthere.model;

public class SuppliersModel {

    private long id;
    private User user;

    public long getId() {
        return id;
    }

    public User getUser() {
        return user;
    }
}
