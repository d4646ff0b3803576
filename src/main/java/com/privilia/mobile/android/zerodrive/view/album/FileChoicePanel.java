/*
 * Collects the drive files a user picks in a browser and turns them into tracks for a
 * FileChoiceListener. The Add and Add All buttons either pass the chosen files on as they are, or,
 * when replaceAll is set, route them through loadFiles(). loadFiles() queues each pinned file
 * whose child list the FileFilter2 repository lacks. advance() then requests those lists one at a
 * time through trackListener. Each reply arrives in addFileToList(), which stores it in the
 * repository and calls advance() again. Once the queue is empty, every file, followed by its
 * qualifying children, is sent as one track list.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileCheckListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.FileAddListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.FileTransferListener;
import com.privilia.mobile.android.zerodrive.listeners.FlagsListener;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.TrackLists;
import com.privilia.mobile.android.zerodrive.view.BackTitleView;
import com.privilia.mobile.android.zerodrive.view.DriveFileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileChoicePanel extends AnimatedPanel implements View.OnClickListener, ItemActionListener, DriveListener, DriveRefreshListener, DriveFileCheckListener, FileAddListener, FileTransferListener, FlagsListener, FileProgressListener
{
 private BackTitleView backTitleView;
 private DriveFileBrowser fileChoiceList;
 private ItemActionListener panelListener;
 private CheckBox playCheckBox;
 private Button addButton, addAllButton;
 /**
  * Item count last reported by the browser through onCountChanged(); reset() sets it back to 0.
  */
 public int position;
 private FileProgressListener trackListener;
 private FileChoiceListener fileChoiceListener;
 private DriveRefreshListener driveListener;
 private DriveListener fileListener;
 /**
  * Replace flag from the latest loadFiles() call, forwarded with the finished track list in
  * advance().
  */
 private boolean replaceMode = false;
 /**
  * When true, both buttons go through loadFiles() and the play checkbox is shown; when false, the
  * buttons hand files straight to notifyFilesAdded().
  */
 private boolean replaceAll = false;

 /**
  * The whole batch from the last loadFiles() call; advance() builds the track list from it, in
  * this order.
  */
 private ArrayList<DriveFile> selectedFiles = new ArrayList<DriveFile>();
 /**
  * First-in, first-out queue of pinned files whose child lists must be fetched before the batch
  * can be sent.
  */
 private ArrayList<DriveFile> pendingFiles = new ArrayList<DriveFile>();

 /**
  * File whose child list is being fetched, or null when no fetch is running; addFileToList() and
  * removeFile() use this to tell a fetch reply from ordinary browsing.
  */
 private DriveFile currentFile;
 private FileFilter2 fileRepository;

 public FileChoicePanel(Context context, View view, FileFilter2 fileRepository)
 {
  super(context, view);
  this.fileRepository = fileRepository;
  init();
  initViews();
  bindListeners();
 }

 private void loadFiles(ArrayList<DriveFile> files, boolean replace)
 {
  this.fileChoiceList.setCheckboxMode(false);
  this.replaceMode = replace;
  selectedFiles.clear();
  selectedFiles.addAll(files);
  pendingFiles.clear();
  // A file is queued only when it is not selected, is pinned and has no list in the repository
  // yet; every other file goes straight into the batch without a fetch.
  for (DriveFile file : files)
  {
   if (!file.isSelected())
   {
    if (file.isPinned())
    {
     if (!fileRepository.containsFile(file))
     {
      pendingFiles.add(file);
     }
    }
   }
  }
  // With an empty queue this sends the tracks at once; otherwise it starts the first fetch.
  advance();
 }

 private void notifyTracksChosen(ArrayList<Track> tracks, boolean play, boolean replace, boolean isList)
 {
  if (this.fileChoiceListener != null)
  {
   fileChoiceListener.notifyTracksChosen(tracks, play, replace, isList);
  }
 }

 private void notifyFileSelected(DriveFile file, int page)
 {
  if (this.trackListener != null)
  {
   this.trackListener.onFileProgress(file, page);
  }
 }

 private void notifyFinished()
 {
  if (this.panelListener != null)
  {
   this.panelListener.onPanelClosed(this);
  }
 }

 private void notifyRefresh()
 {
  if (this.driveListener != null)
  {
   this.driveListener.onAddDriveRequested();
  }
 }

 private void notifyDriveChosen(Drive drive)
 {
  // Forwards to onDriveDeleteRequested, the same callback this panel receives from the browser.
  if (this.driveListener != null)
  {
   this.driveListener.onDriveDeleteRequested(drive);
  }
 }

 private void notifyFilesAdded(ArrayList<DriveFile> files)
 {
  if (this.fileChoiceListener != null)
  {
   this.fileChoiceListener.notifyFilesAdded(files);
  }
 }

 private void notifyFileAdded(DriveFile file)
 {
  if (this.fileChoiceListener != null)
  {
   this.fileChoiceListener.notifyFileAdded(file);
  }
 }

 private void init()
 {

 }

 private void initViews()
 {
  this.backTitleView = new BackTitleView(this.context, this.view.findViewById(R.id.FileChoiceBackTitleView));
  backTitleView.setIcon(R.drawable.new_track_48dp);
  backTitleView.setTitleRes(R.string.ChoiceMediaFile);
  this.fileChoiceList = new DriveFileBrowser(this.context, this.view.findViewById(R.id.FileChoiceLinearLayout), null, true, true);
  this.fileChoiceList.setLayoutMode(3);
  this.fileChoiceList.setFileFilter(fileRepository);
  this.playCheckBox = (CheckBox) this.view.findViewById(R.id.FileChoicePlayCheckBox);
  this.addButton = (Button) this.view.findViewById(R.id.FileChoiceAddButton);
  this.addAllButton = (Button) this.view.findViewById(R.id.FileChoiceAddAllButton);
 }

 private void bindListeners()
 {
  this.backTitleView.setListener(this);
  this.fileChoiceList.setProgressListener(this);
  this.fileChoiceList.setFileCheckListener(this);
  this.fileChoiceList.setRefreshListener(this);
  this.fileChoiceList.setDriveListener(this);
  this.fileChoiceList.setFileAddListener(this);
  this.fileChoiceList.setFileTransferListener(this);
  this.fileChoiceList.setFlagsListener(this);
  this.addButton.setOnClickListener(this);
  this.addAllButton.setOnClickListener(this);
 }

 private void reset()
 {
  this.position = 0;
  this.fileChoiceList.refreshFiles();
 }

 private void updateButtons()
 {
  // Replace mode shows the play checkbox, whose state is passed as the play flag when the track
  // list is sent.
  if (this.replaceAll)
  {
   this.playCheckBox.setVisibility(View.VISIBLE);
   this.addAllButton.setText(R.string.ChoiceMediaFileReplaceAll);
  }
  else
  {
   this.playCheckBox.setVisibility(View.GONE);
   this.addAllButton.setText(R.string.ChoiceMediaFileAddAll);
  }
  // At the browser root, both buttons are disabled regardless of counts. Elsewhere, Add needs a
  // folder that can go back with at least one item. Add All needs some but not all items selected;
  // for example, 2 of 5 checked enables it.
  if (fileChoiceList.isRootMode())
  {
   this.addButton.setEnabled(false);
   this.addAllButton.setEnabled(false);
  }
  else
  {
   if (this.fileChoiceList.canGoBack())
   {
    this.addButton.setEnabled(this.fileChoiceList.getCurrentCount() > 0);
    this.addAllButton.setEnabled(!this.fileChoiceList.isAllSelected() && this.fileChoiceList.getSelectedFiles().size() > 0);
   }
   else
   {
    this.addButton.setEnabled(false);
    this.addAllButton.setEnabled(!this.fileChoiceList.isAllSelected() && this.fileChoiceList.getSelectedFiles().size() > 0);
   }
  }
 }

 private void advance()
 {
  // An empty queue means every pinned file's list is now in the repository, so the full batch can
  // be converted.
  if (pendingFiles.isEmpty() == true)
  {
   currentFile = null;
   DriveFile file;
   ArrayList<Track> tracks = new ArrayList<Track>();
   for (Iterator<DriveFile> i = selectedFiles.iterator(); i.hasNext(); )
   {
    file = i.next();
    Track track = TrackLists.createTrackFromFile(file);
    // Add children to the list
    tracks.add(track);
    // Only pinned tracks pull their children from the repository; each child is added right after
    // its parent and linked to it. A null list adds no children.
    if (track.isPinned())
    {
     ArrayList<DriveFile> files = fileRepository.getForFile(file);
     if (files != null)
     {
      for (Iterator<DriveFile> i2 = files.iterator(); i2.hasNext(); )
      {
       DriveFile file2 = i2.next();
       // Only children whose getState() returns 3 become tracks.
       if (file2.getState() == 3)
       {
        Track track2 = TrackLists.createTrackFromFile(file2);
        track2.setParentTrack(track);
        tracks.add(track2);
       }
      }
     }
    }
   }
   notifyTracksChosen(tracks, this.playCheckBox.isChecked(), this.replaceMode, true);
   // The progress shown when the first fetch started is dismissed only here, after the last fetch.
   dismissProgress();
   tracks.clear();
  }
  else
  {
   showProgress(context.getResources().getString(R.string.GetFileList));
   // remove(0) takes files in the order loadFiles() queued them.
   currentFile = pendingFiles.remove(0);
   // Requests the file's list, with page 1; the reply is expected back through addFileToList(),
   // which continues the queue.
   notifyFileSelected(currentFile, 1);
  }
 }

 public void clearChoices()
 {
  fileChoiceList.resetDriveList();
 }


 @Override
 public void onCountChanged(int count)
 {
  this.position = count;
  updateButtons();
 }

 @Override
 public void onTitleClick(AnimatedPanel view)
 {

 }

 @Override
 public void onIconClick(AnimatedPanel view, int position)
 {

 }

 @Override
 public void onRefreshClick(AnimatedPanel view, boolean checked)
 {

 }

 @Override
 public void show(AnimationType type)
 {
  super.show(type);
  reset();
 }

 public void setPanelListener(ItemActionListener listener)
 {
  this.panelListener = listener;
 }

 public void setFileListener(DriveListener listener)
 {
  this.fileListener = listener;
 }

 public void setDriveListener(DriveRefreshListener listener)
 {
  this.driveListener = listener;
 }

 public void setTrackListener(FileProgressListener listener)
 {
  this.trackListener = listener;
 }

 @Override
 public void onDriveEditRequested(Drive drive)
 {
  notifyDriveSelected(drive);
 }

 @Override
 public void onFileDownloaded(DriveFile file)
 {

 }

 @Override
 public void onFileProgress(DriveFile file, int page)
 {
  // Relays browser progress requests to the same trackListener that advance() uses for queued
  // fetches.
  notifyFileSelected(file, page);
 }

 /**
  * When no fetch is pending, the list goes to the browser for display. Otherwise it is the reply
  * to the pending fetch: it is stored in the repository, where advance() reads it through
  * getForFile(), and the queue moves on.
  */
 public void addFileToList(DriveFile parent, ArrayList<DriveFile> files)
 {
  if (currentFile == null)
  {
   this.fileChoiceList.openFileList(parent, files);
  }
  else
  {
   if (fileRepository != null)
   {
    fileRepository.putForFile(parent, files);
   }
   advance();
  }
 }

 public void setFilter(BitmapCache filter)
 {
  this.fileChoiceList.setBitmapCache(filter);
 }

 public void setFileChoiceListener(FileChoiceListener fileChoiceListener)
 {
  this.fileChoiceListener = fileChoiceListener;
 }

 @Override
 public void onFileSaved(File file, String name)
 {

 }

 @Override
 public void onUploadStarted(String id, String name, String path)
 {

 }

 public void setDrives(ArrayList<Drive> drives)
 {
  fileChoiceList.setDrives(drives);
 }

 public void setReplaceAll(boolean replaceAll)
 {
  this.replaceAll = replaceAll;
  updateButtons();
 }

 @Override
 public void onFileCheckChanged(boolean check, DriveFile file, boolean goBack)
 {
  reset();
  updateButtons();
 }

 @Override
 public void onFlagsChanged(boolean driveMode, boolean rootMode)
 {
  if (!rootMode)
  {
   updateButtons();
  }
 }

 @Override
 public void onFileAdded(DriveFile file)
 {
  notifyFileAdded(file);
 }

 public void resetSelection()
 {
  fileChoiceList.resetDriveList();
 }

 @Override
 public void onPanelClosed(AnimatedPanel view)
 {
  // Resets before telling panelListener, so the browser is refreshed when the panel reopens.
  reset();
  notifyFinished();
 }

 @Override
 public void onDriveDeleteRequested(Drive drive)
 {
  notifyDriveChosen(drive);
 }

 public void addDrives(ArrayList<Drive> drives)
 {
  fileChoiceList.addDrives(drives);
 }

 @Override
 public boolean isClosable()
 {
  // Returns false whenever the browser still has somewhere to go, resetting it instead of closing
  // the panel.
  if (this.fileChoiceList.isClosable())
  {
   return true;
  }
  reset();
  return false;
 }

 protected void notifyDriveSelected(Drive drive)
 {
  if (this.fileListener != null)
  {
   this.fileListener.onDriveEditRequested(drive);
  }
 }

 @Override
 public void onFileUploaded(DriveFile remote)
 {
  notifyFileAdded(remote);
 }

 public interface FileChoiceListener
 {
  void notifyTracksChosen(ArrayList<Track> tracks, boolean play, boolean replace, boolean isList);

  void notifyFileAdded(DriveFile file);

  void notifyFilesAdded(ArrayList<DriveFile> files);
 }

 @Override
 public void onFilesAdded(ArrayList<DriveFile> files)
 {
  ArrayList<Track> tracks = new ArrayList<Track>();
  for (DriveFile file : files)
  {
   tracks.add(TrackLists.createTrackFromFile(file));
  }
  notifyTracksChosen(tracks, false, false, false);
 }

 public void removeFile(DriveFile file)
 {
  // Outside a fetch, only the browser's selection is touched. During a fetch, advance() runs at
  // once and moves on to the next queued file, or to sending, without a list for the current file.
  if (currentFile == null)
  {
   fileChoiceList.clearSelectionIfCurrent(file);
  }
  else
  {
   advance();
  }
 }

 @Override
 public void destroy()
 {

 }

 @Override
 public void showPanel()
 {
  super.showPanel();
  // Unlike show(), this also resets the browser's file list.
  reset();
  fileChoiceList.resetFileList();
 }

 @Override
 public void onClick(View v)
 {
  int id = v.getId();
  // Buttons are matched by view id, so both must have distinct ids in the layout.
  if (id == addAllButton.getId())
  {
   // Add all files
   ArrayList<DriveFile> selectedFiles = fileChoiceList.getSelectedFiles();
   fileChoiceList.setCheckboxMode(false);
   if (replaceAll)
   {
    // Add All passes replace=true to loadFiles() and Add passes false; that flag reaches the
    // listener as the replace argument.
    loadFiles(selectedFiles, true);
   }
   else
   {
    notifyFilesAdded(selectedFiles);
   }
  }
  else if (id == addButton.getId())
  {
   // Add current folder
   ArrayList<DriveFile> currentFiles = fileChoiceList.getCurrentFiles();
   fileChoiceList.setCheckboxMode(false);
   if (replaceAll)
   {
    loadFiles(currentFiles, false);
   }
   else
   {
    notifyFilesAdded(currentFiles);
   }
  }
 }

 @Override
 public void onAddDriveRequested()
 {
  notifyRefresh();
 }
}
