package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	@Test
	public void showsVersionCloudsAndTheLicenceTab() {
		ActivityAbout activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		assertEquals("5.63", ((TextView) activity.findViewById(R.id.AboutZeroDriveVersionTextView)).getText().toString());
		LinearLayout clouds = (LinearLayout) activity.findViewById(R.id.AboutViewSupportCloudLinearLayout);
		assertEquals(AppConfig.driveTypesWithAuth.length, clouds.getChildCount());

		// a cloud row with a link opens it
		for (int i = 0; i < clouds.getChildCount(); i++) {
			if (clouds.getChildAt(i).hasOnClickListeners()) {
				clouds.getChildAt(i).performClick();
				Intent open = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, open.getAction());
				assertEquals(clouds.getChildAt(i).getTag(), open.getDataString());
				break;
			}
		}

		activity.findViewById(R.id.AboutViewThirdPartyLicenseTextView).performClick();
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		LinearLayout licences = (LinearLayout) activity.findViewById(R.id.LicenseThirdPartyListLinearLayout);
		TextView notice = (TextView) activity.findViewById(R.id.LicenseThirdPartyNoticeTextView);
		assertEquals(View.GONE, notice.getVisibility());
		// the second entry, ArcMenu, has its licence text in R.raw
		licences.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertTrue(notice.getText().toString().contains("Apache License, Version 2.0"));
	}
}
