/*
 * Single callback for a click on the profile picture.
 */
package com.solrelix.highthere.listeners;

public interface ProfilePictureListener {

    void onProfilePictureClick();
}
