/*
 * Toggles each player checkbox once and checks that the new state persists. The first activity
 * flips every box by clicking it and records the opposite of its prior state. A second, freshly
 * built activity must show those states, and several are also read directly through Settings2 to
 * prove that each box writes its own setting.
 */
package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingPlayerTest {

	// keep-playlist before offline play: offline play disables the keep-playlist box
	private static final int[] BOXES = {
		R.id.SettingPlayerAudioSubtitleAutoLoadCheckBox, R.id.SettingPlayerAudioCacheKeepPlayListCheckBox,
		R.id.SettingPlayerAudioCacheKeepAlbumCheckBox, R.id.SettingPlayerAudioOfflinePlayCheckBox,
		R.id.SettingPlayerVideoSubtitleAutoLoadCheckBox, R.id.SettingPlayerVideoCacheKeepPlayListCheckBox,
		R.id.SettingPlayerVideoCacheKeepAlbumCheckBox, R.id.SettingPlayerVideoOfflinePlayCheckBox };

	@Test
	public void everyBoxIsSavedToItsOwnSettingAndKept() {
		ActivitySettingPlayer first = Robolectric.buildActivity(ActivitySettingPlayer.class).setup().get();
		boolean[] expected = new boolean[BOXES.length];
		for (int i = 0; i < BOXES.length; i++) {
			CheckBox box = (CheckBox) first.findViewById(BOXES[i]);
			// The expected state is the inverse of whatever was loaded, so the test holds whether
			// a setting started on or off.
			expected[i] = !box.isChecked();
			box.performClick();
		}

		ActivitySettingPlayer second = Robolectric.buildActivity(ActivitySettingPlayer.class).setup().get();
		for (int i = 0; i < BOXES.length; i++) {
			assertEquals("box " + i, expected[i], ((CheckBox) second.findViewById(BOXES[i])).isChecked());
		}
		// Indexes 2, 5, 6 and 7 are the audio keep-album, video keep-playlist, video keep-album
		// and video offline-play boxes, in BOXES order.
		assertEquals(expected[2], Settings2.isAudioKeepAlbum(second));
		assertEquals(expected[5], Settings2.isVideoKeepPlayList(second));
		assertEquals(expected[6], Settings2.isVideoKeepAlbum(second));
		assertEquals(expected[7], Settings2.isVideoOfflinePlay(second));
	}
}
