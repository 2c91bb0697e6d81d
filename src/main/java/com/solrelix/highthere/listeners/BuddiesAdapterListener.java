/*
 * Row-action callbacks: open a User's profile, chat on a Connection, or onHighThere and onByeThere
 * by row position.
 */
package com.solrelix.highthere.listeners;

import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;

public interface BuddiesAdapterListener {

    void onProfileClick(User user);
    void onHighThere(int position);
    void onByeThere(int position);
    void onChat(Connection connection);
}
