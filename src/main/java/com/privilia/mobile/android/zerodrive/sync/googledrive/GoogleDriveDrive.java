/*
 * Describes a Google Drive entry: its labels and icons come from resources, its root folder is
 * made on demand, and each sync gets a new GoogleDriveSync. Sign-in runs step 4 and then step 7,
 * whether the drive is being added or reopened. refresh drops the stored token, so calls need a
 * new one.
 */
package com.privilia.mobile.android.zerodrive.sync.googledrive;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

/**
 * A Google Drive account. remoteId holds the account name picked at sign-in.
 */
public class GoogleDriveDrive extends Drive {

    @Override
    public boolean canOpen() {
        return true;
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public boolean matchesFile(DriveFile file) {
        return true;
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.CloudGoogleDrive);
    }

    @Override
    public String getTypeLabel(Context context) {
        return null;
    }

    @Override
    public void loadThumbnail(Context context, String thumbnailUri) {
    }

    @Override
    public DriveFile loadFile(boolean syncSubFolders) {
        // The root, addressed by the id "root", is made once and cached in parent, so later calls
        // ignore syncSubFolders.
        if (parent == null) {
            parent = new DriveFile(this, "root", true, syncSubFolders);
        }
        return parent;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        // True once remoteId is non-empty; GoogleDriveAuthTask sets it to the chosen account name.
        return remoteId != null && remoteId.length() > 0;
    }

    @Override
    public AbstractDriveSync getSyncState() {
        // Returns a fresh instance on each call, so no request state carries over between syncs.
        return new GoogleDriveSync();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void refresh() {
        // hashValue holds the Bearer token that GoogleDriveSync sends, so calls made before the
        // auth task runs again go out without a token.
        hashValue = null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_googledrive_72;
    }

    @Override
    public String getIconUrl() {
        return "GoogleDrive";
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_googledrive_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudGoogleDrive;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutGoogleDrive;
    }

    @Override
    public String getSubtitle() {
        return "https://drive.google.com/";
    }

    /**
     * 4 is the Google sign-in, which the manager resumes from with resolveId(flags, 4).
     */
    @Override
    protected int[] getPrimaryIds() {
        return new int[]{ 4, 7 };
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[]{ 4, 7 };
    }
}
