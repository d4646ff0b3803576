/*
 * Abstract base for drive list adapters. visibleItems, the list the adapter reports, is rebuilt
 * from sourceItems and searchItems. bindView copies one Drive's state into a row's cached views,
 * and onDeleteClick forwards delete requests to the DriveRefreshListener. Subclasses must supply
 * getView and onClick.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.CircleProgressView;

import java.util.ArrayList;

public abstract class DriveBaseAdapter extends BaseAdapter implements View.OnClickListener {

	protected Context context;
	/**
	 * When true, bindView hides the row menu icon for every drive.
	 */
	private boolean readOnly;

	public DriveBaseAdapter(Context context) {
		this.context = context;
	}

	protected ArrayList<Drive> visibleItems = new ArrayList<Drive>();

	/**
	 * Returns the live list, so changes made by the caller change what the adapter shows.
	 */
	public ArrayList<Drive> getVisibleItems() {
		return visibleItems;
	}

	private DriveRefreshListener listener;

	public void setListener(DriveRefreshListener listener) {
		this.listener = listener;
	}

	protected void onDeleteClick(Drive drive) {
		if (listener != null) {
			listener.onDriveDeleteRequested(drive);
		}
	}

	class ViewHolder {
		Drive drive;
		ImageView statusIcon;
		ImageView thumbnail;
		TextView nameText;
		TextView infoText;
		TextView sizeText;
		TextView quotaText;
		LinearLayout quotaLayout;
		ImageView menuIcon;
		ProgressBar progressBar;
		CircleProgressView circleProgress;
	}

	protected void bindView(Drive drive, ViewHolder holder) {
		// The progress bar shows only for a drive that is offline and neither pinned nor starred.
		if (drive.isPinned() == false && drive.isStarred() == false) {
			if (drive.isOffline()) {
				holder.progressBar.setVisibility(View.VISIBLE);
			}
			else {
				holder.progressBar.setVisibility(View.GONE);
			}
		}
		else {
			holder.progressBar.setVisibility(View.GONE);
		}

		// The shared icon takes precedence; the unsynced icon shows only for drives that are not
		// shared.
		if (drive.isShared()) {
			holder.statusIcon.setVisibility(View.VISIBLE);
			holder.statusIcon.setImageResource(R.drawable.ic_action_error_96);
		}
		else if (drive.isSynced() == false) {
			holder.statusIcon.setVisibility(View.VISIBLE);
			holder.statusIcon.setImageResource(R.drawable.ic_lock_white_192);
		}
		else {
			holder.statusIcon.setVisibility(View.GONE);
		}

		holder.thumbnail.setImageResource(drive.getIconResId());

		// Local or pinned drives get the available colours; every other drive gets the unavailable
		// ones.
		if (drive.isLocal() || drive.isPinned()) {
			int nameColor = context.getResources().getColor(R.color.DriveItemNameAvailable);
			int quotaColor = context.getResources().getColor(R.color.DriveItemQuotaAvailable);
			holder.nameText.setTextColor(nameColor);
			holder.sizeText.setTextColor(quotaColor);
			holder.quotaText.setTextColor(quotaColor);
		}
		else {
			int nameColor = context.getResources().getColor(R.color.DriveItemNameUnavailable);
			int quotaColor = context.getResources().getColor(R.color.DriveItemQuotaUnavailable);
			holder.nameText.setTextColor(nameColor);
			holder.sizeText.setTextColor(quotaColor);
			holder.quotaText.setTextColor(quotaColor);
		}

		holder.nameText.setText(drive.getDisplayName(context));

		// A total size of zero hides the size text instead of showing a zero.
		if (drive.getTotalSize() == 0) {
			holder.sizeText.setVisibility(View.GONE);
		}
		else {
			holder.sizeText.setVisibility(View.VISIBLE);
			holder.sizeText.setText(StorageUtils.formatSizeShort(drive.getTotalSize()));
		}

		// Likewise, zero remaining space hides the quota text.
		if (drive.getRemainingSize() == 0) {
			holder.quotaText.setVisibility(View.GONE);
		}
		else {
			holder.quotaText.setVisibility(View.VISIBLE);
			holder.quotaText.setText(String.format(
				StorageUtils.formatSizeShort(drive.getRemainingSize())
			));
		}

		// Local drives never show the menu icon.
		if (drive.isLocal() || readOnly) {
			holder.menuIcon.setVisibility(View.GONE);
		}
		else {
			holder.menuIcon.setVisibility(View.VISIBLE);
		}
	}

	private ArrayList<Drive> sourceItems, searchItems;

	/**
	 * Only stores the reference; visibleItems changes on the next resetItems or applyFilter call.
	 */
	public void setSourceItems(ArrayList<Drive> sourceItems) {
		this.sourceItems = sourceItems;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Result is the source items followed by the search items: source [A,B] and search [C] give
	 * [A,B,C], and a drive present in both lists appears twice.
	 */
	public void applyFilter() {
		resetItems();
		if (searchItems != null) {
			visibleItems.addAll(searchItems);
		}
	}

	/**
	 * Neither this nor resetItems calls notifyDataSetChanged; the caller must do so to redraw the
	 * list.
	 */
	public void setSearchItems(ArrayList<Drive> items) {
		this.searchItems = items;
		applyFilter();
	}

	public void resetItems() {
		visibleItems.clear();
		if (sourceItems != null) {
			visibleItems.addAll(sourceItems);
		}
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

}
