package com.privilia.mobile.android.mediaplayer.listener;

import com.privilia.mobile.android.mediaplayer.view.MediaPlayerView;

/**
 * Receives ready, size, layout, show, hide and click events; every callback passes the
 * MediaPlayerView that raised it.
 */
public interface ViewEventListener {
	public void onViewReady(MediaPlayerView mediaPlayerView);
	public void onViewSized(MediaPlayerView mediaPlayerView, int width, int height);
	public void onViewLayout(MediaPlayerView mediaPlayerView, int width, int top, int bottom);
	public void onViewShown(MediaPlayerView mediaPlayerView);
	public void onViewHidden(MediaPlayerView mediaPlayerView);
	public void onViewClicked(MediaPlayerView mediaPlayerView);
}
