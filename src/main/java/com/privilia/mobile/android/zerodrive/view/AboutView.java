/*
 * Builds the about panel. It shows a fixed version string and fills a layout with one row for each
 * drive type id in AppConfig.driveTypesWithAuth. It also routes clicks from these views. A click
 * on the third-party license text is passed to the LicenseClickListener given to setListener. A
 * click on a cloud row opens the link stored in that row's tag, which is the drive's subtitle.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.AndroidUtils;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;
import com.privilia.mobile.android.zerodrive.data.Drive;

/*
 * About view
 */
public class AboutView extends BaseStatusView implements View.OnClickListener
{
	public interface LicenseClickListener
	{
		public void onLicenseClick();
	}

	private LicenseClickListener listener;
	private TextView licenseTextView;
	private LinearLayout supportCloudLayout;
	
	public AboutView(Context context, View view)
	{
		super(context, view);
		
		// other ui components
		licenseTextView = (TextView) view.findViewById(R.id.AboutViewThirdPartyLicenseTextView);
		// This view handles clicks for both the license text and the cloud rows. onClick tells
		// them apart by comparing the clicked view's id with the license text's id.
		licenseTextView.setOnClickListener(this);
		
		TextView tv1 = (TextView) view.findViewById(R.id.AboutZeroDriveVersionTextView);
		TextView tv2 = (TextView) view.findViewById(R.id.AboutZeroDriveAdditionalTextView);
		supportCloudLayout = (LinearLayout) view.findViewById(R.id.AboutViewSupportCloudLinearLayout);

		tv1.setText("5.63");

		// add support clouds
		for (int id : AppConfig.driveTypesWithAuth)
		{
			addSupportCloud(id);
		}
	}
	
	/**
	 * Does nothing until setListener has set a listener.
	 */
	private void notifyLicenseClick()
	{
		if (listener != null)
		{
			listener.onLicenseClick();
		}
	}
	
	/**
	 * Creates the drive for the id and inflates one row from it, filling the icon, name and
	 * optional description. The row is then appended to supportCloudLayout, so rows appear in the
	 * order of AppConfig.driveTypesWithAuth.
	 */
	private void addSupportCloud(int id)
	{
		Drive drive = TaskFactory.createDrive(id);
		
		LinearLayout ll = (LinearLayout) AndroidUtils.inflate(context, R.layout.about_view_support_cloud_item);
		
		ImageView iconImageView = (ImageView) ll.findViewById(R.id.AboutViewSupportCloudItemIconImageView);
		TextView nameTextView = (TextView) ll.findViewById(R.id.AboutViewSupportCloudItemNameTextView);
		TextView descTextView = (TextView) ll.findViewById(R.id.AboutViewSupportCloudItemDescriptionTextView);
		
		iconImageView.setImageResource(drive.getIconResId());
		nameTextView.setText(drive.getSummaryResId());
		// An action resource id of 0 means there is no description, so that text view is hidden
		// rather than left empty.
		if (drive.getActionResId() == 0)
		{
			descTextView.setVisibility(View.GONE);
		}
		else
		{
			descTextView.setText(drive.getActionResId());
			descTextView.setVisibility(View.VISIBLE);
		}
		
		supportCloudLayout.addView(ll);
		
		// Only rows with a non-empty subtitle are clickable. The subtitle is kept as the row's
		// tag, and onClick reads it back as the link to open.
		if (!TextUtils.isEmpty(drive.getSubtitle()))
		{
			ll.setTag(drive.getSubtitle());
			ll.setOnClickListener(this);
		}
	}
	
	public void setListener(LicenseClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void destroy()
	{		
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == licenseTextView.getId())
		{
			notifyLicenseClick();
		}
		else
		{
			// Any view other than the license text is a cloud row, whose tag holds its link. An
			// empty tag opens nothing.
			String link = (String) v.getTag();
			if (!AndroidUtils.isEmpty(link))
			{
				AndroidUtils.openUrl(context, link);
			}
		}
	}
}
