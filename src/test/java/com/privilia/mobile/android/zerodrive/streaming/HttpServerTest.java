package com.privilia.mobile.android.zerodrive.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A file on the LAN share (Samba on 127.0.0.1, started by .ci/run) is streamed through the app's
 * HttpServer (SmbSyncTest streams one from a Range offset).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

	private static byte[] get(String url, int expectedCode) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(expectedCode, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
		}
		return body.toByteArray();
	}

	@Test
	public void streamsALanFileWhole() throws Exception {
		System.setProperty("jcifs.resolveOrder", "DNS");
		byte[] data = new byte[200 * 1024 + 17];
		new Random(5).nextBytes(data);
		File local = File.createTempFile("stream", ".bin", new File("/tmp/zerodrive-smb/share"));
		local.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(local)) {
			out.write(data);
		}

		Drive drive = TaskFactory.createDrive(101);
		drive.setAlbumId("127.0.0.1");
		drive.setArtistId("zdshare");
		drive.setRemoteId("zduser");
		drive.setParentId("zdpass");
		DriveFile root = new DriveFile(drive);
		root.setStarred(true);
		DriveFile file = null;
		for(DriveFile f: drive.getSyncState().listChildren(root)) {
			if(local.getName().equals(f.getTitle())) {
				file = f;
			}
		}
		assertNotNull(file);

		HttpServer server = new HttpServer();
		server.start();
		new Thread(server).start();
		server.updateFile(file);
		try {
			assertArrayEquals(data, get(server.buildUrl(file.getTitle()), 200));
		} finally {
			server.stop();
			local.delete();
		}
	}

	@Test
	public void aServerStoppedBeforeItsThreadRunsEndsQuietly() {
		HttpServer server = new HttpServer();
		server.start();
		server.stop();
		server.run();
		assertTrue(server.isStopped());
	}
}
