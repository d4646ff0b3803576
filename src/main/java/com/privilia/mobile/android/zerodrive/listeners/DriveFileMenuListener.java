/*
 * Callbacks for per-file actions on a DriveFile: open, delete, info, rename, star and share.
 * Click, long-click and overflow events also arrive here, and each callback receives the target
 * file.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import android.view.View;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

/**
 * The View forms also pass the view the action came from.
 */
public interface DriveFileMenuListener {

    void onFileOpen(DriveFile f);

    void onFileMenuClick(View v, DriveFile f);

    void onFileLongClick(View v, DriveFile f);

    void onFileMoreClick(View anchor, DriveFile f);

    void onFileDelete(DriveFile f);

    void onFileInfo(DriveFile f);

    void onFileRename(DriveFile f);

    void onFileStar(DriveFile f);

    void onFileShare(DriveFile f);
}
