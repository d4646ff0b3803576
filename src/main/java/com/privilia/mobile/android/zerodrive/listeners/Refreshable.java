package com.privilia.mobile.android.zerodrive.listeners;

/**
 * Declares the single callback onRefresh2, which takes no arguments.
 */
public interface Refreshable {
    void onRefresh2();
}
