/*
 * Snapshot of user preferences, copied from the Settings2 getters into public fields by load.
 * Until load runs, every flag is false and every size and mode is 0. Preference changes made later
 * do not reach this object until load is called again.
 */
package com.privilia.mobile.android.zerodrive.data.database;

import android.content.Context;

public class Settings {
	public boolean offlinePlayAudio;
	public boolean keepPlaylistAudio;
	public boolean keepLibraryAudio;
	public boolean offlinePlayVideo;
	public boolean keepPlaylistVideo;
	public boolean autoLoadSubtitleAudio;
	public boolean keepLibraryVideo;
	public boolean autoLoadSubtitleVideo;
	public int photoCacheSizeMb;
	public int audioCacheSizeMb;
	public int videoCacheSizeMb;
	public long previewSizeLimit;
	public int videoPlayerMode;
	public int audioPlayerMode;
	public int photoViewerMode;
	public int visualizerMode;
	
	public Settings(){
		
	}
	
	/**
	 * Each field holds the value of the Settings2 getter on its line.
	 */
	public void load(Context context){
		offlinePlayAudio = Settings2.isAudioOfflinePlay(context);
		keepPlaylistAudio = Settings2.isAudioKeepPlayList(context);
		// The keepLibrary fields read the KeepAlbum getters.
		keepLibraryAudio = Settings2.isAudioKeepAlbum(context);
		offlinePlayVideo = Settings2.isVideoOfflinePlay(context);
		keepPlaylistVideo = Settings2.isVideoKeepPlayList(context);
		keepLibraryVideo = Settings2.isVideoKeepAlbum(context);
		photoCacheSizeMb = Settings2.getPhotoCacheSize(context);
		audioCacheSizeMb = Settings2.getAudioCacheSize(context);
		videoCacheSizeMb = Settings2.getVideoCacheSize(context);
		autoLoadSubtitleAudio = Settings2.isAudioSubtitleAutoLoad(context);
		autoLoadSubtitleVideo = Settings2.isVideoSubtitleAutoLoad(context);
		previewSizeLimit = Settings2.getPreviewSize(context);
		// The three player modes come from the file-association getters, and visualizerMode comes
		// from getVirtualizerType, so these field names do not match their getter names.
		videoPlayerMode = Settings2.getFileAssociationWithVideo(context);
		audioPlayerMode = Settings2.getFileAssociationWithAudio(context);
		photoViewerMode = Settings2.getFileAssociationWithPhoto(context);
		visualizerMode = Settings2.getVirtualizerType(context);
	}
}
