/*
 * Runs single SyncTask2 steps synchronously on the calling thread. TaskFactory picks the task for
 * a drive and step number, the helper sets its inputs, and runTask returns the result code, which
 * the tests treat as success when it is 0. list fails the test unless listing returns 0, and find
 * looks files up by title.
 */
package com.privilia.mobile.android.zerodrive.sync;

import static org.junit.Assert.assertEquals;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.ArrayList;

/** Runs a drive's steps through the app's own SyncTask2, as the drive tests need them. */
public final class SyncTasks {

	private SyncTasks() {
	}

	public static int run(Drive drive, int op, DriveFile file, String newName) {
		SyncTask2 task = TaskFactory.syncTaskFor(drive, op);
		task.setFile(file);
		task.setNewName(newName);
		return task.runTask();
	}

	public static ArrayList<DriveFile> list(Drive drive, DriveFile folder) {
		SyncTask2 task = TaskFactory.syncTaskFor(drive, 10);
		task.setFile(folder);
		assertEquals(0, (int) task.runTask());
		return task.getFiles();
	}

	/**
	 * Source and target go in a bare OperationData, the only input a transfer step gets here.
	 */
	public static int transfer(Drive drive, int op, DriveFile from, DriveFile to) {
		OperationData data = new OperationData();
		data.setSourceFile(from);
		data.setTargetFile(to);
		SyncTask2 task = TaskFactory.syncTaskFor(drive, op);
		task.setOperation(data);
		return task.runTask();
	}

	/**
	 * Linear scan; with duplicate titles the first match wins, and null means none matched.
	 */
	public static DriveFile find(ArrayList<DriveFile> files, String title) {
		for (DriveFile f : files) {
			if (title.equals(f.getTitle())) {
				return f;
			}
		}
		return null;
	}
}
