/*
 * Drives ActivityMain, ActivityOpenLink and the photo viewer under Robolectric the way a user
 * would. Each test builds the screen and idles the main looper, then walks the drive and file
 * lists through shared helpers that find entries by title. It then checks views, started intents,
 * files on disk and the operation queue. Before each test a fresh OperationService is created and
 * its binder is registered for bindService. After each test that service is destroyed, and so is
 * any CopyServer the test started. Background AsyncTask work can be held in jobs and released one
 * round at a time by runQueue, which also fills notices and seen.
 */
package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.RowlessProvider;
import com.privilia.mobile.android.zerodrive.adapter.DriveListAdapter2;
import com.privilia.mobile.android.zerodrive.copyserver.CopyServer;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.service.OperationService;
import com.privilia.mobile.android.zerodrive.sync.CloudUtil;
import com.privilia.mobile.android.zerodrive.sync.copy.CopyAuthData;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.view.arcmenu.ArcMenu;
import com.filippudak.progresspieview.ProgressPieView;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	/**
	 * Controller of the service the screen binds to; startService replaces it, and openStored and
	 * copiesToAnotherLocalVolumeUnderItsOwnName destroy it and start another so that a new
	 * instance is created after their setup.
	 */
	private ServiceController<OperationService> service;

	/**
	 * Runs before every test, and is called again by copiesToAnotherLocalVolumeUnderItsOwnName
	 * after it adds a storage volume, so the package info is installed before the service is
	 * created.
	 */
	@Before
	public void bindService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An installed app is signed; the service reads the signature when it starts.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// The signature array is set on the PackageInfo the shadow package manager handed back,
		// and installPackage stores that object, so later lookups of this package return it.
		info.signatures = new Signature[] { new Signature("0102") };
		Shadows.shadowOf(app.getPackageManager()).installPackage(info);
		// Starting the service last matters: the signature must already be installed when the
		// service is created.
		startService();
	}

	/**
	 * Creates the service through its controller rather than through the app, so the test keeps a
	 * handle for destroy, countCompletedOperations and the like.
	 */
	private void startService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(OperationService.class).create();
		// Registers the binder from onBind for this component name, so every later bindService
		// call for OperationService is answered with this instance's binder.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationService.class),
				service.get().onBind(new Intent(app, OperationService.class)));
	}

	/**
	 * Runs after every test; JUnit makes a new instance per test method, so copyServer is non-null
	 * only when this test called signInToCopy.
	 */
	@After
	public void stopService() {
		service.destroy();
		// The host fields are restored only when a server was started, because only signInToCopy
		// changes them.
		if (copyServer != null) {
			copyServer.stop();
			CopyAuthData.apiHost = apiHost;
			CopyAuthData.webHost = webHost;
		}
	}

	private CopyServer copyServer;
	/**
	 * Read when the test instance is built, before signInToCopy points both static hosts at the
	 * local server, so stopService can put back the values the test started with.
	 */
	private String apiHost = CopyAuthData.apiHost;
	private String webHost = CopyAuthData.webHost;

	/** Signs in to a CopyServer over cloud (steps 0, 3, 1, 7), as its owner. */
	private Drive signInToCopy(File cloud) throws Exception {
		// The server serves the files under cloud and checks logins against the email and password
		// given here; the same pair is posted to its form below.
		copyServer = new CopyServer(cloud, "YOUR_COPY_CONSUMER_KEY", "YOUR_COPY_CONSUMER_SECRET", "ann@example.com", "pw1");
		// Port 0 lets the server take any free port; getBaseUrl then reports the address it
		// actually listens on.
		copyServer.start(0);
		CopyAuthData.apiHost = copyServer.getBaseUrl();
		CopyAuthData.webHost = copyServer.getBaseUrl();
		// The returned drive is built from type 16; each syncTaskFor step must return 0, and any
		// other result fails the sign-in at that step.
		Drive copy = TaskFactory.createDrive(16);
		DriveAuthHelper.initAuthData(copy);
		assertEquals(0, (int) TaskFactory.syncTaskFor(copy, 0).runTask());
		CopyAuthData auth = (CopyAuthData) copy.getTag();
		java.net.HttpURLConnection form = (java.net.HttpURLConnection) new java.net.URL(auth.getAuthorizeUrl()).openConnection();
		// Redirects are not followed, so the Location header of the form's answer, which
		// handleCallback reads, stays visible.
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		// setDoOutput makes this a POST; the token sent is the drive's owner id as set by step 0,
		// and the request goes out when the header is read on the next line.
		form.getOutputStream().write(("oauth_token=" + copy.getOwnerId() + "&email=ann@example.com&password=pw1").getBytes());
		// handleCallback must accept the redirect target; when it returns false the sign-in stops
		// here with an assertion error.
		assertTrue(auth.handleCallback(form.getHeaderField("Location"), copy));
		assertEquals(0, (int) TaskFactory.syncTaskFor(copy, 1).runTask());
		assertEquals(0, (int) TaskFactory.syncTaskFor(copy, 7).runTask());
		return copy;
	}

	/** The signed-in Copy drive, stored; after a restart the main screen opens it. */
	private View openStoredCopy(File cloud) throws Exception {
		// The static flag is raised before the drive is stored and the screen opens, so the screen
		// that openStored builds reads it as true.
		AppConfig.networkConnected = true;
		return openStored(signInToCopy(cloud));
	}

	/** The drive, stored; after a restart the main screen opens it from its drive list. */
	private View openStored(Drive drive) throws Exception {
		// Saving comes first: the service and the activity are both created after the drive is in
		// the database the app reads.
		new LibraryDatabase(RuntimeEnvironment.getApplication(), "ZeroDrive.sql").saveDrive(drive);
		// The old service is destroyed and a new one created, so the instance the new screen binds
		// to is made after the save.
		service.destroy();
		startService();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Runs the work the screen posted during setup, which fills the drive list that the loop
		// below reads.
		ShadowLooper.idleMainLooper();
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		// shown picks the list or the grid, whichever the panel shows now, so the click works in
		// either display mode.
		AdapterView<?> drives = shown(browser, R.id.DriveListListView, R.id.DriveListGridView);
		// Every drive of the same type is clicked in turn, not only the first one; with one such
		// drive, that drive ends up open.
		for (int i = 0; i < drives.getCount(); i++) {
			if (((Drive) drives.getItemAtPosition(i)).getType() == drive.getType()) {
				drives.performItemClick(null, i, 0);
			}
		}
		return browser;
	}

	/**
	 * A folder is renamed on the CopyServer through the row's rename button, and then the photos
	 * beside it must show their own pixels as grid icons. NATIVE graphics makes Bitmap hold and
	 * decode real pixels, which the colour checks rely on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void renamesACopyFolderAndShowsThePhotosThumbnails() throws Exception {
		final File cloud = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
		new File(cloud, "docs").mkdirs();
		// beside it two photos, whose thumbnails the thumbnail view shows
		for (String photo : new String[] { "red.png", "blue.png" }) {
			// A solid 40 x 30 bitmap in the photo's colour, written as lossless PNG, so any
			// sampled pixel of a thumbnail keeps that colour.
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(photo.equals("red.png") ? Color.RED : Color.BLUE);
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(cloud, photo))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		View browser = openStoredCopy(cloud);
		final ActivityMain activity = (ActivityMain) browser.getContext();
		// row is looked up again for the second click, since the expand click can change which
		// child view shows the file.
		row(activity, browser, "docs").findViewById(R.id.FileListItemExpendImageView).performClick();
		row(activity, browser, "docs").findViewById(R.id.FileListItemExpandRenameImageView).performClick();
		// Types the new name into the input dialog the rename button opened and confirms it.
		answer("papers");
		// The rename is checked on the server's own folder: papers must exist and docs must be
		// gone.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new File(cloud, "papers").isDirectory() && !new File(cloud, "docs").exists();
			}
		});
		// Waiting for blue.png makes sure the folder is listed again after the rename before the
		// view mode is switched.
		waitForFile(browser, "blue.png");
		// The switcher is clicked twice; the wait below reads FileListGridView and its icons, so
		// it passes only in a mode that shows the photos in that grid.
		browser.findViewById(R.id.FileListTitleOperationFileViewTypeImageView).performClick();
		browser.findViewById(R.id.FileListTitleOperationFileViewTypeImageView).performClick();
		final AdapterView<?> grid = (AdapterView<?>) browser.findViewById(R.id.FileListGridView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Laid out again on each poll, since the grid creates its child views only when it
				// is laid out and its child count stays 0 until then.
				layOut(activity);
				int shown = 0;
				for (int i = 0; i < grid.getChildCount(); i++) {
					// Child i of the grid shows adapter position getFirstVisiblePosition() + i, so
					// the title and the icon read here belong to the same item.
					String title = ((DriveFile) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getTitle();
					Drawable icon = ((ImageView) grid.getChildAt(i).findViewById(R.id.FileGridItemIconImageView)).getDrawable();
					// A pixel near the corner is sampled; an icon that is not a BitmapDrawable
					// counts as 0, which passes neither colour test.
					int pixel = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getPixel(5, 5) : 0;
					// red over blue on red.png, blue over red on blue.png
					int contrast = Color.red(pixel) - Color.blue(pixel);
					// For example, a pure red pixel gives 255 - 0 = 255 > 200, and a pure blue one
					// gives 0 - 255 = -255 < -200; a grey placeholder gives about 0 and is not
					// counted.
					shown += title.equals("red.png") && contrast > 200 || title.equals("blue.png") && contrast < -200 ? 1 : 0;
				}
				// Both photos must show their own colour in the same pass; a single one keeps the
				// wait going.
				return shown == 2;
			}
		});
	}

	/**
	 * A plain launch with no stored drive: the drawer must have 7 entries, the pager 2 pages, and
	 * the drive list at least one drive.
	 */
	@Test
	public void launcherShowsDrawerItemsAndTwoPages() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.MainNavigationListView);
		assertEquals(7, drawer.getAdapter().getCount());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.ActivityViewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// The drive list fills from work posted during setup, so the looper is idled before its
		// adapter is read.
		ShadowLooper.idleMainLooper();
		ListView drives = (ListView) activity.findViewById(R.id.DriveListListView);
		assertTrue(drives.getAdapter().getCount() > 0);
	}

	/**
	 * Returns the list when it is VISIBLE and otherwise the grid, without checking the grid;
	 * callers pass the list and grid ids of the same panel.
	 */
	static AdapterView<?> shown(View root, int listId, int gridId) {
		AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
		return list.getVisibility() == View.VISIBLE ? list : (AdapterView<?>) root.findViewById(gridId);
	}

	/**
	 * Polls for up to 20 seconds of real time, because listings are loaded on other threads and
	 * only reach the adapter through the main looper.
	 */
	static DriveFile waitForFile(View root, String title) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each pass first runs what the loaders posted, then reads whichever of list and grid
			// is shown, so a mode switch between polls is followed.
			ShadowLooper.idleMainLooper();
			AdapterView<?> files = shown(root, R.id.FileListListView, R.id.FileListGridView);
			for (int i = 0; i < files.getCount(); i++) {
				DriveFile file = (DriveFile) files.getItemAtPosition(i);
				if (title.equals(file.getTitle())) {
					return file;
				}
			}
			Thread.sleep(20);
		}
		// Fails the test once the time limit passes without any entry titled exactly title.
		throw new AssertionError("not listed: " + title);
	}

	/**
	 * Clicks the entry holding this exact object, not an equal one, so file must come from the
	 * adapter now shown, as waitForFile returns it; when it is not there, nothing is clicked and
	 * no error is raised.
	 */
	static void click(View root, DriveFile file) {
		AdapterView<?> files = shown(root, R.id.FileListListView, R.id.FileListGridView);
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItemAtPosition(i) == file) {
				files.performItemClick(null, i, 0);
				return;
			}
		}
	}

	/**
	 * Opens Pictures/Trip in the first panel: drive 0 is clicked, then the entry named like
	 * pictures, then Trip. So drive 0's root must list the pictures folder by name.
	 */
	private ActivityMain openTrip(File pictures) throws Exception {
		new File(pictures, "Trip").mkdirs();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		// Position 0 of the drive list is clicked with a null view, which performItemClick passes
		// on to the listener as it is.
		shown(browser, R.id.DriveListListView, R.id.DriveListGridView).performItemClick(null, 0, 0);
		click(browser, waitForFile(browser, pictures.getName()));
		click(browser, waitForFile(browser, "Trip"));
		return activity;
	}

	/**
	 * Opens Pictures/Trip/Day1, goes up with the path bar, and then goes up once more with the
	 * back key.
	 */
	@Test
	public void browsesFoldersAndGoesBackByPathBarAndBackKey() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip/Day1").mkdirs();
		ActivityMain activity = openTrip(pictures);
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		click(browser, waitForFile(browser, "Day1"));
		LinearLayout path = (LinearLayout) browser.findViewById(R.id.FileListTitlePathLinearLayout);
		// The path bar's third child from the end is clicked; the wait that follows passes only
		// once an entry titled Trip is listed.
		path.getChildAt(path.getChildCount() - 3).performClick();
		waitForFile(browser, "Trip");
		// Back then lists the folder that holds pictures, where its name appears.
		activity.onBackPressed();
		waitForFile(browser, pictures.getName());
	}

	/**
	 * The switcher toggles between list and grid on the first click, and after three clicks the
	 * list's visibility is back to what it was at the start.
	 */
	@Test
	public void switchesListGridAndThumbnails() throws Exception {
		ActivityMain activity = openTrip(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		View list = browser.findViewById(R.id.FileListListView);
		View grid = browser.findViewById(R.id.FileListGridView);
		View switcher = browser.findViewById(R.id.FileListTitleOperationFileViewTypeImageView);
		// The starting mode is recorded rather than assumed, so the test holds whichever mode the
		// screen opens in.
		boolean listShown = list.getVisibility() == View.VISIBLE;
		switcher.performClick();
		assertEquals(listShown, grid.getVisibility() == View.VISIBLE);
		switcher.performClick();
		// With the first click these make three in all; the assertion shows three clicks return
		// the list to its starting visibility.
		switcher.performClick();
		assertEquals(listShown, list.getVisibility() == View.VISIBLE);
	}

	/**
	 * When opening a file shows a choice sheet, its first entry is picked; when no dialog shows,
	 * this does nothing.
	 */
	private static void pickInternalIfAsked() {
		ShadowLooper.idleMainLooper();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog from an earlier step, so it is used only while it is
		// still showing.
		if (sheet != null && sheet.isShowing()) {
			ListView items = (ListView) sheet.findViewById(R.id.ChoiceDialogListView);
			items.performItemClick(null, 0, 0);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * A photo must open the viewer activity, and an audio file must play in the inline preview of
	 * the main screen.
	 */
	@Test
	public void opensPhotosInTheViewerAndPlaysAudioInline() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip").mkdirs();
		new File(pictures, "Trip/beach.jpg").createNewFile();
		// The track is 4096 zero bytes; Robolectric's media player does not decode files, so the
		// content is never read.
		java.nio.file.Files.write(new File(pictures, "Trip/song.mp3").toPath(), new byte[4096]);
		ActivityMain activity = openTrip(pictures);
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		click(browser, waitForFile(browser, "beach.jpg"));
		// Called after each click because opening a file may first ask in a sheet how to open it.
		pickInternalIfAsked();
		Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("com.privilia.mobile.android.utilphotoview.activity.ActivityPhotoView", viewer.getComponent().getClassName());
		click(browser, waitForFile(browser, "song.mp3"));
		pickInternalIfAsked();
		// The preview layout being visible is what shows that the track plays inside the main
		// screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.DriveFileMainMediaPreviewRelativeLayout).getVisibility());
	}

	/**
	 * Opens folder in the panel browserId: drive 0 is clicked, then the folder's parent by name,
	 * then the folder. For Pictures/Shelf, Pictures is clicked and then Shelf, so folder must sit
	 * two levels under drive 0's root.
	 */
	private static View openFolder(ActivityMain activity, int browserId, File folder) throws Exception {
		View browser = activity.findViewById(browserId);
		shown(browser, R.id.DriveListListView, R.id.DriveListGridView).performItemClick(null, 0, 0);
		click(browser, waitForFile(browser, folder.getParentFile().getName()));
		click(browser, waitForFile(browser, folder.getName()));
		return browser;
	}

	/**
	 * Long-presses the entry through its listener with a null view, since the test has no row view
	 * for it; callers use repeated calls to add more entries to the selection.
	 */
	private static void select(View browser, String title) throws Exception {
		DriveFile file = waitForFile(browser, title);
		AdapterView<?> files = shown(browser, R.id.FileListListView, R.id.FileListGridView);
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItemAtPosition(i) == file) {
				// Matching is by identity, as in click, so the entry found by waitForFile must
				// still be in the shown adapter.
				files.getOnItemLongClickListener().onItemLongClick(files, null, i, 0);
			}
		}
	}

	/**
	 * Selects title and then triggers menu item number item. With a folder open in the other
	 * panel, copiesMovesAndDeletesThreeFilesAndANestedFolderAtOnce shows 0 copying, 1 moving and 2
	 * deleting after a confirmation.
	 */
	private static void selectAndChoose(View browser, String title, int item) throws Exception {
		select(browser, title);
		ArcMenu menu = (ArcMenu) browser.findViewById(R.id.FileListExpendArcMenu);
		ViewGroup items = (ViewGroup) menu.findViewById(R.id.ArcMenuHintChildArcLayout);
		// onClick on the menu is called directly with the item's image, so the menu does not have
		// to be opened by touch first.
		menu.onClick(items.getChildAt(item).findViewById(R.id.ArcMenuItemImageView));
	}

	/**
	 * Checks done first, so it returns at once when the condition already holds; otherwise it
	 * retries every 20 ms and fails with "timed out" after 20 seconds of real time.
	 */
	static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// An exception thrown from done is not caught and ends the test with that exception.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Lays the screen out at 480 x 1600, as a phone shows it. */
	private static void layOut(Activity activity) {
		// Exact measure specs force the window's root to that size; without them, lists can keep
		// zero children and views a zero size, which row, searchRow, touch and the grid check rely
		// on.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		// Layout after measuring places every child, so getChildAt and getLocationOnScreen return
		// real views and positions.
		root.layout(0, 0, 480, 1600);
	}

	/**
	 * Returns the row view of title in the list view only, so the panel must be in list mode; the
	 * row must also fall within the laid-out 1600 px height.
	 */
	private static View row(ActivityMain activity, View browser, String title) throws Exception {
		DriveFile file = waitForFile(browser, title);
		layOut(activity);
		ListView files = (ListView) browser.findViewById(R.id.FileListListView);
		// Child i shows adapter position getFirstVisiblePosition() + i, and the match is on the
		// same object waitForFile returned.
		for (int i = 0; i < files.getChildCount(); i++) {
			if (files.getItemAtPosition(files.getFirstVisiblePosition() + i) == file) {
				return files.getChildAt(i);
			}
		}
		// Fails when the file is listed but has no child view, for example because it lies below
		// the visible rows.
		throw new AssertionError("no row: " + title);
	}

	/**
	 * Queues an upload from the file picker and a photo from the camera into Trip, runs the queue,
	 * and then shares the uploaded file from its row.
	 */
	@Test
	public void addsAPickedFileAndSharesAFile() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		final File trip = new File(pictures, "Trip");
		trip.mkdirs();
		final File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.txt");
		java.nio.file.Files.write(picked.toPath(), "hello".getBytes());
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		waitForFile(first, trip.getName());
		ArcMenu menu = (ArcMenu) first.findViewById(R.id.FileListExpendArcMenu);
		ViewGroup items = (ViewGroup) menu.findViewById(R.id.ArcMenuHintChildArcLayout);
		// The last child of the menu is the file picker, as the test for picks given as both clip
		// item and data also uses.
		menu.onClick(items.getChildAt(items.getChildCount() - 1).findViewById(R.id.ArcMenuItemImageView));
		Intent request = Shadows.shadowOf(activity).getNextStartedActivity();
		// The picked file comes back as the result's data, and the screen answers it by queuing
		// one operation.
		Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		assertEquals(1, operations.getAdapter().getCount());
		OperationData upload = (OperationData) operations.getAdapter().getItem(0);
		View uploadRow = operations.getAdapter().getView(0, null, operations);
		assertEquals("picked.txt", ((TextView) uploadRow.findViewById(R.id.DriveFileOpreationItemNameTextView)).getText().toString());
		// The source path shown to the user carries no file: scheme.
		assertFalse(((TextView) uploadRow.findViewById(R.id.DriveFileOpreationItemSourcePathTextView)).getText().toString().contains("file:"));
		// The upload's result code before it runs is 4, while the camera photo's below is 5.
		assertEquals(4, upload.getResultCode());
		assertEquals("picked.txt", upload.getSourceFile().getTitle());
		assertEquals(trip.getAbsolutePath(), upload.getTargetFile().getName());

		// Item 1 starts the camera, whose request names the output file in EXTRA_OUTPUT.
		menu.onClick(items.getChildAt(1).findViewById(R.id.ArcMenuItemImageView));
		Intent capture = Shadows.shadowOf(activity).getNextStartedActivity();
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo itself, 10 bytes, into the file the app named, since no camera
		// runs.
		java.nio.file.Files.write(new File(photo.getPath()).toPath(), new byte[10]);
		// The result carries no data, so the screen has to use the file it named in the request.
		Shadows.shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(2, operations.getAdapter().getCount());
		assertEquals(5, ((OperationData) operations.getAdapter().getItem(1)).getResultCode());

		runQueue(operations);
		// 5 bytes is the length of "hello" in the picked file, so the whole upload arrived in
		// Trip.
		assertEquals(5, new File(trip, "picked.txt").length());
		row(activity, first, "picked.txt").findViewById(R.id.FileListItemExpendImageView).performClick();
		row(activity, first, "picked.txt").findViewById(R.id.FileListItemExpandShareImageView).performClick();
		// Sharing a .txt file starts a chooser around a SEND intent of type text/plain.
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
	}

	/** Opens the panel's round "+" menu with a touch and taps its item. */
	private static void tapAddItem(View browser, int item) {
		// The menu opens on an ACTION_DOWN at (0, 0) on its round button, and then the item's
		// image is clicked like a tap.
		ArcMenu menu = (ArcMenu) browser.findViewById(R.id.FileListExpendArcMenu);
		// Only a down event is sent; the menu is expected to open on it without an up event.
		menu.findViewById(R.id.ArcMenuHintHintFrameLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ViewGroup items = (ViewGroup) menu.findViewById(R.id.ArcMenuHintChildArcLayout);
		items.getChildAt(item).findViewById(R.id.ArcMenuItemImageView).performClick();
	}

	/**
	 * A picker may return the same file both as data and as its only clip item; just one upload
	 * may be queued for it.
	 */
	@Test
	public void queuesOneUploadForAFilePickedAsBothClipItemAndData() throws Exception {
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.txt");
		java.nio.file.Files.write(picked.toPath(), "hello".getBytes());
		ActivityMain activity = openTrip(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		// the file picker, last of the menu's items
		tapAddItem(activity.findViewById(R.id.DriveFileListFirstLinearLayout), 5);
		Intent result = new Intent().setData(Uri.fromFile(picked));
		// The clip holds the same file URI as the data, with an empty label.
		result.setClipData(ClipData.newRawUri("", Uri.fromFile(picked)));
		Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		// Exactly one row: the duplicate of the data in the clip adds nothing.
		assertEquals(1, operations.getAdapter().getCount());
	}

	/**
	 * A pick under the picks.example authority, answered by RowlessProvider, must queue nothing
	 * from any of the four pickers.
	 */
	@Test
	public void pickedFilesThatTheirProviderHasNoRowForQueueNothing() throws Exception {
		// Registers RowlessProvider under the authority that the picked content URIs use below.
		Robolectric.setupContentProvider(RowlessProvider.class, "picks.example");
		ActivityMain activity = openTrip(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		View first = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		// the file, photo, track and video pickers
		for (int item : new int[] { 5, 2, 3, 4 }) {
			tapAddItem(first, item);
			Intent result = new Intent().setData(Uri.parse("content://picks.example/picked"));
			Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
			// Checked after each picker, so a row from an earlier picker cannot hide a later one.
			assertEquals(0, operations.getAdapter().getCount());
		}
	}

	/**
	 * When no app resolves the file picker's intent, the screen must start nothing and must not
	 * fail.
	 */
	@Test
	public void filePickerWithNoAppToAnswerItOpensNothing() throws Exception {
		ActivityMain activity = openTrip(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no installed activity resolves, instead of recording it as started.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapAddItem(activity.findViewById(R.id.DriveFileListFirstLinearLayout), 5);
		// null means the picker intent was never recorded as started.
		assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Search through Trip must find both keyword files, including one reached through a link to a
	 * folder elsewhere, with no duplicates; a result can then be renamed from its own row.
	 */
	@Test
	public void searchesByKeyword() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip").mkdirs();
		new File(pictures, "Trip/sunset-keyword.jpg").createNewFile();
		new File(pictures, "Trip/other.jpg").createNewFile();
		// a link back to the folder is walked once, and a link to a folder elsewhere is followed
		File shelf = tree(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Shelf"), "river-keyword.jpg");
		// again points back at Trip itself, so a walk that follows links without limit would list
		// sunset-keyword.jpg more than once.
		java.nio.file.Files.createSymbolicLink(new File(pictures, "Trip/again").toPath(), new File(pictures, "Trip").toPath());
		java.nio.file.Files.createSymbolicLink(new File(pictures, "Trip/shelf").toPath(), shelf.toPath());
		ActivityMain activity = openTrip(pictures);
		View first = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		waitForFile(first, "other.jpg");
		// Opens the search bar; the keyword is typed into it and then the search button starts the
		// search.
		first.findViewById(R.id.FileListTitleOperationSearchImageView).performClick();
		((EditText) first.findViewById(R.id.SearchKeywordEditText)).setText("keyword");
		first.findViewById(R.id.SearchSearchButton).performClick();
		final RecyclerView results = (RecyclerView) first.findViewById(R.id.SearchRecyclerView);
		final ArrayList<String> found = new ArrayList<String>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				found.clear();
				// Reads every file the result adapter holds, not just the rows laid out on screen.
				for (DriveFile file : ((DriveListAdapter2) results.getAdapter()).getAllFiles()) {
					found.add(file.getTitle());
				}
				return found.contains("sunset-keyword.jpg") && found.contains("river-keyword.jpg");
			}
		});
		java.util.Collections.sort(found);
		// Sorting and comparing to the exact list means each file is found once and no other file
		// matches.
		assertEquals(Arrays.asList("river-keyword.jpg", "sunset-keyword.jpg"), found);

		// past the start's tour, which Close leaves, a result's own rename button renames it
		idleFor(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.TourDialogCloseButton).performClick();
		// The search row is looked up again after the expand click, like row in the file list
		// tests.
		searchRow(activity, results, "sunset-keyword.jpg").findViewById(R.id.FileListItemExpendImageView).performClick();
		searchRow(activity, results, "sunset-keyword.jpg").findViewById(R.id.FileListItemExpandRenameImageView).performClick();
		answer("sunset-renamed.jpg");
		// The rename is checked on disk in Trip.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new File(pictures, "Trip/sunset-renamed.jpg").exists();
			}
		});
	}

	/**
	 * Lays the screen out and returns the first search result whose name view reads exactly title;
	 * a child without a name view is skipped.
	 */
	private static View searchRow(ActivityMain activity, RecyclerView results, String title) {
		layOut(activity);
		for (int i = 0; i < results.getChildCount(); i++) {
			TextView name = (TextView) results.getChildAt(i).findViewById(R.id.FileListItemFileNameTextView);
			// The name view may be absent in a child, so it is checked for null before its text is
			// read.
			if (name != null && title.equals(name.getText().toString())) {
				return results.getChildAt(i);
			}
		}
		throw new AssertionError("no row: " + title);
	}

	/**
	 * The latest dialog must be an AlertDialog holding InputDialogItemEditText; the text replaces
	 * what the field held, and the positive button confirms it.
	 */
	private static void answer(String text) {
		// Idling first lets a dialog the last click posted be created before it is looked up.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) dialog.findViewById(R.id.InputDialogItemEditText);
		input.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The menu's first item makes a folder in Trip, and the row's rename button renames old.txt to
	 * new.txt.
	 */
	@Test
	public void createsAFolderAndRenamesAFile() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		final File trip = new File(pictures, "Trip");
		trip.mkdirs();
		new File(trip, "old.txt").createNewFile();
		ActivityMain activity = openTrip(pictures);
		View first = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		waitForFile(first, "old.txt");
		ArcMenu menu = (ArcMenu) first.findViewById(R.id.FileListExpendArcMenu);
		ViewGroup items = (ViewGroup) menu.findViewById(R.id.ArcMenuHintChildArcLayout);
		// The round button opens on a touch, and laid out as on screen the item has a size a finger can tap.
		menu.findViewById(R.id.ArcMenuHintHintFrameLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(menu.isExpanded());
		View newFolder = items.getChildAt(0).findViewById(R.id.ArcMenuItemImageView);
		// row is called here only for its layout and wait, which give the menu item a real size
		// for the check that follows.
		row(activity, first, "old.txt");
		assertTrue(newFolder.getWidth() > 0 && newFolder.getHeight() > 0);
		newFolder.performClick();
		// The folder's name is typed into the input dialog that the first menu item opened.
		answer("Made");
		waitForFile(first, "Made");
		assertTrue(new File(trip, "Made").isDirectory());

		// The rename is done through the row's expander and then its rename button.
		row(activity, first, "old.txt").findViewById(R.id.FileListItemExpendImageView).performClick();
		row(activity, first, "old.txt").findViewById(R.id.FileListItemExpandRenameImageView).performClick();
		answer("new.txt");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new File(trip, "new.txt").exists() && !new File(trip, "old.txt").exists();
			}
		});
	}

	/**
	 * A file that is neither photo nor media opens through a chooser around a VIEW intent of its
	 * type.
	 */
	@Test
	public void opensOtherFilesWithAViewChooser() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip").mkdirs();
		new File(pictures, "Trip/notes.txt").createNewFile();
		ActivityMain activity = openTrip(pictures);
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		click(browser, waitForFile(browser, "notes.txt"));
		ShadowLooper.idleMainLooper();
		// The chooser is the next started activity after the click and an idle of the main looper.
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	/**
	 * A link opened while the service is listed as running must reach the main screen that already
	 * exists, whose path choice panel then shows.
	 */
	@Test
	public void openLinkSendsTheLinkToTheRunningMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, OperationService.class);
		// The activity manager is made to list OperationService as running, with the main screen
		// already built.
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(java.util.Collections.singletonList(running));
		// The link activity is built and set up on its own, with the link as its intent data.
		Robolectric.buildActivity(ActivityOpenLink.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://mega.nz/#!abcdefgh!0123456789abcdef0123456789abcdef0123456789a"))).setup();
		ShadowLooper.idleMainLooper();
		// The path panel shown on main, not on a new screen, shows that the link reached the
		// existing screen.
		assertEquals(View.VISIBLE, main.findViewById(R.id.PathChoiceLinearLayout).getVisibility());
	}

	/**
	 * With no service listed as running, the link activity starts ActivityMain with the same link
	 * as data and finishes itself.
	 */
	@Test
	public void openLinkStartsTheMainScreenWithTheLink() {
		Uri link = Uri.parse("https://mega.nz/#!abcdefgh!key");
		ActivityOpenLink activity = Robolectric.buildActivity(ActivityOpenLink.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		// The started intent is read from the link activity's shadow, since that activity started
		// it.
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
		assertEquals(link, started.getData());
		// isFinishing shows the link activity closed itself after passing the link on.
		assertTrue(activity.isFinishing());
	}

	/** CloudUtil's Google Drive calls, answered with a server on this machine: 7 the account, 20 a folder's list. */
	@Implements(CloudUtil.class)
	public static class ShadowCloudUtil {
		/**
		 * Base address of the local test server, set by the test before the drive opens;
		 * fetchCloudData builds every URL on it.
		 */
		static String host;

		/**
		 * An empty static initializer replaces CloudUtil's own, so none of its static set-up runs
		 * while this shadow is active.
		 */
		@Implementation
		protected static void __staticInitializer__() {
		}

		@Implementation
		protected static String fetchCloudData(int type, int key) {
			// key 7 gets host + "/about", and any other key gets host + "/files/%s", with the %s
			// left for the caller to fill; type is ignored.
			return host + (key == 7 ? "/about" : "/files/%s");
		}
	}

	/**
	 * A drive made by createDrive(13), stored with the account as its remote id, is opened against
	 * a local server, and its three files must be listed with their times.
	 */
	@Test
	@Config(shadows = ShadowCloudUtil.class)
	public void opensAStoredGoogleDriveAndListsItsFilesWithTheirDates() throws Exception {
		final String files = "{\"files\":[{\"id\":\"1\",\"name\":\"a.txt\",\"size\":\"1\",\"modifiedTime\":\"2020-05-01T10:00:00.000Z\"},"
				+ "{\"id\":\"2\",\"name\":\"b.txt\",\"size\":\"2\",\"modifiedTime\":\"2020-05-02T10:00:00.000Z\"},"
				+ "{\"id\":\"3\",\"name\":\"c.txt\",\"size\":\"3\",\"modifiedTime\":\"2020-05-03T10:00:00.000Z\"}]}";
		final String about = "{\"user\":{\"emailAddress\":\"ann@gmail.com\"},\"storageQuota\":{\"limit\":\"1000\",\"usage\":\"6\"}}";
		// Listens on the loopback address at any free port; backlog 0 lets the server use its
		// default.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// /about gets the account JSON and every other path gets the three-file list, so any
			// folder listed shows the same files.
			byte[] body = (ex.getRequestURI().getPath().equals("/about") ? about : files).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The shadow's URLs point at the port the server actually took.
		ShadowCloudUtil.host = "http://127.0.0.1:" + server.getAddress().getPort();
		// the account chosen at sign-in, whose token the credential asks for
		android.accounts.Account ann = new android.accounts.Account("ann@gmail.com", "com.google");
		android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
		Shadows.shadowOf(accounts).addAccount(ann);
		// The token is stored for this account and this scope, so a request for that token gets
		// "token" back without any prompt.
		accounts.setAuthToken(ann, "oauth2:https://www.googleapis.com/auth/drive", "token");
		// The remote id names the account that was added above.
		Drive google = TaskFactory.createDrive(13);
		google.setRemoteId("ann@gmail.com");
		// openStored saves the drive, restarts the service and opens it from the drive list.
		View browser = openStored(google);
		// all three, each with its time, which parseDate reads in the device's zone as for OneDrive
		String[] names = { "a.txt", "b.txt", "c.txt" };
		for (int i = 0; i < names.length; i++) {
			// Example: in zone UTC, a.txt gives 2020-05-01T10:00 = 1588327200000 ms; the check
			// compares that to what getSize returns for the listed file.
			assertEquals(java.time.LocalDateTime.parse("2020-05-0" + (i + 1) + "T10:00:00").atZone(java.time.ZoneId.systemDefault())
					.toInstant().toEpochMilli(), waitForFile(browser, names[i]).getSize());
		}
		// The server is stopped only when every check passed and the test reaches this point.
		server.stop(0);
	}

	/**
	 * A share link made on the main screen for a CopyServer file, opened with a new screen, must
	 * show the file's name and size and download its bytes into the folder chosen.
	 */
	@Test
	public void copyShareLinkMadeOnTheMainScreenDownloadsToTheChosenFolder() throws Exception {
		File cloud = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
		cloud.mkdirs();
		final byte[] data = "shared bytes".getBytes();
		java.nio.file.Files.write(new File(cloud, "shared.txt").toPath(), data);
		// The owner makes the link with the row's share button (task 32); it is shown under the
		// file's name.
		View browser = openStoredCopy(cloud);
		ActivityMain owner = (ActivityMain) browser.getContext();
		row(owner, browser, "shared.txt").findViewById(R.id.FileListItemExpendImageView).performClick();
		row(owner, browser, "shared.txt").findViewById(R.id.FileListItemExpandShareImageView).performClick();
		// Waits until the latest alert dialog is titled with the file's name; its message then
		// holds the link.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
				return shown != null && "shared.txt".equals(String.valueOf(Shadows.shadowOf(shown).getTitle()));
			}
		});
		// The link is taken from the dialog exactly as shown to the user.
		String link = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The link opens the path panel; the name fetch enables Save once a folder is chosen.
		final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// A new screen is built with the link as a VIEW intent, as when a link is opened from
		// outside the app.
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		ShadowLooper.idleMainLooper();
		View panel = activity.findViewById(R.id.PathChoiceLinearLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Drive 0 of the panel is opened and its pictures folder chosen as the target.
		shown(panel, R.id.DriveListListView, R.id.DriveListGridView).performItemClick(null, 0, 0);
		View folders = panel.findViewById(R.id.PathChoiceDstFileListLinearLayout);
		click(folders, waitForFile(folders, pictures.getName()));
		// Save is enabled only after the name fetch and the folder choice, so the wait covers
		// both.
		final View save = panel.findViewById(R.id.PathChoiceSaveButton);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return save.isEnabled();
			}
		});
		TextView info = (TextView) panel.findViewById(R.id.PathChoiceSrcFileInfoTextView);
		assertTrue(info.isShown());
		// "shared bytes" is 12 bytes, so the text reads the name label, shared.txt, a line break,
		// the size label, then 12 and the bytes label.
		assertEquals(activity.getString(R.string.NameColon) + "shared.txt\n" + activity.getString(R.string.SizeColon) + data.length
				+ " " + activity.getString(R.string.Bytes), info.getText().toString());
		save.performClick();
		// The download runs on other threads, so its length is polled on disk before the content
		// is compared.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new File(pictures, "shared.txt").length() == data.length;
			}
		});
		assertArrayEquals(data, java.nio.file.Files.readAllBytes(new File(pictures, "shared.txt").toPath()));
	}

	/**
	 * Advances the paused main looper's clock by seconds, running every task posted for before
	 * then.
	 */
	private static void idleFor(int seconds) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Robolectric's Visualizer lacks the capture sizes a device reports. */
	@Implements(Visualizer.class)
	public static class ShadowCaptureSizes extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			// A range from 128 to 1024, as a device reports it.
			return new int[] { 128, 1024 };
		}
	}

	/**
	 * The audio and video previews must still be playing two seconds after they start, which needs
	 * a Visualizer that reports capture sizes.
	 */
	@Test
	@Config(shadows = ShadowCaptureSizes.class)
	public void audioAndVideoPreviewsKeepPlayingPastTheirFirstSecond() throws Exception {
		final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Each source plays for 5000 ms and prepares with no delay, so the players do not stop on
		// their own within the two seconds checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Each player created is recorded; the check reads the last one, so each preview must
		// create its own player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip").mkdirs();
		java.nio.file.Files.write(new File(pictures, "Trip/song.mp3").toPath(), new byte[4096]);
		java.nio.file.Files.write(new File(pictures, "Trip/clip.mp4").toPath(), new byte[4096]);
		ActivityMain activity = openTrip(pictures);
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		for (String name : new String[] { "song.mp3", "clip.mp4" }) {
			click(browser, waitForFile(browser, name));
			pickInternalIfAsked();
			// Two seconds of looper time take the preview past its first second.
			idleFor(2);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.DriveFileMainMediaPreviewRelativeLayout).getVisibility());
			// The message names the file, so a failure shows which preview stopped.
			assertTrue(name, players.get(players.size() - 1).isPlaying());
		}
	}

	/**
	 * Sends a GET with an optional Range header and reads the whole body; the status code is not
	 * checked, so a 200 or a 206 answer returns its body the same way.
	 */
	private static byte[] get(String url, String range) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		connection.setReadTimeout(10000);
		// A null range asks for the whole resource.
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		// The stream is closed when reading ends, including when reading fails.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** Adds the LAN share as the drive editor returns it, and opens a folder of the share. */
	private static View openLanFolder(ActivityMain activity, File folder) throws Exception {
		// jcifs resolves names with DNS only.
		jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
		// the system's sticky connectivity broadcast, which tells the screen it is online
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		View browser = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		// The add-cloud button starts the drive editor for a result, which the test answers below.
		browser.findViewById(R.id.FileListTitleOperationAddCloudImageView).performClick();
		ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		// The drive carries the host, share name, user and password strings in its album, artist,
		// remote and parent id fields.
		Drive lan = TaskFactory.createDrive(101);
		lan.setAlbumId("127.0.0.1");
		lan.setArtistId("zdshare");
		lan.setRemoteId("zduser");
		lan.setParentId("zdpass");
		// The result carries the drive under the extra key "Drive", which the screen reads.
		Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("Drive", lan));
		ShadowLooper.idleMainLooper();
		AdapterView<?> drives = shown(browser, R.id.DriveListListView, R.id.DriveListGridView);
		// The new drive is clicked as the last one in the list.
		drives.performItemClick(null, drives.getCount() - 1, 0);
		// folder must be listed at the share's root, as shareFolder makes it.
		click(browser, waitForFile(browser, folder.getName()));
		return browser;
	}

	private static File shareFolder(String name, byte[] data) throws Exception {
		// A new folder under the directory the LAN share is expected to expose; nanoTime keeps
		// each call's name unique across tests and runs.
		File folder = new File("/tmp/zerodrive-smb/share", "t14-" + System.nanoTime());
		folder.mkdirs();
		java.nio.file.Files.write(new File(folder, name).toPath(), data);
		return folder;
	}

	/**
	 * A video on the LAN share must preview from a local HTTP URL that serves it whole and by byte
	 * range.
	 */
	@Test
	public void lanVideoPreviewPlaysFromTheHttpServerWholeAndByRange() throws Exception {
		final ArrayList<Object> sources = new ArrayList<Object>();
		// Every data source handed to a media player is recorded, so the URL the preview uses can
		// be read.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		byte[] video = new byte[150000];
		// A fixed seed gives the same 150000 bytes every run.
		new Random(3).nextBytes(video);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View browser = openLanFolder(activity, shareFolder("movie.mp4", video));
		click(browser, waitForFile(browser, "movie.mp4"));
		pickInternalIfAsked();
		idleFor(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.DriveFileMainMediaPreviewRelativeLayout).getVisibility());
		// The recorded source keeps its URL in a private field, so it is read by reflection.
		String url = ReflectionHelpers.getField(sources.get(sources.size() - 1), "dataSource");
		assertTrue(url, url.startsWith("http://127.0.0.1:"));
		assertArrayEquals(video, get(url, null));
		// From byte 100000 on, the answer must be the last 50000 bytes.
		assertArrayEquals(Arrays.copyOfRange(video, 100000, video.length), get(url, "bytes=100000-"));
		// a range of the last bytes only is answered with the whole file
		assertArrayEquals(video, get(url, "bytes=-500"));
	}

	/**
	 * Each LAN photo must open in the viewer with its description carrying its size, and no
	 * further viewer may start after it.
	 */
	@Test
	public void lanPhotosOpenInTheViewerWithTheirSizesAfterOneDownloadEach() throws Exception {
		File folder = shareFolder("pier.png", new byte[0]);
		// An empty pier.png is made with the folder, then overwritten with a real 40 x 30 PNG;
		// dock.png is 20 x 10.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(folder, "pier.png"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(folder, "dock.png"));
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View browser = openLanFolder(activity, folder);
		// Clears activities started while the share was opened, so the first one read below comes
		// from the photo click.
		Shadows.shadowOf(activity).clearNextStartedActivities();
		// Each label reads "name (w x h)"; split on spaces gives the name to click.
		for (String photo : new String[] { "pier.png (40 x 30)", "dock.png (20 x 10)" }) {
			click(browser, waitForFile(browser, photo.split(" ")[0]));
			Intent viewer = null;
			// The photo is downloaded on another thread before the viewer starts, so the intent is
			// polled for up to 20 seconds.
			for (long end = System.currentTimeMillis() + 20000; viewer == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				ShadowLooper.idleMainLooper();
				viewer = Shadows.shadowOf(activity).getNextStartedActivity();
			}
			assertTrue(photo, viewer != null);
			// The viewer is built from the intent the main screen sent, as the system would start
			// it.
			Activity shown = Robolectric.buildActivity(com.privilia.mobile.android.utilphotoview.activity.ActivityPhotoView.class, viewer).setup().get();
			idleFor(1);
			TextView description = (TextView) shown.findViewById(com.privilia.mobile.android.utilphotoview.ResourceIds.ViewIds.PhotoDescriptionTextView);
			// The description is the label with its first space as a line break, for example
			// "pier.png\n(40 x 30)".
			assertEquals(photo.replaceFirst(" ", "\n"), description.getText().toString());
			idleFor(2);
			// Two more seconds pass with no other activity started, so the photo opened once.
			assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
		}
	}

	/**
	 * A LAN file that is neither photo nor media opens through a chooser whose VIEW intent has the
	 * text type and an HTTP URL that the service serves.
	 */
	@Test
	public void lanOtherFileIsStreamedByTheServiceWithItsMimeType() throws Exception {
		byte[] text = "plain words".getBytes();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View browser = openLanFolder(activity, shareFolder("notes.txt", text));
		click(browser, waitForFile(browser, "notes.txt"));
		ShadowLooper.idleMainLooper();
		// The inner VIEW intent of the chooser carries the type and the stream URL.
		Intent view = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", view.getType());
		// Fetching the intent's URL must give back exactly the bytes stored on the share.
		assertArrayEquals(text, get(view.getData().toString(), null));
	}

	/**
	 * Back first closes the search bar, then goes up folder by folder, and finally returns to the
	 * drive list, where the title shows the cloud list again.
	 */
	@Test
	public void searchAndBackRestoreThePanelTitle() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip").mkdirs();
		new File(pictures, "Trip/t.txt").createNewFile();
		ActivityMain activity = openTrip(pictures);
		View first = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		waitForFile(first, "t.txt");
		TextView cloud = (TextView) first.findViewById(R.id.FileListTitleCloudWrapContenTextView);
		// The title the panel shows over its drive list: the cloud list string in square brackets.
		String start = "[" + activity.getString(R.string.CloudList) + "]";
		first.findViewById(R.id.FileListTitleOperationSearchImageView).performClick();
		// Back while search is open brings back the normal title bar and hides the search bar.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, first.findViewById(R.id.FileListTitleLinearLayout).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.FileListTitleSearchLinearLayout).getVisibility());
		// Each back lists the parent folder; the last one leaves the drive list.
		for (String child : new String[] { "Trip", pictures.getName() }) {
			activity.onBackPressed();
			waitForFile(first, child);
			// While a folder is listed, the title is something other than the drive list's.
			assertTrue(!start.equals(cloud.getText().toString()));
		}
		// The last back leaves the drive root for the drive list, where neither file view shows.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(!first.findViewById(R.id.FileListListView).isShown() && !first.findViewById(R.id.FileListGridView).isShown());
		assertEquals(start, cloud.getText().toString());
	}

	/**
	 * A link without its key opens the path panel and asks the user for the key or password.
	 */
	@Test
	public void megaLinkWithoutItsKeyAsksForTheKey() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mega.nz/#!Zz99YyXx"));
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The panel shows even though the link cannot be used until the key is entered.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.PathChoiceLinearLayout).getVisibility());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(activity.getString(R.string.PleaseEnterKeyOrPassword), Shadows.shadowOf(prompt).getMessage().toString());
	}

	/**
	 * The toolbar starts with the drawer icon, and clicking the navigation button opens the
	 * drawer.
	 */
	@Test
	public void homeButtonShowsTheDrawerIconAndOpensTheDrawer() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
		DrawerArrowDrawable icon = (DrawerArrowDrawable) bar.getNavigationIcon();
		// A DrawerArrowDrawable at progress 0 draws the three-line drawer icon; at 1 it draws the
		// back arrow.
		assertEquals(0f, icon.getProgress(), 0f);
		// The navigation button is found by its content description, since the toolbar does not
		// give it an id.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getNavigationContentDescription().equals(bar.getChildAt(i).getContentDescription())) {
				bar.getChildAt(i).performClick();
			}
		}
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.MainNavigationDrawerLayout);
		// the drawer slides in frame by frame
		for (int i = 0; i < 20 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// computeScroll lets the drawer advance its slide after each 50 ms step; at most 20
			// steps, one second in all, are tried.
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
	}

	/**
	 * A red photo in Trip must show a red thumbnail as its row icon in the file list; NATIVE
	 * graphics makes the pixels real.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesShowTheirThumbnailsInTheFileList() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		new File(pictures, "Trip").mkdirs();
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(pictures, "Trip/red.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final ActivityMain activity = openTrip(pictures);
		final View first = activity.findViewById(R.id.DriveFileListFirstLinearLayout);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// row is looked up on each poll, since the thumbnail may arrive after the row was
				// first bound.
				Drawable icon = ((ImageView) row(activity, first, "red.png").findViewById(R.id.FileListItemIconImageView)).getDrawable();
				// Green below 40 and red above 200 at pixel (5, 5) accept only a red thumbnail,
				// not a placeholder icon.
				return icon instanceof BitmapDrawable && Color.green(((BitmapDrawable) icon).getBitmap().getPixel(5, 5)) < 40
						&& Color.red(((BitmapDrawable) icon).getBitmap().getPixel(5, 5)) > 200;
			}
		});
	}

	/** The pie of an operation row as the list shows it: ">" waiting, "||" stopped, "V" done, "X" failed. */
	private static String pie(ListView list, int i) {
		// The row view is built fresh from the adapter, so it reflects the row's current state and
		// not a recycled view.
		View row = list.getAdapter().getView(i, null, list);
		ProgressPieView pie = (ProgressPieView) row.findViewById(R.id.DriveFileOpreationItemProgressPieView);
		// A visible pie gives its text, which can also be a percentage such as "0%"; a hidden pie
		// is read as "running".
		return pie.getVisibility() == View.VISIBLE ? pie.getText() : "running";
	}

	/**
	 * Joins every row's pie with single spaces, for example "V || >" for three rows.
	 */
	private static String pies(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(i == 0 ? "" : " ").append(pie(list, i));
		}
		return text.toString();
	}

	/**
	 * Text of notification 0 as seen after each round of runQueue, so a count shown only in
	 * between can still be checked.
	 */
	private final HashSet<String> notices = new HashSet<String>();

	/**
	 * Background tasks waiting while holdBackgroundWork is in force, kept in order of arrival.
	 */
	private final ArrayList<Runnable> jobs = new ArrayList<Runnable>();

	/** Each row as it read right after a round of background work: "row pie time | count". */
	private final ArrayList<String> seen = new ArrayList<String>();

	/** Background work waits in jobs until runQueue runs it. */
	private void holdBackgroundWork() {
		// The executor is static in ShadowPausedAsyncTask and stays replaced until runQueue
		// restores the thread pool; tasks started meanwhile run only through runJobs.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable job) {
				jobs.add(job);
			}
		});
	}

	/** Runs one round of the background work that waits, one job after another. */
	private void runJobs() throws InterruptedException {
		// Copies and clears the list first, so tasks that these jobs start wait for the next round
		// instead of running in this one.
		ArrayList<Runnable> round = new ArrayList<Runnable>(jobs);
		jobs.clear();
		for (Runnable job : round) {
			// Each job runs on its own thread and is joined before the next begins, so jobs never
			// overlap and their results reach the main looper only when it is next idled.
			Thread worker = new Thread(job);
			worker.start();
			worker.join();
		}
	}

	/**
	 * Lets the screen and the service take turns with one round of background work at a time,
	 * until no row waits or runs and no work is left; returns the rows the list showed running
	 * between rounds.
	 */
	private HashSet<Integer> runQueue(ListView list) throws Exception {
		// Holds background work first, so no task runs except inside runJobs.
		holdBackgroundWork();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		HashSet<Integer> running = new HashSet<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each turn starts by letting the screen and the service handle what the last round
			// posted.
			ShadowLooper.idleMainLooper();
			// Only notification id 0 is read; its text is added to notices each turn it exists.
			if (Shadows.shadowOf(manager).getNotification(0) != null) {
				notices.add(String.valueOf(Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(0)).getContentText()));
			}
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// A row whose pie is not V, >, || or X is counted as running; that covers
				// "running" and percentages.
				if (!pie(list, i).matches("V|>|\\|\\||X")) {
					running.add(i);
				}
			}
			// Ends when no pie reads > or running or holds a percent sign and no job waits;
			// stopped and failed rows do not keep it going.
			if (!pies(list).matches(".*(>|running|%).*") && jobs.isEmpty()) {
				break;
			}
			assertTrue("timed out: " + pies(list), System.currentTimeMillis() < end);
			// Fails with the current pies after 20 seconds of real time, then runs one more round.
			runJobs();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// Each row is recorded as "index pie remain | count", for example "2 100% 00:01
				// (00:01) | Folders 2/2, files 3/3".
				seen.add(i + " " + pie(list, i) + " " + ((TextView) row.findViewById(R.id.DriveFileOpreationItemRemainTextView)).getText()
						+ " | " + ((TextView) row.findViewById(R.id.DriveFileOpreationItemFolderOperationCountTextView)).getText());
			}
		}
		// Restored only after the loop ends normally; a failed assertion leaves the held executor
		// in place.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return running;
	}

	/**
	 * Selects each title in order, adding each to the selection that select started.
	 */
	private static void selectAll(View browser, String... titles) throws Exception {
		for (String title : titles) {
			select(browser, title);
		}
	}

	private static ArrayList<String> titles(View browser) {
		ArrayList<String> titles = new ArrayList<String>();
		AdapterView<?> files = shown(browser, R.id.FileListListView, R.id.FileListGridView);
		// Starts at position 1, so the first entry is never counted; after the move,
		// titles(first).size() == 4 means the list holds five entries.
		for (int i = 1; i < files.getCount(); i++) {
			titles.add(((DriveFile) files.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	/**
	 * Writes 100 zero bytes at each name under dir; names may hold slashes, and the folders on the
	 * way are made first.
	 */
	private static File tree(File dir, String... names) throws Exception {
		for (String name : names) {
			// Parents are made per name, so "Nest/Inner/x.jpg" creates Nest and Inner before
			// writing x.jpg.
			new File(dir, name).getParentFile().mkdirs();
			java.nio.file.Files.write(new File(dir, name).toPath(), new byte[100]);
		}
		return dir;
	}

	/**
	 * With Shelf open in the second panel, three files and a nested folder are copied, another
	 * three and a folder are moved, and the first three and folder are deleted, each as four
	 * queued rows.
	 */
	@Test
	public void copiesMovesAndDeletesThreeFilesAndANestedFolderAtOnce() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		final File trip = new File(pictures, "Batch");
		final File album = new File(pictures, "Shelf");
		album.mkdirs();
		// Eight entries: six files and two folders, each folder holding one file two levels down.
		tree(trip, "a.jpg", "b.jpg", "c.jpg", "Nest/Inner/x.jpg", "e.jpg", "f.jpg", "g.jpg", "Pack/Inner/y.jpg");
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = controller.get();
		ShadowLooper.idleMainLooper();
		final View second = openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		final View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);

		// Copy: all four wait in the queue, then each runs in turn and ends done, while the user is
		// away and the notification counts them.
		selectAll(first, "a.jpg", "b.jpg", "c.jpg");
		selectAndChoose(first, "Nest", 0);
		// Four rows wait, one for each selected entry, before anything runs.
		assertEquals("> > > >", pies(operations));
		// Pausing takes the screen to the background, where the queue still has to run and the
		// notification counts the rows.
		controller.pause();
		// All four rows were seen running at some point between rounds.
		assertEquals(4, runQueue(operations).size());
		assertEquals("V V V V", pies(operations));
		// Some notification text during the run contained "4 operations".
		assertTrue(notices.toString(), notices.contains("4 operations"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("4 operations completed", Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(0)).getContentText());
		// Resumed, so the second panel can refresh and list the copies.
		controller.resume();
		assertTrue(new File(album, "Nest/Inner/x.jpg").exists());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(second).containsAll(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "Nest"));
			}
		});

		selectAll(first, "e.jpg", "f.jpg", "g.jpg");
		// Menu item 1 moves: afterwards the first panel lists 4 entries and the second 8.
		selectAndChoose(first, "Pack", 1);
		assertEquals("V V V V > > > >", pies(operations));
		// The new rows are at positions 4 to 7, after the four finished ones.
		assertEquals(new HashSet<Integer>(Arrays.asList(4, 5, 6, 7)), runQueue(operations));
		assertEquals("V V V V V V V V", pies(operations));
		assertTrue(new File(album, "Pack/Inner/y.jpg").exists());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Counts exclude the first entry of each list, as titles does.
				return titles(first).size() == 4 && titles(second).size() == 8;
			}
		});

		selectAll(first, "a.jpg", "b.jpg", "c.jpg");
		// Item 2 deletes, after the confirmation dialog that the next line accepts.
		selectAndChoose(first, "Nest", 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Rows 8 to 11 ran for the four deletions.
		assertEquals(new HashSet<Integer>(Arrays.asList(8, 9, 10, 11)), runQueue(operations));
		assertEquals("V V V V V V V V V V V V", pies(operations));
		// Batch is empty on disk: the move and the delete together removed every entry.
		assertEquals(0, trip.list().length);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(first).isEmpty();
			}
		});
	}

	/** Taps an operation row's expander and the entry of its sheet that reads entry. */
	private static void sheet(ListView list, int row, String entry) {
		// The row view is built fresh, and its expander opens a choice sheet, which becomes the
		// latest dialog.
		list.getAdapter().getView(row, null, list).findViewById(R.id.DriveFileOpreationItemExpendImageView).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ChoiceDialogListView);
		// Entries are matched by the exact text of their title view.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			TextView title = (TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.ChoiceDialogItemTitleTextView);
			if (entry.equals(title.getText().toString())) {
				items.performItemClick(null, i, 0);
				return;
			}
		}
		// Fails when no entry of the sheet reads entry.
		throw new AssertionError("no " + entry);
	}

	/** The action bar items the screen offers now. */
	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// A fresh menu is filled on each call, so it shows what the screen offers at that moment,
		// and findItem gives null for an item it does not offer.
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * On the operation page, rows are stopped and started singly and together, finished rows are
	 * cleared, and back then finishes the screen.
	 */
	@Test
	public void stopsStartsClearsAndRetriesOperationsFromTheOperationPage() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File trip = tree(new File(pictures, "Queue"), "a.jpg", "b.jpg", "c.jpg");
		File album = new File(pictures, "Bin");
		album.mkdirs();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		selectAll(first, "a.jpg", "b.jpg");
		selectAndChoose(first, "c.jpg", 0);
		((ListView) activity.findViewById(R.id.MainNavigationListView)).performItemClick(null, 1, 0);

		// One row's Stop, then Stop all, while nothing has run yet.
		sheet(operations, 1, "Stop");
		// Only row 1 stopped; rows 0 and 2 still wait.
		assertEquals("> || >", pies(operations));
		// After item 1001 every row reads || and the item is no longer offered, as the checks
		// below show.
		activity.onOptionsItemSelected(menu(activity).findItem(1001));
		// Held before idling, so any background task the screen starts now waits in jobs instead
		// of running.
		holdBackgroundWork();
		ShadowLooper.idleMainLooper();
		assertEquals("|| || ||", pies(operations));
		// With every row stopped, the menu no longer offers item 1001.
		assertEquals(null, menu(activity).findItem(1001));

		// That row's Start runs it alone; Start all runs the rest, and Stop all stops the second
		// of them, which started when the first ended; Start all then finishes it.
		sheet(operations, 1, "Start");
		runQueue(operations);
		// Row 1 ran alone, while rows 0 and 2 stayed stopped.
		assertEquals("|| V ||", pies(operations));
		holdBackgroundWork();
		// With work held, item 1000 restarts the stopped rows; the idle that follows lets the
		// first of them queue its task.
		activity.onOptionsItemSelected(menu(activity).findItem(1000));
		ShadowLooper.idleMainLooper();
		// One round runs just the task queued so far; the idle after it lets the next row start
		// before item 1001 is chosen.
		runJobs();
		ShadowLooper.idleMainLooper();
		// Item 1001 stops whichever row is active at that point.
		activity.onOptionsItemSelected(menu(activity).findItem(1001));
		runQueue(operations);
		// Rows 0 and 2 may finish in either order, so both "V V ||" and "|| V V" are accepted.
		assertTrue(pies(operations), pies(operations).matches("V V \\|\\||\\|\\| V V"));
		assertEquals(2, album.list().length);
		activity.onOptionsItemSelected(menu(activity).findItem(1000));
		runQueue(operations);
		assertEquals("V V V", pies(operations));
		assertTrue(new File(album, "a.jpg").exists() && new File(album, "c.jpg").exists());

		// Item 1003 clears the list; the rows vanish from the page and the service counts no
		// completed operations.
		activity.onOptionsItemSelected(menu(activity).findItem(1003));
		ShadowLooper.idleMainLooper();
		assertEquals(0, operations.getAdapter().getCount());
		assertEquals(0, service.get().countCompletedOperations());
		// Back on the operation page closes the screen rather than going to another page.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * A stopped row's destination is changed while another copy runs; it then waits its turn and
	 * lands in the new folder.
	 */
	@Test
	public void changesTheDestinationOfAStoppedRowWhileAnotherCopyRuns() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File trip = tree(new File(pictures, "Moves"), "a.jpg", "b.jpg", "c.jpg");
		File album = new File(pictures, "Old");
		File other = new File(pictures, "New");
		album.mkdirs();
		other.mkdirs();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		waitForFile(first, "c.jpg");
		// Held before the selection, so the first copy gets no further than 0% while the rows are
		// arranged.
		holdBackgroundWork();
		selectAll(first, "a.jpg", "b.jpg");
		selectAndChoose(first, "c.jpg", 0);
		((ListView) activity.findViewById(R.id.MainNavigationListView)).performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		// Row 2 is stopped before it starts, while row 0 is already active.
		sheet(operations, 2, "Stop");
		ShadowLooper.idleMainLooper();
		// Row 0 reads 0%, so it has started, row 1 waits and row 2 is stopped.
		assertEquals("0% > ||", pies(operations));

		// The stopped row goes to another folder and waits its turn: one row runs at a time.
		sheet(operations, 2, "Change destination");
		View panel = activity.findViewById(R.id.PathChoiceLinearLayout);
		// The path panel opens drive 0, whose root lists the pictures folder.
		shown(panel, R.id.DriveListListView, R.id.DriveListGridView).performItemClick(null, 0, 0);
		View folders = panel.findViewById(R.id.PathChoiceDstFileListLinearLayout);
		click(folders, waitForFile(folders, pictures.getName()));
		click(folders, waitForFile(folders, other.getName()));
		// Save sets the stopped row's new target and puts it back in the queue.
		panel.findViewById(R.id.PathChoiceSaveButton).performClick();
		ShadowLooper.idleMainLooper();
		// Row 2 now waits behind row 0 instead of running next to it.
		assertEquals("0% > >", pies(operations));
		runQueue(operations);
		assertEquals("V V V", pies(operations));
		assertTrue(new File(other, "c.jpg").exists() && !new File(album, "c.jpg").exists());
		// Only a.jpg and b.jpg reached the old folder.
		assertEquals(2, album.list().length);
	}

	/**
	 * Sizes read in binary units with two decimals, and a copy queued right after a large copy has
	 * finished runs in full.
	 */
	@Test
	public void showsByteSizesAndCopiesAgainRightAfterALargeCopy() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File trip = new File(pictures, "Large");
		trip.mkdirs();
		// 3 x 1024 x 1024 bytes shows as "3.00 MB", and 1536 bytes, 1536 / 1024 = 1.5, as "1.50
		// KB".
		java.nio.file.Files.write(new File(trip, "big.bin").toPath(), new byte[3 * 1024 * 1024]);
		java.nio.file.Files.write(new File(trip, "small.bin").toPath(), new byte[1536]);
		File album = new File(pictures, "Copies");
		album.mkdirs();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		// Sizes are read from the rows in list mode.
		assertEquals("3.00 MB", ((TextView) row(activity, first, "big.bin").findViewById(R.id.FileListItemSizeTextView)).getText().toString());
		assertEquals("1.50 KB", ((TextView) row(activity, first, "small.bin").findViewById(R.id.FileListItemSizeTextView)).getText().toString());

		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		selectAndChoose(first, "big.bin", 0);
		// The large copy finishes before the small one is queued, so the second run starts after a
		// completed one.
		runQueue(operations);
		selectAndChoose(first, "small.bin", 0);
		runQueue(operations);
		assertEquals("V V", pies(operations));
		View done = operations.getAdapter().getView(0, null, operations);
		// The finished row for big.bin keeps its total size.
		assertEquals("3.00 MB", ((TextView) done.findViewById(R.id.DriveFileOpreationItemTotalSizeTextView)).getText().toString());
		assertEquals(1536, new File(album, "small.bin").length());
	}

	/**
	 * Copy and move are offered only while the other panel shows an open folder, and the menu
	 * follows that panel's state at once, from either side.
	 */
	@Test
	public void offersCopyAndMoveOnlyWithADestinationFolderOpen() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File trip = tree(new File(pictures, "Lone"), "a.jpg");
		File album = tree(new File(pictures, "Target"), "b.jpg");
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		// The menu items of the first panel; an empty layout means only the one action, delete, is
		// offered.
		ViewGroup items = (ViewGroup) first.findViewById(R.id.ArcMenuHintChildArcLayout);
		// The other panel shows its drive list: delete alone is offered, as the menu's one action.
		select(first, "a.jpg");
		// No items while the second panel shows its drive list.
		assertEquals(0, items.getChildCount());
		// A folder opened there, and the other panel back to its drive list, change the offer at once.
		View second = openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		// Three items once a folder is open in the second panel.
		assertEquals(3, items.getChildCount());
		// The touch selects the second panel, so the back presses that follow act on it.
		touch(activity, second);
		backToDrives(activity, second);
		assertEquals(0, items.getChildCount());

		// The other way: a file picked in the second panel while the first shows its drive list; a
		// folder opened in the first, and a touch back on the second, offer Copy there.
		touch(activity, first);
		backToDrives(activity, first);
		touch(activity, second);
		openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		select(second, "b.jpg");
		ViewGroup secondItems = (ViewGroup) second.findViewById(R.id.ArcMenuHintChildArcLayout);
		assertEquals(0, secondItems.getChildCount());
		touch(activity, first);
		openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		touch(activity, second);
		// Three items offered in the second panel, with the first panel's folder as target.
		assertEquals(3, secondItems.getChildCount());
		((ArcMenu) second.findViewById(R.id.FileListExpendArcMenu)).onClick(secondItems.getChildAt(0).findViewById(R.id.ArcMenuItemImageView));
		// Item 0 copies b.jpg from the second panel into the first panel's folder, and the queue
		// runs it.
		runQueue((ListView) activity.findViewById(R.id.DriveFileOpreationListListView));
		// 100 bytes, as tree wrote it, arrived in Lone, and b.jpg is still in Target.
		assertEquals(100, new File(trip, "b.jpg").length());
		assertTrue(new File(album, "b.jpg").exists());
	}

	/**
	 * A delete started from a row of the second panel while the first panel is the active one must
	 * still queue one operation.
	 */
	@Test
	public void deletesAFileFromTheSecondPanelsRowWhileTheFirstPanelIsSelected() throws Exception {
		File album = tree(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album"), "a.jpg");
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		View second = openFolder(activity, R.id.DriveFileListSecondLinearLayout, album);
		row(activity, second, "a.jpg").findViewById(R.id.FileListItemExpendImageView).performClick();
		row(activity, second, "a.jpg").findViewById(R.id.FileListItemExpandDeleteImageView).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		// Exactly one row, for the confirmed deletion.
		assertEquals(1, operations.getAdapter().getCount());
	}

	/** A finger put down on the panel, as on a device of 480 x 1600. */
	private static void touch(Activity activity, View panel) {
		// Laid out first, so the panel's position on screen is real and not zero.
		layOut(activity);
		int[] at = new int[2];
		panel.getLocationOnScreen(at);
		// The down event lands 10 px inside the panel's top-left corner and goes through the
		// activity, as a finger would.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
	}

	/** Back presses until the panel shows its drive list. */
	private static void backToDrives(Activity activity, View panel) {
		// At most five presses; stops as soon as the drive list view shows, and checks only the
		// list, not the grid.
		for (int i = 0; i < 5 && panel.findViewById(R.id.DriveListListView).getVisibility() != View.VISIBLE; i++) {
			activity.onBackPressed();
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Copies a folder and two files from Pictures/Out into Saved on a second volume; the rows show
	 * the folder tree's bytes and each side's drive name.
	 */
	@Test
	public void copiesToAnotherLocalVolumeUnderItsOwnName() throws Exception {
		// A second storage volume, listed when the service starts.
		File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
		new File(card, "Saved").mkdirs();
		// Destroyed before the volume is added, so bindService can create a new service only after
		// the storage manager lists the card.
		service.destroy();
		// The volume's path and directory are both card, described as "Card" and mounted.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolume("card", card, card, "Card", false, false, false, false, false, 0L,
						Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
		// bindService installs the package info again and starts the new service.
		bindService();
		File trip = tree(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Out"), "a.jpg", "c.txt", "Album/a.txt", "Album/Sub/Deep/c.txt");
		// A 3 MiB file deep in Album, so the folder row's total size is counted from its tree.
		java.nio.file.Files.write(new File(trip, "Album/Sub/b.bin").toPath(), new byte[3 * 1024 * 1024]);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		final View second = activity.findViewById(R.id.DriveFileListSecondLinearLayout);
		AdapterView<?> drives = shown(second, R.id.DriveListListView, R.id.DriveListGridView);
		// Drive 0 is the one whose display name must start the source path.
		Drive media = (Drive) drives.getItemAtPosition(0);
		Drive cardDrive = null;
		for (int i = 0; i < drives.getCount(); i++) {
			// The drive of type 2 is taken and clicked; the checks at the end expect its root to
			// be the card directory.
			if (((Drive) drives.getItemAtPosition(i)).getType() == 2) {
				cardDrive = (Drive) drives.getItemAtPosition(i);
				drives.performItemClick(null, i, 0);
			}
		}
		// Saved lists on the card, so the second panel's target is card/Saved.
		click(second, waitForFile(second, "Saved"));
		View first = openFolder(activity, R.id.DriveFileListFirstLinearLayout, trip);
		ListView operations = (ListView) activity.findViewById(R.id.DriveFileOpreationListListView);
		// A folder and two files at once: the folder's row counts its tree's bytes in its pie, total and times.
		selectAll(first, "a.jpg", "c.txt");
		// Item 0 copies the three selected entries, one row each, with Album last.
		selectAndChoose(first, "Album", 0);
		runQueue(operations);
		assertEquals("V V V", pies(operations));
		View folder = operations.getAdapter().getView(2, null, operations);
		// Album holds 3145728 + 100 + 100 = 3145928 bytes, which still reads "3.00 MB".
		assertEquals("3.00 MB", ((TextView) folder.findViewById(R.id.DriveFileOpreationItemTotalSizeTextView)).getText().toString());
		// The remaining-time text is either empty or starts with a time in parentheses under ten
		// seconds.
		assertTrue(((TextView) folder.findViewById(R.id.DriveFileOpreationItemRemainTextView)).getText().toString().matches("|\\(00:0\\d\\).*"));
		// At some round row 2 read 100% with its times and counted both folders, Sub and Deep, and
		// all three files.
		assertTrue(seen.toString(), seen.toString().matches(".*, 2 100% 00:0\\d \\(00:0\\d\\) [^,]*\\| Folders 2/2, files 3/3.*"));
		assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File(trip, "Album/Sub/b.bin").toPath()),
				java.nio.file.Files.readAllBytes(new File(card, "Saved/Album/Sub/b.bin").toPath())));
		View done = operations.getAdapter().getView(0, null, operations);
		View target = done.findViewById(R.id.DriveFileOpreationItemTargetLinearLayout);
		View source = done.findViewById(R.id.DriveFileOpreationItemSourceLinearLayout);
		// The target path reads the card drive's name in brackets, then /Saved/.
		assertEquals("[" + cardDrive.getDisplayName(activity) + "]/Saved/",
				((TextView) target.findViewById(R.id.DriveFileOpreationItemSourcePathTextView)).getText().toString());
		assertTrue(((TextView) source.findViewById(R.id.DriveFileOpreationItemSourcePathTextView)).getText().toString()
				.startsWith("[" + media.getDisplayName(activity) + "]"));
		// a.jpg reached the card's Saved folder.
		assertTrue(new File(card, "Saved/a.jpg").exists());
		// The second panel lists the new file once it has refreshed.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(second).contains("a.jpg");
			}
		});
	}
}
