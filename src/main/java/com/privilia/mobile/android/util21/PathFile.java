/*
 * File subclass whose child() builds child paths, adding the platform separator only when the
 * parent path lacks one.
 */
package com.privilia.mobile.android.util21;

import java.io.File;

public class PathFile extends File {

	public PathFile(File dir) {
		super(dir.getAbsolutePath());
	}

	public PathFile(String path) {
		super(path);
	}

	public PathFile child(String filename) {
		// File drops trailing separators, so only a root such as "/" ends with one: "/" with
		// "a.srt" gives "/a.srt", and "/sdcard" gives "/sdcard/a.srt".
		if (super.getAbsolutePath().endsWith(AppConstants.separator)) {
			return new PathFile(String.format("%s%s", super.getAbsolutePath(),
					filename));
		} else {
			return new PathFile(String.format("%s%s%s",
					super.getAbsolutePath(), AppConstants.separator, filename));
		}
	}
}
