/*
 * Orders ExpiringItem objects by expiry value, smallest first; compare casts both arguments and
 * delegates to compareTimes.
 */
package com.privilia.mobile.android.zerodrive.comparator;

import com.privilia.mobile.android.zerodrive.adapter.ExpiringItem;

import java.util.Comparator;

public class TimeComparator implements Comparator {

	public int compareTimes(ExpiringItem item1, ExpiringItem item2) {

		int result = 0;

		// An expiry of -1 puts the item after the other one
		if (item1.getExpiry() == -1L || item2.getExpiry() == -1L) {
			// Both at -1 gives 0, only item2 at -1 gives -1, and only item1 at -1 gives 1.
			result = (item2.getExpiry() == -1L) ? (item1.getExpiry() == -1L ? 0 : -1) : 1;
		} else {
			// Neither value is -1 here, so plain ascending order applies, with equal expiries
			// returning 0.
			if(item1.getExpiry() <= item2.getExpiry()) {
				if(item1.getExpiry() < item2.getExpiry()) {
					result = -1;
				} else {
					result = 0;
				}
			} else {
				result = 1;
			}
		}

		return result;
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareTimes((ExpiringItem) object1, (ExpiringItem) object2);
	}

}
