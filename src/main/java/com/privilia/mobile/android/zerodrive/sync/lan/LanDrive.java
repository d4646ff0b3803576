package com.privilia.mobile.android.zerodrive.sync.lan;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

/**
 * A shared folder on an SMB host: albumId is the host, artistId the share, remoteId the user and
 * parentId the password.
 */
public class LanDrive extends Drive {

    @Override
    public String getTypeLabel(Context context) {
        return Settings2.getAccount(context, "Lan");
    }

    @Override
    public void loadThumbnail(Context context, String ident) {
        Settings2.setAccount(context, "Lan", ident);
    }

    @Override
    public boolean canOpen() {
        return true;
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public boolean matchesFile(DriveFile file) {
        return true;
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.CloudLan);
    }

    /**
     * The root is the share itself; SmbSync tells it apart by the starred flag.
     */
    @Override
    public DriveFile loadFile(boolean loadFolder) {
        if (parent != null) {
            return parent;
        }
        parent = new DriveFile(this, "", true, loadFolder);
        parent.setStarred(true);
        return parent;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public AbstractDriveSync getSyncState() {
        return new SmbSync();
    }

    /**
     * Only SmbSync.signIn, once the share answered, keeps its free space in totalSize; refresh
     * clears it, so isDeleted returns false until the share answers again.
     */
    @Override
    public boolean isDeleted() {
        return totalSize != 0;
    }

    @Override
    public void refresh() {
        totalSize = 0;
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public String getIconUrl() {
        return "Lan";
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_lan_72;
    }

    @Override
    protected int[] getPrimaryIds() {
        return new int[]{5};
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[]{5};
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_lan_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudLan;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutLan;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public boolean canShare() {
        return false;
    }
}
