package com.privilia.mobile.android.zerodrive.sync.googledrive;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Google Drive provider. It runs the account step (7) of the drive's ids; the file operations
 * are not offered and leave the failure result.
 */
public class GoogleDriveSync extends AbstractDriveSync {

    @Override
    public void onPrepare() {
    }

    /**
     * Account and quota of the signed-in user.
     */
    @Override
    public void onStart() {
        Drive drive = getDrive();
        if (drive == null) {
            return;
        }
        sendGet(buildThumbnailKey(drive.getType(), 0x07), authHeaderList(drive.getHashValue()));
        if (getHttpStatus() != 200) {
            return;
        }
        JSONObject obj = parseJson(getResponseBody());
        JSONObject user = getObjectField(obj, "user");
        JSONObject quota = getObjectField(obj, "storageQuota");
        if (user == null || quota == null) {
            return;
        }
        drive.setName(getStringField(user, "emailAddress"));
        drive.setTotalSize(getLongField(quota, "limit"));
        drive.setDownloadedSize(getLongField(quota, "usage"));
        setResultCode(0);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public ArrayList<DriveFile> listChildren(DriveFile folder) {
        return new ArrayList<DriveFile>();
    }

    @Override
    public void linkFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void moveFile(DriveFile file, DriveFile newParent) {
    }

    @Override
    public void copyFile(DriveFile file, DriveFile destFolder) {
    }

    @Override
    public void updateFile(DriveFile driveFile) {
    }

    @Override
    public DriveFile createFolder(DriveFile parent, String name) {
        return null;
    }

    @Override
    public boolean removeFile(DriveFile file) {
        return false;
    }

    @Override
    public InputStream openFile(DriveFile driveFile) {
        return null;
    }

    @Override
    public void renameFile(DriveFile driveFile, String name) {
    }
}
