/*
 * Reports whether the toolbar and the tabs should currently show.
 */
package com.privilia.mobile.android.zerodrive.listeners;

public interface FlagsListener {
    void onFlagsChanged(boolean showToolbar, boolean showTabs);
}
