/*
 * Orders Track objects ascending by the sort rank each reports, by subtracting the two ranks;
 * compare casts both arguments to Track.
 */
package com.privilia.mobile.android.zerodrive.comparator;

import com.privilia.mobile.android.zerodrive.data.Track;

import java.util.Comparator;

public class TrackComparator implements Comparator {

	public int compareTracks(Track track1, Track track2) {
		return track1.getSortRank() - track2.getSortRank();
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		return compareTracks((Track) object1, (Track) object2);
	}

}
