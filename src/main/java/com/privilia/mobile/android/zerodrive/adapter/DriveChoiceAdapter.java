/*
 * List adapter for choosing a drive. Drives are appended with addItem, and each row shows the
 * drive's title icon and default name. Rows are recycled through a ViewHolder kept in the view's
 * tag.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class DriveChoiceAdapter extends BaseAdapter {

	private Context context;

	public DriveChoiceAdapter(Context context) {
		this.context = context;
	}

	private ArrayList<Drive> items = new ArrayList<Drive>();

	/**
	 * Does not call notifyDataSetChanged; a list already on screen needs that call to show the new
	 * item.
	 */
	public void addItem(Drive info) {
		items.add(info);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	class ViewHolder {
		ImageView icon;
		TextView nameText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates and looks up child views only for new rows; recycled rows skip this step.
		if (convertView == null) {
			convertView = StorageUtils.inflate(context, R.layout.drive_edit_choice_item);

			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.DriveEditChoiceItemImageView);
			holder.nameText = (TextView) convertView.findViewById(R.id.DriveEditChoiceItemNameTextView);
			convertView.setTag(holder);
		}

		// Recycled and new rows alike carry their holder in the tag, so the lookup is done once
		// per row view.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Drive info = items.get(position);
		holder.icon.setImageResource(info.getTitleResId());
		holder.nameText.setText(info.getDefaultName(context));
		return convertView;
	}

}
