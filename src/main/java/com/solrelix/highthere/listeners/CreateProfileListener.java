/*
 * Callbacks that let a step advance to the next page or finish the flow.
 */
package com.solrelix.highthere.listeners;

public interface CreateProfileListener {

    void onProceedToNextPage();
    void onFinish();
}
