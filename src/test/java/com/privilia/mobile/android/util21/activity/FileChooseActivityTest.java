/*
 * Drives FileChooseActivity through its views. Started with a folder in the "Path" extra, it lists
 * that folder; a tap on a folder row moves into it and shows its path; OK then finishes with
 * RESULT_OK and that path in the result intent. Started with no extras, its path view shows the
 * root separator.
 */
package com.privilia.mobile.android.util21.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.AppConstants;
import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileChooseActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browsesIntoAFolderAndReturnsItsPath() throws Exception {
		File root = tmp.newFolder("music");
		new File(root, "rock").mkdir();
		new File(root, "jazz").mkdir();
		// A hidden folder and a plain file are created next to the two folders, so the expected
		// count of four shows that both are left out of the list.
		new File(root, ".cache").mkdir();
		new File(root, "notes.txt").createNewFile();

		Intent intent = new Intent().putExtra("Path", root.getAbsolutePath());
		FileChooseActivity activity = Robolectric.buildActivity(FileChooseActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(ViewIds.FileChooseListView);
		// root "/", the parent "..", then the two visible folders
		assertEquals(4, list.getAdapter().getCount());

		// The row is looked up by name, so the test does not depend on the order in which the two
		// folders are listed; rock stays -1 if no row matches.
		int rock = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals("rock")) rock = i;
		list.performItemClick(null, rock, 0);
		assertEquals(new File(root, "rock").getAbsolutePath(),
				((TextView) activity.findViewById(ViewIds.FileChoosePathTextView)).getText().toString());

		// The activity has no caller here, so its result is read from its Robolectric shadow.
		activity.findViewById(ViewIds.FileChooseOKButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(new File(root, "rock").getAbsolutePath(),
				shadowOf(activity).getResultIntent().getStringExtra("Path"));
	}

	@Test
	public void startedWithNoExtrasShowsTheRoot() {
		FileChooseActivity activity = Robolectric.buildActivity(FileChooseActivity.class, new Intent()).setup().get();
		assertEquals(AppConstants.separator,
				((TextView) activity.findViewById(ViewIds.FileChoosePathTextView)).getText().toString());
	}
}
