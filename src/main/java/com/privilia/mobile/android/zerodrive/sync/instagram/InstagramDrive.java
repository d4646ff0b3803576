/*
 * Describes an Instagram entry: its names and icons come from resources, its root folder is made
 * once on demand, and each sync gets a new InstagramSync. The operations of that sync change
 * nothing and return no data.
 */
package com.privilia.mobile.android.zerodrive.sync.instagram;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

/**
 * An Instagram account. The type has no sign-in steps (no ids).
 */
public class InstagramDrive extends Drive {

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
        return context.getResources().getString(R.string.CloudInstagram);
    }

    @Override
    public String getTypeLabel(Context context) {
        return null;
    }

    /**
     * Ignores the given uri; no thumbnail is kept for this type.
     */
    @Override
    public void loadThumbnail(Context context, String thumbnailUri) {
    }

    @Override
    public DriveFile loadFile(boolean syncSubFolders) {
        // Made once and cached in parent; later calls return it unchanged and ignore
        // syncSubFolders.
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
        // True once remoteId holds a non-empty value.
        return remoteId != null && remoteId.length() > 0;
    }

    @Override
    public AbstractDriveSync getSyncState() {
        // Returns a new instance on each call, so no state is shared between syncs.
        return new InstagramSync();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void refresh() {
        // Clears only the cached hashValue; the other fields stay.
        hashValue = null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_instagram_72;
    }

    @Override
    public String getIconUrl() {
        // Returns a fixed key string naming the type, not an address.
        return "Instagram";
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_instagram_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudInstagram;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutInstagram;
    }

    @Override
    public String getSubtitle() {
        return "https://www.instagram.com/";
    }
}
