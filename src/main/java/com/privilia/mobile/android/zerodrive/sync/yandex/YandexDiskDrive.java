/*
 * Describes a Yandex Disk account as a remote Drive. It supplies the resources used to display the
 * account, the id arrays given to the base class and the cached root folder, and it creates a new
 * YandexDiskSync for network work. Account presence is tracked through remoteId, which
 * YandexDiskSync.loadAccount fills and refresh clears.
 */
package com.privilia.mobile.android.zerodrive.sync.yandex;

import android.content.Context;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class YandexDiskDrive extends Drive {

	public YandexDiskDrive() {
		super.setLastAccessed(0x80000000L);
	}

	@Override
	public int getIconResId() {
		return R.drawable.cloud_yandex_disk_72;
	}

	@Override
	public int getTitleResId() {
		return R.drawable.cloud_yandex_disk_256;
	}

	@Override
	public int getSummaryResId() {
		return R.string.CloudYandexDisk;
	}

	@Override
	public int getActionResId() {
		return R.string.AboutYandexDisk;
	}

	@Override
	public String getDefaultName(Context context) {
		return context.getResources().getString(R.string.CloudYandexDisk);
	}

	@Override
	public String getSubtitle() {
		return "https://www.yandex.com/";
	}

	@Override
	protected int[] getPrimaryIds() {
		// 7 and 8 are the same values that YandexDiskSync uses for API_PROFILE_USER and
		// API_DISK_QUOTA.
		return new int [] {3, 7, 8};
	}

	@Override
	protected int[] getSecondaryIds() {
		return new int[] {7, 8};
	}

	@Override
	public DriveFile loadFile(boolean populate) {
		// The root folder is created on the first call and cached in parent. Later calls ignore
		// populate and return that same object.
		if (super.parent != null) {
			return super.parent;
		} else {
			super.parent = new DriveFile(this, "/", true, populate);
			return super.parent;
		}
	}

	@Override
	public String getTypeLabel(Context context) {
		return null;
	}

	@Override
	public String getIconUrl() {
		return "YandexDisk";
	}

	@Override
	public AbstractDriveSync getSyncState() {
		// Returns a new sync object on every call, so callers share no sync state through this
		// drive; uploadFile relies on this to read a source file from its own drive.
		return new YandexDiskSync();
	}

	@Override
	public boolean isTypeSupported(int type) {
		return true;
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
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isDeleted() {
		// loadAccount sets remoteId from the login, and refresh clears it.
		return !TextUtils.isEmpty(remoteId);
	}

	@Override
	public boolean canOpen() {
		return true;
	}

	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public void refresh() {
		// After this, isDeleted returns false until loadAccount sets remoteId again.
		remoteId = null;
	}

	@Override
	public void loadThumbnail(Context context, String cloudDataFolder) {
	}

	@Override
	public boolean matchesFile(DriveFile file) {
		// A null file matches, and so does any starred file. YandexDiskSync treats a starred
		// parent as the root when it builds upload and folder paths.
		return file == null || file.isStarred();
	}

	@Override
	public boolean canShare() {
		return true;
	}
}
