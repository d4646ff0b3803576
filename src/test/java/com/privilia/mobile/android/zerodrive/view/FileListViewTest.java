package com.privilia.mobile.android.zerodrive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.FileListListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.sync.local.LocalStorageDrive;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileListViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileListView list;
	private LocalStorageDrive drive;
	private final ArrayList<DriveFile> requested = new ArrayList<DriveFile>();
	private final ArrayList<String> queued = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
		View view = LayoutInflater.from(activity).inflate(R.layout.file_list_view, null);
		list = new FileListView(activity, view, false, false);
		list.setFileProgressListener(new FileProgressListener() {
			@Override
			public void onFileProgress(DriveFile d, int progress) {
				requested.add(d);
			}
		});
		list.setListListener(new FileListListener() {
			@Override
			public void onFilesLoaded(boolean b, ArrayList<DriveFile> files) {
				queued.add("copy");
			}

			@Override
			public void onFilesDeleted(boolean b, ArrayList<DriveFile> files) {
				queued.add("delete");
			}

			@Override
			public void onFilesMoved(boolean b, ArrayList<DriveFile> files) {
				queued.add("move");
			}
		});
		drive = new LocalStorageDrive();
		drive.setType(2);
		drive.setPath(tmp.getRoot().getAbsolutePath());
	}

	private ArrayList<DriveFile> children() throws Exception {
		File sub = tmp.newFolder("Photos");
		File file = tmp.newFile("notes.txt");
		ArrayList<DriveFile> files = new ArrayList<DriveFile>();
		files.add(new DriveFile(drive, sub.getAbsolutePath(), "Photos", true, false));
		files.add(new DriveFile(drive, file.getAbsolutePath(), "notes.txt", false, false));
		return files;
	}

	@Test
	public void opensFoldersAndGoesBackUp() throws Exception {
		list.setDrive(drive);
		DriveFile root = list.getCurrentFile();
		assertSame(root, requested.get(0));
		ArrayList<DriveFile> files = children();
		list.setCurrentFiles(root, files);
		assertEquals(2, list.getAllFiles().size());

		list.openFile(files.get(0));
		assertSame(files.get(0), list.getCurrentFile());
		assertSame(files.get(0), requested.get(requested.size() - 1));
		assertFalse(list.isRoot());

		assertTrue(list.isClosable());
		assertSame(root, list.getCurrentFile());
		assertFalse(list.isClosable());
	}

	@Test
	public void moveAndDeleteQueueTheirOwnOperation() throws Exception {
		list.setDrive(drive);
		ArrayList<DriveFile> files = children();
		list.setCurrentFiles(list.getCurrentFile(), files);
		list.onItemLongClick(null, null, 2, 0);
		list.onItemSelected(512);
		list.onItemLongClick(null, null, 2, 0);
		list.onItemSelected(256);
		list.onItemLongClick(null, null, 2, 0);
		list.onDeleteDone();
		assertEquals("[move, copy, delete]", queued.toString());
	}
}
