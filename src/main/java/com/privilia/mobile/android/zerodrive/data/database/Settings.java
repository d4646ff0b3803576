package com.privilia.mobile.android.zerodrive.data.database;

import android.content.Context;

/**
 * Snapshot of values read from Settings2. Every field keeps its Java default until load is called.
 */
public class Settings {
	public boolean playOnStart;
	public boolean shuffleEnabled;
	public boolean repeatEnabled;
	public boolean wifiOnly;
	public boolean notifications;
	public boolean darkTheme;
	public boolean autoUpdate;
	public boolean lockScreen;
	public int fontSize;
	public int volume;
	public int cacheSize;
	public long syncInterval;
	public int maxConnections;
	public int retryCount;
	public int timeout;
	public int startPage;
	
	public Settings(){
		
	}
	
	/**
	 * The getter on each line, not the field's name, decides what value that field holds.
	 */
	public void load(Context context){
		playOnStart = Settings2.isAudioOfflinePlay(context);
		shuffleEnabled = Settings2.isAudioKeepPlayList(context);
		repeatEnabled = Settings2.isAudioKeepAlbum(context);
		wifiOnly = Settings2.isVideoOfflinePlay(context);
		notifications = Settings2.isVideoKeepPlayList(context);
		autoUpdate = Settings2.isVideoKeepAlbum(context);
		fontSize = Settings2.getPhotoCacheSize(context);
		volume = Settings2.getAudioCacheSize(context);
		cacheSize = Settings2.getVideoCacheSize(context);
		darkTheme = Settings2.isAudioSubtitleAutoLoad(context);
		lockScreen = Settings2.isVideoSubtitleAutoLoad(context);
		syncInterval = Settings2.getPreviewSize(context);
		maxConnections = Settings2.getFileAssociationWithVideo(context);
		retryCount = Settings2.getFileAssociationWithAudio(context);
		timeout = Settings2.getFileAssociationWithPhoto(context);
		startPage = Settings2.getVirtualizerType(context);
	}
}
