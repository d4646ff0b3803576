/*
 * Binds drives to cells of a grid, each cell showing a circular gauge of total and remaining space
 * beside the fields that the base class fills in bindView. getView inflates a cell only when no
 * recycled view is offered, keeps its widgets in a ViewHolder stored as the view's tag, and reuses
 * it after that. Every cell's delete icon sends clicks back to this adapter, which passes the
 * Drive tagged on that icon to onDeleteClick.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.CircleProgressView;

public class DriveGridAdapter extends DriveBaseAdapter {

	/**
	 * Gauge size in pixels. Both stay 0 until setSize is called, and getView applies whatever they
	 * hold at that moment to each cell it binds.
	 */
	private int width, height;
	private int circleWidth, circleMargin;
	private int remainColor, quotaColor;
	
	/**
	 * Reads the gauge stroke width, margin and two colors once, so new cells are styled without
	 * further resource lookups.
	 */
	public DriveGridAdapter(Context context) {
		super(context);
		
		Resources r = context.getResources();
		circleWidth = (int) r.getDimension(R.dimen.DriveGridItemCircleProgressCircleWidth);
		circleMargin = (int) r.getDimension(R.dimen.DriveGridItemCircleProgressMarginWidth);
		remainColor = context.getResources().getColor(R.color.DriveItemCircleViewRemain);
		quotaColor = context.getResources().getColor(R.color.DriveItemCircleViewQuota);
	}
	
	/**
	 * Affects only cells bound afterwards, because the layout params are built in getView; cells
	 * already shown keep their old size until they are bound again.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// Gauge styling and the click listener are set only at inflation because they are the same
		// for every drive, and recycled cells keep them.
		if(convertView == null) {
			view = StorageUtils.inflate(context, R.layout.drive_grid_item);
			holder = new ViewHolder();
			
			holder.circleProgress = (CircleProgressView)view.findViewById(R.id.DriveGridItemSizeCircleProgressView);
			holder.circleProgress.setMargin(circleMargin);
			holder.circleProgress.setCircleWidth(circleWidth);
			holder.circleProgress.setRemainColor(remainColor);
			holder.circleProgress.setTotalColor(quotaColor);
			holder.progressBar = (ProgressBar)view.findViewById(R.id.DriveGridItemAuthProgressBar);
			holder.menuIcon = (ImageView)view.findViewById(R.id.DriveGridItemDeleteCloudImageView);
			holder.statusIcon = (ImageView)view.findViewById(R.id.DriveGridItemStatusImageView);
			holder.thumbnail = (ImageView)view.findViewById(R.id.DriveGridItemSourceImageView);
			holder.nameText = (TextView)view.findViewById(R.id.DriveGridItemNameTextView);
			holder.sizeText = (TextView)view.findViewById(R.id.DriveGridItemQuotaSizeTextView);
			holder.quotaText = (TextView)view.findViewById(R.id.DriveGridItemRemainSizeTextView);
			holder.menuIcon.setOnClickListener(this);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		
		Drive drive = visibleItems.get(position);
		// The icon carries the drive so onClick can tell which one to delete. This overwrites
		// whatever drive a recycled cell held before.
		holder.menuIcon.setTag(drive);
		holder.drive = drive;
		holder.circleProgress.setTotal(holder.drive.getTotalSize());
		holder.circleProgress.setRemain(holder.drive.getRemainingSize());
		holder.circleProgress.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		super.bindView(holder.drive, holder);
		return view;
	}

	@Override
	public void onClick(View v) {
		onDeleteClick((Drive) v.getTag());
	}
}
