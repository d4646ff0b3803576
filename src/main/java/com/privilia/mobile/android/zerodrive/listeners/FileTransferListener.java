/*
 * Reports finished uploads and downloads of DriveFiles, and a saved local File with its MIME type.
 * Also reports an upload start, described by MIME type, title and checksum.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.io.File;

public interface FileTransferListener {
    void onFileUploaded(DriveFile f);

    void onFileDownloaded(DriveFile f);

    void onFileSaved(File file, String mimeType);

    void onUploadStarted(String mimeType, String title, String checksum);
}
