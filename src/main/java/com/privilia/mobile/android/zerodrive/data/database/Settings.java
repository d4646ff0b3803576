package com.privilia.mobile.android.zerodrive.data.database;

import android.content.Context;

/**
 * Snapshot of values read from Settings2. Every field keeps its Java default until load is called.
 */
public class Settings {
	public boolean keepPlayingAudio;
	public boolean keepPlaylistAudio;
	public boolean keepLibraryAudio;
	public boolean keepPlayingVideo;
	public boolean keepPlaylistVideo;
	public boolean autoPlayAudio;
	public boolean keepLibraryVideo;
	public boolean autoPlayVideo;
	public int photoCacheSizeMb;
	public int audioCacheSizeMb;
	public int videoCacheSizeMb;
	public long previewSizeLimit;
	public int videoPlayerMode;
	public int audioPlayerMode;
	public int photoViewerMode;
	public int playerControls;
	
	public Settings(){
		
	}
	
	/**
	 * The getter on each line, not the field's name, decides what value that field holds.
	 */
	public void load(Context context){
		keepPlayingAudio = Settings2.isAudioOfflinePlay(context);
		keepPlaylistAudio = Settings2.isAudioKeepPlayList(context);
		keepLibraryAudio = Settings2.isAudioKeepAlbum(context);
		keepPlayingVideo = Settings2.isVideoOfflinePlay(context);
		keepPlaylistVideo = Settings2.isVideoKeepPlayList(context);
		keepLibraryVideo = Settings2.isVideoKeepAlbum(context);
		photoCacheSizeMb = Settings2.getPhotoCacheSize(context);
		audioCacheSizeMb = Settings2.getAudioCacheSize(context);
		videoCacheSizeMb = Settings2.getVideoCacheSize(context);
		autoPlayAudio = Settings2.isAudioSubtitleAutoLoad(context);
		autoPlayVideo = Settings2.isVideoSubtitleAutoLoad(context);
		previewSizeLimit = Settings2.getPreviewSize(context);
		videoPlayerMode = Settings2.getFileAssociationWithVideo(context);
		audioPlayerMode = Settings2.getFileAssociationWithAudio(context);
		photoViewerMode = Settings2.getFileAssociationWithPhoto(context);
		playerControls = Settings2.getVirtualizerType(context);
	}
}
