/*
 * Single callback that passes on the Track that was selected.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.Track;

public interface TrackListener {
    void onTrackSelected(Track track);
}
