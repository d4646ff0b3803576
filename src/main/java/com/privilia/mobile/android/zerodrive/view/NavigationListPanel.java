/*
 * Binds a list of VersionInfo items to an AbsListView. The panel keeps its own copy in items, and
 * NavigationAdapter reads that same list for its count and rows while onItemClick looks up the
 * clicked position in it. setItems only copies data, so refresh has to be called afterwards for
 * the list view to redraw.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.VersionInfo;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

/**
 * Shows a list of VersionInfo items. A click passes the clicked item to the NavigationItemListener
 * set through setListener.
 */
public class NavigationListPanel extends AnimatedPanel implements AdapterView.OnItemClickListener {
	
	public static interface NavigationItemListener {
		public void onNavigationItemSelected(VersionInfo navigationItem);
	}
	
	private AbsListView listView;
	private NavigationAdapter adapter;
	/**
	 * Created once and never replaced; setItems clears and refills it, so the adapter keeps
	 * reading the same list object.
	 */
	private ArrayList<VersionInfo> items;	
	private NavigationItemListener listener;
	
	public NavigationListPanel(Context context, AbsListView view) {
		super(context, view);
		this.adapter = new NavigationAdapter();
		this.items = new ArrayList<VersionInfo>();
		this.listView = view;
		this.initialize();
		this.bindAdapter();
		this.bindItemClickListener();
	}
	
	private void initialize() {
		// do nothing
	}
	
	private void bindAdapter() {
		this.listView.setAdapter(this.adapter);
	}
	
	private void bindItemClickListener() {
		this.listView.setOnItemClickListener(this);
	}
	
	public void clearSelection() {
		this.listView.setItemChecked(-1, true);
	}
	
	protected void notifyItemSelected(VersionInfo item) {
		if (this.listener != null) {
			this.listener.onNavigationItemSelected(item);
		}
	}

	public void setListener(NavigationItemListener listener) {
		this.listener = listener;
	}

	public void setItems(ArrayList<VersionInfo> items) {
		this.items.clear();
		// Copies the elements, so later changes to the caller's list don't reach the panel.
		this.items.addAll(items);
	}

	public void refresh() {
		this.adapter.notifyDataSetChanged();
	}
	
	@Override
	public void destroy() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VersionInfo item = this.items.get(position);
		this.notifyItemSelected(item);
	}

	class NavigationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Count, items and rows all read the outer items list, so the adapter holds no data of
			// its own.
			return NavigationListPanel.this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return NavigationListPanel.this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids carry no meaning; onItemClick works from the position
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates a row only when no recycled view is offered; a reused row is fully
				// rebound below.
				view = StorageUtils.inflate(NavigationListPanel.this.context, R.layout.main_navigation_item);
			}

			VersionInfo item = NavigationListPanel.this.items.get(position);
			ImageView photoImageView = (ImageView)view.findViewById(R.id.MainNavigationItemPhotoImageView);
			TextView nameTextView = (TextView)view.findViewById(R.id.MainNavigationItemNameTextView);
			// getIconRes is a drawable resource id, and 0 hides the icon. Both branches set
			// visibility because recycled rows may carry the other state.
			if (item.getIconRes() == 0) {
				photoImageView.setVisibility(View.GONE);
			}
			else {
				photoImageView.setImageResource(item.getIconRes());
				photoImageView.setVisibility(ImageView.VISIBLE);
			}
			nameTextView.setMaxLines(1);
			// getTitleRes is passed to setText as a string resource id and kept to a single line.
			nameTextView.setText(item.getTitleRes());
			return view;
		}
		
	}
}
