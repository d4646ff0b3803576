package com.privilia.mobile.android.mediaplayer.listener;

/**
 * Receives completion, position, duration and visibility updates from playback.
 */
public interface PlaybackListener{
	public void onPlayComplete();
	
	/**
	 * Notify position is changed.
	 */
	public void onPositionChanged(int position);
	
	/**
	 * Notify duration is changed.
	 */
	public void onDurationChanged(int duration);

	public void onVisibilityChanged(boolean visible);
}
