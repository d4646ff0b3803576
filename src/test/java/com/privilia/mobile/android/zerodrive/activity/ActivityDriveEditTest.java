package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityDriveEditTest {

	private ActivityDriveEdit open() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// an installed app is signed; the editor hashes the signature
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
			new Signature[] { new Signature("0102030405") };
		IntentLauncher.startDriveEdit(main, null);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityDriveEdit.class, started).setup().get();
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void signsInToALanShareAndTheDriveIsListedAfterARestart() throws Exception {
		System.setProperty("jcifs.resolveOrder", "DNS");
		AppConfig.isLimited = true;
		ActivityDriveEdit activity = open();
		// LAN comes first in AppConfig.driveTypesWithAuth
		shadowOf((ListView) activity.findViewById(R.id.DriveEditChoiceListView)).performItemClick(0);
		type(activity, R.id.DriveEditAuthLanHostEditText, "127.0.0.1");
		type(activity, R.id.DriveEditAuthLanShareEditText, "zdshare");
		type(activity, R.id.DriveEditAuthAccountEditText, "zduser");
		type(activity, R.id.DriveEditAuthPasswordEditText, "zdpass");
		activity.findViewById(R.id.DriveEditAuthAuthButton).performClick();
		for (int i = 0; i < 300 && !activity.findViewById(R.id.DriveEditAuthSaveButton).isEnabled(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.findViewById(R.id.DriveEditAuthSaveButton).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Drive drive = shadowOf(activity).getResultIntent().getExtras().getParcelable("Drive");
		assertEquals(101, drive.getType());
		assertEquals("zduser@127.0.0.1/zdshare", drive.getName());

		// the main screen's service keeps it in the library database
		LibraryDatabase database = new LibraryDatabase(activity, "ZeroDrive.sql");
		database.saveDrive(drive);
		database.close();
		ArrayList<Drive> saved = new LibraryDatabase(activity, "ZeroDrive.sql").getDrives();
		assertEquals(1, saved.size());
		assertEquals("zduser@127.0.0.1/zdshare", saved.get(0).getName());
		assertEquals("zdpass", saved.get(0).getParentId());
	}
}
