/*
 * Lists the drive types the user may still add and reports the one tapped. The existing drives are
 * copied at construction. The adapter gets one new Drive for each type in
 * AppConfig.driveTypesWithAuth whose count of existing drives is below its limit in
 * AppConfig.driveCountLimits. A tap checks the limit again against the same copy, then either
 * passes the drive to the DriveChoiceListener or shows a limit message.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter.DriveChoiceAdapter;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.ArrayList;

public class DriveEditChoiceView extends AnimatedPanel implements AdapterView.OnItemClickListener {
	private ArrayList<Drive> drives;
	private ListView listView;
	private DriveChoiceAdapter listAdapter;
	/**
	 * Holds the DriveChoiceListener given to setListener.
	 */
	private DriveChoiceListener adapter;

	public interface DriveChoiceListener {
		public void onDriveChosen(Drive sourceView);
	}

	public DriveEditChoiceView(Activity activity, View view, ArrayList<Drive> sources) {
		super(activity, view);
		this.drives = new ArrayList<>();

		drives.clear();
		// The list is a copy taken once, so drives added later are not counted.
		drives.addAll(sources);
		// initAdapter must run before bindList, which sets the adapter. bindItemClick needs the
		// listView that bindList assigns.
		initAdapter();
		bindList();
		bindItemClick();
		initNothing();
	}

	private void initAdapter() {
		listAdapter = new DriveChoiceAdapter(context);
		for (int i = 0; i < AppConfig.driveTypesWithAuth.length; i++) {
			int type = AppConfig.driveTypesWithAuth[i];
			int limit = TaskFactory.findPairValue(AppConfig.driveCountLimits, type);
			// only offer drive types that have not reached their limit
			if (TaskFactory.countByType(drives, type) < limit) {
				Drive source = TaskFactory.createDrive(type);
				listAdapter.addItem(source);
			}
		}
	}

	private void initNothing() {
	}

	private void bindItemClick() {
		listView.setOnItemClickListener(this);
	}

	@Override
	public void destroy() {
	}

	private void bindList() {
		listView = (ListView) view.findViewById(R.id.DriveEditChoiceListView);
		listView.setAdapter(listAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Drive source = (Drive) listAdapter.getItem(position);
		int count = TaskFactory.countByType(drives, source.getType());
		int limit = TaskFactory.findPairValue(AppConfig.driveCountLimits, source.getType());
		if (count < limit) {
			notifyDriveSelected(source);
		} else {
			showLimitMessage(source, limit);
		}
	}

	private void showLimitMessage(Drive source, int count) {
		String title = context.getResources().getString(R.string.Limitation);
		// The message is filled with the drive's default name and the limit.
		String body = String.format(context.getResources().getString(R.string.DriveCanNotCreateMoreThanFormat),
				source.getDefaultName(context),
				count);
		super.showMessage(title, body);
	}

	private void notifyDriveSelected(Drive source) {
		if (adapter != null) {
			adapter.onDriveChosen(source);
		}
	}

	public void setListener(DriveChoiceListener listener) {
		this.adapter = listener;
	}
}
