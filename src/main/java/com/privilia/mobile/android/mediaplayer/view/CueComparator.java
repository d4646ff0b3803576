/*
 * Orders cues by start time, then by end time, both ascending, and equal pairs give 0; an argument
 * that is not a Cue fails the cast in compare.
 */
package com.privilia.mobile.android.mediaplayer.view;

import java.util.Comparator;

public class CueComparator implements Comparator {
	public int compareCues(Cue lhs, Cue rhs) {
		if (lhs.startTime < rhs.startTime) {
			return -1;
		} else if (lhs.startTime > rhs.startTime) {
			return 1;
		} else {
			if (lhs.endTime < rhs.endTime) {
				return -1;
			} else if (lhs.endTime > rhs.endTime) {
				return 1;
			}
			return 0;
		}
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareCues((Cue) lhs, (Cue) rhs);
	}
}
