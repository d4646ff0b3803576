package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Track;

/**
 * Reports one picked Track per call, through onTrackPicked.
 */
public interface TrackRemoveListener {
    void onTrackPicked(Track t);
}
