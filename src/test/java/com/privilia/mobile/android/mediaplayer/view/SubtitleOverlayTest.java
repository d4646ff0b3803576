/*
 * Checks that SubtitleOverlay reads an SRT file in the charset it was written in, shows the cue
 * that covers a playback time in a TextView it adds to the container, and hides the container
 * between cues. Each test writes the file into a temporary folder, builds a new overlay on a
 * Robolectric activity and loads the file. It then calls showSubtitleAt with times in milliseconds
 * and reads the container's first child.
 */
package com.privilia.mobile.android.mediaplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtitleOverlayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RelativeLayout container;

	/**
	 * The text is encoded with the named charset before it is written, so the overlay has to
	 * handle that encoding when it reads the file. The container field is set here and read by
	 * line(), so load must run first.
	 */
	private SubtitleOverlay load(String text, String charset) throws Exception {
		File srt = tmp.newFile("movie.srt");
		Files.write(srt.toPath(), text.getBytes(charset));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new RelativeLayout(activity);
		SubtitleOverlay overlay = new SubtitleOverlay(activity, container);
		overlay.loadSubtitle(srt.getAbsolutePath());
		return overlay;
	}

	private String line() {
		return ((TextView) container.getChildAt(0)).getText().toString();
	}

	@Test
	public void showsTheCueOfEachTimeFromABig5File() throws Exception {
		// CRLF line ends and a blank line close each cue. The second cue starts with the tag
		// {\an8}; the test expects the tag to be left out of the shown text and the line to be
		// aligned to the top of the parent.
		SubtitleOverlay overlay = load("1\r\n00:00:01,000 --> 00:00:03,000\r\n今天天氣很好，我們去海邊吧。\r\n\r\n"
				+ "2\r\n00:00:04,000 --> 00:00:06,500\r\n{\\an8}好的，我馬上準備出發。\r\n\r\n", "Big5");

		overlay.showSubtitleAt(2000);
		assertEquals("今天天氣很好，我們去海邊吧。", line());
		assertEquals(View.VISIBLE, container.getVisibility());

		// 3500 ms falls in the gap between the first cue's end at 3000 and the second cue's start
		// at 4000, so no cue applies.
		overlay.showSubtitleAt(3500);
		assertEquals(View.GONE, container.getVisibility());

		overlay.showSubtitleAt(5000);
		assertEquals("好的，我馬上準備出發。", line());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
		assertNotEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
	}

	@Test
	public void readsAPlainAsciiFile() throws Exception {
		SubtitleOverlay overlay = load("1\r\n00:00:01,000 --> 00:00:03,000\r\nHello there\r\n\r\n", "US-ASCII");

		overlay.showSubtitleAt(1500);
		assertEquals("Hello there", line());
	}
}
