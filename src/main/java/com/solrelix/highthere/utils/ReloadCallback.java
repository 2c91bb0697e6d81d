/*
 * Abstract class form of ReloadListener that adds no members of its own.
 */
package com.solrelix.highthere.utils;

import com.solrelix.highthere.listeners.ReloadListener;

public abstract class ReloadCallback implements ReloadListener {

}
