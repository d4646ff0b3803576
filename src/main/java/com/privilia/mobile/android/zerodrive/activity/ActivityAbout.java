/*
 * Shows an about page in a paged action-bar activity and opens a second page with third-party
 * licenses on demand. onCreate sets the layout, builds the about page as tab 0 and registers this
 * activity as its license click listener. The first onLicenseClick builds the license page as tab
 * 1, and every click then switches to it. The other overrides tell the base class to intercept no
 * back press and show no menu items.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21v7.activity.StartupActionBarActivity;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.view.AboutView;
import com.privilia.mobile.android.zerodrive.view.ThirdPartyLicenseView;

public class ActivityAbout extends StartupActionBarActivity implements AboutView.LicenseClickListener
{
    /**
     * Created in setupViews and used by bindAboutListener, so onCreate must call setupViews first.
     */
    private AboutView aboutView;
    /**
     * Stays null until the first license click; the null check there keeps tab 1 from being added
     * twice.
     */
    private ThirdPartyLicenseView licenseView;

	private void initSettings()
	{
	}

	private void setupViews()
	{
		aboutView = new AboutView(this, NumberParser.inflate(this, R.layout.about_view));
		// setup pager
		setupPager((ViewPager)this.findViewById(R.id.ActivityViewPager));
		addTab(0, R.string.About, aboutView.getView());
		setHomeButtonEnabled(true);
		this.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void bindAboutListener()
	{
		aboutView.setListener(this);
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);
		initSettings();
		setupViews();
		bindAboutListener();
		setDelays(100L, 100L);		
	}

	@Override
	protected void initContent()
	{
	}

	@Override
	protected void onPageChanged(int position)
	{	
	}

	@Override
	protected boolean shouldInterceptBack()
	{
		return false;
	}
	
	@Override
	protected boolean shouldShowMenuItem(int itemID)
	{
		return false;
	}

	@Override
	public void onLicenseClick()
	{
		if (licenseView==null)
		{
			licenseView = new ThirdPartyLicenseView(this, NumberParser.inflate(this, R.layout.license_view));
			addTab(1, R.string.License, licenseView.getView());
		}
		selectPageById(1);
	}
}
