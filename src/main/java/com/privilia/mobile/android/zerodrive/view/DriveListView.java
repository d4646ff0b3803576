/*
 * Shows one set of drives either as a list or as a grid, each with its own adapter fed the same
 * source and search lists, and keeps the chosen layout in Settings2 per cloud or non-cloud view.
 * The constructor must run in order: initDimensions creates the adapters that initViews attaches,
 * bindListeners needs both views, and refreshLayout sizes the grid columns and picks the visible
 * view. Item clicks open local or pinned drives through DriveClickListener, or raise a permission
 * or re-authentication dialog for shared drives. Adapter delete requests pass through a
 * confirmation dialog, and onPositive routes confirmed answers to the selection or action listener
 * by dialog tag.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter.DriveGridAdapter;
import com.privilia.mobile.android.zerodrive.adapter.DriveListAdapter;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.PermissionText;

import java.util.ArrayList;

public class DriveListView extends AnimatedPanel implements AdapterView.OnItemClickListener, DriveRefreshListener {
  public static interface DriveClickListener {
    public void onDriveClick(Drive drive);
  }
  
  private DriveListAdapter listAdapter;
  private DriveGridAdapter gridAdapter;
  private ListView listView;
  private GridView gridView;
  
  private DriveListener selectionListener;
  private DriveRefreshListener actionListener;
  
  /**
   * Width of one grid column in px; starts equal to gridItemWidth and is replaced by
   * computeColumnWidth.
   */
  private int columnWidth;
  private int gridItemWidth; // desired drive grid item width, in px
  private int gridItemSpacing; // desired drive grid item spacing, in px
  /**
   * Width handed to the grid adapter for each item; computeColumnWidth sets it equal to
   * columnWidth.
   */
  private int itemWidth;
  /**
   * 0 shows the list view; any other value shows the grid view.
   */
  private int viewType;
  private DriveClickListener clickListener;
  private boolean isCloudView;

  public DriveListView(Context context, View view, boolean isCloudView) {
    super(context, view);
    this.isCloudView = isCloudView;
    initDimensions();
    initViews();
    bindListeners();
    refreshLayout();
  }

  private void initDimensions() {
    viewType = 1;
    gridItemSpacing = 12;
    // getDimension returns px as a float, truncated here; gridItemWidth is the target width that
    // decides how many columns fit.
    columnWidth = gridItemWidth = (int) context.getResources().getDimension(R.dimen.DriveGridItemWidth);
    gridItemSpacing = (int) context.getResources().getDimension(R.dimen.DriveGridItemSpaing);
    // Read from the same setting that setViewType writes, keyed by isCloudView, so each kind of
    // view remembers its own layout.
    viewType = Settings2.getDriveListViewTypeForFirstView(context, isCloudView);
    listAdapter = new DriveListAdapter(context);
    gridAdapter = new DriveGridAdapter(context);
  }

  private void notifyDeleteRequested(Drive drive) {
    if (actionListener != null) {
      actionListener.onDriveDeleteRequested(drive);
    }
  }

  private void initViews() {
    listView = (ListView) view.findViewById(R.id.DriveListListView);
    listView.setAdapter(listAdapter);
    gridView = (GridView) view.findViewById(R.id.DriveListGridView);
    gridView.setAdapter(gridAdapter);
  }

  private void notifyDriveOpened(Drive drive) {
    if (clickListener != null) {
      clickListener.onDriveClick(drive);
    }
  }

  private void bindListeners() {
    listAdapter.setListener(this);
    gridAdapter.setListener(this);
    listView.setOnItemClickListener(this);
    gridView.setOnItemClickListener(this);
  }

  private void refreshLayout() {
    updateColumns();
    updateViewVisibility();
  }

  private void updateViewVisibility() {
    if (viewType == 0) {
      listView.setVisibility(View.VISIBLE);
      gridView.setVisibility(View.GONE);
    } else {
      listView.setVisibility(View.GONE);
      gridView.setVisibility(View.VISIBLE);
    }
  }

  private void notifyDataChanged() {
    if (viewType == 0) {
      listAdapter.notifyDataSetChanged();
    } else {
      gridAdapter.notifyDataSetChanged();
    }
  }

  private void updateColumns() {
    computeColumnWidth();
    gridView.setColumnWidth(columnWidth);
    gridAdapter.setSize(columnWidth, itemWidth);
  }

  private void computeColumnWidth() {
    // as many columns as fit the screen, the remaining width shared after the spacing
    int screenWidth = AppConfig.displayMetrics.widthPixels;
    // E.g. a 1080 px screen, 300 px item width and 24 px spacing: 1080 / 300 gives 3 columns, 1080
    // - 2 * 24 leaves 1032 px, and 1032 / 3 gives 344 px per column.
    int columnCount = screenWidth / gridItemWidth;    
    columnWidth = screenWidth - (columnCount - 1) * gridItemSpacing;
    columnWidth /= columnCount;
    itemWidth = columnWidth;
  }
  
  public ArrayList<Drive> getDrives() {
    // Reads only the list adapter; the grid adapter's copy is not consulted.
    return listAdapter.getVisibleItems();
  }
  
  public void setViewType(int t) {
    viewType = t;
    updateColumns();
    updateViewVisibility();
    // Only the adapter of the now-visible view is notified, while refreshAll notifies both.
    notifyDataChanged();
    // Saved after the layout change, so the next DriveListView with the same isCloudView starts in
    // this type.
    Settings2.setDriveListViewTypeForFirstView(context, isCloudView, viewType);
  }

  @Override
  public void onPositive(ConfirmDialog m, int tag1) {
    // Tag 1 comes from the expired-authentication dialog in onItemClick and tag 2 from the delete
    // confirmation in onDriveDeleteRequested. Any other tag only dismisses the dialog.
    Drive drive = (Drive) m.getTag();
    // The dialog is dismissed before dispatch, whatever the tag.
    m.dismiss();
    switch (tag1) {
    case 1:
      notifySelected(drive); break;
    case 2:
      notifyDeleteRequested(drive); break;
    }
  }

  public void setSelectionListener(DriveListener c) {
    selectionListener = c;
  }
  
  public void setActionListener(DriveRefreshListener a) {
    actionListener = a;
  }

  protected void notifySelected(Drive drive) {
    if (selectionListener != null) {
      selectionListener.onDriveEditRequested(drive);
    }
  }

  @Override
  public void destroy() {
  }

  public void setClickListener(DriveClickListener b) {
    clickListener = b;
  }

  public void setDrives(ArrayList<Drive> drives) {
    listAdapter.setSourceItems(drives);
    gridAdapter.setSourceItems(drives);
  }

  public void setFilterEnabled(boolean enabled) {
    // Both adapters get the same flag through setReadOnly, so the list and the grid stay in step.
    listAdapter.setReadOnly(enabled);
    gridAdapter.setReadOnly(enabled);
  }

  public void refreshAll() {
    // Each adapter re-applies its filter before being told to redraw, and both are refreshed
    // whichever view is visible.
    listAdapter.applyFilter();
    listAdapter.notifyDataSetChanged();
    gridAdapter.applyFilter();
    gridAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDriveDeleteRequested(Drive drive) {
    // Called by either adapter, since both have this view as listener. Nothing is deleted here:
    // the drive travels as the dialog's tag, and only a positive answer with tag 2 reaches
    // actionListener.
    String question = context.getResources().getString(R.string.DeleteCloudQuestion);
    String cloudName = drive.getDefaultName(context);
    String message = String.format(context.getResources().getString(R.string.CloudAccount),
        cloudName, drive.getName());
    super.showConfirmDialog(2, context.getResources().getString(R.string.Delete),
        question, message, drive);
  }

  @Override
  public void onAddDriveRequested() {
  }

  public void addDrives(ArrayList<Drive> drives) {
    // Search results go to both adapters as search items with no applyFilter call, unlike
    // refreshAll.
    listAdapter.setSearchItems(drives);
    listAdapter.notifyDataSetChanged();
    gridAdapter.setSearchItems(drives);
    gridAdapter.notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
    // The drive is looked up in listAdapter by position for clicks in either view, relying on both
    // adapters being fed the same lists by setDrives, addDrives and refreshAll.
    Drive drive = (Drive) listAdapter.getItem(position);
    // Drives that are not local, pinned or shared are ignored.
    if (drive.isLocal() || drive.isPinned()) {
      notifyDriveOpened(drive);
    } else if (drive.isShared()) {
      switch (drive.getPermission()) {
        // Permission 4 shows the PermissionText title and message for it. Every other permission
        // offers re-authentication with tag 1, which onPositive turns into an edit request on
        // selectionListener.
        case 4:
          super.showCodeDialog(PermissionText.getTitle(drive.getPermission()),
              PermissionText.getMessage(drive.getPermission()));
          break;
        default:
          super.showDialog(1, R.string.Authentication,
              R.string.AuthenticateHasExpired,
              R.string.AuthenticateAgainQuestion, drive);   
          break;
      }
    }
  }
}
