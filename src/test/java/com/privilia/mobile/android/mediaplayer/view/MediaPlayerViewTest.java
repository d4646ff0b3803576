/*
 * Runs MediaPlayerView against Robolectric's shadow media player, using the real player layout and
 * an empty temp file registered as a 65-second clip. Time is advanced on the main looper's clock,
 * so playback, the control bar and looping are checked without real waiting.
 */
package com.privilia.mobile.android.mediaplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privilia.mobile.android.mediaplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private View root;

	private MediaPlayerView player(boolean looping) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = LayoutInflater.from(activity).inflate(
				com.privilia.mobile.android.zerodrive.R.layout.main_media_player, null);
		File clip = tmp.newFile();
		// The shadow player plays only sources registered here; the key is built from the same
		// path later passed to loadMedia, and MediaInfo gives a 65000 ms duration with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource(activity, Uri.parse(clip.getAbsolutePath()), new HashMap<String, String>()),
				new ShadowMediaPlayer.MediaInfo(65000, 0));

		MediaPlayerView player = new MediaPlayerView(activity, root);
		player.setLooping(looping);
		player.loadMedia(clip.getAbsolutePath());
		// One second of looper time lets preparation and playback start before the player is
		// returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return player;
	}

	@Test
	public void playsAFileAndPausesFromTheControlBar() throws Exception {
		MediaPlayerView player = player(false);

		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, root.findViewById(R.id.MediaPlayerControlLinearLayout).getVisibility());
		// 65000 ms is 65 seconds, shown as one minute and five seconds.
		assertEquals("01:05", ((TextView) root.findViewById(R.id.MediaPlayerControlDurationTextView)).getText().toString());

		root.findViewById(R.id.MediaPlayerControlPauseImageView).performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, root.findViewById(R.id.MediaPlayerControlPlayImageView).getVisibility());
	}

	@Test
	public void loopingSetBeforeLoadingStartsTheFileAgainAtTheEnd() throws Exception {
		MediaPlayerView player = player(true);
		// 70 seconds runs past the end of the 65-second clip, so only a looping player is still
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertTrue(player.isPlaying());

		// Each call builds a new activity, view and temp file, and root now points at the second
		// player's layout.
		MediaPlayerView once = player(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertFalse(once.isPlaying());
	}
}
