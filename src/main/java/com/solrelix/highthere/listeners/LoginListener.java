/*
 * Callback on sign-in that carries the session string.
 */
package com.solrelix.highthere.listeners;

public interface LoginListener{

    void onSignIn(String session);
}
