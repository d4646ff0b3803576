/*
 * Shows a file's ancestor chain as a row of tappable path items, topmost ancestor first. setFile
 * walks getParent until it reaches null, storing the file and then each ancestor. rebuildPath
 * recreates the items in reverse order. Tapping an item passes its file to the listener given to
 * setNavigator, and isTouchInside hit-tests a point against the items' bounds.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.FileRemoveListener;

import java.util.ArrayList;

public class PathBarView extends AnimatedPanel implements View.OnClickListener {

	private LinearLayout container;
	private FileRemoveListener fileAdapter;
	private ArrayList<DriveFile> pathFiles = new ArrayList<DriveFile>();

	public PathBarView(Context context, LinearLayout container) {
		super(context, container);
		this.container = container;
		initListeners();
		initViews();
		initData();
	}

	@Override
	public void destroy() {
	}

	private void initListeners() {

	}

	private void initViews() {

	}

	private void initData() {

	}

	private void notifyNavigate(final DriveFile file) {
		// Without a listener, taps are ignored.
		if (null != fileAdapter) {
			fileAdapter.onFileRemoved(file);
		}
	}

	public void rebuildPath() {
		container.removeAllViews();
		// Index 0 is the file passed to setFile and is drawn last; the flag is true only for it,
		// and createPathItem does not read the flag.
		for (int i = pathFiles.size() - 1; i >= 0; i--) {
			createPathItem(pathFiles.get(i), i == 0);
		}
	}

	private View createPathItem(DriveFile file, boolean isRoot) {
		final LinearLayout item = (LinearLayout) NumberParser.inflate(context,
				R.layout.title_path_item);
		final TextView nameView = (TextView) item
				.findViewById(R.id.FileListTitlePathNameTextView);
		String name = file.getTitle();
		if (null == name) {
			name = "";
		}
		// Short names get padding on both sides
		name = name.length() < 2 ? String.format(" %s/ ", name)
				: String.format("%s/", name);
		nameView.setText(name);
		container.addView(item);

		// The tag lets onClick recover the file without tracking item positions.
		item.setTag(file);
		item.setOnClickListener(this);
		return item;
	}

	@Override
	public void onClick(View view) {
		final DriveFile file = (DriveFile) view.getTag();
		notifyNavigate(file);
	}

	public void setNavigator(FileRemoveListener fileAdapter) {
		this.fileAdapter = fileAdapter;
	}

	public void setFile(DriveFile file) {
		// A null file leaves the bar empty.
		pathFiles.clear();
		while (null != file) {
			pathFiles.add(file);
			file = file.getParent();
		}
		rebuildPath();
	}

	public boolean isTouchInside(final float x, final float y) {
		// Child X and Y are relative to the container, so x and y must be in the container's
		// coordinates. Edges count as inside, and an empty bar returns false.
		for (int i = 0; i < container.getChildCount(); i++) {
			final View child = container.getChildAt(i);
			final float left = child.getX();
			final float right = left + child.getWidth();
			final float top = child.getY();
			final float bottom = top + child.getHeight();
			if (x >= left && x <= right && y >= top && y <= bottom) {
				return true;
			}
		}
		return false;
	}
}
