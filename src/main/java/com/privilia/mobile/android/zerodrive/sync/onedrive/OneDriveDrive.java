/*
 * Describes a OneDrive account as a remote Drive: its display strings and icons come from
 * resources, and it names the sync provider to use. Most capability checks return fixed values: it
 * can be opened, moved and shared, matches every file, supports every type, and is never busy.
 * loadFile creates the root folder on first use and then reuses it. Deletion state lives in
 * hashValue, which refresh clears.
 */
package com.privilia.mobile.android.zerodrive.sync.onedrive;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

public class OneDriveDrive extends Drive {

    @Override
    public boolean canOpen() {
        return true;
    }

    @Override
    public boolean matchesFile(DriveFile file) {
        return true;
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.CloudOneDrive);
    }

    @Override
    public String getTypeLabel(Context context) {
        // Callers get no type label for this drive.
        return null;
    }

    @Override
    public void loadThumbnail(Context context, String thumbnailUri) {
    }

    @Override
    public boolean isTypeSupported(int type) {
        return true;
    }

    @Override
    public DriveFile loadFile(boolean syncSubFolders) {
        // The first call builds a DriveFile named "root" with the given syncSubFolders; later
        // calls return that same object and ignore the argument.
        if (parent!=null) {
            return parent;
        } else {
            parent = new DriveFile(this, "root", true, syncSubFolders);
            return parent;
        }
    }

    @Override
    public boolean isLocal() { return false; }

    @Override
    public boolean isRemote() { return true; }

    @Override
    public AbstractDriveSync getSyncState() {
        // A new provider is created on every call, so no sync state is shared between callers.
        return new OneDriveProvider();
    }

    @Override
    public boolean isDeleted() {
        // Any non-empty hashValue counts as deleted; refresh sets it to null, so this returns
        // false until a value is set again.
        return !StorageUtils.isEmpty(hashValue);
    }

    @Override
    public void refresh() {
        hashValue = null;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public String getIconUrl() {
        return "One Drive";
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_onedrive_72;
    }

    @Override
    public int getTitleResId() {
        // The title id points at a drawable rather than a string resource.
        return R.drawable.cloud_onedrive_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudOneDrive;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutOneDrive;
    }

    @Override
    public String getSubtitle() {
        return "https://onedrive.live.com/";
    }

    @Override
    protected int[] getPrimaryIds() {
        return new int[] { 3, 1, 7 };
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[] { 1, 7 };
    }

    @Override
    public boolean canShare() {
        return true;
    }
}
