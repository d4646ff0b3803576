/*
 * Manages a file list's title bar, which has two alternate rows: a title row with the drive icon,
 * path, cloud name label and action icons, and a search row with a back title and a view-type
 * switch, with searchMode picking the row. Small update methods derive the visibility of each
 * title-row control from shared flags (isRootLevel, flatMode, searching, refreshing, readonlyFlag
 * and the enable flags). updateLayout runs these methods together, and each setter runs the one
 * for its own flag. setFile chooses the icon and whether the path shows as a scrolling PathBarView
 * or as plain text, then updateTitle fills and sizes the cloud name label. Clicks, cycle changes,
 * dialog choices and touches become calls on optional listeners, each skipped when unset.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.CyclicItem;
import com.privilia.mobile.android.util21.d.ItemInfo;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.EditModeListener;
import com.privilia.mobile.android.zerodrive.listeners.FileRemoveListener;
import com.privilia.mobile.android.zerodrive.listeners.FlagsListener;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.tour.DriveChoiceDialog;

import java.util.ArrayList;

public class FileListTitleView extends AnimatedPanel implements View.OnClickListener, View.OnTouchListener,
    StepAnimator.Listener, CyclicItem.CycleListener, DriveChoiceDialog.DriveChoiceListener, ItemActionListener,
    FileRemoveListener {
  public static interface DriveSelectListener {
    public void onDriveSelected(Drive drive);
  }
  
  public static interface ViewTypeListener {
    public void onFileViewTypeChanged(int type);
    public void onCloudViewTypeChanged(int type);
    public void onSearchViewTypeChanged(int type);
    public void onRefresh();
  }
  
  private CyclicItem fileViewTypeSwitch;
  private CyclicItem cloudViewTypeSwitch;
  private CyclicItem searchViewTypeSwitch;
  private boolean cloudSwitchEnabled;
  private boolean fileSwitchEnabled;
  private ViewTypeListener viewTypeListener;
  private EditModeListener loadingListener;
  private boolean cloudView;
  private ImageView sourceImage;
  private int iconRes;
  /**
   * When true, the cloud switch and add-cloud icon can show while refresh, the file switch and the
   * readonly icon are hidden; when false, the file switch can show instead of the cloud switch.
   */
  private boolean flatMode;
  private boolean searching;
  private ProgressBar refreshProgressBar;
  private ImageView refreshImage;
  private ImageView addCloudImage;
  private ImageView searchImage;
  private ImageView readonlyImage;
  private BackTitleView searchBackTitle;
  private PathBarView pathView;
  private HorizontalScrollView pathScroll;
  private TextView pathText;
  private TextView cloudAverageText;
  private TextView cloudWrapText;
  private LinearLayout cloudPathLayout;
  private HorizontalScrollView cloudAverageScroll;
  /**
   * Chooses in notifyToggle between onSelectAllChanged and onEditModeChanged on loadingListener.
   */
  private boolean filterEnabled;
  private DriveSelectListener filterListener;
  private FlagsListener sourceListener;
  /**
   * File last passed to setFile, possibly null; its drive is passed to the drive picker as the one
   * to exclude and is named in the cloud label.
   */
  private DriveFile currentFile;
  private boolean isRootLevel;
  private boolean filterVisible;
  /**
   * drives and extraDrives are only stored; collectDrives merges them each time the drive picker
   * opens.
   */
  private ArrayList<Drive> drives;
  private StepAnimator scrollAnimator;
  private boolean cloudViewEnabled;
  private DriveRefreshListener driveListener;
  /**
   * True when the path is shown through PathBarView inside pathScroll, false when pathText shows
   * plain text.
   */
  private boolean pathMode;
  /**
   * 1 for the wrapping cloud label and 2 for the scrolling one, as set by setPathMode.
   */
  private int viewMode;
  private FileRemoveListener fileListener;
  private boolean readonlyFlag;
  private ArrayList<Drive> extraDrives;
  private LinearLayout titleLayout;
  private LinearLayout searchLayout;
  private boolean refreshing;
  /**
   * Selects the search row over the title row; separate from searching, which only affects
   * title-row controls.
   */
  private boolean searchMode;

  public FileListTitleView(Context context, View view, boolean cloudView, boolean isRootLevel) {
    super(context, view);
    
    this.cloudView = cloudView;
    // Starting in flat mode means that, outside the root level, the cloud switch and add-cloud
    // icon show while refresh, the file switch and the readonly icon stay hidden.
    flatMode = true;
    searching = false;
    cloudSwitchEnabled = true;
    fileSwitchEnabled = true;
    cloudViewEnabled = true;
    filterEnabled = false;
    readonlyFlag = false;
    refreshing = false;
    iconRes = R.drawable.zero_drive;
    scrollAnimator = new StepAnimator(100);
    this.isRootLevel = isRootLevel;
    filterVisible = true;
    searchMode = false;
    viewMode = 1;
    pathMode = false;
    
    initEmpty();
    // initViews must run before bindClicks and updateLayout, which use the views it looks up.
    initViews();
    bindClicks();
    updateLayout();
  }

  private void notifyDriveSelected(Drive drive) {
    if (filterListener != null) {
      filterListener.onDriveSelected(drive);
    }
  }

  private void notifyDisplayChanged(boolean cloud, boolean hasBack) {
    if (sourceListener != null) {
      sourceListener.onFlagsChanged(cloud, hasBack);
    }
  }

  private void notifyFileViewTypeChanged(int v) {
    if (viewTypeListener != null) {
      viewTypeListener.onFileViewTypeChanged(v);
    }
  }

  private void notifyFileSelected(DriveFile file) {
    if (fileListener != null) {
      fileListener.onFileRemoved(file);
    }
  }

  private void notifyAddCloud() {
    if (driveListener != null) {
      driveListener.onAddDriveRequested();
    }
  }

  private void notifyCloudViewTypeChanged(int v) {
    if (viewTypeListener != null) {
      viewTypeListener.onCloudViewTypeChanged(v);
    }
  }

  private void notifyRefresh() {
    if (viewTypeListener != null) {
      viewTypeListener.onRefresh();
    }
  }

  private void notifySearchViewTypeChanged(int v) {
    if (viewTypeListener != null) {
      viewTypeListener.onSearchViewTypeChanged(v);
    }
  }

  /**
   * Mode 1 shows the wrapping label and hides the scrolling one, and mode 2 does the reverse; any
   * other value is stored in viewMode with no visibility change.
   */
  private void setPathMode(int type) {
    viewMode = type;
    if (type == 1) {
      cloudWrapText.setVisibility(View.VISIBLE);
      cloudAverageScroll.setVisibility(View.GONE);
    } else if (type == 2) {
      cloudWrapText.setVisibility(View.GONE);
      cloudAverageScroll.setVisibility(View.VISIBLE);
    }
  }

  private void initEmpty() {
  }

  private void initViews() {
    sourceImage = (ImageView) view.findViewById(R.id.FileListTitleDriveSourceImageView);
    readonlyImage = (ImageView) view.findViewById(R.id.FileListTitleDriveReadonlyImageView);
    cloudPathLayout = (LinearLayout) view.findViewById(R.id.FileListTitleCloudPathLinearLayout);
    cloudWrapText = (TextView) view.findViewById(R.id.FileListTitleCloudWrapContenTextView);
    cloudAverageText = (TextView) view.findViewById(R.id.FileListTitleCloudAverageContenTextView);
    cloudAverageScroll = (HorizontalScrollView) view.findViewById(R.id.FileListTitleCloudAverageContenHorizontalScrollView);
    pathScroll = (HorizontalScrollView) view.findViewById(R.id.FileListTitlePathHorizontalScrollView);
    pathView = new PathBarView(context, (LinearLayout) view.findViewById(R.id.FileListTitlePathLinearLayout));
    pathText = (TextView) view.findViewById(R.id.FileListTitlePathTextView);
    cloudViewTypeSwitch = new CyclicItem((ImageView) view.findViewById(R.id.FileListTitleOperationCloudViewTypeImageView));
    cloudViewTypeSwitch.addItem(new ItemInfo(0, R.drawable.ic_action_view_as_list_96));
    cloudViewTypeSwitch.addItem(new ItemInfo(1, R.drawable.ic_action_view_as_thumbnail_96));
    // Starts on the stored drive-list type for this cloudView, the same setting DriveListView
    // reads and writes, so the icon and the drive layout agree.
    cloudViewTypeSwitch.select(Settings2.getDriveListViewTypeForFirstView(context, cloudView));
    fileViewTypeSwitch = new CyclicItem((ImageView) view.findViewById(R.id.FileListTitleOperationFileViewTypeImageView));
    fileViewTypeSwitch.addItem(new ItemInfo(0, R.drawable.ic_action_view_as_list_96));
    fileViewTypeSwitch.addItem(new ItemInfo(1, R.drawable.ic_action_view_as_grid_96));
    fileViewTypeSwitch.addItem(new ItemInfo(2, R.drawable.ic_action_view_as_thumbnail_96));
    // The file switch has three types and starts on its own stored setting; the search switch
    // below has two and gets no stored selection.
    fileViewTypeSwitch.select(Settings2.getFileListViewTypeForFirstView(context, cloudView));
    
    refreshProgressBar = (ProgressBar) view.findViewById(R.id.FileListTitleOperationRefreshProgressBar);
    refreshImage = (ImageView) view.findViewById(R.id.FileListTitleOperationRefreshImageView);
    addCloudImage = (ImageView) view.findViewById(R.id.FileListTitleOperationAddCloudImageView);
    searchImage = (ImageView) view.findViewById(R.id.FileListTitleOperationSearchImageView);
    
    titleLayout = (LinearLayout) view.findViewById(R.id.FileListTitleLinearLayout);
    searchLayout = (LinearLayout) view.findViewById(R.id.FileListTitleSearchLinearLayout);
    searchBackTitle = new BackTitleView(context,
        view.findViewById(R.id.FileListTitleSearchBackTitleView));
    searchBackTitle.setTitleRes(R.string.Search);
    searchBackTitle.setIcon(R.drawable.ic_search_white_48dp); 
    searchViewTypeSwitch = new CyclicItem((ImageView)
        view.findViewById(R.id.FileListTitleOperationSearchViewTypeImageView));
    searchViewTypeSwitch.addItem(new ItemInfo(0, R.drawable.ic_action_view_as_list_96));
    searchViewTypeSwitch.addItem(new ItemInfo(1, R.drawable.ic_action_view_as_grid_96));
    // Shown from the start; the layout swap in setSearchMode decides when the search bar is seen.
    searchViewTypeSwitch.show();
  }

  private void notifyLoadingChanged(boolean enabled) {
    if (loadingListener != null) {
      loadingListener.onEditModeChanged(enabled);
    }
  }

  private void notifyFilterChanged(boolean enabled) {
    if (loadingListener != null) {
      loadingListener.onSelectAllChanged(enabled);
    }
  }

  private void bindClicks() {
    sourceImage.setOnClickListener(this);
    pathText.setOnClickListener(this);
    refreshImage.setOnClickListener(this);
    addCloudImage.setOnClickListener(this);
    searchImage.setOnClickListener(this);
    cloudViewTypeSwitch.addListener(this);
    fileViewTypeSwitch.addListener(this);
    pathScroll.setOnTouchListener(this);
    cloudWrapText.setOnClickListener(this);
    cloudAverageText.setOnClickListener(this);
    // pathView and searchBackTitle report back through the listener interfaces this class
    // implements.
    pathView.setNavigator(this);
    // scrollAnimator's progress steps drive the path scrolling in onProgress.
    scrollAnimator.setListener(this);
    searchBackTitle.setListener(this);
    searchViewTypeSwitch.addListener(this);
  }

  private void updateProgress() {
    // Refresh controls are hidden entirely at the root level, while searching or in flat mode;
    // otherwise the progress bar replaces the refresh image while refreshing is true.
    if (isRootLevel || searching || flatMode) {
      refreshProgressBar.setVisibility(View.GONE);
      refreshImage.setVisibility(View.GONE);
    } else if (refreshing) {
      refreshImage.setVisibility(View.GONE);
      refreshProgressBar.setVisibility(View.VISIBLE);
    } else {
      refreshImage.setVisibility(View.VISIBLE);
      refreshProgressBar.setVisibility(View.GONE);
    }
  }

  private void updateFilter() {
    if (isRootLevel || !filterVisible) {
      searchImage.setVisibility(View.GONE);
    } else {
      searchImage.setVisibility(View.VISIBLE);
    }
  }

  private void updateCloudSwitch() {
    // flatMode decides between the cloud switch and the file switch, so at most one of them shows,
    // and both hide at the root level.
    if (!isRootLevel && flatMode && cloudSwitchEnabled) {
      cloudViewTypeSwitch.show();
    } else {
      cloudViewTypeSwitch.hide();
    }
  }

  private void updateFileSwitch() {
    if (!isRootLevel && !flatMode && fileSwitchEnabled) {
      fileViewTypeSwitch.show();
    } else {
      fileViewTypeSwitch.hide();
    }
  }

  private void updateAddCloud() {
    if (!isRootLevel && flatMode && cloudViewEnabled) {
      addCloudImage.setVisibility(View.VISIBLE);
    } else {
      addCloudImage.setVisibility(View.GONE);
    }
  }

  private void updateReadonly() {
    if (flatMode) {
      readonlyImage.setVisibility(View.GONE);
    } else {
      // Outside flat mode, the icon shows while searching or when readonlyFlag is false, and hides
      // only when readonlyFlag is true outside search.
      if (searching || !readonlyFlag) {
        readonlyImage.setVisibility(View.VISIBLE);
      } else {
        readonlyImage.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void destroy() {
    
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == refreshImage.getId()) {
      notifyRefresh();
    } else if (id == addCloudImage.getId()) {
      notifyAddCloud();
    } else if (id == cloudWrapText.getId() || id == cloudAverageText.getId()) {
      // At the root level the cloud label toggles like the path; elsewhere it opens the drive
      // picker.
      if (isRootLevel) {
        notifyToggle();
      } else {
        openCloudPicker();
      }
    } else if (id == pathText.getId() || id == sourceImage.getId()) {
      notifyToggle();
    } else if (id == searchImage.getId()) {
      setSearchMode(true);
      // true tells the source listener a back action is shown; onPanelClosed reports false on
      // leaving search.
      notifyDisplayChanged(cloudView, true);
    }
  }

  private void notifyToggle() {
    // Both branches pass cloudView rather than a new on or off state; filterEnabled only picks
    // which loadingListener method is called.
    if (filterEnabled) {
      notifyFilterChanged(cloudView);
    } else {
      notifyLoadingChanged(cloudView);
    }
  }

  /**
   * Merges drives, then extraDrives, into a new list, skipping either one when null and keeping
   * any duplicates.
   */
  private ArrayList<Drive> collectDrives() {
    ArrayList<Drive> result = new ArrayList<Drive>();
    if (drives != null) {
      result.addAll(drives);
    }
    if (extraDrives != null) {
      result.addAll(extraDrives);
    }
    return result;
  }

  private void openCloudPicker() {
    ArrayList<Drive> drives = collectDrives();
    // With no drives at all, the picker is not opened.
    if (drives.size() == 0) {
      return;
    }
    // The current file's drive is passed as the one to exclude; with no file, null is passed.
    Drive exclude = (currentFile != null) ? currentFile.getDrive() : null;
    DriveChoiceDialog dialog = new DriveChoiceDialog(context, cloudView);
    dialog.setListener(this);
    dialog.setDrivesExcluding(drives, exclude);
    dialog.show();
  }

  public void updateLayout() {
    // In search mode only the rows are swapped. Flag changes made through setFlatMode or
    // setSearching during search reach the title row only on a later updateLayout outside search
    // mode.
    if (searchMode) {
      titleLayout.setVisibility(View.GONE);
      searchLayout.setVisibility(View.VISIBLE);
    } else {
      titleLayout.setVisibility(View.VISIBLE);
      searchLayout.setVisibility(View.GONE);
      updateProgress();
      updateCloudSwitch();
      updateFileSwitch();
      updateAddCloud();
      updateReadonly();
      updateFilter();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // An ACTION_UP outside PathBarView's area toggles like a title tap; returning false still lets
    // the scroll view handle the touch and scroll.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (!pathView.isTouchInside(event.getX(), event.getY())) {
        notifyToggle();
      }
    }
    return false;
  }

  @Override
  public void onTitleClick(AnimatedPanel m) {
    notifyToggle();
  }

  @Override
  public void onIconClick(AnimatedPanel m, int selectedIndex) {
  }

  @Override
  public void onRefreshClick(AnimatedPanel m, boolean visible) {
  }

  public void setTitleColor(int color) {
    titleLayout.setBackgroundColor(color);
    searchLayout.setBackgroundColor(color);
    searchBackTitle.setBackgroundColor(color);
  }

  @Override
  public void onCycleChanged(CyclicItem cyclicItem, int index, int id) {
    // The switch's index, not its id, is forwarded as the view type.
    if (cyclicItem == fileViewTypeSwitch) {
      notifyFileViewTypeChanged(index);
    } else if (cyclicItem == cloudViewTypeSwitch) {
      notifyCloudViewTypeChanged(index);
    } else if (cyclicItem == searchViewTypeSwitch) {
      notifySearchViewTypeChanged(index);
    }
  }

  @Override
  public void onDriveChoiceCancelled(DriveChoiceDialog dlg) {
    dlg.dismiss();
  }

  @Override
  public void onDriveSelected(DriveChoiceDialog dlg, Drive drive) {
    // The dialog is dismissed first; a null choice only closes it.
    dlg.dismiss();
    if (drive != null) {
      notifyDriveSelected(drive);
    }
  }

  public void setDriveListener(DriveRefreshListener l) {
    driveListener = l;
  }

  public void setLoadingListener(EditModeListener l) {
    loadingListener = l;
  }

  public void setSourceListener(FlagsListener f) {
    sourceListener = f;
  }

  public void setFileListener(FileRemoveListener l) {
    fileListener = l;
  }

  @Override
  public void onStart(StepAnimator m) {
    
  }

  @Override
  public void onStep(StepAnimator m, int step) {
  }

  @Override
  public void onProgress(StepAnimator m, int pos, int totalStep) {
    if (m == scrollAnimator) {
      // Each progress step of the run started in updateTitle scrolls the path to its right end
      // again.
      pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }
  }

  @Override
  public void onFinish(StepAnimator m) {
    
  }

  @Override
  public void onFileRemoved(DriveFile file) {
    notifyFileSelected(file);
  }

  public void setFile(DriveFile file) {
    currentFile = file;
    // No file, or a file without a drive, falls back to the default icon and an empty plain-text
    // path.
    if (file == null || file.getDrive() == null) {
      iconRes = R.drawable.zero_drive;
      pathMode = false;
      pathText.setText("");
    } else {
      iconRes = file.getDrive().getIconResId();
      // Encrypted files show getShareUrl as plain text instead of the path bar.
      if (file.isEncrypted()) {
        pathText.setText(file.getShareUrl());
        pathMode = false;
      } else {
        // pathText is filled too, but stays hidden while pathMode is true because updateTitle then
        // shows pathScroll.
        pathView.setFile(file);
        pathMode = true;
        pathText.setText(file.getIconUrl());
      }
    }
    updateTitle();
    updateProgress();
  }

  public void setDriveSelectListener(DriveSelectListener listener) {
    filterListener = listener;
  }

  public void setViewTypeListener(ViewTypeListener l) {
    viewTypeListener = l;
  }

  public void setExtraDrives(ArrayList<Drive> drives) {
    extraDrives = drives;
  }

  public void setFilterVisible(boolean visible) {
    filterVisible = visible;
    updateFilter();
  }

  public void updateTitle() {
    sourceImage.setImageResource(iconRes);
    if (pathMode) {
      // Runs scrollAnimator through steps 0 to 10, so onProgress keeps scrolling the path to its
      // end.
      scrollAnimator.start(0, 10, 1);
      pathScroll.setVisibility(View.VISIBLE);
      pathText.setVisibility(View.GONE);
    } else {
      pathScroll.setVisibility(View.GONE);
      pathText.setVisibility(View.VISIBLE);
    }
    String cloudName;
    // Without a file or drive, the label names the cloud list instead of a drive.
    if (currentFile == null || currentFile.getDrive() == null) {
      cloudName = context.getResources().getString(R.string.CloudList);
    } else {
      cloudName = currentFile.getDrive().getDisplayName(context);
    }
    cloudWrapText.setText(String.format("[%s]", cloudName));
    cloudAverageText.setText(String.format("[%s]", cloudName));
    // switch to the scrolling label when the name takes more than half the row
    int newMode;
    // Before layout the row width is 0, so the wrapping mode 1 is used.
    if (cloudPathLayout.getWidth() == 0) {
      newMode = 1;
    } else {
      Rect rect = new Rect();
      TextPaint p = cloudWrapText.getPaint();
      p.getTextBounds(cloudWrapText.getText().toString(), 0, cloudWrapText.getText().length(), rect);
      // Measured with cloudWrapText's paint. E.g. in a 600 px row, a 350 px label exceeds 300 and
      // gets mode 2 (scrolling), while a 250 px label keeps mode 1.
      newMode = (rect.width() > cloudPathLayout.getWidth() / 2) ? 2 : 1;
    }
    setPathMode(newMode);
  }

  @Override
  public void onPanelClosed(AnimatedPanel panel) {
    setSearchMode(false);
    // Reports false for the back action that onClick reported as true when search opened.
    notifyDisplayChanged(cloudView, false);
  }

  public void setDrives(ArrayList<Drive> drives) {
    this.drives = drives;
  }

  public void setSearchMode(boolean searchMode) {
    // Swaps the rows like updateLayout, but without running the title-row update methods.
    this.searchMode = searchMode;
    if (searchMode) {
      titleLayout.setVisibility(View.GONE);
      searchLayout.setVisibility(View.VISIBLE);
    } else {
      titleLayout.setVisibility(View.VISIBLE);
      searchLayout.setVisibility(View.GONE);
    }
  }

  public void setCloudViewEnabled(boolean enabled) {
    cloudViewEnabled = enabled;
    updateAddCloud();
  }

  public void setFlatMode(boolean flat) {
    flatMode = flat;
    updateLayout();
  }

  public void setReadonlyFlag(boolean readonly) {
    readonlyFlag = readonly;
    updateReadonly();
  }

  public void setSearching(boolean searching) {
    this.searching = searching;
    updateLayout();
  }

  public void setFilterEnabled(boolean enabled) {
    // Only stored; notifyToggle reads it on the next toggle.
    filterEnabled = enabled;
  }

  public void setRefreshing(boolean refreshing) {
    // Only the refresh controls are updated, whether or not search mode is on.
    this.refreshing = refreshing;
    updateProgress();
  }
}
