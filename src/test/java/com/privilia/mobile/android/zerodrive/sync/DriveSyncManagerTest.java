/*
 * Runs DriveSyncManager's sign-in steps one at a time. AsyncTasks are not executed but collected
 * in queued, and runNext runs the oldest one and then idles the main looper so its result callback
 * fires. The listener logs each callback as a word in events, and a JDK HttpServer on a loopback
 * port answers each path with a body set by answer. Tests start a drive with beginSync, feed
 * browser or account-picker results through handleActivityResult, and check the fields each step
 * writes on the Drive.
 */
package com.privilia.mobile.android.zerodrive.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privilia.mobile.android.zerodrive.activity.ActivityWebAuth;
import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaAuthData;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Adding a drive runs its sign-in chain (DriveSyncManager ids) as far as the code goes here: the
 * cloud endpoint names come from the native CloudUtil, which is not in the project, so each chain
 * ends at that call. Token and OAuth 1.0a hosts are pointed at a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncManagerTest {

	/**
	 * Tasks handed to the AsyncTask executor, in submission order; runNext takes index 0.
	 */
	private final ArrayList<Runnable> queued = new ArrayList<>();
	/**
	 * Listener callbacks by name, in the order they fire.
	 */
	private final ArrayList<String> events = new ArrayList<>();
	private Activity activity;
	private DriveSyncManager manager;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Replaces the executor so no background thread runs; tasks wait here until a test calls
		// runNext.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new DriveSyncManager(activity);
		manager.setListener(new DriveSyncManager.SyncListener() {
			public void onFilesLoaded(ArrayList<DriveFile> files) { events.add("files"); }
			public void onResult(boolean useDrive, String parentFileRId, Intent content) { events.add("result"); }
			public void onDriveError(Drive drive) { events.add("error"); }
			public void onDriveReady(Drive drive) { events.add("ready"); }
		});
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Restores the default AsyncTask executor for later tests.
		ShadowPausedAsyncTask.reset();
	}

	private void answer(String path, int status, String body) {
		// createContext matches by path prefix; each matching request gets the given status and
		// the body with its exact byte length.
		server.createContext(path, ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(b); }
		});
	}

	/** Runs the next queued task and its result callback; gives what the task threw, or null. */
	private Throwable runNext() {
		Throwable thrown = null;
		try {
			// AsyncTask rethrows a doInBackground failure as a RuntimeException whose cause is the
			// original error, which is why the cause is returned.
			queued.remove(0).run();
		} catch (RuntimeException e) {
			thrown = e.getCause();
		}
		// Idling delivers the task's result callback, where a later step may get queued.
		shadowOf(Looper.getMainLooper()).idle();
		return thrown;
	}

	/** The step stopped at CloudUtil, whose native library (libZeroDrive) is not in the project. */
	private static void assertHiddenCall(Throwable t) {
		// Accepts only a LinkageError, such as UnsatisfiedLinkError, whose message names the
		// library or the class. Any other throwable, or null, fails with its string as the
		// message.
		assertTrue(String.valueOf(t), t instanceof LinkageError
				&& (t.getMessage().contains("ZeroDrive") || t.getMessage().contains("CloudUtil")));
	}

	private Drive add(int type) {
		Drive drive = TaskFactory.createDrive(type);
		manager.beginSync(drive);
		return drive;
	}

	private void callback(String url) {
		// Expects the web sign-in screen with request code 1004, then hands the manager a
		// successful result whose Url extra carries the redirect, as that screen would.
		ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivityWebAuth.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(1004, auth.requestCode);
		manager.handleActivityResult(1004, Activity.RESULT_OK, new Intent().putExtra("Url", url));
	}

	@Test
	public void localDriveIsReadyAfterItsSpaceStep() throws Exception {
		Drive local = TaskFactory.createDrive(2);
		// Any real directory works; the temp dir gives the space step a size above zero.
		local.setPath(System.getProperty("java.io.tmpdir"));
		manager.beginSync(local);

		assertNull(runNext());
		assertTrue(local.getTotalSize() > 0);
		assertEquals("[ready]", events.toString());
	}

	@Test
	public void webSignInTakesTheCallback() {
		Drive box = add(15);
		callback("http://localhost/?code=box1");
		assertEquals("box1", box.getOwnerId());
		Drive hami = add(20);
		callback("http://localhost/?code=hami1");
		assertEquals("hami1", hami.getMimeType());
		// The box and hami callbacks each queued one task; they are dropped unrun, because the
		// test only checks what each callback parsed.
		assertEquals(2, queued.size());
		queued.clear();

		Drive pcloud = add(19);
		// Here the token comes in the fragment after #, not in the query.
		callback("http://localhost/#access_token=pc1");
		assertEquals("pc1", pcloud.getHashValue());
		assertHiddenCall(runNext());

		Drive yandex = add(22);
		callback("http://localhost/#access_token=ya1&expires_in=60");
		assertEquals("ya1", yandex.getHashValue());
		assertHiddenCall(runNext());
	}

	@Test
	public void dropboxExchangesTheCodeThenAsksForTheAccount() {
		answer("/token", 200, "{\"access_token\":\"tok1\"}");
		Drive dropbox = add(11);
		((OAuthData) dropbox.getTag()).setAccessTokenUrl(base + "/token");
		callback("http://localhost/?code=c1");
		assertEquals("c1", dropbox.getMimeType());

		// The first task trades code c1 for tok1; the next stops at the CloudUtil call.
		assertNull(runNext());
		assertEquals("tok1", dropbox.getHashValue());
		assertHiddenCall(runNext());
	}

	@Test
	public void refusedTokenIsReportedAsDriveError() {
		answer("/token", 400, "{\"error\":\"invalid_grant\"}");
		Drive onedrive = add(12);
		((OAuthData) onedrive.getTag()).setAccessTokenUrl(base + "/token");
		callback("http://localhost/?code=bad");

		assertNull(runNext());
		// The 400 answer gives an error followed by a result, and no further task is queued.
		assertEquals("[error, result]", events.toString());
		assertTrue(queued.isEmpty());
	}

	@Test
	public void forSharedOAuth1Chain() {
		answer("/initiate", 200, "oauth_token=rt1&oauth_token_secret=rs1");
		answer("/token", 200, "oauth_token=at1&oauth_token_secret=as1");
		Drive drive = add(18);
		OAuthData tag = (OAuthData) drive.getTag();
		tag.setRequestUrl(base + "/initiate");
		tag.setAccessTokenUrl(base + "/token");

		// The first task fetches request token rt1 from /initiate and stores it as the owner id;
		// the browser callback then returns that token.
		assertNull(runNext());
		assertEquals("rt1", drive.getOwnerId());
		callback("http://localhost/?oauth_token=rt1");
		// The second task trades it for at1 and as1, stored as the hash value and the share link.
		assertNull(runNext());
		assertEquals("at1", drive.getHashValue());
		assertEquals("as1", drive.getShareLink());
		assertHiddenCall(runNext());
	}

	@Test
	public void passwordSignInRunsUpToTheHiddenCall() {
		// These types take the credentials from the remote and parent ids and queue a task without
		// opening any screen.
		for (int type : new int[]{ 14, 17, 21 }) {
			Drive drive = TaskFactory.createDrive(type);
			drive.setRemoteId("ann@example.com");
			drive.setParentId("pw1");
			manager.beginSync(drive);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			assertHiddenCall(runNext());
			if (type == 17) {
				assertEquals("ann@example.com", ((MegaAuthData) drive.getTag()).getEncryptedText());
			}
		}
	}

	@Test
	public void googleAccountPickerThenAccountStep() {
		Drive drive = add(13);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 10002 is the account picker; the chosen name comes back under
		// KEY_ACCOUNT_NAME.
		assertEquals(10002, picker.requestCode);
		manager.handleActivityResult(10002, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));

		assertNull(runNext());
		assertEquals("ann@gmail.com", drive.getRemoteId());
		assertHiddenCall(runNext());
	}

	@Test
	public void googleAccountWithoutTokenAsksForConsent() {
		// With a com.google authenticator registered, the account step ends by starting a screen
		// with request code 10003 and queues no further task.
		shadowOf(AccountManager.get(activity)).addAuthenticator("com.google");
		add(13);
		assertEquals(10002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		manager.handleActivityResult(10002, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));

		assertNull(runNext());
		ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no consent asked", consent);
		assertEquals(10003, consent.requestCode);
		assertTrue(queued.isEmpty());
	}
}
