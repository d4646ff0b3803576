/*
 * Orders Drive objects for sorting, mainly by the code TaskFactory.typeCode gives for each drive's
 * type and then by default display name, using the Context only to resolve those names; compare
 * casts both arguments to Drive and delegates to compareDrives.
 */
package com.privilia.mobile.android.zerodrive.comparator;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.Comparator;
import java.util.Locale;

public class DriveComparator implements Comparator {

	private Context context;

	public DriveComparator(Context context) {
		this.context = context;
	}

	public int compareDrives(Drive drive1, Drive drive2) {

		int value1 = 0, value2 = 0;

		// Scaling by 1000 lets any difference in type code outweigh the 10-point name weight, so
		// names only break ties between drives with equal codes.
		value1 += (TaskFactory.typeCode(drive1.getType()) * 1000);
		value2 += (TaskFactory.typeCode(drive2.getType()) * 1000);

		String name1 = drive1.getDefaultName(context);
		String name2 = drive2.getDefaultName(context);

		if (name1.toLowerCase(Locale.getDefault()).compareTo(
				name2.toLowerCase(Locale.getDefault())) < 0) {
			value1 += 10;
		} else if (name1.toLowerCase(Locale.getDefault()).compareTo(
				name2.toLowerCase(Locale.getDefault())) > 0) {
			value2 += 10;
		}

		return value1 - value2;
	}

	@Override
	public int compare(Object first, Object second) {
		return compareDrives((Drive) first, (Drive) second);
	}

}
