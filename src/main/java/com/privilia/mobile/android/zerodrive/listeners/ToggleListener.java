/*
 * Reports that the item at a position was checked or unchecked.
 */
package com.privilia.mobile.android.zerodrive.listeners;

public interface ToggleListener {
    void onPositionToggled(int position, boolean isChecked);
}
