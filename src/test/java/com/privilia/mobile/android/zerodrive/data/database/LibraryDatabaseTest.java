/*
 * Round-trips drives, playlist tracks and albums through LibraryDatabase on the "ZeroDrive.sql"
 * file, and checks that a database left at schema version 1 is upgraded on open. Each test opens
 * its own LibraryDatabase, saves objects, reads them back with the list methods, then deletes or
 * clears them and closes it. Save methods report success as a boolean and assign ids that later
 * calls rely on, such as the group id used as a child's parent.
 */
package com.privilia.mobile.android.zerodrive.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every track gets a /music/ path and state 3. The sort argument is the rank that orders
	 * siblings when they are read back.
	 */
	private static Track track(String name, long parentId, int sort) {
		Track t = new Track();
		t.setName(name);
		t.setPath("/music/" + name);
		t.setState(3);
		t.setDuration(parentId);
		t.setSortRank(sort);
		return t;
	}

	@Test
	public void drivesAreSavedListedUpdatedAndDeleted() {
		LibraryDatabase db = new LibraryDatabase(context, "ZeroDrive.sql");
		Drive drive = TaskFactory.createDrive(11);
		drive.setRemoteId("account-1");
		drive.setName("My Dropbox");
		drive.setHashValue("token");
		drive.setTotalSize(1000);
		drive.setDownloadedSize(400);
		assertTrue(db.saveDrive(drive));

		ArrayList<Drive> drives = db.getDrives();
		assertEquals(1, drives.size());
		Drive read = drives.get(0);
		assertEquals(11, read.getType());
		assertEquals(drive.getDriveId(), read.getDriveId());
		assertEquals("account-1", read.getRemoteId());
		assertEquals("token", read.getHashValue());
		assertEquals(400, read.getDownloadedSize());

		// Saving the copy that was read back changes the existing row, so the count stays 1
		// instead of growing.
		read.setName("Work");
		assertTrue(db.saveDrive(read));
		drives = db.getDrives();
		assertEquals(1, drives.size());
		assertEquals("Work", drives.get(0).getName());

		assertTrue(db.deleteDrive(read));
		assertTrue(db.getDrives().isEmpty());
		db.close();
	}

	@Test
	public void playlistWithGroupsIsReadBackInOrder() {
		LibraryDatabase db = new LibraryDatabase(context, "ZeroDrive.sql");
		Track group = track("Group", -1, 0);
		group.setGroupHeader(true);
		// The group must be saved first, because its id is only known after saving and the
		// children use it as their parent id.
		assertTrue(db.savePlaylistTrack(group, false));

		ArrayList<Track> children = new ArrayList<>();
		children.add(track("b.mp3", group.getId(), 0));
		children.add(track("a.mp3", group.getId(), 1));
		assertTrue(db.savePlaylistTracks(children, false));
		assertTrue(db.savePlaylistTrack(track("top.mp3", -1, 1), false));

		Playlist playlist = new Playlist();
		playlist.setTracks(db.getPlaylistTracks());
		ArrayList<Track> top = playlist.getTracksByParent(-1);
		assertEquals(2, top.size());
		assertTrue(top.get(0).isGroupHeader());
		assertEquals("top.mp3", top.get(1).getName());
		// Children come back in sort rank order, b.mp3 at 0 before a.mp3 at 1, not by name. State
		// 3 survives the round trip.
		ArrayList<Track> inGroup = playlist.getTracksByParent(top.get(0).getId());
		assertEquals(2, inGroup.size());
		assertEquals("b.mp3", inGroup.get(0).getName());
		assertEquals("a.mp3", inGroup.get(1).getName());
		assertEquals(3, inGroup.get(1).getState());

		assertTrue(db.clearPlaylist());
		assertTrue(db.getPlaylistTracks().isEmpty());
		db.close();
	}

	@Test
	public void albumsWithTracksAreCreatedRenamedReadAndDeleted() {
		LibraryDatabase db = new LibraryDatabase(context, "ZeroDrive.sql");
		Playlist album = new Playlist(-1, "Rock");
		assertTrue(db.saveAlbum(album));
		// saveAlbum fills in the album id, which the tracks then carry through setTrackNumber as
		// their album link.
		assertTrue(album.getId() != -1);

		ArrayList<Track> tracks = new ArrayList<>();
		tracks.add(track("second.mp3", -1, 2));
		tracks.add(track("first.mp3", -1, 1));
		for (Track t : tracks) {
			t.setTrackNumber(album.getId());
		}
		assertTrue(db.saveTracks(tracks, false));

		album.setName("Pop");
		assertTrue(db.saveAlbum(album));
		ArrayList<Playlist> albums = db.getAlbums();
		assertEquals(1, albums.size());
		assertEquals("Pop", albums.get(0).getName());

		ArrayList<Track> read = db.getTracksByAlbum(album.getId());
		assertEquals(2, read.size());
		// Sort ranks 1 and 2 put first.mp3 ahead of second.mp3, even though it was added last.
		assertEquals("first.mp3", read.get(0).getName());
		assertEquals("/music/second.mp3", read.get(1).getPath());
		assertEquals(album.getId(), read.get(1).getTrackNumber());

		// Tracks are removed by album id before the album itself; afterwards no albums and no
		// tracks remain.
		assertTrue(db.deleteTracksOfAlbum(album.getId()));
		assertTrue(db.deleteAlbum(album));
		assertTrue(db.getAlbums().isEmpty());
		assertTrue(db.getAllTracks().isEmpty());
		db.close();
	}

	@Test
	public void versionOneDatabaseIsUpgraded() {
		// The Drive table as it was at schema version 1, holding one drive.
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase
				.openOrCreateDatabase(context.getDatabasePath("ZeroDrive.sql"), null);
		old.execSQL("CREATE TABLE Drive(Sn INTEGER PRIMARY KEY AUTOINCREMENT,Source INTEGER,Account TEXT,"
				+ "DisplayAccount TEXT,AccessToken TEXT,AuthToken TEXT,QuotaSize INTEGER,UsedSize INTEGER,"
				+ "MappingLocal TEXT,Uid INTEGER,ReferralLink TEXT);");
		ContentValues values = new ContentValues();
		values.put("Source", 15);
		values.put("Account", "old-account");
		values.put("DisplayAccount", "Old Box");
		old.insert("Drive", null, values);
		// Setting the version to 1 makes the next open by LibraryDatabase run its upgrade path on
		// this file.
		old.setVersion(1);
		old.close();

		LibraryDatabase db = new LibraryDatabase(context, "ZeroDrive.sql");
		ArrayList<Drive> drives = db.getDrives();
		assertEquals(1, drives.size());
		// The old Source and DisplayAccount columns are expected to come back as drive type 15 and
		// name "Old Box".
		assertEquals(15, drives.get(0).getType());
		assertEquals("Old Box", drives.get(0).getName());

		// The group header flag is then saved and read back on both a playlist track and an album
		// track, checking that both work on the upgraded file.
		Track group = track("Group", -1, 0);
		group.setGroupHeader(true);
		assertTrue(db.savePlaylistTrack(group, false));
		assertTrue(db.getPlaylistTracks().get(0).isGroupHeader());
		Playlist album = new Playlist(-1, "Jazz");
		assertTrue(db.saveAlbum(album));
		Track t = track("song.mp3", -1, 0);
		t.setTrackNumber(album.getId());
		t.setGroupHeader(true);
		assertTrue(db.saveTrack(t, false));
		assertTrue(db.getTracksByAlbum(album.getId()).get(0).isGroupHeader());
		db.close();
	}
}
