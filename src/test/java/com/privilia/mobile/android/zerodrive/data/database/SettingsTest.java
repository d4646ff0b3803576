package com.privilia.mobile.android.zerodrive.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.privilia.mobile.android.zerodrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreWrittenAndReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		Settings2.setPhotoCacheSize(context, 50);
		Settings2.setAudioCacheSize(context, 300);
		Settings2.setVideoCacheSize(context, 2000);
		Settings2.setAudioOfflinePlay(context, true);
		Settings2.setVideoKeepPlayList(context, true);
		Settings2.setVideoSubtitleAutoLoad(context, true);
		Settings2.setVirtualizerType(context, 2);
		Settings2.setCustomEqualizer(context, 3, "100,-200,0,300,50");
		Settings2.setCustomEqualizerName(context, 3, "Mine");
		Settings2.setBassBoostEnable(context, true);
		Settings2.setSubtitleFontColor(context, 0xFFFFFF00);
		Settings2.setFileListViewTypeForFirstView(context, true, 2);
		// The preference screens store these as strings under the keys held in resources.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.SettingKeyPreviewSize), "512")
				.putString(context.getString(R.string.FileAssociationWithVideoKey), "2")
				.commit();

		Settings settings = new Settings();
		settings.load(context);
		assertEquals(50, settings.photoCacheSizeMb);
		assertEquals(300, settings.audioCacheSizeMb);
		assertEquals(2000, settings.videoCacheSizeMb);
		assertTrue(settings.keepPlayingAudio);
		assertTrue(settings.keepPlaylistVideo);
		assertTrue(settings.autoPlayVideo);
		assertEquals(2, settings.playerControls);
		assertEquals(512 * 1024L, settings.previewSizeLimit);
		assertEquals(2, settings.videoPlayerMode);
		assertEquals(1, settings.photoViewerMode);

		assertEquals("100,-200,0,300,50", Settings2.getCustomEqualizer(context, 3));
		assertEquals("Mine", Settings2.getCustomEqualizerName(context, 3));
		assertTrue(Settings2.isBassBoostEnable(context));
		assertEquals(0xFFFFFF00, Settings2.getSubtitleFontColor(context, 0));
		assertEquals(2, Settings2.getFileListViewTypeForFirstView(context, true));
	}
}
