/*
 * Callbacks for player state changes and for the subtitle data and track lists that
 * PlayerPresenter forwards to its playerListener.
 */
package com.privilia.mobile.android.zerodrive.player;

import com.privilia.mobile.android.zerodrive.view.album.FileSource;

import java.io.File;
import java.util.ArrayList;

public interface PlayerListener {
    void onPlayerPrepared();
    void onPaused();
    void onStopped();

    void onData(File file, byte[] data);
    void onList(ArrayList<FileSource> tracks);
}
