package com.privilia.mobile.android.zerodrive.listeners;

/**
 * Declares the single callback onBackRequested, a request to go back, which takes no arguments.
 */
public interface Refreshable {
    void onBackRequested();
}
