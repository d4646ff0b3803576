/*
 * Checks that the cache settings screen stores slider positions and shows them again. A drag is
 * simulated by calling the activity's own SeekBar listener methods. The saved sizes are then read
 * through Settings2, and a second, freshly built activity must render them as "N MB" labels.
 */
package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingCacheTest {

	@Test
	public void slidersAreSavedAndShownAgain() {
		ActivitySettingCache first = Robolectric.buildActivity(ActivitySettingCache.class).setup().get();
		SeekBar keep = (SeekBar) first.findViewById(R.id.SettingCacheSystemKeepSeekBar);
		SeekBar photo = (SeekBar) first.findViewById(R.id.SettingCachePhotoCacheSeekBar);
		// what a drag by the user reports
		first.onProgressChanged(keep, 300, true);
		first.onStopTrackingTouch(keep);
		first.onProgressChanged(photo, 50, true);
		first.onStopTrackingTouch(photo);
		// Progress 300 on the keep slider is expected to be stored as 800, so that slider's
		// progress is not the size itself; the photo slider stores 50 as 50.
		assertEquals(800, Settings2.getKeepSize(first));
		assertEquals(50, Settings2.getPhotoCacheSize(first));

		ActivitySettingCache second = Robolectric.buildActivity(ActivitySettingCache.class).setup().get();
		assertEquals("800 MB", ((TextView) second.findViewById(R.id.SettingCacheSystemKeepTextView)).getText().toString());
		assertEquals("50 MB", ((TextView) second.findViewById(R.id.SettingCachePhotoCacheTextView)).getText().toString());
	}
}
