/*
 * Shows eight checkboxes for audio and video player options and stores each change in Settings2 at
 * once. onCreate loads the two offline-play flags, binds the boxes, makes this activity their
 * listener, and only then restores the saved states. Checking offline play for a medium disables
 * that medium's keep-playlist box, and unchecking it enables the box again.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

public class ActivitySettingPlayer extends Activity implements 
	CompoundButton.OnCheckedChangeListener
{
	private CheckBox subtitleAutoLoadAudio;
	private CheckBox offlinePlayAudio;
	private CheckBox keepPlayListAudio;
	private CheckBox keepAlbumAudio;
	private CheckBox subtitleAutoLoadVideo;
	private CheckBox offlinePlayVideo;
	private CheckBox keepPlayListVideo;
	private CheckBox keepAlbumVideo;
	/**
	 * Cached offline flags that updateAudioKeep and updateVideoKeep read; each offline toggle
	 * updates the field and the stored setting together.
	 */
	private boolean audioOffline;	
	private boolean videoOffline;

	private void loadFlags()
	{
		audioOffline = Settings2.isAudioOfflinePlay(this);
		videoOffline = Settings2.isVideoOfflinePlay(this);
	}
	
	private void bindViews()
	{
		subtitleAutoLoadAudio = (CheckBox) super.findViewById(R.id.SettingPlayerAudioSubtitleAutoLoadCheckBox);
		offlinePlayAudio = (CheckBox) super.findViewById(R.id.SettingPlayerAudioOfflinePlayCheckBox);
		keepPlayListAudio = (CheckBox) super.findViewById(R.id.SettingPlayerAudioCacheKeepPlayListCheckBox);
		keepAlbumAudio = (CheckBox) super.findViewById(R.id.SettingPlayerAudioCacheKeepAlbumCheckBox);
		subtitleAutoLoadVideo = (CheckBox) super.findViewById(R.id.SettingPlayerVideoSubtitleAutoLoadCheckBox);
		offlinePlayVideo = (CheckBox) super.findViewById(R.id.SettingPlayerVideoOfflinePlayCheckBox);
		keepPlayListVideo = (CheckBox) super.findViewById(R.id.SettingPlayerVideoCacheKeepPlayListCheckBox);
		keepAlbumVideo = (CheckBox) super.findViewById(R.id.SettingPlayerVideoCacheKeepAlbumCheckBox);
	}
	
	private void bindListeners()
	{
		subtitleAutoLoadAudio.setOnCheckedChangeListener(this);
		offlinePlayAudio.setOnCheckedChangeListener(this);
		keepPlayListAudio.setOnCheckedChangeListener(this);
		keepAlbumAudio.setOnCheckedChangeListener(this);
		subtitleAutoLoadVideo.setOnCheckedChangeListener(this);
		offlinePlayVideo.setOnCheckedChangeListener(this);
		keepPlayListVideo.setOnCheckedChangeListener(this);
		keepAlbumVideo.setOnCheckedChangeListener(this);
	}	
	
	private void restoreChecks()
	{
		subtitleAutoLoadAudio.setChecked(Settings2.isAudioSubtitleAutoLoad(this));
		updateAudioKeep();
		keepPlayListAudio.setChecked(Settings2.isAudioKeepPlayList(this));
		keepAlbumAudio.setChecked(Settings2.isAudioKeepAlbum(this));
		subtitleAutoLoadVideo.setChecked(Settings2.isVideoSubtitleAutoLoad(this));
		updateVideoKeep();
		keepPlayListVideo.setChecked(Settings2.isVideoKeepPlayList(this));
		keepAlbumVideo.setChecked(Settings2.isVideoKeepAlbum(this));
	}
	
	private void updateAudioKeep()
	{
		// When called from onCheckedChanged, the box already has this state, so setChecked does
		// not fire the listener again and no loop forms.
		offlinePlayAudio.setChecked(audioOffline);
		if (audioOffline)
		{
			keepPlayListAudio.setEnabled(false);
		} else keepPlayListAudio.setEnabled(true);
	} 

	private void updateVideoKeep()
	{
		offlinePlayVideo.setChecked(videoOffline);
		if (videoOffline)
		{
			keepPlayListVideo.setEnabled(false);
		} else keepPlayListVideo.setEnabled(true);
	} 
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked)
	{
		// Branches compare view ids and the first match wins, so two boxes sharing an id would
		// both be handled by the first branch.
		int id = buttonView.getId();
		
		if (id == subtitleAutoLoadAudio.getId())
		{
			Settings2.setAudioSubtitleAutoLoad(this, checked);
		} else
		if (id == subtitleAutoLoadVideo.getId())
		{
			Settings2.setVideoSubtitleAutoLoad(this, checked);
		} else
		if (id == offlinePlayAudio.getId())
		{
			Settings2.setAudioOfflinePlay(this, checked);
			audioOffline = checked;
			updateAudioKeep();
		} else
		if (id == keepPlayListAudio.getId())
		{
			Settings2.setAudioKeepPlayList(this, checked);
		} else
		if (id == keepAlbumAudio.getId())
		{
			// Written through the generic setBoolean with a literal key, unlike the typed setters
			// used for most other options.
			Settings2.setBoolean(this, "AudioKeepAlbum", checked);
		} else
		if (id == offlinePlayVideo.getId())
		{
			Settings2.setBoolean(this, "VideoOfflinePlay", checked);
			videoOffline = checked;
			updateVideoKeep();
		} else
		if (id == keepPlayListVideo.getId())
		{
			Settings2.setVideoKeepPlayList(this, checked);
		} else
		if (id == keepAlbumVideo.getId())
		{
			Settings2.setBoolean(this, "VideoKeepAlbum", checked);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_player_view);
		loadFlags();
		bindViews();
		bindListeners();
		// Runs after bindListeners, so each setChecked that changes a box's state fires
		// onCheckedChanged and writes the loaded value back to Settings2.
		restoreChecks();
	}
}
