/*
 * Hosts a single page for adding or editing one drive and returns the outcome to the caller.
 * onCreate reads optional intent extras (a "DriveCountLimit" array and a Parcelable "Drive"), sets
 * static app settings, builds the DriveEditView page and wires the view and a DriveSyncManager
 * back to this activity. When the view adds a drive, a sync starts through the manager, and its
 * results and auth outcomes are routed back into the view. A removed drive finishes the activity
 * with RESULT_OK and that drive, while back finishes with RESULT_CANCELED. The network receiver is
 * registered only between onResume and onPause.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.privilia.mobile.android.util21.c.ClickListener;
import com.privilia.mobile.android.util21v7.activity.BaseDialogNetworkDetectActionBarActivity;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.DriveChangeListener;
import com.privilia.mobile.android.zerodrive.listeners.Refreshable;
import com.privilia.mobile.android.zerodrive.sync.DriveSyncManager;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.DriveEditView;

import java.util.ArrayList;

public class ActivityDriveEdit extends BaseDialogNetworkDetectActionBarActivity implements
	Refreshable,
	ClickListener,
	DriveSyncManager.SyncListener,
	DriveChangeListener
{
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private DriveEditView driveEditView;
	private DriveSyncManager syncManager;
	/**
	 * Holds the requested orientation: onPause saves it and onResume applies it again. Its first
	 * value is portrait.
	 */
	private int orientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private Drive drive;
	/**
	 * True when the launching intent carried a non-null "Drive" parcel; setupViews then passes
	 * that drive to editDrive.
	 */
	private boolean hasDrive;
	
	@Override
	protected void initContent()
	{
	}
	
	protected void showInfoMessage(String msg)
	{
	}

	protected void showErrorMessage(String msg)
	{
	}

	@Override
	protected boolean shouldShowMenuItem(int itemID)
	{
		return false;
	}

	@Override
	protected void onNetworkStateChanged(boolean available, boolean connected, boolean connecting, int type, String typeName, int subtype, String subtypeName)
	{
		// Recomputed on every network change. It is true while the network is connected or
		// connecting.
		AppConfig.networkConnected = connected || connecting;
	}

	/**
	 * With infoReceived true, the drive goes back under the "Drive" extra with RESULT_OK.
	 * Otherwise RESULT_CANCELED is set and infoBox is ignored, which is why callers pass null.
	 */
	private void finishWithResult(boolean infoReceived, com.privilia.mobile.android.zerodrive.data.Drive infoBox)
	{
		if (infoReceived)
		{
			Intent retData = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelable("Drive", infoBox);
			retData.putExtras(bundle);
			this.setResult(RESULT_OK, retData);
		} else this.setResult(RESULT_CANCELED);
		finish();
	}

	// tablets may rotate freely, phones stay in portrait
	private void applyOrientation()
	{
		super.setRequestedOrientation(getResources().getBoolean(R.bool.tablet) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onPhotoChanged()
	{
		invalidateOptionsMenu();
	}

	@Override
	public void onBackRequested()
	{
		finishWithResult(false, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Bundle args = getIntent().getExtras();
		if (args != null)
		{
			// "DriveCountLimit" is optional, and AppConfig.driveTypeCounts is the fallback. With
			// no extras at all, driveCountLimits keeps its current value.
			int[] ss = args.getIntArray("DriveCountLimit");
			AppConfig.driveCountLimits = (ss != null) ? ss : AppConfig.driveTypeCounts;
		}
		// initSettings must run before setupViews because it sets drive and hasDrive, which
		// setupViews reads, and it creates syncManager, which bindListeners needs.
		initSettings();
		setupViews();
		bindListeners();
		setDelays(100L, 1000L);
	}

	@Override
	protected void onFirstTick()
	{
		applyOrientation();
	}

	@Override
	protected void onRepeatTick()
	{
		// update menu items
		invalidateOptionsMenu();
	}

	private void initSettings()
	{
		StorageUtils.debug = false;
		StorageUtils.verbose = true;
		StorageUtils.appName = "ZeroDrive";
		// StorageUtils.appName keeps the display name set just above, while AppConfig.appName
		// receives the signature hash.
		AppConfig.appName = StorageUtils.getSignatureHash(this);
		syncManager = new DriveSyncManager(this);

		Bundle args = getIntent().getExtras();
		if (args != null)
		{
			drive = (Drive)args.getParcelable("Drive");
		}
		hasDrive = drive != null;
	}

	private void setupViews()
	{
		drawerLayout = (DrawerLayout)findViewById(R.id.MainNavigationDrawerLayout);
		driveEditView = new DriveEditView(this, StorageUtils.inflate(this, R.layout.drive_edit_main_view));
		if (hasDrive) driveEditView.editDrive(drive);
			
		// setup pager
		setupPager((ViewPager)this.findViewById(R.id.ActivityViewPager));
		addTab(0, "", driveEditView.getView());

		setHomeButtonEnabled(true);
		this.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		drawerLayout.setDrawerListener(drawerToggle);
	}

	@Override
	protected boolean shouldInterceptBack()
	{
		// Uses the same isClosable check as onBackPressed, which finishes the activity only when
		// the check returns false.
		return driveEditView.isClosable();
	}

	private void bindListeners()
	{
		// The casts name the listener role explicitly; this single object also receives back
		// requests from the view.
		driveEditView.setDriveListener((DriveChangeListener)this);
		driveEditView.setBackListener(this);
		syncManager.setListener((DriveSyncManager.SyncListener)this);
	}

	@Override
	public void onDriveError(Drive driveInfo)
	{
		// Both outcomes only refresh the editor's choice state; the drive argument is not used.
		driveEditView.refreshChoice();
	}
	
	@Override
	public void onDriveReady(Drive driveInfo)
	{
		driveEditView.refreshChoice();
	}

	@Override
	public void onDriveAdded(final Drive driveInfo)
	{
		// The activity stays open; the manager reports back through the listener set in
		// bindListeners.
		syncManager.beginSync(driveInfo);
	}

	@Override
	public void onDriveRemoved(Drive driveInfo)
	{
		// This is the only path that sets RESULT_OK, and it carries the removed drive back to the
		// caller.
		finishWithResult(true, driveInfo);
	}



	@Override
	public void onDestroy()
	{
		// cancel sync if any
		syncManager.cancelTasks();
		// Sync work is cancelled first, then the view it reports into is destroyed, and only after
		// that does the base class tear down.
		driveEditView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// The receiver is dropped while the activity is in the background, and the current
		// orientation is saved so onResume can restore it.
		super.unregisterNetworkReceiver();
		orientation = super.getRequestedOrientation();
		super.onPause();
	}

	@Override
	protected void onPageChanged(int pagePosition)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		super.setRequestedOrientation(orientation);
		super.registerNetworkReceiver();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that syncManager claims are handled there; any other result is ignored.
		if (syncManager.handleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
	}

	@Override
	public void onResult(boolean succeed, String provider, Intent data)
	{
		// Passes the manager's auth outcome, its provider name and the returned intent on to the
		// editor.
		driveEditView.onAuthResult(succeed, provider, data);
	}

	@Override
	public void onFilesLoaded(ArrayList<DriveFile> files)
	{
	}

	@Override
	public void onBackPressed()
	{
		// the edit view may consume the back press itself
		if (!driveEditView.isClosable())
		{
			finishWithResult(false, null);
		}
	}
}
