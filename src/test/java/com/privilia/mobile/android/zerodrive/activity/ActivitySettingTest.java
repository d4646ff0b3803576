/*
 * Exercises the settings activity's header list and two of its list preferences. Headers 0 and 1
 * name fragments the activity must accept, while clicking headers 2 and 3 starts the cache and
 * player screens as separate activities. The list test opens the activity straight on a fragment,
 * sets a ListPreference value and reads it back through Settings2.
 */
package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {

	@Test
	public void headersOpenTheFragmentsAndTheCacheAndPlayerScreens() {
		ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		ArrayList<PreferenceActivity.Header> headers = new ArrayList<>();
		activity.onBuildHeaders(headers);
		assertEquals(4, headers.size());
		assertTrue(activity.isValidFragment(headers.get(0).fragment));
		assertTrue(activity.isValidFragment(headers.get(1).fragment));
		// onHeaderClick is called directly with the header and its position.
		// getNextStartedActivity takes the intent off the shadow's queue, so the second check sees
		// only the player launch.
		activity.onHeaderClick(headers.get(2), 2);
		assertEquals(ActivitySettingCache.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onHeaderClick(headers.get(3), 3);
		assertEquals(ActivitySettingPlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listChoicesAreReadBackBySettings2() {
		ListPreference size = preference(ActivitySetting.PreviewFragment.class, R.string.SettingKeyPreviewSize);
		size.setValue("512");
		ListPreference video = preference(ActivitySetting.FileAssociationFragment.class, R.string.FileAssociationWithVideoKey);
		video.setValue("2");
		// The stored string "512" comes back multiplied by 1024, giving 524288 as a long.
		assertEquals(512 * 1024L, Settings2.getPreviewSize(RuntimeEnvironment.getApplication()));
		assertEquals(2, Settings2.getFileAssociationWithVideo(RuntimeEnvironment.getApplication()));
	}

	private ListPreference preference(Class<?> fragment, int key) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySetting.class);
		// EXTRA_SHOW_FRAGMENT makes the PreferenceActivity show that fragment alone, so the
		// fragment manager's first fragment is the one wanted.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
		PreferenceFragment shown = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
		return (ListPreference) shown.findPreference(activity.getString(key));
	}
}
