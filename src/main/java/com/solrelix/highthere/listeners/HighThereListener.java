/*
 * Callbacks for acting on a User: first connect, connect, skip or report, plus rewind, share,
 * showing connections, saving the profile and managing the toolbar.
 */
package com.solrelix.highthere.listeners;

import com.solrelix.highthere.model.User;

public interface HighThereListener {

    public void onFirstConnect(User user);

    public void onConnect(User user);

    public void onSkip(User user);

    public void onRewind();

    public void showConnections();

    public void saveProfile();

    public void manageToolBar();

    public void onReport(User user, boolean otherConnectionFinished);

    public void onShare();
}
