/*
 * Runs CopyDrive sign-in and file steps over HTTP against a local CopyServer that stores
 * everything in a temp cloud folder, so each step is checked by looking in that folder. setUp
 * starts the server on a free port, points CopyAuthData's static hosts at it and points
 * AppConfig's data root at a temp folder. signIn does the OAuth steps, including posting the
 * sign-in form directly, and the tests then chain listing, transfers and renames by the step
 * numbers SyncTasks takes.
 */
package com.privilia.mobile.android.zerodrive.sync.copy;

import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.find;
import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.list;
import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.run;
import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.copyserver.CopyServer;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.DriveAuthHelper;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copy drive jobs against the replacement server (stubs/.../copyserver). */
@RunWith(RobolectricTestRunner.class)
public class CopyApiClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CopyServer server;
	private File cloud;

	@Before
	public void setUp() throws Exception {
		cloud = tmp.newFolder("cloud");
		// The server accepts this consumer key and secret and a single user; signIn posts that
		// user's email with the password it is given.
		server = new CopyServer(cloud, "YOUR_COPY_CONSUMER_KEY", "YOUR_COPY_CONSUMER_SECRET", "ann@example.com", "pw1");
		server.start(0);
		// These are static fields, so every CopyDrive task in the JVM now talks to this server.
		CopyAuthData.apiHost = server.getBaseUrl();
		CopyAuthData.webHost = server.getBaseUrl();
		AppConfig.dataRoot = new PathFile(tmp.newFolder("data"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the sign-in page does when the user submits the form: the redirect, or null. */
	private static String submitSignIn(String pageUrl, String token, String email, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
		// Redirects are not followed, so the 302 Location, which is the callback URL, can be
		// returned.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(("oauth_token=" + token + "&email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		os.close();
		// Any status other than 302 gives null.
		return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
	}

	/** Steps 0, 3, 1, 7 of CopyDrive as DriveSyncManager runs them. */
	private Drive signIn(String password) throws Exception {
		Drive drive = TaskFactory.createDrive(16);
		DriveAuthHelper.initAuthData(drive);
		// Step 0 gets a request token and stores it as the owner id, which the form posts back.
		assertEquals(0, run(drive, 0, null, null));
		CopyAuthData auth = (CopyAuthData) drive.getTag();
		String callback = submitSignIn(auth.getAuthorizeUrl(), drive.getOwnerId(), "ann@example.com", password);
		assertTrue(callback.startsWith(auth.getAuthorizeCallbackUrl()));
		// handleCallback parses the redirect into the drive before steps 1 and 7 run.
		assertTrue(auth.handleCallback(callback, drive));
		assertEquals(0, run(drive, 1, null, null));
		assertEquals(0, run(drive, 7, null, null));
		return drive;
	}

	@Test
	public void signInThroughTheReplacementServer() throws Exception {
		Drive drive = signIn("pw1");
		assertTrue(drive.isDeleted());
		assertEquals("ann@example.com", drive.getRemoteId());
		assertEquals("ann", drive.getName());
	}

	@Test
	public void fileJobs() throws Exception {
		Drive copy = signIn("pw1");
		DriveFile root = copy.loadFile(true);

		File localDir = tmp.newFolder("local");
		// "twelve bytes" is 12 bytes; the listing later reports this length through
		// getModifiedTime, as the assertion below checks.
		byte[] data = "twelve bytes".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(localDir, "a.txt").toPath(), data);
		Drive local = TaskFactory.createDrive(2);
		local.setPath(localDir.getAbsolutePath());
		DriveFile localRoot = local.loadFile(true);
		DriveFile localFile = find(list(local, localRoot), "a.txt");

		// upload, create a folder, list
		assertEquals(0, transfer(copy, 21, localFile, root));
		assertArrayEquals(data, Files.readAllBytes(new File(cloud, "a.txt").toPath()));
		assertEquals(0, run(copy, 15, root, "docs"));
		assertTrue(new File(cloud, "docs").isDirectory());
		ArrayList<DriveFile> top = list(copy, root);
		DriveFile a = find(top, "a.txt");
		DriveFile docs = find(top, "docs");
		assertEquals(data.length, a.getModifiedTime());
		// The folder comes back pinned and the file does not.
		assertTrue(docs.isPinned());
		assertFalse(a.isPinned());

		// copy into the folder, rename, move into the folder
		assertEquals(0, transfer(copy, 23, a, docs));
		// Renames the root-level a.txt; the copy in docs keeps its name.
		assertEquals(0, run(copy, 14, a, "b.txt"));
		assertTrue(new File(cloud, "b.txt").isFile());
		DriveFile b = find(list(copy, root), "b.txt");
		assertEquals(0, transfer(copy, 24, b, docs));
		assertTrue(new File(cloud, "docs/b.txt").isFile());
		assertFalse(new File(cloud, "b.txt").exists());

		// share link: the link serves the file
		DriveFile inDocs = find(list(copy, docs), "a.txt");
		// After this step the share URL serves the file's bytes.
		assertEquals(0, run(copy, 32, inDocs, null));
		assertNotNull(inDocs.getShareUrl());
		InputStream in = new URL(inDocs.getShareUrl()).openStream();
		assertArrayEquals(data, readAll(in));

		// download into the local drive
		assertTrue(new File(localDir, "a.txt").delete());
		// Run on the local drive with a cloud source and a local target, so the file is written
		// back into localDir.
		assertEquals(0, transfer(local, 21, inDocs, localRoot));
		assertArrayEquals(data, Files.readAllBytes(new File(localDir, "a.txt").toPath()));

		// delete the folder with its files
		assertEquals(0, run(copy, 13, docs, null));
		assertFalse(new File(cloud, "docs").exists());
	}

	/** A folder copy runs one client file by file; once the server is gone, a copy is not a success. */
	@Test
	public void aCopyAfterTheServerIsGoneFails() throws Exception {
		Drive copy = signIn("pw1");
		DriveFile root = copy.loadFile(true);
		assertEquals(0, run(copy, 15, root, "docs"));
		Files.write(new File(cloud, "a.txt").toPath(), new byte[3]);
		ArrayList<DriveFile> top = list(copy, root);
		CopyApiClient client = new CopyApiClient();
		client.setDrive(copy);
		// The result code is preset to 1, so success shows only if the copy resets it to 0.
		client.setResultCode(1);
		client.copyFile(find(top, "a.txt"), find(top, "docs"));
		assertEquals(0, client.getResultCode());
		// With the server stopped, the code stays at 1.
		server.stop();
		client.setResultCode(1);
		client.copyFile(find(top, "a.txt"), root);
		assertEquals(1, client.getResultCode());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}
}
