/*
 * Describes a Dropbox account as a remote drive that allows moving, opening and sharing, and
 * accepts every file and type. It also supplies its icons, labels and web address. The root folder
 * is created once and cached, and the deleted state follows hashValue until refresh clears it.
 * Each getSyncState call hands out a new DropboxStorage.
 */
package com.privilia.mobile.android.zerodrive.sync.dropbox;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

public class DropboxDrive extends Drive {

	@Override
	public void loadThumbnail(Context context, String path) {

	}

	@Override
	public boolean canMove() {

		return true;
	}

	@Override
	public boolean canOpen() {

		return true;
	}

	@Override
	public boolean matchesFile(DriveFile file) {
		return true;
	}

	@Override
	public String getIconUrl() {

		return "Dropbox";
	}

	/**
	 * Loads the custom icon for dropbox
	 */
	@Override
	public int getIconResId() {

		return R.drawable.cloud_dropbox_72;
	}

	@Override
	public int getTitleResId() {

		return R.drawable.cloud_dropbox_256;
	}

	@Override
	public int getSummaryResId() {

		return R.string.CloudDropbox;
	}

	/**
	 * About 
	 */
	@Override
	public int getActionResId() {

		return R.string.AboutDropbox;
	}

	/**
	 * returns the web endpoint
	 */
	@Override
	public String getSubtitle() {

		return "https://www.dropbox.com/";
	}

	/**
	 * Default name when adding a new dropbox driver
	 */
	@Override
	public String getDefaultName(Context context) {

		return context.getResources().getString(R.string.CloudDropbox);
	}

	@Override
	public DriveFile loadFile(boolean isAutoLoad) {
		// The root is built on the first call and reused after that, so the isAutoLoad flag passed
		// to later calls has no effect.
		if (parent != null) {
			return parent;
		}
		parent = new DriveFile(this, "", true, isAutoLoad);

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
	public String getTypeLabel(Context context) {

		return null;
	}

	@Override
	public boolean isDeleted() {

		// Reports deleted whenever hashValue holds a non-empty value, so this state lasts until
		// refresh clears the field.
		return !StorageUtils.isEmpty(hashValue);
	}

	@Override
	public void refresh() {

		hashValue = null;

	}

	@Override
	public AbstractDriveSync getSyncState() {
		// A new DropboxStorage is created on each call, so separate callers never share a sync
		// object through this drive.
		AbstractDriveSync state = new DropboxStorage();
		return state;
	}

	@Override
	public boolean isTypeSupported(int type) {

		return true;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	protected int[] getPrimaryIds() {
		return new int[] { 3, 1, 7, 8 };
	}

	@Override
	protected int[] getSecondaryIds() {
		// Repeats the last two primary ids, 7 and 8.
		return new int[] { 7, 8 };
	}

	@Override
	public boolean canShare() {
		return true;
	}
}
