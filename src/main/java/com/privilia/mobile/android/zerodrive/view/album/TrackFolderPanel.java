/*
 * Edits a Track's folder options: the checkbox maps to the played flag and the radios map to index
 * 1, 2 or 3. A PlayFileInfoPanel at the top mirrors the track. setTrack loads the track into the
 * controls. Each checkbox or radio change writes all controls back through applyToTrack and
 * redraws the info panel, so the icon and badges follow the edit. isClosable also writes the
 * controls back, and refresh is passed to the Refreshable as onBackRequested.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.listeners.Refreshable;
import com.privilia.mobile.android.zerodrive.view.FileListView;

public class TrackFolderPanel extends AnimatedPanel implements
      View.OnClickListener,
      CompoundButton.OnCheckedChangeListener,
      FileListView.RefreshListener {
  /**
   * Nested panel built over a child view; it is redrawn after each edit.
   */
  private PlayFileInfoPanel fileInfoPanel;
  private CheckBox includeChildCheckBox;
  private RadioButton allMediaRadio;
  private RadioButton audioMediaRadio;
  private RadioButton videoMediaRadio;

  private Track track;
  private Refreshable trackFolderListener;

  public TrackFolderPanel(Context context, View view) {
    super(context, view);
    initState();
    findViews();
    bindListeners();
  }

  @Override
  public void destroy() {
  }

  private void notifyChanged() {
    if (trackFolderListener != null) {
      trackFolderListener.onBackRequested();
    }
  }

  private void initState() {
  }

  private void findViews() {
    fileInfoPanel = new PlayFileInfoPanel(context,
          view.findViewById(R.id.TrackFolderFileInfo));
    includeChildCheckBox = (CheckBox) view.findViewById(R.id.TrackFolderIncludeChildCheckBox);
    allMediaRadio = (RadioButton) view.findViewById(R.id.TrackFolderMediaTypeAllRadioButton);
    audioMediaRadio = (RadioButton) view.findViewById(R.id.TrackFolderMediaTypeAudioRadioButton);
    videoMediaRadio = (RadioButton) view.findViewById(R.id.TrackFolderMediaTypeVideoRadioButton);
  }

  private void bindListeners() {
    includeChildCheckBox.setOnCheckedChangeListener(this);
    allMediaRadio.setOnClickListener(this);
    audioMediaRadio.setOnClickListener(this);
    videoMediaRadio.setOnClickListener(this);
  }

  /**
   * The checkbox listener is detached while the checkbox is set, so loading a track does not fire
   * onCheckedChanged and write the value straight back. Radios set with setChecked do not raise
   * onClick. An index outside 1..3 leaves the radios as they were.
   */
  private void updateControls() {
    if (track != null) {
      includeChildCheckBox.setOnCheckedChangeListener(null);
      includeChildCheckBox.setChecked(track.isPlayed());
      includeChildCheckBox.setOnCheckedChangeListener(this);
      // 1 = audio, 2 = video, 3 = all media types
      switch(track.getIndex()) {
      case 3:
        allMediaRadio.setChecked(true);
        break;
      case 1:
        audioMediaRadio.setChecked(true);
        break;
      case 2:
        videoMediaRadio.setChecked(true);
        break;
      }
    }
  }

  /**
   * Writes the controls directly into the shared Track object. If no radio is checked, the index
   * is left unchanged.
   */
  public void applyToTrack() {
    if (track != null) {
      track.setPlayed(includeChildCheckBox.isChecked());
      if (allMediaRadio.isChecked()) {
        track.setIndex(3);
      } else if (audioMediaRadio.isChecked()) {
        track.setIndex(1);
      } else if (videoMediaRadio.isChecked()) {
        track.setIndex(2);
      }
    }
  }

  public void setTrackFolderListener(Refreshable listener) {
    this.trackFolderListener = listener;
  }

  public void setTrack(Track track) {
    this.track = track;
    fileInfoPanel.setTrack(track);
    updateControls();
  }

  public Track getTrack() {
    return this.track;
  }

  /**
   * Commits the current control state to the track, then reports the panel as not closable.
   */
  @Override
  public boolean isClosable() {
    applyToTrack();
    return false;
  }

  @Override
  public void onClick(View v) {
    // All three radios are handled the same way: commit, then redraw the info panel.
    if (v.getId() == allMediaRadio.getId()) {
      applyToTrack();
      fileInfoPanel.setTrack(track);
    } else if (v.getId() == audioMediaRadio.getId()) {
      applyToTrack();
      fileInfoPanel.setTrack(track);
    } else if (v.getId() == videoMediaRadio.getId()) {
      applyToTrack();
      fileInfoPanel.setTrack(track);
    }
  }

  @Override
  public void refresh() {
    // A list refresh is passed on as onBackRequested.
    notifyChanged();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Commits both the checkbox and the radios, since applyToTrack always writes every control.
    applyToTrack();
    fileInfoPanel.setTrack(track);
  }
}
