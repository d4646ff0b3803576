package com.privilia.mobile.android.mediaplayer.listener;

/**
 * Receives the mirror toggles of the control bar; each flag is the new state.
 */
public interface MirrorListener {
	public void onMirrorHorizontal(boolean mirrored);
	
	public void onMirrorVertical(boolean mirrored);
}
