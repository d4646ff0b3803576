/*
 * Notifies that a Playlist was added, updated or removed, with one callback per kind of change.
 */
package com.privilia.mobile.android.zerodrive.listeners.queue;

import com.privilia.mobile.android.zerodrive.data.Playlist;

public interface OperationCallback {
    void onPlaylistAdded(Playlist plist);

    void onPlaylistUpdated(Playlist plist);

    void onPlaylistRemoved(Playlist plist);
}
