/*
 * Wraps an Android MediaPlayer in a panel that shows video on a TextureView, overlays subtitles
 * and an optional waveform visualizer, and drives an inner ControlBar. Loading runs from
 * loadMedia, through a delayed handler message, to openMedia, which builds a fresh player and
 * prepares it asynchronously. onPrepared then either starts playback or waits, and later player
 * callbacks move the integer playState and update the controls and listeners. Two StepAnimators
 * drive periodic position polling and auto-hiding of the controls. The ControlBar reports taps,
 * seeks, mirror and fullscreen toggles back to this view through listener interfaces, and this
 * view forwards them to its own registered listeners.
 */
package com.privilia.mobile.android.mediaplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privilia.mobile.android.mediaplayer.R;
import com.privilia.mobile.android.mediaplayer.listener.MirrorListener;
import com.privilia.mobile.android.mediaplayer.listener.PlaybackListener;
import com.privilia.mobile.android.mediaplayer.listener.ViewEventListener;
import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.c.ToggleListener;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.AnimationType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself as the listener for every event source it owns: player, visualizer, handler,
 * texture, clicks, timers and control bar. All of these callbacks therefore read and write the
 * same fields, chiefly playState, started and mediaPlayer.
 */
public class MediaPlayerView extends AnimatedPanel
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, Visualizer.OnDataCaptureListener, Handler.Callback,
        TextureView.SurfaceTextureListener, View.OnClickListener, MirrorListener,
        PlaybackListener, StepAnimator.Listener, ToggleListener {

    /**
     * Created anew by each openMedia, which first releases the previous instance; release and
     * destroy set it back to null.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayerView.ControlBar controls;
    /**
     * Receives progress ticks, errors, readiness, buffering start and end, and completion.
     */
    private ViewEventListener viewListener = null;
    /**
     * Receives the control actions, seek positions and control-visibility changes that this view
     * forwards on from the ControlBar.
     */
    private PlaybackListener playbackListener = null;
    /**
     * Receives the texture surface lifecycle events.
     */
    private MediaPlayerView.Listener listener = null;
    private TextureView textureView;
    /**
     * Each run is started by restartHideTimer; its onFinish fades the controls out.
     */
    private StepAnimator hideTimer;
    /**
     * Its onProgress ticks poll the player position while playback runs.
     */
    private StepAnimator progressTimer;
    private String mediaUrl;
    /**
     * Owned map passed to setDataSource; loadMedia(url, headers) clears it and copies the caller's
     * entries in, so later changes to the caller's map have no effect.
     */
    private HashMap<String, String> requestHeaders;
    private Handler handler;
    private boolean audioOnly;
    private boolean showPlaceholder;
    private int placeholderResId;
    private boolean autoPlay;
    private boolean needsReload;
    private boolean destroyed;
    private float volumeLeft;
    private float volumeRight;
    private boolean looping;
    private boolean hidden;
    private RelativeLayout playerLayout;
    /**
     * When true, every onPrepared seeks to savedPosition until clearSavedState resets it.
     */
    private boolean hasSavedState;
    private int savedPosition;
    private boolean savedLooping;
    private boolean savedPlaying;
    private Bitmap placeholderBitmap;
    private ImageView backgroundView;
    private SubtitleOverlay subtitles;
    /**
     * Controls only visibility; a Visualizer object exists only for audio-only players.
     */
    private boolean visualizerEnabled;
    private Visualizer visualizer;
    private VisualizerView visualizerView;
    /**
     * Wraps the TextureView's SurfaceTexture while one is available; openMedia hands it to players
     * that are not audio-only.
     */
    private Surface surface;
    // 0 no surface, 1 surface ready, 2 preparing, 3 prepared, 4 playing, 5 paused, 6 released, 7 completed, 8 error
    private int playState;
    /**
     * Set when a prepared player exists and cleared by release. It gates onClick, pause and
     * resume, and is passed to the surface Listener callbacks.
     */
    private boolean started;
    /**
     * Receives fullscreen toggles coming from the ControlBar.
     */
    private ToggleListener hostListener;

    /**
     * The order of the init calls matters: bindListeners reads textureView and controls, which
     * only exist after initViews.
     */
    public MediaPlayerView(Context context, View view) {
        super(context, view);
        this.hostListener = null;
        this.viewListener = null;
        this.playbackListener = null;
        this.listener = null;
        this.playState = 0;
        // The two timers are built with different constructor values, 1000L for hiding and 500L
        // for progress; both call back into this view.
        this.hideTimer = new StepAnimator(1000L);
        this.progressTimer = new StepAnimator(500L);
        this.requestHeaders = new HashMap();
        this.autoPlay = true;
        this.needsReload = false;
        this.destroyed = false;
        this.volumeLeft = 1.0F;
        this.volumeRight = 1.0F;
        this.looping = false;
        this.hidden = false;
        this.initHandler();
        this.initViews();
        this.bindListeners();
    }

    private void initHandler() {
        this.handler = new Handler(this);
    }

    private void initViews() {
        this.playerLayout = (RelativeLayout) this.view.findViewById(R.id.MediaPlayerRelativeLayout);
        this.backgroundView = (ImageView) this.view.findViewById(R.id.MediaPlayerBackgroundImageView);
        this.bindTextureView();
        this.controls = new MediaPlayerView.ControlBar(this.context, this.view.findViewById(R.id.MediaPlayerControlLinearLayout));
        // Controls stay hidden until openMedia shows them.
        this.controls.hidePanel();
        this.subtitles = new SubtitleOverlay(this.context, (RelativeLayout) this.view.findViewById(R.id.MediaPlayerSubtitleRelativeLayout));
        this.subtitles.clear();
        this.visualizerView = (VisualizerView) this.view.findViewById(R.id.MediaPlayerVisualizerView);
    }

    private void bindListeners() {
        this.textureView.setSurfaceTextureListener(this);
        this.controls.setViewListener(this);
        this.controls.setMirrorListener(this);
        this.controls.setToggleListener(this);
        this.progressTimer.setListener(this);
        this.hideTimer.setListener(this);
    }

    /**
     * A bitmap takes precedence over a resource id, and a resource id of 0 means there is no
     * image. Visibility 0 and 8 are View.VISIBLE and View.GONE.
     */
    private void updatePlaceholder() {
        if (this.showPlaceholder) {
            if (this.placeholderBitmap == null) {
                if (this.placeholderResId == 0) {
                    this.backgroundView.setVisibility(8);
                } else {
                    this.backgroundView.setImageResource(this.placeholderResId);
                    this.backgroundView.setVisibility(0);
                }
            } else {
                this.backgroundView.setImageBitmap(this.placeholderBitmap);
                this.backgroundView.setVisibility(0);
            }
        } else {
            this.backgroundView.setVisibility(8);
        }
    }

    /**
     * Runs before prepareAsync so that onPrepared and early errors reach this view.
     */
    private void attachPlayerListeners() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
        }

    }

    /**
     * Volume is stored in fields, so a value set before any player exists is still applied by
     * openMedia.
     */
    private void applyVolume() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(this.volumeLeft, this.volumeRight);
        }

    }

    /**
     * Reopens the media from mediaUrl on a brand-new player. It is used for the first load, for
     * replay, for restoring saved state and for looping restarts. On success the flow continues
     * asynchronously in onPrepared or onError.
     */
    private void openMedia() {
        if (this.mediaPlayer != null) {
            // The old player is released before its reference is replaced, so it cannot fire
            // callbacks into the new session.
            this.mediaPlayer.release();
        }

        this.playState = 2;
        this.stopProgressTimer();
        this.cancelHideTimer();
        this.controls.showPanel();
        this.mediaPlayer = new MediaPlayer();
        // 3 is AudioManager.STREAM_MUSIC.
        this.mediaPlayer.setAudioStreamType(3);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        boolean result = true;

        try {
            // Any of the four exceptions leaves result false and takes the error branch below
            // without preparing.
            this.mediaPlayer.setDataSource(this.context, Uri.parse(this.mediaUrl), this.requestHeaders);
        } catch (IllegalArgumentException e) {
            result = false;
        } catch (SecurityException e) {
            result = false;
        } catch (IllegalStateException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        }

        // On failure the state becomes 8 and the controls stay visible. The view listener gets the
        // same onViewLayout call that onError makes, with code 1.
        if (!result) {
            this.needsReload = true;
            this.playState = 8;
            this.controls.showPanel();
            this.notifyControlsVisibility(true);
            // -1010 is MediaPlayer.MEDIA_ERROR_UNSUPPORTED
            this.notifyViewEventWithExtra(1, 0, -1010);
        } else {
            this.attachPlayerListeners();
            // If no surface exists yet, for example because the texture is not available, the
            // video player is prepared without an output surface.
            if (!this.audioOnly && this.surface != null) {
                this.mediaPlayer.setSurface(this.surface);
            }

            this.applyVolume();
            // Returns at once; the player reports back through onPrepared or onError.
            this.mediaPlayer.prepareAsync();
        }

    }

    /**
     * Expects a prepared mediaPlayer. Stopping the progress timer before starting it makes each
     * start begin a fresh run instead of overlapping the previous one.
     */
    private void startPlayback() {
        this.playState = 4;
        this.started = true;
        this.setPlaceholderVisible(false);
        this.stopProgressTimer();
        this.startProgressTimer();
        this.mediaPlayer.start();
        this.controls.setPlaying(true);
        this.restartHideTimer();
    }

    /**
     * Only arms the timer while playState is 4, so paused, buffering-ended or ended states leave
     * the controls up.
     */
    private void restartHideTimer() {
        if (this.playState == 4) {
            this.hideTimer.start(0, 5, 1);
        }

    }

    private void cancelHideTimer() {
        this.hideTimer.stop();
    }

    private void startProgressTimer() {
        // Integer.MAX_VALUE as the end value keeps the progress timer ticking until
        // stopProgressTimer stops it.
        this.progressTimer.start(0, 2147483647, 1);
    }

    private void stopProgressTimer() {
        this.progressTimer.stop();
    }

    /**
     * Only the prepared, playing and paused states (3, 4, 5) post a resize message; with no player
     * the video size is unknown.
     */
    private void sendStateIfActive() {
        switch (this.playState) {
            case 1:
            default:
                break;
            case 3:
            case 4:
            case 5:
                this.sendStateMessage(4);
        }

    }

    /**
     * Toggles both the capture engine, when present, and the drawing view, so the capture stops
     * while it is hidden.
     */
    private void updateVisualizerVisibility() {
        if (this.visualizerEnabled) {
            if (this.visualizer != null) {
                this.visualizer.setEnabled(true);
            }

            this.visualizerView.setVisibility(0);
        } else {
            if (this.visualizer != null) {
                this.visualizer.setEnabled(false);
            }

            this.visualizerView.setVisibility(8);
        }

    }

    /**
     * Any previous Visualizer is released first, because each one is bound to a single audio
     * session id. Only audio-only players get a new one.
     */
    private void setupVisualizer() {
        this.releaseVisualizer();
        if (this.audioOnly) {
            this.visualizer = new Visualizer(this.mediaPlayer.getAudioSessionId());
            // Index 1 of getCaptureSizeRange is the largest capture size.
            this.visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Captures at half the maximum rate with waveform data only. FFT data is off, which is
            // why onFftDataCapture is empty.
            this.visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
        }

        this.updateVisualizerVisibility();
    }

    private void releaseVisualizer() {
        if (this.visualizer != null) {
            this.visualizer.setEnabled(false);
            this.visualizer.release();
        }

        this.visualizer = null;
    }

    /**
     * Fits the video's aspect ratio inside this view. For example, a 1080x1920 view and a
     * 1920x1080 video give a ratio of 1.777, so the height is 1080/1.777 = 607, which fits, and
     * the result is 1080x607. A 1920x1080 view and a 1080x1920 video give a ratio of 0.5625, a
     * height of 3413 that is too tall, so the result is 607x1080.
     */
    private void resizeToVideo(int videoWidth, int videoHeight) {
        ViewGroup.LayoutParams params = this.playerLayout.getLayoutParams();
        int displayWidth = this.view.getWidth();
        int displayHeight = this.view.getHeight();
        float displayAspectRatio = (float) videoWidth / (float) videoHeight;
        int playerHeight = (int) ((float) displayWidth / displayAspectRatio);
        if (playerHeight <= displayHeight) {
            params.width = displayWidth;
            params.height = playerHeight;
        } else {
            params.width = (int) ((float) displayHeight * displayAspectRatio);
            params.height = displayHeight;
        }

        this.playerLayout.setLayoutParams(params);
    }

    /**
     * Posts the current video size as arg1 and arg2 after 500 ms. Any exception, such as a null
     * mediaPlayer, is swallowed, and then nothing is posted.
     */
    private void sendStateMessage(int what) {
        try {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = this.mediaPlayer.getVideoWidth();
            msg.arg2 = this.mediaPlayer.getVideoHeight();
            this.handler.sendMessageDelayed(msg, 500L);
        } catch (Exception e) {
        }

    }

    private void notifyHostStateChanged(boolean fullScreen) {
        if (this.hostListener != null) {
            this.hostListener.onToggle(fullScreen);
        }

    }

    /**
     * Returns 0 unless a player exists and playState is 3 to 7; in preparing or surface-only
     * states, the player is not asked for its duration.
     */
    public int getDuration() {
        int duration = 0;
        if (this.mediaPlayer != null) {
            switch (this.playState) {
                case 1:
                case 2:
                default:
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    duration = this.mediaPlayer.getDuration();
            }
        }

        return duration;
    }

    /**
     * Cancel-then-restart gives a full hide delay counted from now.
     */
    public void resetHideTimer() {
        this.cancelHideTimer();
        this.restartHideTimer();
    }

    /**
     * Called by the ControlBar when the user starts dragging the seek bar. Cancelling auto-hide
     * keeps the controls up during the drag.
     */
    @Override
    public void onPlayComplete() {
        this.cancelHideTimer();
        this.notifySeekStart();
    }

    /**
     * Stored first so the values carry over to players created later.
     */
    public void setVolume(float left, float right) {
        this.volumeLeft = left;
        this.volumeRight = right;
        this.applyVolume();
    }

    /**
     * Handles ControlBar action codes (0 play, 1 pause, 2 replay, 3 and 4 mirror toggles) and
     * forwards the first three to playbackListener with the same code.
     */
    @Override
    public void onDurationChanged(int state) {
        switch (state) {
            case 0:
                this.cancelHideTimer();
                this.startPlayback();
                this.restartHideTimer();
                this.notifyPlaybackState(0);
                break;
            case 1:
                this.pause();
                this.cancelHideTimer();
                this.notifyPlaybackState(1);
                break;
            case 2:
                // Replay always starts on its own once prepared, whatever autoPlay was before.
                this.autoPlay = true;
                this.controls.resetControls();
                this.openMedia();
                this.notifyPlaybackState(2);
                break;
            case 3:
            // Mirror taps only extend the time the controls stay visible.
            case 4:
                this.cancelHideTimer();
                this.restartHideTimer();
        }

    }

    /**
     * Sent on each progress tick with the current position and the player's duration.
     */
    protected void notifyViewEvent(int position, int duration) {
        if (this.viewListener != null) {
            this.viewListener.onViewSized(this, position, duration);
        }

    }

    /**
     * Reports errors as code 1, carrying the MediaPlayer what and extra values.
     */
    protected void notifyViewEventWithExtra(int code, int what, int extra) {
        if (this.viewListener != null) {
            this.viewListener.onViewLayout(this, code, what, extra);
        }

    }

    public void seekSubtitles(long position) {
        this.subtitles.setPosition(position);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    public void setViewListener(ViewEventListener listener) {
        this.viewListener = listener;
    }

    public void setListener(MediaPlayerView.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(StepAnimator animator) {
    }

    @Override
    public void onStep(StepAnimator animator, int level) {
    }

    /**
     * Only progressTimer ticks are handled. Each tick moves the seek bar and time text, advances
     * subtitles and reports the position.
     */
    @Override
    public void onProgress(StepAnimator animator, int now, int total) {
        if (animator == this.progressTimer && this.mediaPlayer != null) {
            int position = this.getCurrentPosition();
            this.controls.setPosition(position, false);
            this.subtitles.showNextSubtitle((long) position);
            this.notifyViewEvent(position, this.mediaPlayer.getDuration());
        }

    }

    public void setHostListener(ToggleListener listener) {
        this.hostListener = listener;
    }

    /**
     * The texture is made visible before the base animation runs; hide reverses this order.
     */
    @Override
    public void show(AnimationType animation) {
        this.textureView.setVisibility(0);
        super.show(animation);
    }

    public void setSubtitleSource(String source) {
        this.subtitles.loadSubtitle(source);
    }

    /**
     * A null headers map just clears any previous headers before loading.
     */
    public void loadMedia(String url, HashMap<String, String> headers) {
        this.requestHeaders.clear();
        if (headers != null) {
            this.requestHeaders.putAll(headers);
        }

        this.loadMedia(url);
    }

    @Override
    public void onMirrorHorizontal(boolean mirrored) {
        // A scale of -1 flips the texture about its pivot; 1 restores it.
        this.textureView.setScaleX(mirrored ? -1.0F : 1.0F);
    }

    protected void notifySurfaceAvailable(boolean started, int width, int height) {
        if (this.listener != null) {
            this.listener.onSurfaceAvailable(this, started, width, height);
        }

    }

    public void setSubtitleData(byte[] data) {
        this.subtitles.loadSubtitleData(data);
    }

    public void setSubtitleCharset(String charset) {
        this.subtitles.setCharset(charset);
    }

    protected void notifyViewReady() {
        if (this.viewListener != null) {
            this.viewListener.onViewReady(this);
        }

    }

    /**
     * Called by the ControlBar when the user releases the seek bar. onSeekComplete later syncs the
     * controls and subtitles to the position the player actually reached.
     */
    @Override
    public void onPositionChanged(int position) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.seekTo(position);
            this.restartHideTimer();
            this.notifyPosition(position);
        }

    }

    @Override
    public void onFinish(StepAnimator animator) {
        // Only the hide timer's end hides the controls.
        if (animator == this.hideTimer) {
            this.controls.hide(AnimationType.FadeOutSlow);
            this.notifyControlsVisibility(false);
        }

    }

    @Override
    public void hide(AnimationType animation) {
        this.textureView.setVisibility(8);
        super.hide(animation);
    }

    /**
     * Ignored after destroy and for a url that NumberParser.isEmpty rejects. The player is opened
     * 500 ms later, through handler message 1.
     */
    public void loadMedia(String url) {
        if (!this.destroyed && !NumberParser.isEmpty(url)) {
            this.mediaUrl = url;
            this.needsReload = false;
            this.resetControls();
            this.textureView.setVisibility(0);
            this.handler.sendEmptyMessageDelayed(1, 500L);
        }

    }

    @Override
    public void onMirrorVertical(boolean mirrored) {
        this.textureView.setScaleY(mirrored ? -1.0F : 1.0F);
    }

    protected void notifySurfaceSizeChanged(boolean started, int width, int height) {
        if (this.listener != null) {
            this.listener.onSurfaceSizeChanged(this, started, width, height);
        }

    }

    /**
     * Returns true when the call was used up by leaving fullscreen, and false when the view may
     * close.
     */
    @Override
    public boolean isClosable() {
        boolean handled = false;
        if (this.controls.isFullScreen()) {
            this.controls.setFullScreen(false);
            handled = true;
        }

        return handled;
    }

    protected void notifyBufferingStart() {
        if (this.viewListener != null) {
            this.viewListener.onViewShown(this);
        }

    }

    protected void notifyPlaybackState(int state) {
        if (this.playbackListener != null) {
            this.playbackListener.onDurationChanged(state);
        }

    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        this.notifyControlsVisibility(visible);
    }

    protected void notifyBufferingEnd() {
        if (this.viewListener != null) {
            this.viewListener.onViewHidden(this);
        }

    }

    protected void notifyPosition(int position) {
        if (this.playbackListener != null) {
            this.playbackListener.onPositionChanged(position);
        }

    }

    protected void notifyControlsVisibility(boolean visible) {
        if (this.playbackListener != null) {
            this.playbackListener.onVisibilityChanged(visible);
        }

    }

    /**
     * Unlike release, it sets destroyed, which makes loadMedia a no-op and makes a prepare that is
     * still pending release itself in onPrepared.
     */
    @Override
    public void destroy() {
        this.destroyed = true;
        this.stopProgressTimer();
        this.cancelHideTimer();
        this.releaseVisualizer();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

    }

    public void setSubtitleSize(int textSize) {
        this.subtitles.setTextSize(textSize);
    }

    protected void notifySurfaceDestroyed(boolean started) {
        if (this.listener != null) {
            this.listener.onSurfaceDestroyed(this, started);
        }

    }

    protected void notifyCompletion() {
        if (this.viewListener != null) {
            this.viewListener.onViewClicked(this);
        }

    }

    public void setSubtitleTextColor(int color) {
        this.subtitles.setTextColor(color);
    }

    /**
     * Re-evaluated immediately; startPlayback calls this with false.
     */
    public void setPlaceholderVisible(boolean placeholderVisible) {
        this.showPlaceholder = placeholderVisible;
        this.updatePlaceholder();
    }

    protected void notifySeekStart() {
        if (this.playbackListener != null) {
            this.playbackListener.onPlayComplete();
        }

    }

    public void setSubtitlePadding(int padding) {
        this.subtitles.setPadding(padding);
    }

    /**
     * The flag is kept for the players opened later; a current player gets it at once.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setLooping(looping);
        }

    }

    public void setSubtitleBackgroundColor(int color) {
        this.subtitles.setBackgroundColor(color);
    }

    /**
     * When activated, auto-hide is re-armed only while playing; when deactivated, any pending hide
     * is cancelled.
     */
    public void setControlsActive(boolean active) {
        if (active) {
            this.controls.showPanel();
            if (this.playState == 4) {
                this.restartHideTimer();
            }
        } else {
            this.controls.hidePanel();
            this.cancelHideTimer();
        }

    }

    /**
     * Message 1 opens media, 4 resizes and schedules 5, and 5 resizes once more. Other codes
     * return false so that other handlers may process them.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 1:
                this.openMedia();
                break;
            case 4:
                // resize now and once more after the layout has settled
                this.resizeToVideo(msg.arg1, msg.arg2);
                this.sendStateMessage(5);
                break;
            case 5:
                this.resizeToVideo(msg.arg1, msg.arg2);
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void showPanel() {
        this.textureView.setVisibility(0);
        super.showPanel();
    }

    public void setPlaceholderResId(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        this.updatePlaceholder();
    }

    public void setControlsPlayVisible(boolean visible) {
        this.controls.setPlayVisible(visible);
    }

    @Override
    public void hidePanel() {
        this.textureView.setVisibility(8);
        super.hidePanel();
    }

    public void setProgressVisible(boolean progressVisible) {
        this.controls.setProgressVisible(progressVisible);
    }

    public void clearSubtitles() {
        this.subtitles.clear();
    }

    public void setFullscreenEnabled(boolean enabled) {
        this.controls.setFullscreenEnabled(enabled);
    }

    /**
     * Clicks on the texture and on the root view both go to onClick.
     */
    public void bindTextureView() {
        this.textureView = (TextureView) this.view.findViewById(R.id.MediaPlayerTextureView);
        this.textureView.setOnClickListener(this);
        this.view.setOnClickListener(this);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getAudioSessionId() {
        return this.mediaPlayer == null ? 0 : this.mediaPlayer.getAudioSessionId();
    }

    /**
     * Read by openMedia and setupVisualizer, so it must be set before media is loaded to take
     * effect.
     */
    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    /**
     * Only video players keep state. With no player, any old saved state is cleared so that
     * restoreState does not reuse it.
     */
    public void saveState() {
        if (!this.audioOnly) {
            if (this.mediaPlayer == null) {
                this.clearSavedState();
            } else {
                this.hasSavedState = true;
                this.savedLooping = this.mediaPlayer.isLooping();
                this.savedPlaying = this.mediaPlayer.isPlaying();
                this.savedPosition = this.mediaPlayer.getCurrentPosition();
            }
        }

    }

    public void setFullscreen(boolean fullScreen) {
        this.controls.setFullScreen(fullScreen);
    }

    public void clearSavedState() {
        this.hasSavedState = false;
        this.savedLooping = false;
        this.savedPlaying = false;
        this.savedPosition = 0;
    }

    public void setMirrorEnabled(boolean mirrorEnabled) {
        this.controls.setMirrorEnabled(mirrorEnabled);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.controls.setBufferProgress(percent);
    }

    /**
     * Does nothing before started. While buffering, a tap only shows the controls and arms no hide
     * timer; otherwise each tap toggles the controls.
     */
    @Override
    public void onClick(View view) {
        if (this.started) {
            if (this.controls.isBuffering()) {
                this.controls.showPanel();
                this.notifyControlsVisibility(true);
            } else if (this.controls.isVisible()) {
                this.cancelHideTimer();
                this.controls.hidePanel();
                this.notifyControlsVisibility(false);
            } else {
                this.controls.showPanel();
                if (this.controls.isPlaying()) {
                    this.restartHideTimer();
                }

                this.notifyControlsVisibility(true);
            }
        }

    }

    /**
     * The looping field, not the player's own flag, picks a full reopen through openMedia.
     * Otherwise the state becomes 7, the replay button shows and the controls hide.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.looping) {
            this.openMedia();
        } else {
            this.playState = 7;
            this.controls.setPlaying(false);
            this.controls.setEnded(true);
            this.stopProgressTimer();
            this.controls.hidePanel();
            this.notifyCompletion();
        }

    }

    /**
     * Stops the player and drops this error listener. Returning false tells MediaPlayer to go on
     * and call onCompletion, which then runs with playState already set to 8.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.playState = 8;
        this.mediaPlayer.stop();
        this.mediaPlayer.setOnErrorListener(null);
        this.controls.showPanel();
        this.notifyControlsVisibility(true);
        this.notifyViewEventWithExtra(1, what, extra);
        return false;
    }

    /**
     * Empty because the capture listener is registered with FFT data disabled.
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
    }

    /**
     * 701 and 702 are MediaPlayer.MEDIA_INFO_BUFFERING_START and BUFFERING_END. Other info codes
     * return false.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean result = true;
        switch (what) {
            case 701:
                this.cancelHideTimer();
                this.controls.setBuffering(true);
                this.notifyBufferingStart();
                break;
            case 702:
                this.controls.setBuffering(false);
                this.restartHideTimer();
                this.notifyBufferingEnd();
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * If destroy ran while preparing, the player is released instead of used. Otherwise the
     * controls are reset with the real duration, playback starts or waits per autoPlay, and any
     * saved position is sought.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.destroyed) {
            this.release();
        } else {
            this.controls.resetControls();
            this.controls.showPanel();
            this.controls.setPosition(0, false);
            this.controls.setBuffering(false);
            this.controls.setTimeVisible(true);
            this.controls.setDuration(this.mediaPlayer.getDuration());
            if (this.autoPlay) {
                this.startPlayback();
            } else {
                this.playState = 3;
            }

            this.started = true;
            if (this.hasSavedState) {
                this.mediaPlayer.seekTo(this.savedPosition);
            }

            this.notifyControlsVisibility(true);
            this.notifyViewReady();
            this.setupVisualizer();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The player's own position after the seek is used, so controls and subtitles match where
        // it actually landed.
        int position = mp.getCurrentPosition();
        this.controls.setPosition(position, false);
        this.subtitles.showSubtitleAt((long) position);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // State 1 is set only when no player exists yet, so an active session keeps its state.
        this.surface = new Surface(surfaceTexture);
        if (this.mediaPlayer == null) {
            this.playState = 1;
        }
        this.notifySurfaceAvailable(this.started, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (this.mediaPlayer == null) {
            this.playState = 0;
        }
        // Returning true below lets the TextureView release the SurfaceTexture itself.
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = null;
        this.notifySurfaceDestroyed(this.started);
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Ignored until a surface has ever been reported. Otherwise the video is resized to the
        // new space.
        if (this.playState != 0) {
            this.sendStateIfActive();
            this.notifySurfaceSizeChanged(this.started, width, height);
        }

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        switch (this.playState) {
            case 0:
            default:
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
        // The raw waveform bytes are passed straight to the drawing view.
        this.visualizerView.setVisualizerData(data);
    }

    /**
     * Reopens the current url on a new player. Autoplay follows whether it was playing when saved,
     * and onPrepared seeks to the saved position.
     */
    public void restoreState() {
        if (!this.audioOnly) {
            this.release();
            if (this.hasSavedState) {
                this.setAutoPlay(this.savedPlaying);
            }

            this.openMedia();
            if (this.hasSavedState) {
                // After openMedia, so the new player gets the saved looping flag too.
                this.setLooping(this.savedLooping);
            }
        }

    }

    /**
     * Applies at once to any existing Visualizer and to the drawing view.
     */
    public void setVisualizerEnabled(boolean visualizerEnabled) {
        this.visualizerEnabled = visualizerEnabled;
        this.updateVisualizerVisibility();
    }

    /**
     * Called from the ControlBar's fullscreen change; the hide timer is restarted afterwards.
     */
    @Override
    public void onToggle(boolean fullScreen) {
        this.cancelHideTimer();
        this.notifyHostStateChanged(fullScreen);
        this.restartHideTimer();
    }

    public boolean isPreparing() {
        return this.playState == 2;
    }

    public boolean isControlsVisible() {
        return this.controls.isVisible();
    }

    /**
     * Posts a resize from the current video size and extends the time the controls stay visible.
     */
    public void refreshStateMessage() {
        this.cancelHideTimer();
        this.sendStateMessage(4);
        this.restartHideTimer();
    }

    public boolean isPlaying() {
        return this.mediaPlayer == null ? false : this.mediaPlayer.isPlaying();
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Ends the session while leaving the view reusable; a later loadMedia or restoreState can open
     * a new player.
     */
    public void release() {
        this.needsReload = true;
        this.playState = 6;
        this.started = false;
        this.stopProgressTimer();
        this.cancelHideTimer();
        this.releaseVisualizer();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        this.controls.hidePanel();
        this.subtitles.clear();
    }

    public void resetControls() {
        this.controls.resetControls();
    }

    /**
     * Acts only after prepare, when started is true, and only from paused, prepared-idle or state
     * 0. It restarts progress polling and auto-hide.
     */
    public void resume() {
        if (this.started && (this.playState == 5 || this.playState == 3 || this.playState == 3 || this.playState == 0)) {
            this.playState = 4;
            this.controls.setPlaying(true);
            this.startProgressTimer();
            this.restartHideTimer();
            this.mediaPlayer.start();
            this.notifyControlsVisibility(true);
        }

    }

    public void pause() {
        // Acts only from state 4 or 0 after prepare. Stopping both timers freezes the position and
        // keeps the controls visible.
        if (this.started && (this.playState == 4 || this.playState == 0)) {
            this.playState = 5;
            this.mediaPlayer.pause();
            this.controls.setPlaying(false);
            this.stopProgressTimer();
            this.cancelHideTimer();
        }

    }

    public int getCurrentPosition() {
        return this.mediaPlayer == null ? 0 : this.mediaPlayer.getCurrentPosition();
    }

    /**
     * Surface callbacks carry the started flag so the host knows whether playback had begun.
     */
    public interface Listener {
        void onSurfaceDestroyed(MediaPlayerView view, boolean started);

        void onSurfaceAvailable(MediaPlayerView view, boolean started, int width, int height);

        void onSurfaceSizeChanged(MediaPlayerView view, boolean started, int width, int height);
    }

    /**
     * Holds the control widgets and their display flags. User actions go out through viewListener
     * (the outer view), mirrorListener and hostListener.
     */
    class ControlBar extends AnimatedPanel implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private boolean playVisible;
        private boolean replayAllowed;
        private boolean fullScreenAllowed;
        private boolean progressShown;
        /**
         * True while the user drags the seek bar; during that time, player ticks do not move the
         * bar.
         */
        private boolean scrubbing;
        private boolean timeVisible;
        private boolean playing;
        private boolean buffering;
        private boolean ended;
        private boolean fullScreen;
        private boolean mirrorEnabled;
        private boolean mirrorHorizontalOn;
        private boolean mirrorVerticalOn;
        private int duration;
        private int position;
        private LinearLayout timeLayout;
        private TextView positionText;
        private TextView durationText;
        private SeekBar seekBar;
        private ProgressBar waitingView;
        private ImageView playView;
        private ImageView pauseView;
        private ImageView replayView;
        private ImageView fullScreenView;
        private ImageView normalScreenView;
        private LinearLayout mirrorLayout;
        private ImageView mirrorHorizontalView;
        private ImageView mirrorVerticalView;
        private PlaybackListener viewListener;
        private MirrorListener mirrorListener;
        private ToggleListener hostListener;

        public ControlBar(Context context, View view) {
            super(context, view);
            this.viewListener = null;
            this.mirrorListener = null;
            this.hostListener = null;
            this.scrubbing = false;
            this.buffering = false;
            this.replayAllowed = true;
            this.fullScreenAllowed = true;
            this.playVisible = true;
            this.progressShown = true;
            this.bindControlViews();
            this.bindControlListeners();
        }

        /**
         * Codes sent: 0 play, 1 pause, 2 replay, 3 horizontal mirror, 4 vertical mirror.
         */
        private void notifyControlAction(int what) {
            if (this.viewListener != null) {
                this.viewListener.onDurationChanged(what);
            }

        }

        private void notifyScrubEnd(int progress) {
            if (this.viewListener != null) {
                this.viewListener.onPositionChanged(progress);
            }

        }

        private void notifyScrubStart() {
            if (this.viewListener != null) {
                this.viewListener.onPlayComplete();
            }

        }

        private void bindControlViews() {
            this.seekBar = (SeekBar) this.view.findViewById(R.id.MediaPlayerControlSeekBar);
            this.positionText = (TextView) this.view.findViewById(R.id.MediaPlayerControlPositionTextView);
            this.durationText = (TextView) this.view.findViewById(R.id.MediaPlayerControlDurationTextView);
            this.timeLayout = (LinearLayout) this.view.findViewById(R.id.MediaPlayerControlTimeLinearLayout);
            this.waitingView = (ProgressBar) this.view.findViewById(R.id.MediaPlayerControlWaitingProgressBar);
            this.playView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlPlayImageView);
            this.pauseView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlPauseImageView);
            this.replayView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlReplayImageView);
            this.normalScreenView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlNormalScreenImageView);
            this.fullScreenView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlFullScreenImageView);
            this.mirrorLayout = (LinearLayout) this.view.findViewById(R.id.MediaPlayerControlMirrorLinearLayout);
            this.mirrorHorizontalView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlMirrorHorizontalImageView);
            this.mirrorVerticalView = (ImageView) this.view.findViewById(R.id.MediaPlayerControlMirrorVerticalImageView);
        }

        private void notifyMirrorHorizontal(boolean active) {
            if (this.mirrorListener != null) {
                this.mirrorListener.onMirrorHorizontal(active);
            }

        }

        private void bindControlListeners() {
            this.seekBar.setOnSeekBarChangeListener(this);
            this.playView.setOnClickListener(this);
            this.pauseView.setOnClickListener(this);
            this.replayView.setOnClickListener(this);
            this.normalScreenView.setOnClickListener(this);
            this.fullScreenView.setOnClickListener(this);
            this.mirrorHorizontalView.setOnClickListener(this);
            this.mirrorVerticalView.setOnClickListener(this);
        }

        private void notifyMirrorVertical(boolean active) {
            if (this.mirrorListener != null) {
                this.mirrorListener.onMirrorVertical(active);
            }

        }

        private void updateTimeVisibility() {
            // Showing the time also refreshes the buttons, so both stay in step after prepare.
            if (this.timeVisible) {
                this.timeLayout.setVisibility(0);
                this.updatePlayButtons();
            } else {
                this.timeLayout.setVisibility(8);
            }

        }

        private void notifyFullscreenChanged(boolean fullScreen) {
            if (this.hostListener != null) {
                this.hostListener.onToggle(fullScreen);
            }

        }

        /**
         * Buffering wins over ended, ended over playing, and playing over paused. For example,
         * buffering with progressShown false hides every button and the spinner too.
         */
        private void updatePlayButtons() {
            if (this.buffering) {
                if (this.progressShown) {
                    this.waitingView.setVisibility(0);
                } else {
                    this.waitingView.setVisibility(8);
                }

                this.playView.setVisibility(8);
                this.pauseView.setVisibility(8);
                this.replayView.setVisibility(8);
                this.mirrorLayout.setVisibility(8);
            } else {
                this.waitingView.setVisibility(8);
                if (this.ended) {
                    this.playView.setVisibility(8);
                    this.pauseView.setVisibility(8);
                    if (this.playVisible && this.replayAllowed) {
                        this.replayView.setVisibility(0);
                    } else {
                        this.replayView.setVisibility(8);
                    }

                    this.mirrorLayout.setVisibility(8);
                } else if (this.playing) {
                    this.playView.setVisibility(8);
                    if (this.playVisible) {
                        this.pauseView.setVisibility(0);
                    } else {
                        this.pauseView.setVisibility(8);
                    }

                    this.replayView.setVisibility(8);
                    if (this.mirrorEnabled) {
                        this.mirrorLayout.setVisibility(0);
                    } else {
                        this.mirrorLayout.setVisibility(8);
                    }
                } else {
                    if (this.playVisible) {
                        this.playView.setVisibility(0);
                    } else {
                        this.playView.setVisibility(8);
                    }

                    this.pauseView.setVisibility(8);
                    this.replayView.setVisibility(8);
                    this.mirrorLayout.setVisibility(8);
                }
            }

        }

        /**
         * With fullscreen disabled, neither toggle button is shown.
         */
        private void updateFullscreenButtons() {
            if (this.fullScreenAllowed) {
                if (this.fullScreen) {
                    this.fullScreenView.setVisibility(8);
                    this.normalScreenView.setVisibility(0);
                } else {
                    this.normalScreenView.setVisibility(8);
                    this.fullScreenView.setVisibility(0);
                }
            } else {
                this.normalScreenView.setVisibility(8);
                this.fullScreenView.setVisibility(8);
            }

        }

        private void updatePositionText() {
            this.positionText.setText(this.formatTime(this.position));
        }

        private void updateDurationText() {
            this.durationText.setText(this.formatTime(this.duration));
        }

        /**
         * The seek bar max equals the duration, so seek bar progress values are milliseconds.
         */
        public void setDuration(int duration) {
            this.duration = duration;
            this.seekBar.setMax(duration);
            this.updateDurationText();
        }

        /**
         * position is always stored. While scrubbing, only user drags update the text, and the bar
         * is left where the finger holds it.
         */
        public void setPosition(int position, boolean fromUser) {
            this.position = position;
            if (this.scrubbing) {
                if (fromUser) {
                    this.updatePositionText();
                }
            } else {
                this.updatePositionText();
                this.seekBar.setProgress(position);
            }

        }

        public void setMirrorListener(MirrorListener listener) {
            this.mirrorListener = listener;
        }

        public void setViewListener(PlaybackListener listener) {
            this.viewListener = listener;
        }

        public void setToggleListener(ToggleListener listener) {
            this.hostListener = listener;
        }

        /**
         * Like the other flag setters here, it only takes effect on the next updatePlayButtons or
         * updateFullscreenButtons call.
         */
        public void setMirrorEnabled(boolean mirrorEnabled) {
            this.mirrorEnabled = mirrorEnabled;
        }

        public boolean isFullScreen() {
            return this.fullScreen;
        }

        /**
         * Puts the controls in the loading look: the spinner shows if allowed, time is hidden and
         * position is 0.
         */
        public void resetControls() {
            this.buffering = true;
            this.timeVisible = false;
            this.playing = false;
            this.ended = false;
            this.scrubbing = false;
            this.setPosition(0, false);
            this.setBufferProgress(0);
            this.updateTimeVisibility();
            this.updatePlayButtons();
            this.updateFullscreenButtons();
            super.showPanel();
        }

        public void setBufferProgress(int bufferPercent) {
            // The math is done in int, so duration times percent must stay under
            // Integer.MAX_VALUE. For example, 200000 ms at 50 percent gives 100000.
            this.seekBar.setSecondaryProgress(this.duration * bufferPercent / 100);
        }

        public void setProgressVisible(boolean progressShown) {
            this.progressShown = progressShown;
        }

        /**
         * For example, 3725000 ms gives 3725 s, 5 s and 62 min; since 62 > 60 that becomes 1 h 2
         * min, "1:02:05". At exactly 60 minutes the two-field form is used: "60:00".
         */
        public String formatTime(int milliseconds) {
            int totalSeconds = milliseconds / 1000;
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds - seconds) / 60;
            if (minutes > 60) {
                int hours = minutes / 60;
                minutes %= 60;
                return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format(Locale.US, "%02d:%02d", minutes, seconds);
            }
        }

        public void setPlayVisible(boolean visible) {
            this.playVisible = visible;
        }

        public boolean isPlaying() {
            return this.playing;
        }

        public void setFullscreenEnabled(boolean enabled) {
            this.fullScreenAllowed = enabled;
        }

        public boolean isBuffering() {
            return this.buffering;
        }

        @Override
        public void destroy() {
        }

        /**
         * Also notifies the host listener, so a call from isClosable reaches the outer view's
         * onToggle.
         */
        public void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            this.updateFullscreenButtons();
            this.notifyFullscreenChanged(fullScreen);
        }

        public void setTimeVisible(boolean visible) {
            this.timeVisible = visible;
            this.updateTimeVisibility();
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
            this.updatePlayButtons();
        }

        public void setEnded(boolean ended) {
            this.ended = ended;
            this.updatePlayButtons();
        }

        public void setBuffering(boolean buffering) {
            this.buffering = buffering;
            this.updatePlayButtons();
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            boolean mirrorActive;
            if (id == this.playView.getId()) {
                this.notifyControlAction(0);
            } else if (id == this.pauseView.getId()) {
                this.notifyControlAction(1);
            } else if (id == this.replayView.getId()) {
                this.notifyControlAction(2);
            } else if (id == this.fullScreenView.getId()) {
                this.setFullScreen(true);
            } else if (id == this.normalScreenView.getId()) {
                this.setFullScreen(false);
            } else {
                if (id == this.mirrorHorizontalView.getId()) {
                    // The flag flips first, so the listener gets the new state; action 3 or 4 then
                    // extends the time the controls stay visible.
                    mirrorActive = !this.mirrorHorizontalOn;
                    this.mirrorHorizontalOn = mirrorActive;
                    this.notifyMirrorHorizontal(mirrorActive);
                    this.notifyControlAction(3);
                } else if (id == this.mirrorVerticalView.getId()) {
                    mirrorActive = !this.mirrorVerticalOn;
                    this.mirrorVerticalOn = mirrorActive;
                    this.notifyMirrorVertical(mirrorActive);
                    this.notifyControlAction(4);
                }
            }

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls come with fromUser false and are ignored, which
            // avoids feeding player updates back in.
            if (fromUser) {
                this.setPosition(progress, fromUser);
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Setting scrubbing before notifying keeps player ticks from moving the bar while the
            // drag starts.
            this.scrubbing = true;
            this.notifyScrubStart();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final thumb position becomes the seek target in the outer view's
            // onPositionChanged.
            this.scrubbing = false;
            this.notifyScrubEnd(seekBar.getProgress());
        }
    }
}
