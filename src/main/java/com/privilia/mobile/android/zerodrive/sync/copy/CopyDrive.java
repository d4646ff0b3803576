/*
 * Describes the Copy backend to the app: its name, icons and labels, that it is remote, and its
 * root folder node. getSyncState hands out a new CopyApiClient on every call, so request state is
 * not shared between callers. The access token that CopyApiClient stores in hashValue ties the two
 * classes together: refresh clears it, and isDeleted reports whether one is set.
 */
package com.privilia.mobile.android.zerodrive.sync.copy;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class CopyDrive extends Drive {

	@Override
	public String getDefaultName(Context context) {
		return context.getResources().getString(R.string.CloudCopy);
	}
	
	@Override
	public int getIconResId() {
		return R.drawable.cloud_copy_72;
	}

	@Override
	public int getTitleResId() {
		return R.drawable.cloud_copy_256;
	}

	@Override
	public int getSummaryResId() {
		return R.string.CloudCopy;
	}

	@Override
	public int getActionResId() {
		return R.string.AboutCopy;
	}

	@Override
	protected int[] getPrimaryIds() {
		return new int[] { 0, 3, 1, 7 };
	}

	@Override
	protected int[] getSecondaryIds() {
		return new int[] { 7 };
	}

	@Override
	public String getTypeLabel(Context context) {
		return null;
	}
	
	/**
	 * The root "/" node is cached in parent, so hasThumbnail only matters on the first call and
	 * later calls return the cached node. It is starred, which CopyApiClient reads as the root.
	 */
	@Override
	public DriveFile loadFile(boolean hasThumbnail) {
		if (parent != null) {
			return parent;
		}
		DriveFile file = new DriveFile(this, "/", true, hasThumbnail);
		file.setStarred(true);
		parent = file;
		return file;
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
		return new CopyApiClient();
	}

	@Override
	public void loadThumbnail(Context context, String filename) {
		return;
	}

	/**
	 * True while hashValue holds a value, which for this drive is the access token stored by
	 * CopyApiClient.fetchAccessToken.
	 */
	@Override
	public boolean isDeleted() {
		return !StorageUtils.isEmpty(hashValue);
	}

	/**
	 * Clearing hashValue drops the stored access token, so CopyApiClient has none to copy into
	 * CopyAuthData until fetchAccessToken succeeds again.
	 */
	@Override
	public void refresh() {
		hashValue = null;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public String getIconUrl() {
		return "Copy";
	}

	@Override
	public boolean matchesFile(DriveFile file) {
		return false;
	}
	
	@Override
	public String getSubtitle() {
		return "https://copy.box.com/";
	}

	@Override
	public boolean canOpen() {
		return false;
	}

	/**
	 * Sharing is carried out by CopyApiClient.shareFile, which creates a public link.
	 */
	@Override
	public boolean canShare() {
		return true;
	}
}
