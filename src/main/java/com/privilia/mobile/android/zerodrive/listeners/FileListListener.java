/*
 * Delivers file lists after a load, delete or move. Delete and move also pass a success flag, and
 * load passes whether errors should show.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.util.ArrayList;

public interface FileListListener {
    void onFilesLoaded(boolean showErrors, ArrayList<DriveFile> files);

    void onFilesDeleted(boolean success, ArrayList<DriveFile> files);

    void onFilesMoved(boolean success, ArrayList<DriveFile> files);
}
