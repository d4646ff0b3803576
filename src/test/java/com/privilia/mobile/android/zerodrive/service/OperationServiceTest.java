/*
 * Drives the real OperationService inside Robolectric through an OperationClient, the way a screen
 * would. setUp creates the service, registers its binder so binding resolves to it in-process, and
 * connects a Main client whose Recorder logs every operation reply into replies along with the
 * last port assignment. Each test builds local files under a temporary folder, wraps them as queue
 * entries through a storage card drive's listing, and sends them. It then polls with waitFor or
 * stepUntil, which alternate sleeping on the test thread with draining the main looper, until the
 * expected reply has arrived. Results are checked on disk with assertSameTree and through the
 * service's counters; tearDown unbinds before it destroys the service.
 */
package com.privilia.mobile.android.zerodrive.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.service.OperationClient.ActivityType;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Copy, move and delete of local files and folders as operations queued on the bound service,
 * and the queue controls, as a screen sends them through OperationClient.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationServiceTest {

	/**
	 * A fresh folder for each test; every source, target and listing root lives under it, so
	 * listed() can resolve any path the tests create.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Application app;
	/**
	 * Kept so tests can read the service's counters directly, and so the service can be destroyed
	 * after unbinding.
	 */
	private ServiceController<OperationService> controller;
	/**
	 * The Main client from setUp; the photo-cache test sets it to null after tearing the service
	 * down itself, which makes tearDown skip.
	 */
	private OperationClient client;
	/** "id:status:progress" of each operation reply, as the client received it. */
	private final ArrayList<String> replies = new ArrayList<String>();
	/**
	 * Written by Recorder.onPortAssigned together with portFor: the last port handed out and the
	 * activity type it was for, 0 and null until a port arrives.
	 */
	private int port;
	private ActivityType portFor;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// An installed app is signed; the service hashes the signature when it starts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		controller = Robolectric.buildService(OperationService.class).create();
		// Registers the service's own binder for its component, so the client's bindService
		// connects to this instance in the same process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationService.class),
				controller.get().onBind(new Intent(app, OperationService.class)));
		// connect idles the main looper, so the bind callback has already run before any test
		// sends.
		client = connect(ActivityType.Main);
	}

	@After
	public void tearDown() {
		// Null only when a test has already unbound and destroyed the service itself.
		if(client != null) {
			client.unbind(app);
			// Drains the unbind messages so the service has handled the disconnect before
			// onDestroy runs.
			idle();
			controller.destroy();
		}
	}

	/**
	 * Each client gets its own Recorder, but all recorders write to the same replies list and port
	 * fields, so replies from every connected client mix.
	 */
	private OperationClient connect(ActivityType type) {
		OperationClient c = new OperationClient(type);
		c.setListener(new Recorder());
		c.bind(app, false);
		idle();
		return c;
	}

	private static void idle() {
		// The paused main looper runs nothing by itself, so service callbacks reach the client
		// only when a test idles it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls done every 20 ms and drains the main looper between polls, so replies posted from the
	 * service's worker threads get delivered; the test fails after 20 seconds. The condition is
	 * checked first, so a reply that is already recorded returns at once.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while(!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the main looper's tasks one at a time, waiting when it has none, until done holds. */
	private static void stepUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while(!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping only when idle gives worker threads time to post. Running one task at a
			// time lets the caller stop the moment its condition holds, before later queued
			// callbacks change the notification.
			if(shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
			}
			else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/**
	 * Matches the "id:status:" prefix including the trailing colon: replied(1, 4) matches
	 * "1:4:100" but not "11:4:0" or "1:40:0". Any earlier reply counts, not only the latest.
	 */
	private boolean replied(long id, int status) {
		for(String reply: replies) {
			if(reply.startsWith(id + ":" + status + ":")) {
				return true;
			}
		}
		return false;
	}

	private File file(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		byte[] data = new byte[size];
		// The random generator is seeded with the size, so two files of the same size get
		// identical bytes; the move test relies on this to build its expected tree. Size 0 makes
		// an empty file.
		new Random(size).nextBytes(data);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** A folder with one file and one sub-folder holding another file. */
	private File folder(File dir, String name) throws Exception {
		File f = new File(dir, name);
		new File(f, "sub").mkdirs();
		file(f, "one.bin", 1000);
		file(new File(f, "sub"), "two.bin", 3000);
		return f;
	}

	/** The DriveFile a storage card drive (rooted at the temp folder) lists for this path. */
	private DriveFile listed(File path) {
		// The DriveFile comes from the drive's own sync-state listing, so the drive and
		// modified-time fields the service reads are filled in the way that listing fills them.
		Drive card = TaskFactory.createDrive(3);
		card.setPath(temp.getRoot().getAbsolutePath());
		DriveFile parent = new DriveFile(card);
		// Names hold full absolute paths, both for the parent passed in here and for the children
		// compared below.
		parent.setName(path.getParentFile().getAbsolutePath());
		for(DriveFile child: card.getSyncState().listChildren(parent)) {
			if(path.getAbsolutePath().equals(child.getName())) {
				return child;
			}
		}
		throw new AssertionError("not listed: " + path);
	}

	/** A queue entry (priority 0) that waits to run (status 2); code 1 delete, 4 copy, 5 move. */
	private OperationData operation(long id, int code, File source, File targetFolder) {
		DriveFile file = listed(source);
		OperationData operation = new OperationData();
		operation.setOperationId(id);
		operation.setResultCode(code);
		operation.setPriority(0);
		operation.setStatus(2);
		operation.setSourceDrive(file.getDrive());
		operation.setSourceFile(file);
		operation.setLastUpdate(file.getModifiedTime());
		// Delete entries pass null and get no target.
		if(targetFolder != null) {
			DriveFile target = listed(targetFolder);
			operation.setTargetDrive(target.getDrive());
			operation.setTargetFile(target);
		}
		return operation;
	}

	/**
	 * Compares recursively by name: a directory must have the same number of entries and each
	 * entry must match, and a file must have identical bytes. Extra entries in actual fail the
	 * count, and missing ones fail exists.
	 */
	private static void assertSameTree(File expected, File actual) throws Exception {
		assertTrue(actual.getPath(), actual.exists());
		if(expected.isDirectory()) {
			String[] names = expected.list();
			assertEquals(names.length, actual.list().length);
			for(String name: names) {
				assertSameTree(new File(expected, name), new File(actual, name));
			}
		}
		else {
			assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
		}
	}

	@Test
	public void copiesAFileWithProgressToTheClientAndTheNotification() throws Exception {
		File source = file(temp.newFolder("from"), "big.bin", 3 * 1024 * 1024);
		File to = temp.newFolder("to");
		client.sendOperation(operation(1, 4, source, to));
		// Asks the service to show its progress notification for the queue.
		client.showProgressNotification();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service takes the operation and turns its notification on; the copy's callbacks
		// wait in the queue. Progress replies and notifications go out at most once a second.
		stepUntil(() -> shadowOf(manager).getNotification(0) != null);
		// Sleeps past the one-second limit so the next progress update is let through.
		Thread.sleep(1100);
		// Steps until the notification uses the custom progress layout, then inspects that one
		// before the completion notification replaces it.
		stepUntil(() -> {
			Notification n = shadowOf(manager).getNotification(0);
			return n != null && n.contentView != null && n.contentView.getLayoutId() == R.layout.notification_view;
		});
		Notification progress = shadowOf(manager).getNotification(0);
		assertNotNull(manager.getNotificationChannel(progress.getChannelId()));
		// Inflates the RemoteViews into a real view so the file name it shows can be read.
		View shown = progress.contentView.apply(app, new FrameLayout(app));
		assertEquals("big.bin", ((TextView) shown.findViewById(R.id.NotificationViewNameTextView)).getText().toString());
		waitFor(() -> replied(1, 4));
		// started, progress (once a second), done
		assertTrue(replies.toString(), replies.size() >= 3);
		// After completion, the same notification id 0 carries the summary text.
		assertEquals("1 operations completed", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
		assertSameTree(source, new File(to, "big.bin"));
	}

	@Test
	public void copiesAFolder() throws Exception {
		File source = folder(temp.newFolder("from"), "album");
		File to = temp.newFolder("to");
		client.sendOperation(operation(1, 4, source, to));
		waitFor(() -> replied(1, 4));
		assertSameTree(source, new File(to, "album"));
	}

	@Test
	public void copiesAFolderOfEmptyFiles() throws Exception {
		// newFolder with two names creates from/notes; its only file has zero bytes, so the copy
		// has nothing to write.
		File source = temp.newFolder("from", "notes");
		file(source, "empty.txt", 0);
		File to = temp.newFolder("to");
		client.sendOperation(operation(1, 4, source, to));
		waitFor(() -> replied(1, 4));
		assertSameTree(source, new File(to, "notes"));
	}

	@Test
	public void movesAFileAndAFolderOneAfterTheOther() throws Exception {
		File from = temp.newFolder("from");
		File keep = temp.newFolder("expected");
		File to = temp.newFolder("to");
		File file = file(from, "a.bin", 5000);
		File folder = folder(from, "album");
		// Same names and sizes, and so the same seeded bytes, as the sources; "expected" is the
		// tree that must appear in "to" after both moves.
		file(keep, "a.bin", 5000);
		folder(keep, "album");
		client.sendOperation(operation(1, 5, file, to));
		client.sendOperation(operation(2, 5, folder, to));
		waitFor(() -> replied(1, 4) && replied(2, 4));
		// The sources being gone shows these ran as moves and not as copies.
		assertFalse(file.exists());
		assertFalse(folder.exists());
		assertSameTree(keep, to);
	}

	@Test
	public void deletesAFileAndAFolder() throws Exception {
		File from = temp.newFolder("from");
		File file = file(from, "a.bin", 100);
		File folder = folder(from, "album");
		client.sendOperation(operation(1, 1, file, null));
		client.sendOperation(operation(2, 1, folder, null));
		waitFor(() -> replied(1, 4) && replied(2, 4));
		// Both the file and the whole album tree must be gone, leaving the folder empty.
		assertEquals(0, from.list().length);
	}

	@Test
	public void stopsAndStartsTheQueue() throws Exception {
		File from = temp.newFolder("from");
		File to = temp.newFolder("to");
		client.sendOperation(operation(1, 4, file(from, "a.bin", 100), to));
		client.pauseAllOperations();
		// The send and the pause are handled in order when the looper idles.
		idle();
		// While paused, the entry is still counted as active, but none is pending.
		assertEquals(1, controller.get().countActiveOperations());
		assertFalse(controller.get().hasPendingOperation());
		client.startAllOperations();
		waitFor(() -> replied(1, 4));
		assertTrue(new File(to, "a.bin").exists());
	}

	/** Queues copies of a.bin (id 1) and b.bin (id 2) to the folder; the first runs first. */
	private OperationData queueTwoCopies(File to) throws Exception {
		File from = temp.newFolder("from");
		OperationData first = operation(1, 4, file(from, "a.bin", 100), to);
		client.sendOperation(first);
		client.sendOperation(operation(2, 4, file(from, "b.bin", 100), to));
		return first;
	}

	@Test
	public void cancelsTheRunningOperationAndRetriesIt() throws Exception {
		File to = temp.newFolder("to");
		OperationData first = queueTwoCopies(to);
		// The copy with id 1 is cancelled, so only id 2 runs to status 4 while id 1 sends no
		// completion reply.
		client.cancelOperation(0, 1);
		waitFor(() -> replied(2, 4));
		assertEquals(1, first.getStatus());
		assertFalse(replied(1, 4));
		client.retryOperation(0, 1);
		waitFor(() -> replied(1, 4));
		assertTrue(new File(to, "a.bin").exists());
	}

	@Test
	public void removingTheRunningOperationStartsTheNextOne() throws Exception {
		File to = temp.newFolder("to");
		OperationData first = queueTwoCopies(to);
		// The first entry is the one running, since it was queued first.
		client.removeOperation(first);
		waitFor(() -> replied(2, 4));
		assertTrue(new File(to, "b.bin").exists());
	}

	@Test
	public void restartsAFailedOperation() throws Exception {
		File from = temp.newFolder("from");
		File to = temp.newFolder("to");
		File source = file(from, "a.bin", 100);
		OperationData operation = operation(1, 4, source, to);
		// The entry is built while a.bin exists, because listed() needs it; deleting the file
		// afterwards makes the copy fail with a status-5 reply.
		assertTrue(source.delete());
		client.sendOperation(operation);
		waitFor(() -> replied(1, 5));
		// Recreated with the same size, and so the same bytes, so the retry has a source.
		file(from, "a.bin", 100);
		client.retryOperation(0, 1);
		waitFor(() -> replied(1, 4));
		assertTrue(new File(to, "a.bin").exists());
	}

	@Test
	public void clearsDoneOperations() throws Exception {
		File from = temp.newFolder("from");
		OperationData operation = operation(1, 1, file(from, "a.bin", 100), null);
		client.sendOperation(operation);
		waitFor(() -> replied(1, 4));
		// A finished delete stays counted as completed until its entry is removed.
		assertEquals(1, controller.get().countCompletedOperations());
		client.removeOperation(operation);
		idle();
		assertEquals(0, controller.get().countCompletedOperations());
	}

	@Test
	public void sendsTheStreamingPortToThePlayerToo() {
		// A second client binds as Player; the shared Recorder stores the port the service sends
		// to it.
		OperationClient player = connect(ActivityType.Player);
		assertEquals(ActivityType.Player, portFor);
		assertTrue(port > 0);
		player.unbind(app);
	}

	@Test
	public void trimsThePhotoCacheOldestFirstWhenItStops() throws Exception {
		Settings2.setPhotoCacheSize(app, 1);
		File dir = StorageUtils.getPhotoDir();
		// Three files of 600 KiB each, 1,843,200 bytes together, set against a cache size setting
		// of 1.
		File[] files = { file(dir, "old.jpg", 600 * 1024), file(dir, "mid.jpg", 600 * 1024), file(dir, "new.jpg", 600 * 1024) };
		for(int i = 0; i < files.length; i++) {
			// Timestamps one second apart give a strict order: old.jpg is the oldest and new.jpg
			// the newest.
			files[i].setLastModified(1000000000000L + i * 1000L);
		}
		client.unbind(app);
		idle();
		client = null;
		// Destroying the service starts the trim checked below; only the newest file survives.
		controller.destroy();
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		assertTrue(files[2].exists());
	}

	/**
	 * Records only operation replies and port assignments and ignores the other callbacks.
	 * Progress is cast to int, so 99.9 is recorded as 99.
	 */
	class Recorder implements OperationClient.OperationListener {
		public void onFilesLoaded(ActivityType activityType, ArrayList<DriveFile> files) {}
		public void onFileDeleted(ActivityType activityType, DriveFile deletedFile) {}
		public void onTracksReceived(ActivityType activityType, ArrayList<Track> tracks) {}
		public void onFileListChanged(ActivityType activityType, DriveFile fileBefore, ArrayList<DriveFile> files) {}
		public void onOperationReceived(ActivityType activityType, OperationData operation) {
			replies.add(operation.getOperationId() + ":" + operation.getStatus() + ":" + (int) operation.getProgress());
		}
		public void onFilesSelected(ActivityType activityType, DriveFile currentFolder, ArrayList<DriveFile> files) {}
		public void onDisconnected(ActivityType activityType) {}
		public void onPortAssigned(ActivityType recipient, int assigned) {
			portFor = recipient;
			port = assigned;
		}
		public void onDriveReceived(ActivityType activityType, Drive drive) {}
		public void onOperationsReceived(ActivityType activityType, ArrayList<OperationData> operations) {}
		public void onFileSelected(ActivityType activityType, DriveFile newFile) {}
		public void onSubmit(ActivityType activityType, ArrayList<Drive> drives) {}
		public void onConnected(ActivityType activityType) {}
	}
}
