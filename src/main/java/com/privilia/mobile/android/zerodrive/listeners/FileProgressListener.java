/*
 * Reports an int progress value for a given DriveFile.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

public interface FileProgressListener {
    void onFileProgress(DriveFile d, int progress);
}
