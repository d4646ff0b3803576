package com.privilia.mobile.android.zerodrive.listeners;

import android.view.View;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

/**
 * onFileDelete and onFileStar are overloaded; the View forms also pass the view the action came
 * from.
 */
public interface DriveFileMenuListener {

    void onFileOpen(DriveFile f);

    void onFileDelete(View v, DriveFile f);

    void onFileStar(View v, DriveFile f);

    void onFileMoreClick(View anchor, DriveFile f);

    void onFileDelete(DriveFile f);

    void onFileInfo(DriveFile f);

    void onFileRename(DriveFile f);

    void onFileStar(DriveFile f);

    void onFileShare(DriveFile f);
}
