package com.privilia.mobile.android.mediaplayer.listener;

/**
 * Receives changes in playing and buffering state; each flag is the new state.
 */
public interface MirrorListener {
	public void onPlayingChanged(boolean isPlaying);
	
	public void onBufferingChanged(boolean isBuffering);
}
