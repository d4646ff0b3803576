package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.service.OperationClient;
import com.privilia.mobile.android.zerodrive.service.OperationService;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.util.TrackLists;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMediaPlayerTest {

	private static final String ACTION = "com.example.mobile.android.zerodrive.receiver.ACTION_";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Drive drive;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// the bound service answers nothing here
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), OperationService.class),
				new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		drive = TaskFactory.createDrive(2);
		drive.setPinned(true);
	}

	private DriveFile media(String name) throws IOException {
		File file = tmp.newFile(name);
		// a few bytes of a made-up clip; local files carry their size in modifiedTime
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[1024]);
		}
		DriveFile item = new DriveFile(drive);
		item.setName(file.getAbsolutePath());
		item.setTitle(name);
		// video: Robolectric has no capture sizes for the audio visualizer
		item.setState(4);
		item.setModifiedTime(file.length());
		item.setSelected(true);
		// as a local listing gives it: the folder in mimeType, read in place
		item.setMimeType(file.getParent());
		item.setTrashed(true);
		return item;
	}

	private ActivityMediaPlayer open(DriveFile... files) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMediaPlayer.class);
		intent.putParcelableArrayListExtra("DriveFileList", new ArrayList<DriveFile>(Arrays.asList(files)));
		ActivityMediaPlayer activity = Robolectric.buildActivity(ActivityMediaPlayer.class, intent).setup().get();
		// the service's drive list, which lets tracks read back from the library find their drive
		activity.onSubmit(OperationClient.ActivityType.Player, new ArrayList<Drive>(Arrays.asList(drive)));
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private boolean playing() {
		return players.get(players.size() - 1).isPlaying();
	}

	private static String click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
		return activity.getTitle().toString();
	}

	/** A finger held on a view that is on screen with a size, at a share of its width from the left, then lifted. */
	private static void press(View view, float across, long millis) {
		assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + (view.getWidth() - 1) * across, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void tap(View view) {
		press(view, 0.5f, 50);
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void clickIcon(Activity activity, int titleView, int code) {
		activity.findViewById(titleView).findViewWithTag(String.valueOf(code)).performClick();
		idle();
	}

	@Test
	public void opensWithFilesShowsThemAndPlaysTheFirst() throws Exception {
		ActivityMediaPlayer activity = open(media("a.mp4"), media("b.mp4"));

		assertEquals(2, ((ListView) activity.findViewById(R.id.PlayListDragSortListView)).getAdapter().getCount());
		assertEquals("a.mp4", activity.getTitle().toString());
		assertTrue(playing());
	}

	@Test
	public void nextPreviousRepeatAndShuffle() throws Exception {
		ActivityMediaPlayer activity = open(media("a.mp4"), media("b.mp4"), media("c.mp4"));
		int next = R.id.MediaPlayerControlViewNextImageButton;

		assertEquals("b.mp4", click(activity, next));
		assertEquals("c.mp4", click(activity, next));
		// without repeat the last track stays
		assertEquals("c.mp4", click(activity, next));
		assertEquals("b.mp4", click(activity, R.id.MediaPlayerControlViewPrevImageButton));

		click(activity, R.id.MediaPlayerControlViewRepeatAllImageButton);
		assertEquals("c.mp4", click(activity, next));
		assertEquals("a.mp4", click(activity, next));

		// a shuffle order starts at the current track and visits every other one once
		click(activity, R.id.MediaPlayerControlViewShuffleImageButton);
		HashSet<String> seen = new HashSet<String>(Arrays.asList(click(activity, next), click(activity, next)));
		assertEquals(new HashSet<String>(Arrays.asList("b.mp4", "c.mp4")), seen);
		assertEquals("a.mp4", click(activity, next));
		assertTrue(playing());
	}

	@Test
	public void broadcastActionsAndARingingPhonePauseAndResume() throws Exception {
		ActivityMediaPlayer activity = open(media("a.mp4"), media("b.mp4"));
		assertTrue(playing());
		activity.sendBroadcast(new Intent(ACTION + "RESUME"));
		idle();
		assertTrue(playing());

		activity.sendBroadcast(new Intent(ACTION + "PAUSE"));
		idle();
		assertFalse(playing());
		activity.sendBroadcast(new Intent(ACTION + "RESUME"));
		idle();
		assertTrue(playing());
		activity.sendBroadcast(new Intent(ACTION + "NEXT"));
		idle();
		assertEquals("b.mp4", activity.getTitle().toString());

		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(playing());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(playing());
	}

	@Test
	public void savesThePlaylistAsAnAlbumAndPlaysIt() throws Exception {
		// from the launcher: a.mp4 and b.mp4 in the playlist, then a group "Road" holding two more
		bindOperationService();
		musicFolder("Trip16", "a.mp4", "b.mp4", "g.mp4", "h.mp4");
		ActivityMediaPlayer activity = Robolectric.buildActivity(ActivityMediaPlayer.class).setup().get();
		idle();
		addFiles(activity, R.id.PlayListExpendArcMenu, "Trip16", "a.mp4", "b.mp4");
		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		View playlist = groupWithFiles(activity, "Road", "Trip16", "g.mp4", "h.mp4");
		tap(((ListView) playlist.findViewById(R.id.PlayListDragSortListView)).getChildAt(0));
		saveAsNewAlbum(activity, "Mix");

		// playlist title: album list (icon 3); the album is picked, then played (album icon 0)
		clickIcon(activity, R.id.PlayListBackTitleView, 3);
		ListView albums = (ListView) activity.findViewById(R.id.CloudPlayerAlbumListLinearLayout).findViewById(R.id.AlbumFilterListView);
		assertEquals(1, albums.getAdapter().getCount());
		// with an album, the list offers its edit icon (1) and no longer prompts for a new one
		assertNotNull(activity.findViewById(R.id.AlbumListBackTitleView).findViewWithTag("1"));
		assertEquals(View.GONE, activity.findViewById(R.id.AlbumListPrompLinearLayout).getVisibility());
		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.CloudPlayerAlbumFrameLayout).getVisibility());
		assertEquals(3, ((ListView) activity.findViewById(R.id.TrackLDragSortListView)).getAdapter().getCount());
		// the album's rows show their tracks' names, readable; a group made there shows its own
		View album = activity.findViewById(R.id.CloudPlayerAlbumFrameLayout);
		assertReadable(row(album, R.id.TrackLDragSortListView, "a.mp4"));
		assertReadable(row(album, R.id.TrackLDragSortListView, "b.mp4"));
		newGroup(activity, R.id.AlbumExpendArcMenu, "Side A");
		waitForRow(album, R.id.TrackLDragSortListView, "Side A");
		int started = players.size();
		clickIcon(activity, R.id.AlbumBackTitleView, 0);
		for (int i = 0; i < 50 && players.size() == started; i++) {
			Thread.sleep(20);
			idle();
		}

		// the album's first track plays
		assertEquals(DataSource.toDataSource(activity, Uri.parse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Trip16/a.mp4").getPath()), new HashMap<String, String>()),
				shadowOf(players.get(players.size() - 1)).getDataSource());
		assertTrue(playing());
		assertEquals("a.mp4", activity.getSupportActionBar().getTitle().toString());
		// Next plays the rest in order, the group's two tracks last
		for (String next : new String[]{"b.mp4", "g.mp4", "h.mp4"}) {
			tap(activity.findViewById(R.id.MediaPlayerControlViewNextImageButton));
			assertEquals(next, activity.getSupportActionBar().getTitle().toString());
		}
		// the playlist holds the album's two tracks and its two groups; Road holds its two tracks
		assertEquals(4, ((ListView) activity.findViewById(R.id.PlayListDragSortListView)).getAdapter().getCount());
		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		tapRow(playlist, R.id.PlayListDragSortListView, "Road");
		assertGroup(playlist, "g.mp4", "h.mp4");
	}

	/** The app's own OperationService, bound as on the device, keeping the playlist across restarts. */
	private void bindOperationService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		OperationService service = Robolectric.buildService(OperationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationService.class),
				service.onBind(new Intent(app, OperationService.class)));
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + " ";
		String all = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all += texts(((ViewGroup) view).getChildAt(i));
		}
		return all;
	}

	private static int waitForRow(View root, int listId, String text) throws Exception {
		for (int n = 0; n < 500; n++) {
			idle();
			AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
			for (int i = 0; i < list.getCount(); i++) {
				if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("not listed: " + text);
	}

	/** The list's row that shows the text, scrolled onto the screen. */
	private static View row(View root, int listId, String text) throws Exception {
		AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
		list.setSelection(waitForRow(root, listId, text));
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("not on screen: " + text);
	}

	/** The shown text view in the view that reads the text. */
	private static TextView label(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = label(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** A finger on the text of the list's row that shows it. */
	private static void tapRow(View root, int listId, String text) throws Exception {
		tap(label(row(root, listId, text), text));
	}

	/** A row's white name reads on the colour drawn behind it. */
	private static void assertReadable(View row) {
		TextView name = (TextView) row.findViewById(R.id.PlayFileInfoItemNameTextView);
		View behind = name;
		while (behind.getBackground() == null) behind = (View) behind.getParent();
		int back = ((BitmapDrawable) behind.getBackground()).getBitmap().getPixel(0, 0);
		assertTrue(Color.luminance(name.getCurrentTextColor()) - Color.luminance(back) > 0.5f);
	}

	private static void musicFolder(String folder, String... names) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder);
		dir.mkdirs();
		for (String name : names) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				out.write(new byte[1024]);
			}
		}
	}

	/** A panel's "+" opens its round menu: item 0 adds media files, item 1 makes a group. */
	private static void arcItem(Activity activity, int arcMenu, int item) {
		View arc = activity.findViewById(arcMenu);
		tap(arc.findViewById(R.id.ArcMenuHintHintFrameLayout));
		ViewGroup items = (ViewGroup) arc.findViewById(R.id.ArcMenuHintChildArcLayout);
		tap(items.getChildAt(item).findViewById(R.id.ArcMenuItemImageView));
	}

	private static void newGroup(Activity activity, int arcMenu, String name) {
		arcItem(activity, arcMenu, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ArrayList<EditText> fields = new ArrayList<EditText>();
		collect((ViewGroup) dialog.getWindow().getDecorView(), EditText.class, fields);
		fields.get(0).setText(name);
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/**
	 * "Add media files", the local drives, Music, the folder: a long press picks the first file,
	 * taps pick the rest, then Add all; the title's back arrow leaves the panel, whose title bar
	 * takes its own taps. Opened again, the choice shows the local drives.
	 */
	private static void addFiles(Activity activity, int arcMenu, String folder, String... names) throws Exception {
		arcItem(activity, arcMenu, 0);
		View choice = activity.findViewById(R.id.CloudPlayerFileChoiceLinearLayout);
		tapRow(choice, R.id.DriveListGridView, "Media Folders");
		tapRow(choice, R.id.FileListGridView, "Music");
		tapRow(choice, R.id.FileListGridView, folder);
		press(label(row(choice, R.id.FileListGridView, names[0]), names[0]), 0.5f, 1000);
		for (int i = 1; i < names.length; i++) tapRow(choice, R.id.FileListGridView, names[i]);
		tap(activity.findViewById(R.id.FileChoiceAddAllButton));
		tap(activity.findViewById(R.id.FileChoiceBackTitleView).findViewById(R.id.BackTitleBackImageView));
	}

	@Test
	public void addsFilesFromAFolderAndPlaysTheRestoredPlaylistByName() throws Exception {
		bindOperationService();
		musicFolder("Mix16", "w.mp4", "x.mp4", "y.mp4");
		ActivityController<ActivityMediaPlayer> first = Robolectric.buildActivity(ActivityMediaPlayer.class).setup();
		ActivityMediaPlayer activity = first.get();
		idle();

		// the empty player opens on the playlist's prompt, whose "+" adds the files
		View prompt = activity.findViewById(R.id.PlayListPrompLinearLayout);
		assertTrue(prompt.isShown() && texts(prompt).contains("Add media files"));
		addFiles(activity, R.id.PlayListExpendArcMenu, "Mix16", "w.mp4", "x.mp4", "y.mp4");

		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		View playlist = activity.findViewById(R.id.CloudPlayerPlayListFrameLayout);
		for (String name : new String[]{"w.mp4", "x.mp4", "y.mp4"}) assertReadable(row(playlist, R.id.PlayListDragSortListView, name));
		tapRow(playlist, R.id.PlayListDragSortListView, "x.mp4");
		assertEquals("x.mp4", activity.getSupportActionBar().getTitle().toString());
		assertTrue(playing());

		// restart: the service hands the kept playlist back, names and all, and a tap plays it
		first.pause().stop().destroy();
		activity = Robolectric.buildActivity(ActivityMediaPlayer.class).setup().get();
		idle();
		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		View list = activity.findViewById(R.id.CloudPlayerPlayListFrameLayout);
		for (String name : new String[]{"w.mp4", "x.mp4", "y.mp4"}) waitForRow(list, R.id.PlayListDragSortListView, name);
		tapRow(list, R.id.PlayListDragSortListView, "y.mp4");
		assertEquals("y.mp4", activity.getSupportActionBar().getTitle().toString());
		assertTrue(playing());
	}

	@Test
	public void aGroupMadeInThePlaylistOpensAndPlaysTheTracksAddedToIt() throws Exception {
		bindOperationService();
		musicFolder("Live16", "p.mp4", "q.mp4");
		ActivityController<ActivityMediaPlayer> screen = Robolectric.buildActivity(ActivityMediaPlayer.class).setup();
		ActivityMediaPlayer activity = screen.get();
		idle();
		// the playlist comes back in the open group: its back row and the two tracks
		View playlist = groupWithFiles(activity, "Encore", "Live16", "p.mp4", "q.mp4");
		ListView rows = (ListView) playlist.findViewById(R.id.PlayListDragSortListView);
		assertEquals(3, rows.getAdapter().getCount());
		for (int i = 0; i < 3; i++) assertFalse(texts(rows.getAdapter().getView(i, null, rows)).contains("Encore"));
		tapRow(playlist, R.id.PlayListDragSortListView, "q.mp4");
		assertEquals("q.mp4", activity.getSupportActionBar().getTitle().toString());
		assertTrue(playing());

		// the screen closed and opened, then a restart: the group holds its tracks, in order, each time
		for (int start = 0; start < 2; start++) {
			screen.pause().stop().destroy();
			if (start == 1) bindOperationService();
			screen = Robolectric.buildActivity(ActivityMediaPlayer.class).setup();
			activity = screen.get();
			idle();
			tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
			playlist = activity.findViewById(R.id.CloudPlayerPlayListFrameLayout);
			tapRow(playlist, R.id.PlayListDragSortListView, "Encore");
			assertGroup(playlist, "p.mp4", "q.mp4");
		}

		// back out of the group; the album "Live" saved from the playlist lists the group alone,
		// and the library keeps the two tracks in it
		tap(((ListView) playlist.findViewById(R.id.PlayListDragSortListView)).getChildAt(0));
		saveAsNewAlbum(activity, "Live");
		clickIcon(activity, R.id.PlayListBackTitleView, 3);
		tapRow(activity.findViewById(R.id.CloudPlayerAlbumListLinearLayout), R.id.AlbumFilterListView, "Live");
		View album = activity.findViewById(R.id.CloudPlayerAlbumFrameLayout);
		waitForRow(album, R.id.TrackLDragSortListView, "Encore");
		assertEquals(1, ((ListView) album.findViewById(R.id.TrackLDragSortListView)).getAdapter().getCount());
		LibraryDatabase library = new LibraryDatabase(RuntimeEnvironment.getApplication(), "ZeroDrive.sql");
		ArrayList<Track> kept = library.getTracksByAlbum(library.getAlbums().get(0).getId());
		int held = 0;
		for (Track group : kept) {
			if (group.isGroupHeader()) held = TrackLists.childrenOf(group, kept).size();
		}
		assertEquals(2, held);
	}

	/** The open group's rows: its back row, then the given tracks in order. */
	private static void assertGroup(View playlist, String... names) throws Exception {
		waitForRow(playlist, R.id.PlayListDragSortListView, names[0]);
		ListView rows = (ListView) playlist.findViewById(R.id.PlayListDragSortListView);
		assertEquals(names.length + 1, rows.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) assertTrue(texts(rows.getAdapter().getView(i + 1, null, rows)).contains(names[i]));
	}

	/** A new group in the playlist, opened and given files from a Music folder; the playlist is shown again, in the group. */
	private static View groupWithFiles(Activity activity, String group, String folder, String... names) throws Exception {
		newGroup(activity, R.id.PlayListExpendArcMenu, group);
		View playlist = activity.findViewById(R.id.CloudPlayerPlayListFrameLayout);
		tapRow(playlist, R.id.PlayListDragSortListView, group);
		addFiles(activity, R.id.PlayListExpendArcMenu, folder, names);
		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		waitForRow(playlist, R.id.PlayListDragSortListView, names[0]);
		return playlist;
	}

	/** The playlist title's save to album (icon 4), a new album by name, accepted (icon 0). */
	private static void saveAsNewAlbum(Activity activity, String name) {
		clickIcon(activity, R.id.PlayListBackTitleView, 4);
		((RadioButton) activity.findViewById(R.id.PlayListExportNewAlbumRadioButton)).setChecked(true);
		((EditText) activity.findViewById(R.id.PlayListExportNameEditText)).setText(name);
		clickIcon(activity, R.id.PlayListExportBackTitleView, 0);
	}

	@Test
	public void aPlaylistKeptByAVersionNineLibraryOpensWithItsNames() throws Exception {
		// the library before its Title column kept each playlist and album row's name alone: for a
		// file on a local volume, its path
		drive.setDriveId(Drive.TEMP_ID);
		DriveFile clip = media("v.mp4");
		Application app = RuntimeEnvironment.getApplication();
		LibraryDatabase library = new LibraryDatabase(app, "ZeroDrive.sql");
		library.savePlaylistTracks(TrackLists.toTracks(new ArrayList<DriveFile>(Arrays.asList(clip))), false);
		Playlist kept = new Playlist(-1, "Old");
		library.saveAlbum(kept);
		ArrayList<Track> albumTracks = TrackLists.toTracks(new ArrayList<DriveFile>(Arrays.asList(clip)));
		albumTracks.get(0).setTrackNumber(kept.getId());
		library.saveTracks(albumTracks, false);
		library.close();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ZeroDrive.sql"), null);
		old.execSQL("ALTER TABLE PlayList DROP COLUMN Title");
		old.execSQL("ALTER TABLE Track DROP COLUMN Title");
		old.setVersion(9);
		old.close();

		bindOperationService();
		ActivityMediaPlayer activity = Robolectric.buildActivity(ActivityMediaPlayer.class).setup().get();
		idle();
		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		View playlist = activity.findViewById(R.id.CloudPlayerPlayListFrameLayout);
		assertEquals("v.mp4", name(row(playlist, R.id.PlayListDragSortListView, "v.mp4")));
		tapRow(playlist, R.id.PlayListDragSortListView, "v.mp4");
		assertEquals("v.mp4", activity.getSupportActionBar().getTitle().toString());
		assertTrue(playing());

		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		clickIcon(activity, R.id.PlayListBackTitleView, 3);
		tapRow(activity.findViewById(R.id.CloudPlayerAlbumListLinearLayout), R.id.AlbumFilterListView, "Old");
		assertEquals("v.mp4", name(row(activity.findViewById(R.id.CloudPlayerAlbumFrameLayout), R.id.TrackLDragSortListView, "v.mp4")));
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.PlayFileInfoItemNameTextView)).getText().toString();
	}

	/** A one-cue .srt from 4 s to 9 s beside the clips, in the given charset; the text's bytes. */
	private byte[] srt(String name, String text, String charset) throws IOException {
		byte[] bytes = ("1\r\n00:00:04,000 --> 00:00:09,000\r\n" + text + "\r\n\r\n").getBytes(charset);
		try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
			out.write(bytes);
		}
		return text.getBytes(charset);
	}

	/** The shown cue line, null while none shows. */
	private static TextView cue(Activity activity) {
		ViewGroup lines = (ViewGroup) activity.findViewById(R.id.MediaPlayerSubtitleRelativeLayout);
		if (lines.getVisibility() != View.VISIBLE) return null;
		for (int i = 0; i < lines.getChildCount(); i++) {
			if (lines.getChildAt(i).getVisibility() == View.VISIBLE) return (TextView) lines.getChildAt(i);
		}
		return null;
	}

	/** Plays on, while the .srt loads, until its cue shows; the player's position then. */
	private int waitForCue(Activity activity) throws Exception {
		for (int i = 0; i < 120 && cue(activity) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertNotNull(cue(activity));
		return players.get(players.size() - 1).getCurrentPosition();
	}

	private static View subtitleSettings(Activity activity) {
		View panel = activity.findViewById(R.id.CloudPlayerSubtitleScrollView);
		// the button toggles; it is already on once the subtitles load
		for (int i = 0; i < 2 && panel.getVisibility() != View.VISIBLE; i++) {
			click(activity, R.id.MediaPlayerControlViewSubtitleImageButton);
		}
		assertEquals(View.VISIBLE, panel.getVisibility());
		return panel;
	}

	private static void chooseCharset(View panel, String name) {
		Spinner charsets = (Spinner) panel.findViewById(R.id.SubtitleSettingCharsetNameSpinner);
		for (int i = 0; i < charsets.getCount(); i++) {
			if (name.equals(charsets.getItemAtPosition(i))) charsets.setSelection(i);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void aPlusTwoSecondOffsetAndACharsetChoiceMoveTheCue() throws Exception {
		byte[] text = srt("m.srt", "Привет", "UTF-8");
		srt("n.srt", "Hello", "UTF-8");
		ActivityMediaPlayer activity = open(media("m.mp4"), media("n.mp4"));
		View panel = subtitleSettings(activity);

		// "-" to "+", then 2 s: the cue from 4 s shows before 4 s
		panel.findViewById(R.id.SubtitleSettingTimeOffsetNagetiveToggleButton).performClick();
		((EditText) panel.findViewById(R.id.SubtitleSettingTimeOffsetSecondEditText)).setText("2");
		assertTrue(waitForCue(activity) < 4000);
		assertEquals("Привет", cue(activity).getText().toString());

		chooseCharset(panel, "windows-1251");
		assertEquals(new String(text, "windows-1251"), cue(activity).getText().toString());

		// the back key closes the panel; the next video starts at no offset, in the player and on the panel
		back(activity);
		tap(activity.findViewById(R.id.MediaPlayerControlViewNextImageButton));
		assertEquals("n.mp4", activity.getTitle().toString());
		assertTrue(waitForCue(activity) >= 4000);
		EditText seconds = (EditText) subtitleSettings(activity).findViewById(R.id.SubtitleSettingTimeOffsetSecondEditText);
		assertEquals("0", seconds.getText().toString());
	}

	@Test
	public void subtitleColourSizePaddingAndCharsetKeptAcrossARestartApply() throws Exception {
		byte[] text = srt("m.srt", "Привет", "UTF-8");
		DriveFile clip = media("m.mp4");
		ActivityMediaPlayer activity = open(clip);
		waitForCue(activity);
		View panel = subtitleSettings(activity);
		// in portrait, taps at the size slider's right end and the padding slider's left end
		press(panel.findViewById(R.id.SubtitleSettingFontSizeSeekBar), 1f, 50);
		press(panel.findViewById(R.id.SubtitleSettingPaddingSeekBar), 0f, 50);
		assertEquals(sp(activity, 40), cue(activity).getTextSize(), 0.5f);
		assertEquals(0, cue(activity).getPaddingTop());
		chooseCharset(panel, "windows-1251");
		panel.findViewById(R.id.SubtitleSettingFontColorView).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ArrayList<SeekBar> channels = new ArrayList<SeekBar>();
		collect((ViewGroup) picker.getWindow().getDecorView(), SeekBar.class, channels);
		// alpha, red, green, blue: blue off gives yellow
		channels.get(3).setProgress(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		activity.finish();

		// restarted in landscape, with the kept size and padding
		RuntimeEnvironment.setQualifiers("land");
		activity = open(clip, media("o.mp4"));
		waitForCue(activity);
		tap(activity.findViewById(R.id.MediaPlayerControlViewPauseImageButton));
		assertEquals(Color.YELLOW, cue(activity).getCurrentTextColor());
		assertEquals(new String(text, "windows-1251"), cue(activity).getText().toString());
		assertEquals(sp(activity, 40), cue(activity).getTextSize(), 0.5f);
		assertEquals(0, cue(activity).getPaddingTop());
		// in landscape, the other ends
		panel = subtitleSettings(activity);
		press(panel.findViewById(R.id.SubtitleSettingFontSizeSeekBar), 0f, 50);
		press(panel.findViewById(R.id.SubtitleSettingPaddingSeekBar), 1f, 50);
		assertEquals(sp(activity, 10), cue(activity).getTextSize(), 0.5f);
		assertEquals(40, cue(activity).getPaddingTop());

		// the next video, after the back key closes the panel, has no subtitle of its own: a
		// charset picked there brings back no cue
		back(activity);
		tap(activity.findViewById(R.id.MediaPlayerControlViewNextImageButton));
		assertEquals("o.mp4", activity.getTitle().toString());
		chooseCharset(subtitleSettings(activity), "UTF-8");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(null, cue(activity));
	}

	private static float sp(Activity activity, int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics());
	}

	private static <T extends View> void collect(ViewGroup group, Class<T> type, ArrayList<T> found) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) found.add(type.cast(child));
			else if (child instanceof ViewGroup) collect((ViewGroup) child, type, found);
		}
	}

	@Test
	public void theSameVideoPlayedTwiceShowsItsCueBothTimes() throws Exception {
		srt("m.srt", "Hello", "UTF-8");
		ActivityMediaPlayer activity = open(media("m.mp4"));
		waitForCue(activity);

		tap(activity.findViewById(R.id.MediaPlayerControlViewListImageButton));
		tapRow(activity.findViewById(R.id.CloudPlayerPlayListFrameLayout), R.id.PlayListDragSortListView, "m.mp4");
		assertEquals(null, cue(activity));
		waitForCue(activity);
		assertEquals("Hello", cue(activity).getText().toString());
	}

	@Test
	public void theSubtitlePanelOpensWithAStoredCharsetBeforeAnySubtitleIsRead() throws Exception {
		// an empty .srt beside the clip is listed and never read
		Settings2.setSubtitleCharsetName(RuntimeEnvironment.getApplication(), "windows-1251");
		new File(tmp.getRoot(), "m.srt").createNewFile();
		ActivityMediaPlayer activity = open(media("m.mp4"));
		tap(activity.findViewById(R.id.MediaPlayerControlViewSettingImageButton));
		View subtitles = activity.findViewById(R.id.MediaPlayerControlViewSubtitleImageButton);
		for (int i = 0; i < 100 && !subtitles.isShown(); i++) {
			Thread.sleep(20);
			idle();
		}
		tap(subtitles);
		assertTrue(activity.findViewById(R.id.CloudPlayerSubtitleScrollView).isShown());
		assertTrue(playing());
	}

	@Test
	public void presetIsChosenAgainAfterCustom() throws Exception {
		ActivityMediaPlayer activity = open(media("a.mp4"));
		click(activity, R.id.MediaPlayerControlViewEqualizerImageButton);
		RadioButton preset = (RadioButton) activity.findViewById(R.id.AudioEqualizerPresetEqualizerRadioButton);
		RadioButton custom = (RadioButton) activity.findViewById(R.id.AudioEqualizerCustomEqualizerRadioButton);
		assertTrue(preset.isShown());

		custom.performClick();
		assertFalse(preset.isChecked());
		preset.performClick();
		assertTrue(preset.isChecked());
		assertFalse(custom.isChecked());
		assertFalse(Settings2.isUseCustomEqualizers(activity));
	}
}
