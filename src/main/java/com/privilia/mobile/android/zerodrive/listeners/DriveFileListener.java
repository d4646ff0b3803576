/*
 * Single callback that delivers the DriveFile that was selected.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

public interface DriveFileListener {
    void onFileSelected(DriveFile file);
}
