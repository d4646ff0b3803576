/*
 * Checks the about screen and the main screen's navigation drawer. The first test reads the
 * version label, expects one cloud row for each entry of AppConfig.driveTypesWithAuth, and follows
 * the first row that has a click listener to a view intent. It then opens the licence tab and
 * expands one licence. The second test signs the app's package and binds a real OperationService
 * before it starts the main screen. It then taps drawer rows 2 to 6 and checks the screen, share
 * intent, store link or dialog that each row starts.
 */
package com.privilia.mobile.android.zerodrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.service.OperationService;
import com.privilia.mobile.android.zerodrive.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListView;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	@Test
	public void showsVersionCloudsAndTheLicenceTab() {
		ActivityAbout activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		// The version text is compared with a fixed literal, so this check must change whenever
		// the version label does.
		assertEquals("5.63", ((TextView) activity.findViewById(R.id.AboutZeroDriveVersionTextView)).getText().toString());
		LinearLayout clouds = (LinearLayout) activity.findViewById(R.id.AboutViewSupportCloudLinearLayout);
		assertEquals(AppConfig.driveTypesWithAuth.length, clouds.getChildCount());

		// a cloud row with a link opens it
		for (int i = 0; i < clouds.getChildCount(); i++) {
			// Only rows with a click listener are links. The loop clicks the first of them and
			// stops; if no row has a listener, nothing is checked.
			if (clouds.getChildAt(i).hasOnClickListeners()) {
				clouds.getChildAt(i).performClick();
				Intent open = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, open.getAction());
				// The row's tag holds the link, and the click opens it as the view intent's data.
				assertEquals(clouds.getChildAt(i).getTag(), open.getDataString());
				break;
			}
		}

		activity.findViewById(R.id.AboutViewThirdPartyLicenseTextView).performClick();
		// After the tap, the action bar holds two tabs.
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		LinearLayout licences = (LinearLayout) activity.findViewById(R.id.LicenseThirdPartyListLinearLayout);
		TextView notice = (TextView) activity.findViewById(R.id.LicenseThirdPartyNoticeTextView);
		// The notice view stays hidden until a licence entry is chosen.
		assertEquals(View.GONE, notice.getVisibility());
		// the second entry, ArcMenu, has its licence text in R.raw
		licences.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertTrue(notice.getText().toString().contains("Apache License, Version 2.0"));
	}

	@Test
	public void drawerStartsSettingsShareRateTourAndAbout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// A Robolectric package has no signature, so one is added here and the package info is
		// installed back.
		info.signatures = new Signature[] { new Signature("0102") };
		shadowOf(app.getPackageManager()).installPackage(info);
		ServiceController<OperationService> service = Robolectric.buildService(OperationService.class).create();
		// Robolectric does not create a service when a component binds to it. The binder of a
		// service built here is therefore registered for OperationService, and any bindService for
		// that component receives it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationService.class),
				service.get().onBind(new Intent(app, OperationService.class)));
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowListView drawer = shadowOf((ListView) main.findViewById(R.id.MainNavigationListView));

		// Drawer positions 2 to 6 are settings, share, rate, tour and about; positions 0 and 1 are
		// not tapped.
		drawer.performItemClick(2);
		assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		drawer.performItemClick(3);
		// Share goes through a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT. Its text must contain the package id.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));
		drawer.performItemClick(4);
		// Rate opens the store page built from this package's name.
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
		drawer.performItemClick(5);
		// Tour shows an alert whose list holds three items.
		assertEquals(3, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TourDialogItemListView)).getAdapter().getCount());
		drawer.performItemClick(6);
		assertEquals(ActivityAbout.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Destroying the service controller ends the service the drawer's screen was bound to.
		service.destroy();
	}
}
