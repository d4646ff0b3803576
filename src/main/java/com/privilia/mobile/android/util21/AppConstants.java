/*
 * Holds app-wide static values: two mutable layout flags, error messages indexed by code, and path
 * separator strings.
 */
package com.privilia.mobile.android.util21;

import java.io.File;

public class AppConstants {
	public static boolean portrait = false;
	public static boolean largeScreen = false;

	/**
	 * Indexed by error code; several slots hold empty strings.
	 */
	public static final String[] errorMessages = { "", "連線失敗", "網址無效", "", "", "連線失敗", "",
			"連線失敗", "網址內容無效", "讀取新聞列表失敗" };

	public static final String separator = "" + File.separator;
	public static final String parentSeparatorPath = ".." + File.separator;
}
