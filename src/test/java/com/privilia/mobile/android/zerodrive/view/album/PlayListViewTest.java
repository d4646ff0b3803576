/*
 * Checks that PlayListView's moves and removals change both the shown list and the playlist saved
 * in LibraryDatabase. Three selected tracks on a local drive are loaded with replaceTracks, then
 * drop and remove are called directly and both the adapter and the saved order are compared.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayListViewTest {

	private static ArrayList<String> titles(ArrayList<Track> tracks) {
		// rows come back in the order of the rank that saving writes
		ArrayList<String> names = new ArrayList<String>();
		// substring(7) drops the seven characters of "/music/", so "/music/a.wav" becomes "a.wav".
		for (Track track : tracks) names.add(track.getName().substring(7));
		return names;
	}

	@Test
	public void reorderAndRemoveAreShownAndSaved() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View root = LayoutInflater.from(activity).inflate(R.layout.zero_drive_media_player_view, null);
		LibraryDatabase database = new LibraryDatabase(activity, "ZeroDrive.sql");
		PlayListView playList = new PlayListView(activity, root.findViewById(R.id.CloudPlayerPlayListFrameLayout), database);
		Drive drive = TaskFactory.createDrive(2);
		ArrayList<Track> tracks = new ArrayList<Track>();
		for (String name : new String[]{"a.wav", "b.wav", "c.wav"}) {
			Track track = new Track();
			track.setDrive(drive);
			track.setName("/music/" + name);
			track.setTitle(name);
			track.setState(3);
			track.setSelected(true);
			tracks.add(track);
		}
		playList.replaceTracks(tracks, true);
		ListView list = (ListView) root.findViewById(R.id.PlayListDragSortListView);

		// Moving position 0 to 2 turns [a, b, c] into [b, c, a], both in the adapter and in the
		// saved ranks.
		playList.drop(0, 2);
		assertEquals("a.wav", ((Track) list.getAdapter().getItem(2)).getTitle());
		assertEquals("[b.wav, c.wav, a.wav]", titles(database.getPlaylistTracks()).toString());

		// Removing position 1 of [b, c, a] drops c, leaving two rows.
		playList.remove(1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("[b.wav, a.wav]", titles(database.getPlaylistTracks()).toString());
	}
}
