/*
 * Gives the shared logic in ActivityMainBase AppConfig.driveTypeCounts as its drive count limits.
 */
package com.privilia.mobile.android.zerodrive.activity;

import com.privilia.mobile.android.zerodrive.util.AppConfig;

public class ActivityMain extends ActivityMainBase
{

	@Override
	protected int[] getDriveCountLimits()
	{
		return AppConfig.driveTypeCounts;
	}
}
