/*
 * Runs the LAN drive jobs end to end against a live Samba share on the loopback address, with
 * Robolectric supplying the Android context. setUp limits host discovery to that one address and
 * points the app's data root at a fresh temporary folder, so each test starts with no stored
 * state. The first test scans hosts and shares, then signs in with the right password and with a
 * wrong one. The second creates a folder, uploads, renames, downloads, streams a byte range
 * through HttpServer and deletes, checking each step by listing the share again. Jobs go through
 * the static SyncTasks helpers, which take a drive, an operation number, a file and an argument.
 */
package com.privilia.mobile.android.zerodrive.sync.lan;

import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.find;
import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.list;
import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.run;
import static com.privilia.mobile.android.zerodrive.sync.SyncTasks.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.streaming.HttpServer;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LAN drive jobs against the Samba share that .ci/run starts on 127.0.0.1 (share zdshare, user
 * zduser, password zdpass).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbSyncTest {

	private static final String HOST = "127.0.0.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Limits jcifs name resolution to DNS, so it does not try NetBIOS lookups on the test
		// machine.
		jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
		// This is a static field, so it stays set for later scans in the same JVM; the host scan
		// below must then report exactly this address.
		LanScanTask.hostCandidates = HOST;
		// Gives each test its own data directory inside the rule's folder, which JUnit deletes
		// afterwards.
		AppConfig.dataRoot = new PathFile(tmp.newFolder("data"));
	}

	/**
	 * Fills a LAN drive the way the sign-in form does: album id holds the host, artist id the
	 * share, remote id the user (always zduser) and parent id the password.
	 */
	private static Drive lanDrive(String host, String share, String password) {
		Drive drive = TaskFactory.createDrive(101);
		drive.setAlbumId(host);
		drive.setArtistId(share);
		drive.setRemoteId("zduser");
		drive.setParentId(password);
		return drive;
	}

	@Test
	public void addByHostScanAndTypedHostAndRefuseWrongPassword() {
		LanScanTask hosts = new LanScanTask(RuntimeEnvironment.getApplication());
		hosts.setMode(LanScanTask.MODE_HOST);
		// runTask returns 0 on success.
		assertEquals(0, (int) hosts.runTask());
		assertEquals(1, hosts.getHosts().size());
		String host = hosts.getHosts().get(0).getAddress();
		assertEquals(HOST, host);

		LanScanTask shares = new LanScanTask(RuntimeEnvironment.getApplication());
		shares.setMode(LanScanTask.MODE_SHARE);
		shares.setHost(host);
		shares.setUser("zduser");
		shares.setPassword("zdpass");
		assertEquals(0, (int) shares.runTask());
		assertEquals(Arrays.asList("zdshare"), shares.getShareNames());

		// picked from the scan, or typed: the same fields, then operation 5 (sign-in) connects and tests writing
		Drive drive = lanDrive(host, shares.getShareNames().get(0), "zdpass");
		assertEquals(0, run(drive, 5, null, null));
		// A successful sign-in leaves the drive both pinned and synced.
		assertTrue(drive.isPinned());
		assertTrue(drive.isSynced());

		// Same host and share with a bad password: sign-in returns 1 and the drive stays unpinned,
		// and a share scan with that password also returns 1, with error code 31.
		Drive wrong = lanDrive(HOST, "zdshare", "wrong");
		assertEquals(1, run(wrong, 5, null, null));
		assertFalse(wrong.isPinned());
		LanScanTask refused = new LanScanTask(RuntimeEnvironment.getApplication());
		refused.setHost(HOST);
		refused.setUser("zduser");
		refused.setPassword("wrong");
		assertEquals(1, (int) refused.runTask());
		assertEquals(31, refused.getErrorCode());
	}

	@Test
	public void fileJobsAndStreaming() throws Exception {
		Drive lan = lanDrive(HOST, "zdshare", "zdpass");
		assertEquals(0, run(lan, 5, null, null));
		DriveFile root = lan.loadFile(true);
		// nanoTime makes the folder name unique per run, so folders left on the share by earlier
		// runs cannot match.
		String dir = "t" + System.nanoTime();
		assertEquals(0, run(lan, 15, root, dir));
		DriveFile folder = find(list(lan, root), dir);
		assertTrue(folder.isPinned());

		byte[] video = new byte[300000];
		// Seed 7 makes the 300000 bytes the same on every run.
		new Random(7).nextBytes(video);
		File localDir = tmp.newFolder("local");
		Files.write(new File(localDir, "clip.mp4").toPath(), video);
		// A second drive over the temporary local folder is the other end of each transfer.
		Drive local = TaskFactory.createDrive(2);
		local.setPath(localDir.getAbsolutePath());
		DriveFile localRoot = local.loadFile(true);

		// upload, list, rename
		assertEquals(0, transfer(lan, 21, find(list(local, localRoot), "clip.mp4"), folder));
		DriveFile clip = find(list(lan, folder), "clip.mp4");
		assertEquals(video.length, clip.getModifiedTime());
		// Operation 14 renames to the given name; the old name must then be gone from the listing.
		assertEquals(0, run(lan, 14, clip, "movie.mp4"));
		DriveFile movie = find(list(lan, folder), "movie.mp4");
		assertNotNull(movie);
		assertNull(find(list(lan, folder), "clip.mp4"));

		// download
		assertTrue(new File(localDir, "clip.mp4").delete());
		// The same operation 21 downloads when the target is the local root and the source a share
		// file.
		assertEquals(0, transfer(local, 21, movie, localRoot));
		assertArrayEquals(video, Files.readAllBytes(new File(localDir, "movie.mp4").toPath()));

		// stream from the share over the app's HttpServer, from a range start
		HttpServer server = new HttpServer();
		server.start();
		// The server runs on its own thread after start(), and the file to serve is set before the
		// request is made.
		new Thread(server).start();
		server.setCurrentFile(movie);
		HttpURLConnection c = (HttpURLConnection) new URL(server.buildUrl(movie.getTitle())).openConnection();
		// An open range from byte 1000 must give 206 Partial Content and the last 299000 of the
		// 300000 bytes.
		c.setRequestProperty("Range", "bytes=1000-");
		assertEquals(206, c.getResponseCode());
		InputStream in = c.getInputStream();
		assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), in.readAllBytes());
		in.close();
		server.stop();

		// delete the file, then the folder
		assertEquals(0, run(lan, 13, movie, null));
		assertTrue(list(lan, folder).isEmpty());
		assertEquals(0, run(lan, 13, folder, null));
		assertNull(find(list(lan, root), dir));
	}
}
