/*
 * Single callback asking the implementer to reload its content.
 */
package com.solrelix.highthere.listeners;

public interface ReloadListener {

    public void onReload();
}
