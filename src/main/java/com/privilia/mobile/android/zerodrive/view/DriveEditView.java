/*
 * Holds the choice panel and the auth panel and switches between them with mode: 0 shows the
 * choice list and 1 shows the auth form. Picking a type, or calling editDrive, loads that drive
 * into the auth form and sets mode 1. The LibraryDatabase is opened to give the choice list its
 * existing drives, and is closed in destroy. Auth and save results from the form are passed on
 * through the same listener methods, and back requests return to the choice list unless a drive is
 * being edited.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.listeners.DriveChangeListener;
import com.privilia.mobile.android.zerodrive.listeners.Refreshable;

public class DriveEditView extends AnimatedPanel
		implements Refreshable, DriveEditChoiceView.DriveChoiceListener, DriveChangeListener {
	private int mode;
	private boolean editing;
	private LibraryDatabase driveDatabase;
	private DriveEditAuthView authView;
	private DriveEditChoiceView choiceView;
	private DriveChangeListener driveListener;
	private Refreshable backListener;
	private Activity activity;

	public DriveEditView(Activity activity, View view) {
		super(activity, view);
		this.activity = activity;
		this.mode = 0;
		// The database must exist before initViews reads the drives. Listeners are bound once the
		// panels exist, and showMode runs last.
		initDatabase();
		initViews();
		bindListeners();
		showMode();
	}

	private void notifyBack() {
		if (backListener != null) {
			backListener.onBackRequested();
		}
	}

	@Override
	public void destroy() {
		if (driveDatabase != null) {
			driveDatabase.close();
		}
		driveDatabase = null;
		choiceView.destroy();
		authView.destroy();
	}

	private void initDatabase() {
		driveDatabase = new LibraryDatabase(context, "ZeroDrive.sql");
	}

	private void notifyDriveAdded(Drive drive) {
		if (driveListener != null) {
			driveListener.onDriveAdded(drive);
		}
	}

	private void initViews() {
		choiceView = new DriveEditChoiceView(activity,
				view.findViewById(R.id.DriveEditChoiceLinearLayout),
				driveDatabase.getDrives());
		authView = new DriveEditAuthView(activity,
				view.findViewById(R.id.DriveEditAuthLinearLayout));
	}

	private void notifyDriveEdited(Drive drive) {
		if (driveListener != null) {
			driveListener.onDriveRemoved(drive);
		}
	}

	public void showMode() {
		switch (mode) {
			case 0:
				choiceView.showPanel();
				authView.hidePanel();
				break;
			case 1:
				choiceView.hidePanel();
				authView.showPanel();
				break;
		}
	}

	private void bindListeners() {
		choiceView.setListener(this);
		authView.setDriveListener(this);
		authView.setBackListener(this);
	}

	@Override
	public void onBackRequested() {
		// When a drive is being edited, back goes outward. Otherwise it returns to the choice
		// list.
		if (editing) {
			notifyBack();
		} else {
			mode = 0;
			showMode();
		}
	}

	public void setBackListener(Refreshable listener) {
		this.backListener = listener;
	}

	public void setDriveListener(DriveChangeListener listener) {
		this.driveListener = listener;
	}

	@Override
	public boolean isClosable() {
		boolean result = false;
		// Only mode 1 without editing is handled: it steps back to the choice list and returns
		// true. Every other case returns false.
		if (!editing) {
			switch (mode) {
				case 1:
					mode = 0;
					showMode();
					result = true;
					break;
			}
		}

		return result;
	}

	@Override
	public void onDriveAdded(Drive drive) {
		notifyDriveAdded(drive);
	}

	@Override
	public void onDriveChosen(Drive drive) {
		authView.setDrive(drive);
		mode = 1;
		showMode();
	}

	@Override
	public void onDriveRemoved(Drive drive) {
		notifyDriveEdited(drive);
	}

	public void refreshChoice() {
		authView.resetAndRefresh();
	}

	public void editDrive(Drive drive) {
		// editing stays true after this, because no code in this class resets it.
		editing = true;
		drive.refresh();
		// The drive is refreshed, then its hash and owner ids are cleared. Type 15 also clears its
		// album id before the form loads the drive.
		drive.setHashValue("");
		drive.setOwnerId("");
		switch (drive.getType()) {
			case 15:
				drive.setAlbumId("");
				break;
		}
		authView.setDrive(drive);
		mode = 1;
		showMode();
	}

	public void onAuthResult(boolean restore, String message, Intent intent) {
		authView.onAuthResult(restore, message, intent);
	}

}
