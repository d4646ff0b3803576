/*
 * Describes the remote drive type to the rest of the app: fixed answers to capability checks,
 * string and drawable resources for its labels and icons, and a new MegaSyncProvider for each
 * getSyncState call. Two drives match whenever their type fields are equal, so names and other
 * fields are ignored. Its root DriveFile is built on the first loadFile and then reused.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

public class MegaDrive extends Drive {

    @Override
    public String getTypeLabel(Context context) {
        // Reads the stored account value under the "Mega" key, which loadThumbnail writes.
        return Settings2.getAccount(context, "Mega");
    }

    @Override
    public void loadThumbnail(Context context, String ident) {
        Settings2.setAccount(context, "Mega", ident);
    }

    @Override
    public boolean canOpen() {
        return true;
    }

    @Override
    public boolean isSameAs(Drive other, boolean deep) {
        if (other == null) {
            return false;
        }
        return (type == other.getType());
    }

    @Override
    public boolean matchesFile(DriveFile file) {
        return true;
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.CloudMega);
    }

    @Override
    public boolean isSameItemAs(Drive other, boolean useName) {
        if (other == null) {
            return false;
        }
        return (type == other.getType());
    }

    @Override
    public DriveFile loadFile(boolean loadFolder) {
        if (parent != null) {
            return parent;
        }
        // Later calls return this cached root whatever loadFolder they pass.
        parent = new DriveFile(this, "", true, loadFolder);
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
        // No instance is kept, so each caller gets its own sync state.
        return new MegaSyncProvider();
    }

    @Override
    public boolean isDeleted() {
        // Depends only on hashValue, which refresh sets to null.
        return !StorageUtils.isEmpty(hashValue);
    }

    @Override
    public void refresh() {
        hashValue = null;
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public String getIconUrl() {
        return "Mega";
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_mega_72;
    }

    @Override
    protected int[] getPrimaryIds() {
        // A fresh array is returned on each call, so a caller that changes it affects no other
        // call.
        return new int[]{5, 7};
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[]{7};
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_mega_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudMega;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutMega;
    }

    @Override
    public String getSubtitle() {
        return "https://mega.nz/";
    }

    @Override
    public boolean canShare() {
        return true;
    }
}
