/*
 * Represents one account on a remote cloud-storage service as a Drive. Most members return fixed
 * ids, resource ids or capability flags. The account string is kept in Settings2 under the
 * "AsusWebStorage" key, written by loadThumbnail and read back by getTypeLabel. Sync work goes to
 * a new AsusSyncProvider on each call. State lives in the inherited fields remoteId, name, parent
 * and hashValue: loadFile builds parent lazily, isDeleted reads hashValue and refresh clears it,
 * so after a refresh isDeleted stays false until hashValue is set again.
 */
package com.privilia.mobile.android.zerodrive.sync.asuswebstorage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.Locale;

@SuppressLint("ParcelCreator")
public class AsusDrive extends Drive {
    /**
     * Returns a new array on every call, so a caller can change it without affecting later
     * callers; getSecondaryIds returns the same pair.
     */
    @Override
    protected int[] getPrimaryIds() {
        return new int[] {
            5,
            7
        };
    }

    @Override
    protected int[] getSecondaryIds() {
        return new int[] {
            5,
            7
        };
    }

    /**
     * Returns the account string that loadThumbnail saved under the same settings key, not a
     * resource label.
     */
    @Override
    public String getTypeLabel(Context context) {
        return Settings2.getAccount(context, "AsusWebStorage");
    }

    /**
     * Only stores account under the key getTypeLabel reads; no image work happens here.
     */
    @Override
    public void loadThumbnail(Context context, String account) {
        Settings2.setAccount(context, "AsusWebStorage", account);
    }

    @Override
    public boolean canOpen() {
        return true;
    }

    /**
     * True only for a non-null drive of the same type, with checkAccount false and equal remote
     * ids; with checkAccount true the result is false for every drive. remoteId must be non-null
     * once the earlier checks pass.
     */
    @Override
    public boolean isSameAs(Drive drive, boolean checkAccount) {
        return drive != null && type == drive.getType() && //
            !checkAccount && remoteId.equals(drive.getRemoteId());
    }

    @Override
    public boolean matchesFile(DriveFile file) {
        return true;
    }

    /**
     * Only a device locale equal to Locale.TAIWAN combined with an unpinned file can give true.
     * State 2 always gives true and states 0, 3 and 4 always give false. Every other state is
     * decided by the title's extension, compared without case, so an extension of "PDF" matches
     * "pdf" and gives true while "zip" gives false.
     */
    @Override
    public boolean isLocalized(DriveFile file, Locale deviceLocale) {
        final boolean localized;
        // Locale.equals compares language, country and variant, so a zh_TW locale that carries a
        // variant does not match.
        if (deviceLocale.equals(Locale.TAIWAN) && !file.isPinned()) {
            switch (file.getState()) {
                case 0:
                case 3:
                case 4:
                    localized = false;
                    break;
                case 2:
                    localized = true;
                    break;
                default:
                    // other states depend on the file's extension (office documents, text and pdf)
                    String extension = StorageUtils.getExtension(file.getTitle());
                    if ("doc".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("docx".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("ppt".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("pptx".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("xls".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("xlsx".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("txt".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("ini".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("csv".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else if ("pdf".equalsIgnoreCase(extension)) {
                        localized = true;
                    } else {
                        localized = false;
                    }
                    break;
            }
        } else {
            localized = false;
        }
        return localized;
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.CloudAsusWebStorage);
    }

    @Override
    public boolean isTypeSupported(int type) {
        return true;
    }

    @Override
    public String getDisplayName(Context context) {
        if (StorageUtils.isEmpty(name)) {
            return super.getDisplayName(context);
        }
        int index = name.indexOf("@");
        return (index > 0) ? name.substring(0, index) : name;
    }

    /**
     * Creates the root file once and then reuses it, so secondary only counts on the first call;
     * later calls return the cached parent whatever flag they pass.
     */
    @Override
    public DriveFile loadFile(boolean secondary) {
        if (parent == null) {
            parent = new DriveFile(this, "", true, secondary);
        }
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

    /**
     * A fresh provider object is made on each call, so callers share no sync state through this
     * method.
     */
    @Override
    public AbstractDriveSync getSyncState() {
        return new AsusSyncProvider();
    }

    /**
     * Any non-empty hashValue counts as deleted; refresh resets it to null.
     */
    @Override
    public boolean isDeleted() {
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
    public boolean canMove() {
        return true;
    }

    @Override
    public int getIconResId() {
        return R.drawable.cloud_asuswebstorage_72;
    }

    @Override
    public int getTitleResId() {
        return R.drawable.cloud_asuswebstorage_256;
    }

    @Override
    public int getSummaryResId() {
        return R.string.CloudAsusWebStorage;
    }

    @Override
    public int getActionResId() {
        return R.string.AboutAsusWebStorage;
    }

    @Override
    public String getIconUrl() {
        return "Asus WebStorage";
    }

    @Override
    public String getSubtitle() {
        return "https://www.asuswebstorage.com/";
    }

    @Override
    public boolean canShare() {
        return true;
    }
}
