/*
 * Fills the sync contract for Instagram without any network work. Each method returns at once and
 * none sets the result code, so every call ends with the result it started with.
 */
package com.privilia.mobile.android.zerodrive.sync.instagram;

import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Instagram provider. The drive has no steps, so every operation leaves the failure result.
 */
public class InstagramSync extends AbstractDriveSync {

    @Override
    public void signIn() {
    }

    @Override
    public void loadAccount() {
    }

    @Override
    public void loadQuota() {
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile folder) {
        // Returns an empty list rather than null, so callers can loop over it.
        return new ArrayList<DriveFile>();
    }

    @Override
    public void uploadFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
    }

    @Override
    public void copyFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void deleteFile(DriveFile driveFile) {
    }

    @Override
    public DriveFile createFolder(DriveFile parent, String name) {
        // No folder is made; null is the only return.
        return null;
    }

    @Override
    public boolean fetchThumbnail(DriveFile file) {
        return false;
    }

    @Override
    public InputStream openFile(DriveFile driveFile) {
        // No stream is opened, so callers must handle null.
        return null;
    }

    @Override
    public void renameFile(DriveFile driveFile, String name) {
    }
}
