/*
 * Represents on-device storage whose behaviour is chosen by the inherited type value, 1 to 5. One
 * switch on type per method picks the display name, icon name, drawables and how the root
 * DriveFile is built. loadFile caches that root in parent after the first successful build. Type 1
 * gets a starred "__ROOT__" root, while types 2 to 5 root at the drive's own path. getSyncState
 * returns a new LocalDriveSync on each call.
 */
package com.privilia.mobile.android.zerodrive.sync.local;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class LocalStorageDrive extends Drive {

    /**
     * Returns {@code true} for internal storage, storage card, USB and removable storage drives.
     */
    @Override
    public boolean canOpen () {
        // Type 1 and any value outside 2 to 5 cannot be opened.
        boolean canOpen = false;

        switch (this.type) {
            case 2:
            case 3:
            case 4:
            case 5:
                canOpen = true;
                break;

            default:
                break;
        }
        return canOpen;
    }

    @Override
    public boolean isSameAs (Drive other, boolean checkAdditionalAttribs) {
        return false;
    }

    @Override
    public boolean matchesFile (DriveFile file) {
        // Accepts any file without inspecting it.
        return true;
    }

    @Override
    public String getDefaultName (Context context) {

        // Type 5 and unlisted types leave the name empty.
        String name = "";

        switch(this.type) {

            case 1:
                name = context.getResources().getString(R.string.PublicDirectory);
                break;

            case 2:
                name = context.getResources().getString(R.string.InternalStorage);
                break;

            case 3:
                name = context.getResources().getString(R.string.StorageCard);
                break;

            case 4:
                name = context.getResources().getString(R.string.USB);
                break;

            case 5:
                break;
        }

        return name;
    }

    @Override
    public boolean isSameItemAs (Drive another, boolean checkAdditionalAttribs) {
        // A null or differently typed drive never matches; with equal types the paths decide, and
        // this.path must then be non-null since equals is called on it.
        if((another != null) && (this.type == another.getType()))
            return this.path.equals(another.getPath());

        return false;
    }

    @Override
    public DriveFile loadFile (boolean recursively) {
        // Later calls return the cached root, so recursively only affects the first successful
        // build.
        if (this.parent != null)
            return this.parent;

        // An unlisted type leaves parent null, so null is returned and the next call tries again.
        switch (this.type) {
            case 2:
                this.parent = new DriveFile(this, this.path, true, recursively);
                break;

            case 5:
                this.parent = new DriveFile(this, this.path, true, recursively);
                break;

            case 3:
                this.parent = new DriveFile(this, this.path, true, recursively);
                break;

            case 4:
                this.parent = new DriveFile(this, this.path, true, recursively);
                break;

            case 1:
                // Type 1 has no filesystem path of its own and uses this marker path instead.
                this.parent = new DriveFile(this, "__ROOT__", true, recursively);
                // Marked as the public root, which LocalDriveSync lists as the media folders.
                this.parent.setStarred(true);
                break;
        }

        return this.parent;
    }

    @Override
    public boolean isLocal () {
        return true;
    }

    @Override
    public boolean isRemote () {
        return true;
    }

    @Override
    public AbstractDriveSync getSyncState() {
        return new LocalDriveSync();
    }

    @Override
    public boolean isDeleted () { return true; }

    @Override
    public void refresh () {
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    @Override
    public String getTypeLabel(Context context) {
        return null;
    }

    @Override
    public String getIconUrl() {

        // Types 4 and 5 share the same name; unlisted types give an empty string.
        String url = "";

        switch(this.type) {
            case 1:
                url = "PublicDirectory";
                break;

            case 2:
                url = "InternalStorage";
                break;

            case 3:
                url = "StorageCard";
                break;

            case 4:
                url = "USB";
                break;

            case 5:
                url = "USB";
                break;
        }

        return url;
    }

    @Override
    protected int[] getPrimaryIds () {
        // Both id lists hold the same single value, and each call builds a new array.
        return new int[] { 8 };
    }

    @Override
    protected int[] getSecondaryIds () {
        return new int[] { 8 };
    }

    @Override
    public int getIconResId () {

        // Unlisted types fall back to the generic app drawable; type 5 uses the 48dp phone icon
        // here and in getTitleResId.
        int resId = 0;

        switch(this.type) {
            case 1:
                resId = R.drawable.ic_storage_white_72;
                break;

            case 2:
                resId = R.drawable.ic_storage_white_72;
                break;

            case 3:
                resId = R.drawable.ic_sd_storage_white_72;
                break;

            case 4:
                resId = R.drawable.ic_usb_white_72;
                break;

            case 5:
                resId = R.drawable.ic_phone_android_white_48dp;
                break;

            default:
                resId = R.drawable.zero_drive_72;
        }

        return resId;
    }

    @Override
    public int getTitleResId () {

        // Picks the 192 size of each icon from getIconResId, with the 512 app drawable as
        // fallback.
        int resId = 0;

        switch(this.type) {
            case 1:
                resId = R.drawable.ic_storage_white_192;
                break;

            case 2:
                resId = R.drawable.ic_storage_white_192;
                break;

            case 3:
                resId = R.drawable.ic_sd_storage_white_192;
                break;

            case 4:
                resId = R.drawable.ic_usb_white_192;
                break;

            case 5:
                resId = R.drawable.ic_phone_android_white_48dp;
                break;

            default:
                resId = R.drawable.zero_drive_512;
        }

        return resId;
    }

    @Override
    public int getSummaryResId () {
        // Every type shares the same summary string.
        return R.string.CloudLocalStorage;
    }

    @Override
    public int getActionResId () {
        return 0;
    }

    @Override
    public String getSubtitle () {
        return "";
    }

    @Override
    public void loadThumbnail (Context context, String filePath) {

    }

    @Override
    public boolean canShare() {
        return false;
    }
}
