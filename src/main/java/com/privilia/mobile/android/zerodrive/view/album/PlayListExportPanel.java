/*
 * Lets the user save a playlist either to a new album named in a text field or to an existing
 * album picked in an AlbumFilterView. Two radio buttons switch which input panel is visible. An
 * accept icon is shown in the title bar only while the current input is valid. Clicking it sends
 * the trimmed name or the chosen album, with the replace choice, to an ExportListener. The chosen
 * album arrives through onPlaylistAdded() from the album filter, and is cleared whenever the panel
 * is shown.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.util21.d.SimplePanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.listeners.queue.OperationCallback;
import com.privilia.mobile.android.zerodrive.view.BackTitleView;

import java.util.ArrayList;

public class PlayListExportPanel extends AnimatedPanel implements TextWatcher, CompoundButton.OnCheckedChangeListener, OperationCallback, ItemActionListener
{
 private BackTitleView backTitleView;
 private RadioButton newAlbumRadio, existAlbumRadio;
 private SimplePanel nameLayout;
 private EditText nameEdit;
 private SimplePanel albumListLayout;
 private RadioButton replaceRadio;
 private AlbumFilterView albumFilter;
 /**
  * Album picked in the filter view; null until onPlaylistAdded() fires, and cleared again by
  * show() and showPanel().
  */
 private Playlist selectedAlbum;
 private ItemActionListener listener;
 private ExportListener exportListener;

 public PlayListExportPanel(Context context, View view)
 {
  super(context, view);
  initDefaults();
  initViews();
  bindListeners();
  // Runs last so the panels' initial visibility matches whichever radio the layout has checked.
  updateMode();
 }

 private void notifyBack()
 {
  if (listener != null)
  {
   listener.onPanelClosed(this);
  }
 }

 private void exportToAlbum(Playlist selectedAlbum, boolean replace)
 {
  if (exportListener != null)
  {
   exportListener.onAlbumExport(selectedAlbum, replace);
  }
 }

 private void notifyNewAlbumName(String albumName)
 {
  if (exportListener != null)
  {
   exportListener.onNewAlbumExport(albumName);
  }
 }

 private void initDefaults()
 {

 }

 private void initViews()
 {
  backTitleView = new BackTitleView(this.context, this.view.findViewById(R.id.PlayListExportBackTitleView));
  backTitleView.setTitleRes(R.string.PlayListSaveToAlbum);
  backTitleView.setIcon(R.drawable.export_to_album_48dp);
  newAlbumRadio = (RadioButton) this.view.findViewById(R.id.PlayListExportNewAlbumRadioButton);
  existAlbumRadio = (RadioButton) this.view.findViewById(R.id.PlayListExportExistAlbumRadioButton);
  nameLayout = new SimplePanel(this.context, this.view.findViewById(R.id.PlayListExportNameLinearLayout));
  nameEdit = (EditText) this.view.findViewById(R.id.PlayListExportNameEditText);
  albumListLayout = new SimplePanel(this.context, this.view.findViewById(R.id.PlayListExportAlbumListLinearLayout));
  replaceRadio = (RadioButton) this.view.findViewById(R.id.PlayListExportReplaceRadioButton);
  albumFilter = new AlbumFilterView(this.context, this.view.findViewById(R.id.PlayListExportAlbumFilterView));
  // Selection mode makes the filter report a picked album through onPlaylistAdded() rather than
  // adding one.
  albumFilter.setSelectionMode(true);
 }

 private void bindListeners()
 {
  backTitleView.setListener(this);
  // Check changes in radiobuttons
  newAlbumRadio.setOnCheckedChangeListener(this);
  existAlbumRadio.setOnCheckedChangeListener(this);
  // Check changes in name edittext
  nameEdit.addTextChangedListener(this);
  albumFilter.setListener(this);
 }

 private void updateButton()
 {
  // Icons are cleared first so the accept icon never appears twice; it is re-added at position 0
  // only when isNameValid() passes.
  backTitleView.clearIcons();
  if (this.isNameValid())
  {
   backTitleView.addIcon(0, R.drawable.ic_action_accept_32);
  }
 }

 private void updateMode()
 {
  if (newAlbumRadio.isChecked())
  {
   nameLayout.showPanel();
   // Focus moves to the name field so the user can type the new album's name straight away.
   nameEdit.requestFocus();
   albumListLayout.hidePanel();
  }
  else
  {
   nameLayout.hidePanel();
   albumListLayout.showPanel();
  }
 }

 private boolean isNameValid()
 {
  if (newAlbumRadio.isChecked())
  {
   // Whitespace-only names fail: "  " trims to length 0, while "Road " trims to "Road", length 4.
   return nameEdit.getText().toString().trim().length() > 0;
  }
  return selectedAlbum != null;
 }

 @Override
 public void onTitleClick(AnimatedPanel view)
 {

 }

 @Override
 public void onIconClick(AnimatedPanel view, int position)
 {
  // Position 0 matches the index given to addIcon() in updateButton().
  switch (position)
  {
   case 0:
    if (newAlbumRadio.isChecked())
    {
     // Export to new album
     notifyNewAlbumName(nameEdit.getText().toString().trim());
    }
    else
    {
     // Export to selected album
     exportToAlbum(this.selectedAlbum, this.replaceRadio.isChecked());
    }
    break;
  }
 }

 @Override
 public void onRefreshClick(AnimatedPanel view, boolean checked)
 {

 }

 @Override
 public void show(AnimationType type)
 {
  super.show(type);
  // The album is cleared before updateButton(), so existing-album mode opens without the accept
  // icon.
  selectedAlbum = null;
  updateButton();
  albumFilter.reset();
 }

 public void setAlbums(ArrayList<Playlist> albums)
 {
  albumFilter.setAlbums(albums);
 }

 @Override
 public void afterTextChanged(Editable editable)
 {

 }

 @Override
 public void onPanelClosed(AnimatedPanel view)
 {
  notifyBack();
 }

 @Override
 public void onPlaylistRemoved(Playlist album)
 {

 }

 @Override
 public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
 {

 }

 @Override
 public void onPlaylistUpdated(Playlist newAlbum)
 {

 }

 @Override
 public void destroy()
 {

 }

 @Override
 public void showPanel()
 {
  super.showPanel();
  selectedAlbum = null;
  updateButton();
  albumFilter.reset();
 }

 @Override
 public void onCheckedChanged(CompoundButton compoundButton, boolean b)
 {
  int id = compoundButton.getId();
  // Either radio changing refreshes panel visibility and the accept icon, since validity depends
  // on the mode.
  if (id == newAlbumRadio.getId())
  {
   updateMode();
   updateButton();
  }
  else if (id == existAlbumRadio.getId())
  {
   updateMode();
   updateButton();
  }
 }

 @Override
 public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
 {
  // Each edit re-checks the name, so the accept icon tracks the text as it is typed.
  updateButton();
 }

 @Override
 public void onPlaylistAdded(Playlist album)
 {
  // A picked album makes existing-album mode valid, so the icon is refreshed here.
  this.selectedAlbum = album;
  updateButton();
 }

 public interface ExportListener
 {
  void onAlbumExport(Playlist selectedAlbum, boolean replace);

  void onNewAlbumExport(String name);
 }

 public void setPanelListener(ItemActionListener listener)
 {
  this.listener = listener;
 }

 public void setExportListener(ExportListener exportListener)
 {
  this.exportListener = exportListener;
 }
}
