package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Track;

/**
 * Reports one removed Track per call, through onTrackRemoved2.
 */
public interface TrackRemoveListener {
    void onTrackRemoved2(Track t);
}
