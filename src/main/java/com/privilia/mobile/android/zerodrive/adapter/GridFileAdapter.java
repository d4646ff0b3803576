/*
 * Adapts the shared row binding to a grid. getView inflates the grid cell layout for each new
 * view, keeps its ViewHolder in the view's tag, and hands the rest to BaseFileAdapter.bindView.
 * Before each bind it reapplies the expand image size and the photo area size from fields the
 * setters change, so new sizes reach reused cells the next time they are drawn.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class GridFileAdapter extends BaseFileAdapter {
	
	private int cellWidth = 80;
	private int cellHeight = 80;
	/**
	 * Photo and expand-icon sizes go straight into LayoutParams, so they are pixels; the defaults
	 * of 80 and 24 hold until the setters run.
	 */
	private int photoWidth = 80;
	private int photoHeight = 80;
	private int iconWidth = 24;
	private int iconHeight = 24;

    public GridFileAdapter(Context c, boolean e, boolean h, ArrayList<DriveFile> f) {
        super(c, e, h, f);
    }

    public void setCellSize(int width, int height) {
		cellWidth = width;
		cellHeight = height;
	}

	public void setPhotoSize(int width, int height) {
		photoWidth = width;
		photoHeight = height;
	}
	
	public void setIconSize(int width, int height) {
	    iconWidth = width;
	    iconHeight = height;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ViewGroup.LayoutParams params;
		
		if (convertView == null) {
			convertView = StorageUtils.inflate(context, R.layout.file_grid_item);
			
			holder = new ViewHolder();
			holder.photoLayout = (RelativeLayout)convertView.findViewById(R.id.FileGridItemPhotoRelativeLayout);
			holder.folderName = (TextView)convertView.findViewById(R.id.FileGridItemFolderNameTextView);
			holder.fileName = (TextView)convertView.findViewById(R.id.FileGridItemFileNameTextView);
			holder.sizeText = (TextView)convertView.findViewById(R.id.FileGridItemSizeTextView);
			holder.modifiedText = (TextView)convertView.findViewById(R.id.FileGridItemModifiedTextView);
			holder.countText = (TextView)convertView.findViewById(R.id.FileGridItemCountTextView);
			holder.iconView = (ImageView)convertView.findViewById(R.id.FileGridItemIconImageView);
            holder.expandView = (ImageView)convertView.findViewById(R.id.FileGridItemExpendImageView);
            // Only the expand image gets a listener here; its taps reach BaseFileAdapter.onClick,
            // which matches the grid expand ID.
            holder.expandView.setOnClickListener(this);
			holder.playView = (ImageView)convertView.findViewById(R.id.FileGridItemPlayImageView);
			holder.selectedLayout = (LinearLayout)convertView.findViewById(R.id.FileGridItemSelectedLinearLayout);
			holder.selectedIcon = (ImageView)convertView.findViewById(R.id.FileGridItemSelectedImageView);
			holder.shareView = (ImageView)convertView.findViewById(R.id.FileGridItemShareImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Sizes are set on every call, not only on inflation, because a reused cell keeps the
		// layout params it was last given.
		params = holder.expandView.getLayoutParams();
		params.width = iconWidth;
		params.height = iconHeight;
		holder.expandView.setLayoutParams(params);
		
		params = holder.photoLayout.getLayoutParams();
		params.width = photoWidth;
		params.height = photoHeight;
		holder.photoLayout.setLayoutParams(params);
		
		super.bindView(convertView, files.get(position), holder);
		
		return convertView;
	}

}
