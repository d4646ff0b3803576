/*
 * Notifies that a DriveFile was copied, or that it was moved.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

public interface FileActionListener {
    void onFileCopied(DriveFile f);

    void onFileMoved(DriveFile f);
}
