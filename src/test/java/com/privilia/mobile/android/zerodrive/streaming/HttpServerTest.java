package com.privilia.mobile.android.zerodrive.streaming;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's HttpServer (ActivityMainTest streams LAN files through it whole and by Range).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

	@Test
	public void aServerStoppedBeforeItsThreadRunsEndsQuietly() {
		HttpServer server = new HttpServer();
		server.start();
		server.stop();
		server.run();
		assertTrue(server.isStopped());
	}
}
