/*
 * Callbacks reporting when a spinner opens and when it closes.
 */
package com.solrelix.highthere.listeners;

public interface OnSpinnerStateChangedListener {

    void onSpinnerOpened();
    void onSpinnerClosed();
}
