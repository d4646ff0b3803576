/*
 * Single callback reporting that a DriveFile was removed.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

public interface FileRemoveListener {
    void onFileRemoved(DriveFile f);
}
