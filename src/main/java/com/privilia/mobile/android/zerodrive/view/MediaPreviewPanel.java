/*
 * Drives a media preview overlay in which a PlayerPresenter plays a DriveFile with looping and
 * auto play. The panel itself shows the artwork, the title, a download percentage pie and a
 * subtitle picker. The constructor builds the subtitle adapter before binding views so the spinner
 * can take it, then registers the panel as the presenter's view, playback and player listener.
 * Subtitle sources arrive through onList and fill the spinner, and picking one forwards it to the
 * presenter. A click on the player view or an onViewLayout callback releases the player and tells
 * the MediaPreviewListener that the preview closed.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;

import com.privilia.mobile.android.mediaplayer.listener.PlaybackListener;
import com.privilia.mobile.android.mediaplayer.listener.ViewEventListener;
import com.privilia.mobile.android.mediaplayer.view.MediaPlayerView;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter2.SubtitleFileAdapter;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.player.PlayerListener;
import com.privilia.mobile.android.zerodrive.player.PlayerPresenter;
import com.privilia.mobile.android.zerodrive.view.album.FileSource;
import com.filippudak.progresspieview.ProgressPieView;

import java.io.File;
import java.util.ArrayList;

public class MediaPreviewPanel extends AnimatedPanel
    implements View.OnClickListener,
            AdapterView.OnItemSelectedListener,
            PlaybackListener,
            ViewEventListener,
            PlayerPresenter.ArtworkTarget,
            PlayerListener {
	
	/**
	 * Owner callback, fired by notifyPreviewClosed after the player view is clicked or
	 * onViewLayout reports an error code.
	 */
	public static interface MediaPreviewListener {
		public void onPreviewClosed();
	}
	
	private ImageView backgroundImageView;
	private ProgressPieView downloadProgressView;
	private TextView nameTextView;
	private ImageButton subtitleButton;
	private Spinner subtitleSpinner;
	/**
	 * Holds the PlayerPresenter that owns the player layout; play, addPlaylistItem, release and
	 * destroy all go through it.
	 */
	private PlayerPresenter mediaPlayerView;
	/**
	 * Created before bindViews so the spinner can be given it; its item count also decides whether
	 * the subtitle button shows.
	 */
	private SubtitleFileAdapter subtitleAdapter;
	/**
	 * May stay null; notifyPreviewClosed checks it before calling.
	 */
	private MediaPreviewListener listener;

	/**
	 * 关闭预览后 发出的事件
	 */
	public void notifyPreviewClosed() {
		if (this.listener != null) {
			this.listener.onPreviewClosed();
		}
	}
	
	public MediaPreviewPanel(Context context, View view) {
		super(context, view);
		// Order matters: bindViews hands subtitleAdapter to the spinner, and bindListeners uses
		// the views that bindViews looks up, so either call run earlier would meet null fields.
		this.initSubtitleAdapter();
		this.bindViews();
		this.bindListeners();
	}
	private void initSubtitleAdapter() {
		this.subtitleAdapter = new SubtitleFileAdapter(this.context);
	}

	private void bindViews() {
	    //背景图
		this.backgroundImageView = (ImageView)this.view.findViewById(R.id.MediaPreviewBackgroundImageView);
        // 视频界面挂载对象
		this.mediaPlayerView = new PlayerPresenter(this.context, this.view.findViewById(R.id.MediaPlayerRelativeLayout));
		// Preview settings: no controls, looping and auto play on, visualizer off. A subtitle source
		// reaches the player only when one is picked in the spinner.
		this.mediaPlayerView.setControlsActive(false); //设置播放器控制器不可见
        this.mediaPlayerView.setLooping(true); //是否循环播放
        this.mediaPlayerView.setAutoPlay(true); //是否随机播放
        this.mediaPlayerView.setVisualizerEnabled(false); //是否是字幕
        this.mediaPlayerView.notifyHostStateChanged(false);
        //进度信息
        this.downloadProgressView = (ProgressPieView)this.view.findViewById(R.id.MediaPreviewDownloadProgressPieView);
        this.downloadProgressView.setTextColor(Color.WHITE);
        this.downloadProgressView.setBackgroundColor(this.context.getResources().getColor(R.color.default_background_color));
        this.downloadProgressView.setStrokeColor(this.context.getResources().getColor(R.color.default_stroke_color));
        // A max of 100 makes the value given to showDownloadProgress a percentage, e.g. 40 fills
        // 40% of the pie.
        this.downloadProgressView.setMax(100);
        //视频名称
        this.nameTextView = (TextView)this.view.findViewById(R.id.MediaPreviewNameTextView);
        //字幕文件标志按钮
        this.subtitleButton = (ImageButton)this.view.findViewById(R.id.MediaPreviewSubtitleImageButton);
        //下拉框
        this.subtitleSpinner = (Spinner)this.view.findViewById(R.id.MediaPreviewSubtitleSettingFileSpinner);
        this.subtitleSpinner.setAdapter(this.subtitleAdapter);
	}
	private void bindListeners() //绑定事件回调
	{
	    //视图相关
        this.mediaPlayerView.setViewListener(this);
        this.mediaPlayerView.setPlaybackListener(this);
        this.mediaPlayerView.addListener(this);//媒体相关
        this.mediaPlayerView.setPlayerListener(this);//播放器面板的相关事件
        //按键
        this.subtitleButton.setOnClickListener(this);
      //字幕文件选择对象
        this.subtitleSpinner.setOnItemSelectedListener(this);
	}
	
	/**
	 * 切换按钮的状态
	 * @param visiable
	 */
	private void setSubtitleButtonVisible(boolean visiable) {
		// The button shows only when visiable is true and the adapter holds more than one source;
		// e.g. a count of 1 with visiable true still hides it.
		if (this.subtitleAdapter.getCount() > 1
				&& visiable) {
			this.subtitleButton.setVisibility(View.VISIBLE);
		}
		else {
			this.subtitleButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same count rule as setSubtitleButtonVisible but without the panel visibility flag; used
	 * after the subtitle list is replaced or cleared.
	 */
	private void updateSubtitleButtonVisibility() {
        if (this.subtitleAdapter.getCount() > 1) {
            this.subtitleButton.setVisibility(View.VISIBLE);
        }
        else {
            this.subtitleButton.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onPlayerPrepared() 
	{
	}
	@Override
	public void onPaused()
	{
	}

	@Override
	public void onStopped() 
	{
	}

	@Override
	public void onPlayComplete() 
	{
	}

	@Override
	public void onPositionChanged(int position) 
	{
	}

	@Override
	public void showResource(int resId, ScaleType scaleType) 
	{
		//显示图片
		if (resId == 0) {
            // A resource id of 0 means no artwork, so the background is hidden and its scale type
            // and image are left as they were.
            this.backgroundImageView.setVisibility(View.GONE);
            return;
        }
        this.backgroundImageView.setScaleType(scaleType);
        this.backgroundImageView.setImageResource(resId);
        this.backgroundImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void showBitmap(Bitmap bitmap, ScaleType scaleType) 
	{
		//显示图片
		if (bitmap == null) {
            // A null bitmap hides the background the same way a resource id of 0 does in
            // showResource.
            this.backgroundImageView.setVisibility(View.GONE);
            return;
        }
        this.backgroundImageView.setScaleType(scaleType);
        this.backgroundImageView.setImageBitmap(bitmap);
        this.backgroundImageView.setVisibility(ImageView.VISIBLE);
	}

	@Override
	public void onViewReady(MediaPlayerView view) {
        // Once the player view is ready the download pie is no longer needed, and the view is
        // asked to refresh its state message.
        this.downloadProgressView.setVisibility(View.GONE);
        view.refreshStateMessage();
    }

    @Override
    public void onViewSized(MediaPlayerView view, int width, int height) {
    }

    /**
     *  停止播放
     * @param previousWidth
     * @param previousHeight
     * @param errorCode
     */
    @Override
    public void onViewLayout(MediaPlayerView view, int previousWidth, int previousHeight, int errorCode) {
        // Defaults to the generic message; only MediaPlayer.MEDIA_ERROR_UNSUPPORTED maps to the
        // format message. The player is released and the owner notified before the dialog is
        // shown.
        int msgId = R.string.VideoCanNotPlay;//难以播放的视频
        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                msgId = R.string.VideoFormatUnsupported;
                break;
            default:
                break;
        }
        this.stopPlayback();
        this.notifyPreviewClosed();
        super.showCodeDialog(0, msgId);
    }

	/**
	 * Resets the artwork to the default player image and the visualizer and progress settings even
	 * when file is null; only a non-null file sets the title and shows the panel.
	 */
	public void showFile(DriveFile file) {
		//显示播放界面
		this.backgroundImageView.setImageResource(R.drawable.zero_drive_player_512);
        this.mediaPlayerView.setVisualizerEnabled(false);
        this.mediaPlayerView.setProgressVisible(true);
		if (file == null) return;
		this.nameTextView.setText(file.getTitle());
		super.showPanel();
	}

	/**
	 * 设置关闭播放窗口后的事件
	 * @param listener
	 */
	public void setListener(MediaPreviewListener listener) {
		this.listener = listener;
	}

	@Override
	public void onData(File file, byte[] bytes) 
	{
	}

    @Override
    public void onList(ArrayList<FileSource> fileSources) {
        // Replaces the subtitle sources, redraws the spinner, then recomputes the button from the
        // new count.
        this.subtitleAdapter.setItems(fileSources);
        this.subtitleAdapter.notifyDataSetChanged();
        this.updateSubtitleButtonVisibility();
    }

    @Override
	public void clear() {
		//隐藏背景图
		this.backgroundImageView.setVisibility(View.GONE);
	}

	@Override
	public void destroy() {
		this.mediaPlayerView.destroy();
	}

	@Override
	public void onClick(View view) {
		// The subtitle button opens the spinner's dropdown by code, and a choice made there
		// arrives in onItemSelected.
		if (view.getId() == this.subtitleButton.getId()) {
			this.subtitleSpinner.performClick();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		//切换字幕文件的时候发生的事情
		FileSource fileSource = (FileSource)this.subtitleAdapter.getItem(position);
		// The selected subtitle source is added to the presenter's playlist; earlier selections
		// are not removed here.
		this.mediaPlayerView.addPlaylistItem(fileSource);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}

	@Override
    public void onDurationChanged(int duration) {

    }

	@Override
    public void onViewShown(MediaPlayerView view) {

    }

	@Override
	public void onViewClicked(MediaPlayerView view) 
	{
		//点击事件 停止播放
		this.stopPlayback();
		// Release comes before the notify, so the owner is told only once the player is already
		// stopped.
		this.notifyPreviewClosed();
	}

	@Override
	public void onViewHidden(MediaPlayerView view) {
	}

	/**
	 * Panel visibility gates the subtitle button: when the panel is hidden the button is gone
	 * whatever the source count.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		//视图可见
		this.setSubtitleButtonVisible(visible);
	}

	public void playFile(DriveFile file) {
		//播放文件

        if (null == file) {
            return;
        }

        // A file still pending sync is refused with the generic can't-play dialog and nothing is
        // played.
        if (file.isPendingSync()) {
            super.showCodeDialog(0, R.string.VideoCanNotPlay);
            return;
        }

		// Marks the file synced, then clears the previous file's subtitle sources, which hides the
		// button, before starting playback.
		file.setSynced(true);
		this.nameTextView.setText(file.getTitle());
		this.subtitleAdapter.clearItems();
		this.updateSubtitleButtonVisibility();
        this.mediaPlayerView.play(file);
	}

	/**
	 * Only releases the presenter's player; callers that end the preview call notifyPreviewClosed
	 * themselves.
	 */
	public void stopPlayback() {
		//停止
		this.mediaPlayerView.release();
	}

	/**
	 * Shows the pie and writes the value as a percentage, e.g. 75 gives "75%"; onViewReady hides
	 * the pie again.
	 */
	public void showDownloadProgress(int downloadProgress) {
		this.downloadProgressView.setVisibility(View.VISIBLE);
		this.downloadProgressView.setProgress(downloadProgress);
		this.downloadProgressView.setText(String.format("%d%%", downloadProgress));
	}
}
