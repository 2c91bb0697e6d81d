/*
 * Single callback asking the implementer to open its drawer.
 */
package com.solrelix.highthere.listeners;

public interface DrawerToggleListener {

    void openDrawer();
}
