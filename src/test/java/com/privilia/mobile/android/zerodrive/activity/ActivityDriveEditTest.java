package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.service.OperationService;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.IntentLauncher;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityDriveEditTest {

	// an installed app is signed; the editor and the service hash the signature
	private void sign(Context context) {
		// The package info is changed in place, so later lookups of the same package see the
		// signature.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
			new Signature[] { new Signature("0102030405") };
	}

	private ActivityDriveEdit open() {
		// A bare activity is the caller. IntentLauncher builds the editor's intent, which is read
		// back from the shadow and used to start the editor, so the test gets the same extras the
		// app would pass.
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		sign(main);
		IntentLauncher.startDriveEdit(main, null);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityDriveEdit.class, started).setup().get();
	}

	private void waitALittle() throws InterruptedException {
		// The sleep gives background threads time to finish and post their results; idling the
		// main looper then runs what they posted. Each call takes about 100 ms.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Sign in and waits until the share's answer turns Save on. */
	private void signIn(Activity activity) throws InterruptedException {
		activity.findViewById(R.id.DriveEditAuthAuthButton).performClick();
		// Up to 300 rounds, about 30 seconds, are tried. The loop ends early once Save is enabled
		// and otherwise ends without error, so any check is left to the caller.
		for (int i = 0; i < 300 && !activity.findViewById(R.id.DriveEditAuthSaveButton).isEnabled(); i++) {
			waitALittle();
		}
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The LAN form filled for the test's Samba share, with the password given. */
	private void typeLanForm(Activity activity, String password) {
		// These values must match the SMB share the LAN tests expect at the local address. Only
		// the password varies, so a test can try a wrong one and then the right one.
		type(activity, R.id.DriveEditAuthLanHostEditText, "127.0.0.1");
		type(activity, R.id.DriveEditAuthLanShareEditText, "zdshare");
		type(activity, R.id.DriveEditAuthAccountEditText, "zduser");
		type(activity, R.id.DriveEditAuthPasswordEditText, password);
	}

	private ServiceController<OperationService> startService(Application app) {
		// The binder of a service created here is registered for OperationService, so the
		// activities' bindService calls reach it. The caller must destroy the returned controller
		// at the end of the test.
		ServiceController<OperationService> service = Robolectric.buildService(OperationService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationService.class),
				service.get().onBind(new Intent(app, OperationService.class)));
		return service;
	}

	@Test
	public void addButtonSignsInToALanShareAndAfterARestartTheDriveOpensAndLists() throws Exception {
		// jcifs resolves names by DNS only, and the host typed below is an IP address.
		System.setProperty("jcifs.resolveOrder", "DNS");
		// The static flag marks the network as connected, so the app allows sign-in and browsing
		// under Robolectric.
		AppConfig.networkConnected = true;
		Application app = RuntimeEnvironment.getApplication();
		sign(app);
		ServiceController<OperationService> service = startService(app);
		ActivityController<ActivityMain> mainScreen = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain main = mainScreen.get();
		// The add button sits in the first file list panel of the main screen.
		main.findViewById(R.id.DriveFileListFirstLinearLayout).findViewById(R.id.FileListTitleOperationAddCloudImageView).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The main screen starts the editor with request code 11. The same request's intent is
		// used later to deliver the editor's result back.
		assertEquals(11, request.requestCode);
		ActivityDriveEdit activity = Robolectric.buildActivity(ActivityDriveEdit.class, request.intent).setup().get();

		// LAN comes first in AppConfig.driveTypesWithAuth
		shadowOf((ListView) activity.findViewById(R.id.DriveEditChoiceListView)).performItemClick(0);
		// The share field is left empty here because the search below fills it in.
		type(activity, R.id.DriveEditAuthLanHostEditText, "127.0.0.1");
		type(activity, R.id.DriveEditAuthAccountEditText, "zduser");
		type(activity, R.id.DriveEditAuthPasswordEditText, "zdpass");
		// the share comes from the host's list
		activity.findViewById(R.id.DriveEditAuthLanShareSearchButton).performClick();
		// The share list arrives in a choice dialog once the host answers, so the loop polls for
		// the dialog's list. If it is still null after 300 rounds, the next line fails with a null
		// pointer.
		ListView shares = null;
		for (int i = 0; i < 300 && shares == null; i++) {
			waitALittle();
			shares = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ChoiceDialogListView);
		}
		// The host offers exactly one share, and tapping it copies its name into the share field.
		assertEquals(1, shares.getAdapter().getCount());
		shadowOf(shares).performItemClick(0);
		assertEquals("zdshare", ((EditText) activity.findViewById(R.id.DriveEditAuthLanShareEditText)).getText().toString());

		// Save is enabled only after the sign-in answer arrives. Tapping it then finishes the
		// editor with RESULT_OK.
		signIn(activity);
		activity.findViewById(R.id.DriveEditAuthSaveButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// the main screen saves the returned drive; after a restart it is read back
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		// Idling runs the main screen's result handling, which stores the drive before the screen
		// and the service are torn down.
		ShadowLooper.idleMainLooper();
		// After the screen and the service are torn down, the reads below go through a new
		// LibraryDatabase on the same file rather than through objects still in memory.
		mainScreen.pause().stop().destroy();
		service.destroy();
		// The database is opened under the same file name, so it reads what the main screen saved.
		LibraryDatabase database = new LibraryDatabase(app, "ZeroDrive.sql");
		List<Drive> saved = database.getDrives();
		assertEquals(1, saved.size());
		// The LAN drive's name joins account, host and share as account@host/share, and its
		// password is kept in the parent id field.
		assertEquals("zduser@127.0.0.1/zdshare", saved.get(0).getName());
		assertEquals("zdpass", saved.get(0).getParentId());
		// a password drive is stored beside it
		Drive mega = TaskFactory.createDrive(17);
		// The type 17 drive keeps its account in the remote id and its password in the parent id.
		mega.setRemoteId("ann@example.com");
		mega.setParentId("secret");
		database.saveDrive(mega);
		// The folder is made on the share directly with jcifs, so the reopened LAN drive has a
		// known entry to list.
		SmbFile folder = new SmbFile("smb://127.0.0.1/zdshare/restart-folder/", new NtlmPasswordAuthentication("127.0.0.1", "zduser", "zdpass"));
		// mkdir is skipped when the folder is already on the share.
		if (!folder.exists()) {
			folder.mkdir();
		}

		// the restarted main screen lists both after local storage and opens the LAN drive;
		// deleting it there removes it
		service = startService(app);
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View browser = main.findViewById(R.id.DriveFileListFirstLinearLayout);
		ListView drives = (ListView) browser.findViewById(R.id.DriveListListView);
		int count = drives.getAdapter().getCount();
		int lan = -1;
		// types adds up only types 17 and 101, so the expected 118 shows that both stored drives
		// are listed. Any other rows, such as local storage, add 0.
		int types = 0;
		for (int i = 0; i < count; i++) {
			Drive drive = (Drive) drives.getAdapter().getItem(i);
			// lan keeps the index of the row named like the LAN drive; it stays -1 if no row
			// matches.
			lan = "zduser@127.0.0.1/zdshare".equals(drive.getName()) ? i : lan;
			types += drive.getType() == 17 || drive.getType() == 101 ? drive.getType() : 0;
		}
		assertEquals(17 + 101, types);
		drives.performItemClick(null, lan, 0);
		// ActivityMainTest.waitForFile checks that the opened LAN drive lists the folder made
		// above.
		ActivityMainTest.waitForFile(browser, "restart-folder");
		// The row view is built anew from the adapter, and a click on its delete icon opens the
		// confirmation alert.
		drives.getAdapter().getView(lan, null, drives).findViewById(R.id.DriveListItemDeleteCloudImageView).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the positive button, the list has one row less and the database holds only the
		// type 17 drive.
		assertEquals(count - 1, drives.getAdapter().getCount());
		assertEquals(17, database.getDrives().get(0).getType());
		service.destroy();
	}

	@Test
	public void anExpiredDriveIsEditedThroughItsDialogAndSavedUnderItsNewHost() throws Exception {
		System.setProperty("jcifs.resolveOrder", "DNS");
		AppConfig.networkConnected = true;
		Application app = RuntimeEnvironment.getApplication();
		sign(app);
		// a LAN drive stored under its old host, whose password no longer signs in; it keeps the
		// free space of its last sign-in
		Drive stored = TaskFactory.createDrive(101);
		stored.setAlbumId("localhost");
		stored.setArtistId("zdshare");
		stored.setRemoteId("zduser");
		stored.setParentId("old");
		stored.setName("zduser@localhost/zdshare");
		stored.setTotalSize(1000000);
		LibraryDatabase database = new LibraryDatabase(app, "ZeroDrive.sql");
		database.saveDrive(stored);
		ServiceController<OperationService> service = startService(app);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ListView drives = (ListView) main.findViewById(R.id.DriveFileListFirstLinearLayout).findViewById(R.id.DriveListListView);
		// The stored drive is expected as the last row of the list.
		int last = drives.getAdapter().getCount() - 1;

		// the long timer checks the ready drive again; its row then shows the error icon
		ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
		// The looper was advanced 300 seconds to fire the delayed check. The row's status icon is
		// then polled, up to 300 rounds, until it turns visible.
		View status = null;
		for (int i = 0; i < 300 && (status == null || status.getVisibility() != View.VISIBLE); i++) {
			waitALittle();
			status = drives.getAdapter().getView(last, null, drives).findViewById(R.id.DriveListItemStatusImageView);
		}
		assertEquals(View.VISIBLE, status.getVisibility());
		// Tapping a row that shows the error opens an alert titled as expired. Its positive button
		// starts the editor with request code 11.
		drives.performItemClick(null, last, 0);
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Authenticate has expired", shadowOf(expired).getTitle().toString());
		expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(11, request.requestCode);
		ActivityDriveEdit edit = Robolectric.buildActivity(ActivityDriveEdit.class, request.intent).setup().get();
		// Save waits for a sign-in, and a wrong password keeps it off
		assertFalse(edit.findViewById(R.id.DriveEditAuthSaveButton).isEnabled());
		// The form is first filled with a wrong password. The failure alert is awaited and closed,
		// and Save must stay disabled.
		typeLanForm(edit, "wrong");
		edit.findViewById(R.id.DriveEditAuthAuthButton).performClick();
		// Passing null as previous accepts any showing alert that is not a progress dialog.
		waitForAlert(null).dismiss();
		assertFalse(edit.findViewById(R.id.DriveEditAuthSaveButton).isEnabled());
		type(edit, R.id.DriveEditAuthPasswordEditText, "zdpass");
		signIn(edit);
		edit.findViewById(R.id.DriveEditAuthSaveButton).performClick();
		// The editor's result is handed to the main screen here, under the request's intent, since
		// Robolectric does not deliver it by itself.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		ShadowLooper.idleMainLooper();
		List<Drive> saved = database.getDrives();
		assertEquals(1, saved.size());
		// The saved drive replaces the stored one instead of adding a second, and it takes the new
		// host and password.
		assertEquals("127.0.0.1", saved.get(0).getAlbumId());
		assertEquals("zduser@127.0.0.1/zdshare", saved.get(0).getName());
		assertEquals("zdpass", saved.get(0).getParentId());
		// The row's status icon is hidden again once the drive has signed in.
		assertEquals(View.GONE, drives.getAdapter().getView(last, null, drives).findViewById(R.id.DriveListItemStatusImageView).getVisibility());
		service.destroy();
	}

	@Test
	public void aWrongLanPasswordShowsItsErrorsAndLeavesTheFormUsable() throws Exception {
		System.setProperty("jcifs.resolveOrder", "DNS");
		AppConfig.networkConnected = true;
		// open() starts the editor through IntentLauncher with no drive, and row 0 of the type
		// list is LAN.
		ActivityDriveEdit activity = open();
		shadowOf((ListView) activity.findViewById(R.id.DriveEditChoiceListView)).performItemClick(0);
		typeLanForm(activity, "wrong");

		// the share search fails with its message
		activity.findViewById(R.id.DriveEditAuthLanShareSearchButton).performClick();
		// The first alert after the search is its error. waitForAlert skips the progress dialog
		// shown while the search runs.
		AlertDialog search = waitForAlert(null);
		assertEquals("The shares of this host could not be listed: check the host, the account and the password",
				shadowOf(search).getMessage().toString());
		search.dismiss();

		// so does the sign-in; no "Please wait" stays up, Save stays off and the form can sign in
		// again, with the right password this time, and save
		activity.findViewById(R.id.DriveEditAuthAuthButton).performClick();
		// Passing the search alert makes the wait skip it and return only the new sign-in failure.
		AlertDialog failed = waitForAlert(search);
		assertEquals(activity.getString(R.string.AuthenticationFailed), shadowOf(failed).getTitle().toString());
		// Every dialog shown so far is checked, so a progress dialog left showing by either
		// failure would fail here.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertFalse(activity.findViewById(R.id.DriveEditAuthSaveButton).isEnabled());
		failed.dismiss();
		// Only the password is retyped; the other fields keep the values typeLanForm set.
		type(activity, R.id.DriveEditAuthPasswordEditText, "zdpass");
		signIn(activity);
		// a wrong password after the right one turns Save off again, and the right one back on
		type(activity, R.id.DriveEditAuthPasswordEditText, "zdpass-wrong");
		activity.findViewById(R.id.DriveEditAuthAuthButton).performClick();
		// The earlier failure alert is passed, so the wait returns only the new one.
		waitForAlert(failed).dismiss();
		assertFalse(activity.findViewById(R.id.DriveEditAuthSaveButton).isEnabled());
		type(activity, R.id.DriveEditAuthPasswordEditText, "zdpass");
		signIn(activity);
		activity.findViewById(R.id.DriveEditAuthSaveButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent carries the drive as a parcelable under "Drive", with the right
		// password in its parent id.
		assertEquals("zdpass", ((Drive) shadowOf(activity).getResultIntent().getParcelableExtra("Drive")).getParentId());
	}

	/**
	 * Polls up to 300 rounds for the latest alert that is showing, is not a progress dialog and is
	 * a different object from previous. The identity check keeps an alert that has already been
	 * handled from being returned again.
	 */
	private AlertDialog waitForAlert(AlertDialog previous) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			waitALittle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog)) {
				return latest;
			}
		}
		// A missing alert fails the test like a failed assertion, after about 30 seconds of
		// polling.
		throw new AssertionError("no alert");
	}

	@Test
	public void passwordCloudNeedsAccountAndPasswordAndBackReturnsToTheTypes() {
		ActivityDriveEdit activity = open();
		// Asus WebStorage (type 14) signs in with an account and a password
		shadowOf((ListView) activity.findViewById(R.id.DriveEditChoiceListView)).performItemClick(1);
		// For this type the account and password block is shown and the LAN host block is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.DriveEditAuthUserInputLinearLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.DriveEditAuthLanHostLinearLayout).getVisibility());
		type(activity, R.id.DriveEditAuthAccountEditText, "someone@example.com");
		// Sign in stays disabled until both the account and the password are filled in.
		assertFalse(activity.findViewById(R.id.DriveEditAuthAuthButton).isEnabled());
		type(activity, R.id.DriveEditAuthPasswordEditText, "secret");
		assertTrue(activity.findViewById(R.id.DriveEditAuthAuthButton).isEnabled());
		// Back leaves the sign-in form and shows the list of types again.
		activity.findViewById(R.id.DriveEditAuthBackButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.DriveEditChoiceLinearLayout).getVisibility());
	}

	@Test
	public void typesAtTheirLimitAreNotOffered() {
		// The drives are saved through a separate LibraryDatabase that is closed before the editor
		// opens, so the editor reads them from the file.
		LibraryDatabase database = new LibraryDatabase(RuntimeEnvironment.getApplication(), "ZeroDrive.sql");
		// two Dropbox drives: AppConfig.driveTypeCounts allows two
		database.saveDrive(TaskFactory.createDrive(11));
		database.saveDrive(TaskFactory.createDrive(11));
		database.close();
		ListView types = (ListView) open().findViewById(R.id.DriveEditChoiceListView);
		// With type 11 at its allowed count of two, the list holds one entry fewer than
		// driveTypesWithAuth, and the loop checks that no row is of type 11.
		assertEquals(AppConfig.driveTypesWithAuth.length - 1, types.getAdapter().getCount());
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			assertNotEquals(11, ((Drive) types.getAdapter().getItem(i)).getType());
		}
	}

	@Test
	public void webCloudSignsInThroughTheWebScreen() {
		AppConfig.networkConnected = true;
		ActivityDriveEdit activity = open();
		// Dropbox (type 11) signs in on its web page
		shadowOf((ListView) activity.findViewById(R.id.DriveEditChoiceListView)).performItemClick(3);
		// This type has no account fields. Sign in instead starts ActivityWebAuth for result with
		// request code 1004 and an OAuthData extra.
		assertEquals(View.GONE, activity.findViewById(R.id.DriveEditAuthUserInputLinearLayout).getVisibility());
		activity.findViewById(R.id.DriveEditAuthAuthButton).performClick();
		ShadowActivity.IntentForResult web = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1004, web.requestCode);
		assertEquals(ActivityWebAuth.class.getName(), web.intent.getComponent().getClassName());
		OAuthData data = web.intent.getParcelableExtra("OAuthData");
		// The extra's authorize URL must point at the service's own site, and its client name is
		// the local callback address.
		assertTrue(data.getAuthorizeUrl().startsWith("https://www.dropbox.com/"));
		assertEquals("http://localhost/", data.getClientName());
	}
}
