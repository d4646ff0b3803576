/*
 * Holds the cues shown together at one alignment, with position set to that alignment (1 to 9,
 * default 2), and renders their text for display.
 */
package com.privilia.mobile.android.mediaplayer.view;

import android.text.TextUtils;

import java.util.ArrayList;

public class CueGroup {
	int position = 2;
	ArrayList<Cue> cues = new ArrayList<Cue>();

	/**
	 * Joins non-empty cue texts with line breaks, then turns every break, including those inside a
	 * cue, into <br/>: texts "Hi" and "a\nb" give "Hi<br/>a<br/>b". No cues gives null.
	 */
	public String getText() {
		if (cues.size() == 0) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		for (Cue cue : cues) {
			if (!TextUtils.isEmpty(cue.text)) {
				builder.append(cue.text).append("\n");
			}
		}
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}
		String result = builder.toString();
		result = result.replace("\n", "<br/>");
		return result;
	}

	public void addCues(ArrayList<Cue> cues) {
		this.cues.addAll(cues);
	}

	@Override
	public String toString() {
		if (cues.size() == 0) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Position : ").append(position).append("\n");
		for (Cue cue : cues) {
			if (!TextUtils.isEmpty(cue.text)) {
				builder.append(cue.text).append("\n");
			}
		}
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}
		return builder.toString();
	}
}
