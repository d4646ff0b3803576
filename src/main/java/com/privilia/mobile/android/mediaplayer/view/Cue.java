package com.privilia.mobile.android.mediaplayer.view;

import java.util.Locale;

/**
 * A single block of text cues, this corresponds to a single srt block
 */
public class Cue{
	/**
	 * Fixed order, 1 to 9, in which SubtitleParser.collectLines builds one CueGroup per alignment.
	 */
	public static final int[] ALIGNMENTS = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
	
	long startTime;
	long endTime;
	String text;
	/**
	 * Alignment taken from a {\anN} tag, 1 to 9; default is 2.
	 */
	int alignment = 2;

	public Cue() {
	}

	/**
	 * Formats milliseconds as H:MM:SS,mmm. For example, 3723004 gives 1:02:03,004.
	 */
	public String formatTime(long time) {
		int seconds = (int) (time / 1000);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		return String.format(Locale.US, "%d:%02d:%02d,%03d", hours, minutes % 60, seconds % 60, time % 1000);
	}

	@Override
	public String toString() {
		return String.format("%s -> %s : %s", formatTime(startTime), formatTime(endTime), text);
	}
}
