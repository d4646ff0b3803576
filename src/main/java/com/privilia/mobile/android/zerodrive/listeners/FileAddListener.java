/*
 * Reports added files, one at a time through onFileAdded or as a list through onFilesAdded.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.util.ArrayList;

public interface FileAddListener {
    void onFileAdded(DriveFile f);

    void onFilesAdded(ArrayList<DriveFile> files);
}
