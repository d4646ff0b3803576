/*
 * Describes a remote drive for the same file-sharing service. It supplies fixed labels and icons,
 * reports that it can't be opened or shared, and hands syncing to ForSharedSync. Identity checks
 * compare only the drive type. The root DriveFile is built lazily and cached in parent. Deleted
 * state follows hashValue, and refresh clears it.
 */
package com.privilia.mobile.android.zerodrive.sync.forshared;

import android.content.Context;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class ForSharedDrive extends Drive {
    public ForSharedDrive() {
    }

    @Override
    public boolean isSameAs(Drive other, boolean forFile) {
        // Only the type is compared and forFile is ignored, so any two drives of this type match
        // whatever their owner.
        return other != null && this.type == other.getType();
    }

    @Override
    public boolean isSameItemAs(Drive other, boolean forFile) {
        return other != null && this.type == other.getType();
    }

    @Override
    public String getTypeLabel(Context context) {
        // Callers get null here, not a label, and must handle that.
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.CloudForShared);
    }

    @Override
    public boolean canOpen() {
        return false;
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
    protected int[] getPrimaryIds() {
        return new int[]{0, 3, 1, 7};
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[]{7};
    }

    @Override
    public boolean matchesFile(DriveFile file) {
        return false;
    }

    @Override
    public AbstractDriveSync getSyncState() {
        // A new sync object is made on every call; none is cached.
        return new ForSharedSync();
    }

    @Override
    public void loadThumbnail(Context context, String path) {

    }

    @Override
    public boolean isDeleted() {
        // The drive reports deleted whenever hashValue is non-empty, and refresh resets that to
        // false until hashValue is set again.
        return !TextUtils.isEmpty(this.hashValue);
    }

    @Override
    public void refresh() {
        this.hashValue = null;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public DriveFile loadFile(boolean createFullTree) {
        // After the first call the cached root is returned, so a later createFullTree value has no
        // effect.
        if (this.parent != null) {
            return this.parent;
        }
        return (this.parent = new DriveFile(this, this.albumId, true, createFullTree));
    }

    @Override
    public String getIconUrl() {
        return "4shared";
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_forshared_72;
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_forshared_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudForShared;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutForShared;
    }

    @Override
    public String getSubtitle() {
        return "http://www.4shared.com//";
    }

    @Override
    public boolean canShare() {
        return false;
    }
}
