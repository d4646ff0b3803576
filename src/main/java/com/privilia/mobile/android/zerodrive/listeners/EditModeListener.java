/*
 * Reports toggles of select-all and of edit mode, each as a boolean.
 */
package com.privilia.mobile.android.zerodrive.listeners;

public interface EditModeListener {
    void onSelectAllChanged(boolean isChecked);

    void onEditModeChanged(boolean isEdit);
}
