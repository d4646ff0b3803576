/*
 * Reports a DriveFile's checked state changing, with an edit-mode flag, and separately a changed
 * count.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

public interface DriveFileCheckListener {
    void onFileCheckChanged(boolean isChecked, DriveFile f, boolean isEdit);

    void onCountChanged(int count);
}
