/*
 * Orders DriveFile entries for a listing by building a weighted score per file and comparing the
 * two scores: 1000 for a directory, 100 for a pinned entry, 10 for winning the chosen sort key
 * and, in the extension modes, 1 for the base name. The mode lives in the public sortMode field,
 * set directly or through setSortMode before sorting; compare casts both arguments to DriveFile
 * and delegates to compareFiles.
 */
package com.privilia.mobile.android.zerodrive.comparator;

import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.Comparator;
import java.util.Locale;

public class FileComparator implements Comparator {

	/**
	 * Starts at 0, so a new comparator reports every pair as equal until a mode is set.
	 */
	public int sortMode = 0;

	// Sort modes: 1/2 name, 3/4 modified time, 5/6 size, 7/8 extension then
	// base name; odd modes ascending, even descending, 0 leaves the order as is.
	public int compareFiles(DriveFile file1, DriveFile file2) {

		int result = 0;
		int value1 = 0, value2 = 0;

		// With mode 0 the result stays 0, so a stable sort such as Collections.sort keeps the
		// input order, directories included.
		if (sortMode != 0) {

		// The 1000 and 100 weights each exceed all smaller weights combined, which is at most 11,
		// so directories come before files and pinned entries before unpinned ones whatever the
		// sort key says.
		if (file1.isDirectory()) {
			value1 += 1000;
		}

		if (file2.isDirectory()) {
			value2 += 1000;
		}

		if (file1.isPinned()) {
			value1 += 100;
		}

		if (file2.isPinned()) {
			value2 += 100;
		}

		// A mode above 8 or below 0 matches no case, leaving only the directory and pinned weights
		// to decide.
		switch (sortMode) {
		// The entry whose lowercased name sorts earlier gets the 10 points and, through the
		// subtraction at the end, comes first; equal names add nothing.
		case 1:
			if (file1
					.getName()
					.toLowerCase(Locale.getDefault())
					.compareTo(
							file2.getName().toLowerCase(Locale.getDefault())) < 0) {
				value1 += 10;
			} else if (file1
					.getName()
					.toLowerCase(Locale.getDefault())
					.compareTo(
							file2.getName().toLowerCase(Locale.getDefault())) > 0) {
				value2 += 10;
			}
			break;

		case 2:
			if (file1
					.getName()
					.toLowerCase(Locale.getDefault())
					.compareTo(
							file2.getName().toLowerCase(Locale.getDefault())) > 0) {
				value1 += 10;
			} else if (file1
					.getName()
					.toLowerCase(Locale.getDefault())
					.compareTo(
							file2.getName().toLowerCase(Locale.getDefault())) < 0) {
				value2 += 10;
			}
			break;

		// The older modified time gets the weight, so the oldest entry comes first.
		case 3:
			if (file1.getModifiedTime() < file2.getModifiedTime()) {
				value1 += 10;
			} else if (file1.getModifiedTime() > file2.getModifiedTime()) {
				value2 += 10;
			}
			break;

		case 4:
			if (file1.getModifiedTime() > file2.getModifiedTime()) {
				value1 += 10;
			} else if (file1.getModifiedTime() < file2.getModifiedTime()) {
				value2 += 10;
			}
			break;

		case 5:
			if (file1.getSize() < file2.getSize()) {
				value1 += 10;
			} else if (file1.getSize() > file2.getSize()) {
				value2 += 10;
			}
			break;

		case 6:
			if (file1.getSize() > file2.getSize()) {
				value1 += 10;
			} else if (file1.getSize() < file2.getSize()) {
				value2 += 10;
			}
			break;

		// The extension weight of 10 beats the base name weight of 1: with extensions doc and txt
		// and base names b and a, file1 scores 10 and file2 scores 1, so the doc file still comes
		// first.
		case 7: {
			String extension1 = StorageUtils.getExtension(file1.getName());
			String extension2 = StorageUtils.getExtension(file2.getName());

			if (extension1.toLowerCase(Locale.getDefault()).compareTo(
					extension2.toLowerCase(Locale.getDefault())) < 0) {
				value1 += 10;
			} else if (extension1.toLowerCase(Locale.getDefault())
					.compareTo(
							extension2.toLowerCase(Locale.getDefault())) > 0) {
				value2 += 10;
			}

			String baseName1 = StorageUtils.getBaseName(file1.getName());
			String baseName2 = StorageUtils.getBaseName(file2.getName());

			if (baseName1.toLowerCase(Locale.getDefault()).compareTo(
					baseName2.toLowerCase(Locale.getDefault())) < 0) {
				value1++;
			} else if (baseName1.toLowerCase(Locale.getDefault())
					.compareTo(
							baseName2.toLowerCase(Locale.getDefault())) > 0) {
				value2++;
			}
		}
			break;

		case 8: {
			String extension1 = StorageUtils.getExtension(file1.getName());
			String extension2 = StorageUtils.getExtension(file2.getName());

			if (extension1.toLowerCase(Locale.getDefault()).compareTo(
					extension2.toLowerCase(Locale.getDefault())) > 0) {
				value1 += 10;
			} else if (extension1.toLowerCase(Locale.getDefault())
					.compareTo(
							extension2.toLowerCase(Locale.getDefault())) < 0) {
				value2 += 10;
			}

			String baseName1 = StorageUtils.getBaseName(file1.getName());
			String baseName2 = StorageUtils.getBaseName(file2.getName());

			if (baseName1.toLowerCase(Locale.getDefault()).compareTo(
					baseName2.toLowerCase(Locale.getDefault())) > 0) {
				value1++;
			} else if (baseName1.toLowerCase(Locale.getDefault())
					.compareTo(
							baseName2.toLowerCase(Locale.getDefault())) < 0) {
				value2++;
			}
		}
			break;

		}

		// Subtracting value1 from value2 puts the higher-scoring entry first; scores stay below
		// 1112, so the difference cannot overflow.
		result = value2 - value1;

		}

		return result;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareFiles((DriveFile) object1, (DriveFile) object2);
	}
}
