/*
 * Delivers a loaded Track list, flagged as a playlist or not, and separately each added Track.
 */
package com.privilia.mobile.android.zerodrive.listeners.queue;

import com.privilia.mobile.android.zerodrive.data.Track;

import java.util.ArrayList;

public interface TrackListCallback {

    void onTracksLoaded(ArrayList<Track> tracks, boolean isPlaylist);

    void onTrackAdded(Track track);
}
