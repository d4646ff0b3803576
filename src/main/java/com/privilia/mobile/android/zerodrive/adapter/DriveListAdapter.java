/*
 * Binds drives to rows of a list, filling the size fields specific to the list and leaving the
 * shared fields to the base class's bindView. Rows are inflated only when no recycled view is
 * offered, and their widgets are kept in a ViewHolder stored as the view's tag. Clicks on a row's
 * delete icon come back to onClick, which passes the Drive tagged on that icon to onDeleteClick.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

public class DriveListAdapter extends DriveBaseAdapter {

	
	public DriveListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view;
		if(convertView == null) {
			view = StorageUtils.inflate(context, R.layout.drive_list_item);
			holder = new ViewHolder();
			
			holder.progressBar = (ProgressBar)view.findViewById(R.id.DriveListItemAuthProgressBar);
			holder.menuIcon = (ImageView)view.findViewById(R.id.DriveListItemDeleteCloudImageView);
			holder.statusIcon = (ImageView)view.findViewById(R.id.DriveListItemStatusImageView);
			holder.thumbnail = (ImageView)view.findViewById(R.id.DriveListItemSourceImageView);
			holder.nameText = (TextView)view.findViewById(R.id.DriveListItemNameTextView);
			holder.quotaLayout = (LinearLayout)view.findViewById(R.id.DriveListItemSizeLinearLayout);
			holder.sizeText = (TextView)view.findViewById(R.id.DriveListItemQuotaSizeTextView);
			holder.quotaText = (TextView)view.findViewById(R.id.DriveListItemRemainSizeTextView);
			holder.infoText = (TextView)view.findViewById(R.id.DriveListItemSizeOfTextView);
			holder.menuIcon.setOnClickListener(this);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		
		Drive drive = visibleItems.get(position);
		holder.menuIcon.setTag(drive);
		holder.drive = drive;

		// A drive reporting 0 for both total and remaining size gets no info text. Any other pair
		// shows the text again, which a recycled row needs if it was hidden for an earlier drive.
		if (drive.getTotalSize() == 0 && drive.getRemainingSize() == 0) {
			holder.infoText.setVisibility(View.GONE);
		} else {
			holder.infoText.setVisibility(View.VISIBLE);
		}
		
		// Set to visible on every bind so a recycled row never keeps a hidden state from an
		// earlier bind.
		holder.quotaLayout.setVisibility(View.VISIBLE);
		super.bindView(holder.drive, holder);
		return view;
	}

	@Override
	public void onClick(View v) {
		onDeleteClick((Drive) v.getTag());
	}
}
