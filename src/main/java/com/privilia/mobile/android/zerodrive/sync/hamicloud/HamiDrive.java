/*
 * Describes a remote cloud drive to the app: its labels, icons and resource ids, which files it
 * matches or treats as localized documents, which type codes it supports, and its sync provider.
 * loadFile lazily creates and caches a root directory in the inherited parent field, while
 * isDeleted and refresh share the inherited hashValue field.
 */
package com.privilia.mobile.android.zerodrive.sync.hamicloud;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import java.util.Locale;

public class HamiDrive extends Drive {

  @Override
  public String getTypeLabel(Context context) {
    return null;
  }

  @Override
  public void loadThumbnail(Context context, String id) {
  }

  @Override
  public boolean canOpen() {
    return true;
  }

  @Override
  public boolean matchesFile(DriveFile hint) {
    // A null hint always matches; otherwise only pinned files match.
    return (hint == null) || (hint.isPinned());
  }

  @Override
  public boolean isLocalized(DriveFile hint, Locale targetLocale) {
    // The locale is checked first, so any locale other than TAIWAN returns false before hint is
    // used; a directory returns false even in TAIWAN.
    if (!(targetLocale.equals(Locale.TAIWAN)) || hint.isDirectory()) {
      return false;
    }
    boolean result = false;
    // State 2 is always true and states 0, 3 and 4 always false; any other state falls back to a
    // case-insensitive extension check, e.g. state 1 with extension "PDF" matches "pdf" and yields
    // true, while "jpg" yields false.
    switch (hint.getState()) {
      case 2:
        result = true;
        break;
      case 0:
      case 3:
      case 4:
        break;
      default: {
        String extension = StorageUtils.getExtension(hint.getTitle());
        if ("doc".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("docx".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("ppt".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("pptx".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("xls".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("xlsx".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("txt".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("ini".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("csv".equalsIgnoreCase(extension)) {
          result = true;
        } else if ("pdf".equalsIgnoreCase(extension)) {
          result = true;
        }
      }
    }
    return result;
  }

  @Override
  public String getDefaultName(Context context) {
    return context.getResources().getString(R.string.CloudHami);
  }

  @Override
  public boolean isTypeSupported(int type) {
    // Only type codes 3 and 4 are supported; every other value returns false.
    switch (type) {
      case 3:
      case 4:
        return true;
    }
    return false;
  }

  @Override
  public DriveFile loadFile(boolean reload) {
    // The root is built once; later calls return the cached instance and ignore reload, which
    // reaches the DriveFile constructor only on first creation.
    if (parent != null) return parent;
    parent = new DriveFile(this, "/", true, reload);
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
    // A new provider is created on each call, so no sync state is kept between calls here.
    return new HamiCloudSyncProvider();
  }

  @Override
  public boolean isDeleted() {
    // True while hashValue is non-empty; refresh clears it, so this returns false afterwards until
    // hashValue is set again.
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
    return "Hami";
  }

  @Override
  public int getIconResId() {
    return R.drawable.cloud_hami_72;
  }

  @Override
  public int getTitleResId() {
    return R.drawable.cloud_hami_256;
  }

  @Override
  public int getSummaryResId() {
    return R.string.CloudHami;
  }

  @Override
  public int getActionResId() {
    return R.string.AboutHami;
  }

  @Override
  public String getSubtitle() {
    return "https://hamicloud.net/";
  }

  @Override
  protected int[] getPrimaryIds() {
    // A fresh array is built on each call, so a caller changing it does not affect later results.
    return new int[] {3, 1, 7, 8};
  }

  @Override
  protected int[] getSecondaryIds() {
    return new int[] {7, 8};
  }

  @Override
  public boolean canShare() {
      return true;
  }
}
