/*
 * Callback delivering the FBPicture the user selected.
 */
package com.solrelix.highthere.listeners;

import com.solrelix.highthere.model.FBPicture;

public interface FBPictureListener {

    void onPictureSelected(FBPicture fbPicture);
}
