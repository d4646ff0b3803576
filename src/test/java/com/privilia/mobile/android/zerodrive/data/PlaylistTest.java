/*
 * Checks that Playlist.getOrderedTracks rebuilds the folder tree from the flat track list. A
 * folder with id 1, a child whose parent id is 1 and a top-level track with parent -1 come back as
 * folder, top-level track, then the child, and the child's parent link is the same folder object.
 */
package com.privilia.mobile.android.zerodrive.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Track track(long id, long parentId, String name) {
		Track t = new Track();
		t.setId(id);
		t.setDuration(parentId);
		t.setName(name);
		t.setState(3);
		return t;
	}

	@Test
	public void orderedTracksKeepTheTreeOfTheCopies() {
		Track folder = new Track(true);
		folder.setId(1);
		folder.setName("folder");
		Playlist playlist = new Playlist();
		playlist.addTrack(folder);
		playlist.addTrack(track(2, 1, "song.mp3"));
		playlist.addTrack(track(3, -1, "top.mp3"));

		ArrayList<Track> ordered = playlist.getOrderedTracks(null);
		assertEquals(3, ordered.size());
		assertEquals("folder", ordered.get(0).getName());
		assertEquals("top.mp3", ordered.get(1).getName());
		assertEquals(2, ordered.get(2).getId());
		assertSame(ordered.get(0), ordered.get(2).getParentTrack());
	}
}
