/*
 * Callback to run a search on the given text, with a position argument.
 */
package com.solrelix.highthere.listeners;

public interface FilterSearchListener {

    void searchOnText(String text, int position);
}
