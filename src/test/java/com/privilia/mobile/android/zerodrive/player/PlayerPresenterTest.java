/*
 * Plays local and LAN files through PlayerPresenter under Robolectric and checks side outputs
 * rather than audio. One test builds an MP3 with embedded cover art and expects an ArtworkTarget
 * to receive the bitmap. Two others place an SRT subtitle beside a video, either loose or inside a
 * zip, and expect the PlayerListener to list it and receive its bytes, with the cue shown at its
 * time. setUp loads settings and initialises storage before creating the presenter on the player
 * layout's frame.
 */
package com.privilia.mobile.android.zerodrive.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.lan.LanDrive;
import com.privilia.mobile.android.zerodrive.sync.local.LocalStorageDrive;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.album.FileSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerPresenterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private View host;
	private PlayerPresenter presenter;
	private LocalStorageDrive drive;

	@Before
	public void setUp() {
		// Every media source reports a duration of 10000 ms and no preparation delay, so playback
		// can start on these files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig.settings.load(activity);
		StorageUtils.initStorageIfNeeded(activity);
		// The presenter is given the frame inside the inflated player layout, and the subtitle
		// views are later looked up beneath it.
		host = LayoutInflater.from(activity).inflate(R.layout.zero_drive_media_player_view, null)
				.findViewById(R.id.CloudPlayerMediaPlayerFrameLayout);
		presenter = new PlayerPresenter(activity, host);
		drive = new LocalStorageDrive();
		drive.setPinned(true);
	}

	/**
	 * Wraps a file on disk as a DriveFile of the pinned local drive, with its absolute path as
	 * name and its file name as title. The state is passed as given: 3 for the MP3 and 4 for the
	 * videos.
	 */
	private DriveFile local(File file, int state) {
		DriveFile item = new DriveFile(drive);
		item.setName(file.getAbsolutePath());
		item.setTitle(file.getName());
		item.setMimeType(file.getParent());
		item.setState(state);
		item.setModifiedTime(file.length());
		item.setTrashed(true);
		return item;
	}

	@Test
	public void showsTheArtworkOfAnMp3() throws Exception {
		// twenty silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each)
		File raw = tmp.newFile("raw.mp3");
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		try (FileOutputStream out = new FileOutputStream(raw)) {
			for (int i = 0; i < 20; i++) out.write(frame);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The raw frames give mp3agic an audio stream to attach an ID3v2.4 tag holding an 8x8 PNG
		// as the album image. save writes the tagged copy to a separate file.
		Mp3File mp3 = new Mp3File(raw.getAbsolutePath());
		ID3v24Tag tag = new ID3v24Tag();
		tag.setAlbumImage(png.toByteArray(), "image/png");
		mp3.setId3v2Tag(tag);
		File song = new File(tmp.getRoot(), "song.mp3");
		mp3.save(song.getAbsolutePath());

		final Bitmap[] shown = new Bitmap[1];
		presenter.addListener(new PlayerPresenter.ArtworkTarget() {
			public void showResource(int resourceId, ImageView.ScaleType scaleType) {
			}

			public void showBitmap(Bitmap bitmap, ImageView.ScaleType scaleType) {
				shown[0] = bitmap;
			}

			public void clear() {
				shown[0] = null;
			}
		});
		presenter.play(local(song, 3));

		// A width of 8 shows the bitmap came from the tag rather than through showResource.
		assertNotNull(shown[0]);
		assertEquals(8, shown[0].getWidth());
	}

	@Test
	public void loadsTheSrtBesideAVideoAndShowsItsCueInTime() throws Exception {
		File video = tmp.newFile("movie.mp4");
		try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "movie.srt"))) {
			out.write("1\r\n00:00:02,000 --> 00:00:03,000\r\nHello\r\n\r\n".getBytes("UTF-8"));
		}
		ArrayList<FileSource> listed = new ArrayList<FileSource>();
		assertNotNull(playForSubtitle(local(video, 4), listed));
		assertEquals(1, listed.size());

		ViewGroup subtitles = (ViewGroup) host.findViewById(R.id.MediaPlayerSubtitleRelativeLayout);
		// The cue runs from 2000 to 3000 ms. After 1500 ms of simulated time it is not yet shown;
		// after 3000 ms in total it is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(shows(subtitles, "Hello"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(shows(subtitles, "Hello"));
	}

	@Test
	public void listsAndLoadsTheSrtInAZipDownloadedBesideACloudVideo() throws Exception {
		LanDrive lan = new LanDrive();
		lan.setName("share");
		DriveFile video = new DriveFile(lan);
		video.setName("movie.mp4");
		video.setTitle("movie.mp4");
		video.setState(4);
		video.setOwned(true);
		byte[] srt = "1\r\n00:00:02,000 --> 00:00:03,000\r\nHello\r\n\r\n".getBytes("UTF-8");
		// getStorageFile gives the download location for the LAN file, used here as a directory.
		// The zip placed there must be found, listed by its entry name and unpacked to bytes equal
		// to the SRT written.
		File downloaded = StorageUtils.getStorageFile(video);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloaded, "movie.zip")))) {
			zip.putNextEntry(new ZipEntry("movie.srt"));
			zip.write(srt);
		}
		ArrayList<FileSource> listed = new ArrayList<FileSource>();
		byte[] loaded = playForSubtitle(video, listed);
		assertEquals(1, listed.size());
		assertEquals("movie.srt", listed.get(0).getEntryName());
		assertArrayEquals(srt, loaded);
	}

	/** Plays the file and waits for its subtitle's bytes; the subtitle files found go into listed. */
	private byte[] playForSubtitle(DriveFile video, final ArrayList<FileSource> listed) throws Exception {
		final byte[][] loaded = new byte[1][];
		presenter.setPlayerListener(new PlayerListener() {
			public void onPlayerPrepared() {
			}

			public void onPaused() {
			}

			public void onStopped() {
			}

			public void onData(File file, byte[] data) {
				loaded[0] = data;
			}

			public void onList(ArrayList<FileSource> tracks) {
				listed.addAll(tracks);
			}
		});

		presenter.play(video);
		// Loading does not complete within play, so this polls up to 100 times, 20 ms apart,
		// idling the main looper each time to run posted callbacks. It returns null if no data
		// arrives in that time.
		for (int i = 0; i < 100 && loaded[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return loaded[0];
	}

	/**
	 * Searches the view tree depth first for a visible TextView containing the text; hidden
	 * children and their subtrees are skipped.
	 */
	private static boolean shows(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) continue;
			if (child instanceof TextView && ((TextView) child).getText().toString().contains(text)) return true;
			if (child instanceof ViewGroup && shows((ViewGroup) child, text)) return true;
		}
		return false;
	}
}
