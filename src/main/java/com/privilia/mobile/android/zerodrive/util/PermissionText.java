package com.privilia.mobile.android.zerodrive.util;

import com.privilia.mobile.android.zerodrive.R;

/**
 * Title and message string ids for a shared drive's permission. An unknown permission gives 0.
 */
public class PermissionText {

	// permission, title resource id, message resource id
	private static final int[][] table = new int[][] {
			{4, R.string.Authentication, R.string.ErrorMessageAccessIsDenied}
	};

	public static int getTitle(int permission) {
		for (int[] row : table) {
			if (row[0] == permission) {
				return row[1];
			}
		}
		return 0;
	}

	public static int getMessage(int permission) {
		for (int[] row : table) {
			if (row[0] == permission) {
				return row[2];
			}
		}
		return 0;
	}
}
