/*
 * Shows a title-less AlertDialog listing drives in a DriveListView and reports the user's pick or
 * cancellation to a DriveChoiceListener. The constructor builds the dialog and list, then routes
 * the list's clicks and the dialog's cancel back to this object; callers fill the list with
 * setDrivesExcluding, set a listener and call show. While open, the list uses view type 0, and the
 * drive list view type setting read at construction is written back on a drive click, on dismiss
 * or on cancel.
 */
package com.privilia.mobile.android.zerodrive.tour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.DriveListView;

import java.util.ArrayList;

public class DriveChoiceDialog implements DialogInterface.OnCancelListener,
		DriveListView.DriveClickListener {

	public interface DriveChoiceListener {
		public void onDriveChoiceCancelled(DriveChoiceDialog driveChoiceDialog);

		public void onDriveSelected(DriveChoiceDialog driveChoiceDialog,
				Drive drive);
	}

	private Context context;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private View view;
	private DriveListView driveList;
	private DriveChoiceListener listener = null;
	private int listMode;

	public DriveChoiceDialog(Context context, boolean allowActions) {
		this.context = context;
		this.initViews();
		this.bindListeners();
	}

	private void notifyDriveSelected(Drive drive) {
		if (listener != null) {
			listener.onDriveSelected(this, drive);
		}
	}

	/**
	 * Cancellation is reported through onDriveChoiceCancelled.
	 */
	private void notifyCancelled() {
		if (listener != null) {
			listener.onDriveChoiceCancelled(this);
		}
	}

	private void initViews() {
		this.builder = new AlertDialog.Builder(context);
		this.dialog = builder.create();
		// Requested right after create and before show installs the content, since window features
		// must be requested before that point.
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.view = StorageUtils.inflate(context,
				R.layout.drive_choice_dialog);
		this.driveList = new DriveListView(context,
				view.findViewById(R.id.DriveChoiceDialogDriveListLinearLayout),
				true);

		this.driveList.setFilterEnabled(true);

		// Remember the list mode so it can be restored when the dialog closes
		listMode = Settings2.getDriveListViewTypeForFirstView(context,
				true);
		driveList.setViewType(0);
	}

	private void bindListeners() {
		this.driveList.setClickListener(this);

		this.dialog.setOnCancelListener(this);
	}

	public void show() {
		this.dialog.setView(view);
		this.dialog.show();
	}

	public void setListener(DriveChoiceListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps each drive that is not specifiedDrive, compared by reference, and is pinned or local;
	 * a null specifiedDrive excludes nothing, and pinned and local drives are added alike.
	 */
	public void setDrivesExcluding(ArrayList<Drive> drives,
			Drive specifiedDrive) {
		ArrayList<Drive> filteredDrives = new ArrayList<Drive>();

		for (Drive drive : drives) {
			if (drive != specifiedDrive && drive.isPinned()) {
				filteredDrives.add(drive);
			} else if (drive != specifiedDrive && drive.isLocal()) {
				filteredDrives.add(drive);
			}
		}

		this.driveList.addDrives(filteredDrives);
	}

	/**
	 * Writes the saved setting back before notifying; this method does not dismiss the dialog
	 * itself.
	 */
	@Override
	public void onDriveClick(Drive drive) {

		Settings2.setDriveListViewTypeForFirstView(context,
				true, listMode);

		notifyDriveSelected(drive);
	}

	public void dismiss() {

		Settings2.setDriveListViewTypeForFirstView(context,
				true, listMode);

		this.dialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface arg0) {

		Settings2.setDriveListViewTypeForFirstView(context,
				true, listMode);

		notifyCancelled();
	}
}
