/*
 * Android control panel laid over a media player view. It finds its buttons and three sub-panels
 * inside the inherited view, makes itself the click handler for every button, and keeps flags such
 * as playing, playlist size, toggles, volumes and the function-row mode. Each update method
 * redraws a button from those flags by visibility and alpha. A click flips the matching flag,
 * redraws, and reports the new value to an optional PlayerControlListener. The public setters
 * change a flag and redraw without notifying the listener. The visualizer mode is not a field
 * here: it is read from and written to the shared AppConfig.settings object.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.util21.d.SimplePanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.util.AppConfig;

public class MediaPlayerControlView extends AnimatedPanel implements
        View.OnClickListener {
    private ImageButton leftVolumeButton, rightVolumeButton;

    private ImageButton subtitleButton, equalizerButton, visualizerButton;

    private ImageButton playButton, pauseButton, previousButton, nextButton,
            playlistButton, settingButton;

    private ImageButton repeatOneButton, repeatAllButton, shuffleButton;

    private ImageButton mirrorHorizontalButton, mirrorVerticalButton,
            rotationLockButton;

    /**
     * Wrappers for sub-layouts: controlLayout appears only when the playlist has at least one
     * item, and the two function rows are switched by repeatMode.
     */
    private SimplePanel controlLayout, function1Layout, function2Layout;

    private boolean subtitleAvailable = false;

    private boolean playing = false;

    /**
     * Thresholds used by the update methods: below 1 hides the control layout and repeat-one;
     * repeat-all and shuffle need more than 1. With size 1, for example, the control layout and
     * repeat-one show, while repeat-all and shuffle are gone.
     */
    private int playlistSize = 0;

    private boolean repeatOneOn = false;

    private boolean repeatAllOn = false;

    private PlayerControlListener listener;

    /**
     * Clicks set each channel to exactly 0.0 or 1.0, and both values are always sent together to
     * the listener.
     */
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;

    private boolean equalizerAvailable = true;

    private boolean shuffleOn = false;
    private boolean subtitleOn = false;
    private boolean equalizerOn = false;

    /**
     * When true, the mirror buttons are shown and the visualizer button is removed; when false,
     * the mirror buttons are removed and the visualizer is drawn from its mode.
     */
    private boolean extraControlsHidden = false;
    private boolean mirrorHorizontalOn = false;
    private boolean mirrorVerticalOn = false;
    private boolean rotationLockOn = false;
    /**
     * When false, both play and pause are hidden whatever playing says.
     */
    private boolean playControlsEnabled = true;

    /**
     * Picks which function row is open and whether the setting button is dimmed. The setting
     * button is the only thing that changes it, stepping 0 -> 1 -> 2 -> 0, so it stays within 0 to
     * 2.
     */
    private int repeatMode = 0;

    /**
     * Order matters: findViews must assign every field before bindClickListeners and refreshAll
     * dereference them, or those calls throw NullPointerException.
     */
    public MediaPlayerControlView(Context context, View target) {
        super(context, target);

        initReserved();
        findViews();
        bindClickListeners();
        refreshAll();
    }

    private void initReserved() {

    }

    private void findViews() {
        // Each lookup uses the inherited context and view. The casts throw ClassCastException if a
        // layout id does not resolve to an ImageButton.
        controlLayout = new SimplePanel(context, view.findViewById(R.id.MediaPlayerControlViewControlRelativeLayout));
        playButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewPlayImageButton);
        pauseButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewPauseImageButton);
        previousButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewPrevImageButton);
        nextButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewNextImageButton);
        playlistButton =  (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewListImageButton);
        settingButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewSettingImageButton);

        function1Layout = new SimplePanel(context, view.findViewById(R.id.MediaPlayerControlViewFunction1LinearLayout));
        subtitleButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewSubtitleImageButton);
        equalizerButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewEqualizerImageButton);
        shuffleButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewShuffleImageButton);
        repeatOneButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewRepeatOneImageButton);
        repeatAllButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewRepeatAllImageButton);
        visualizerButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewVisualizerImageButton);

        function2Layout = new SimplePanel(context, view.findViewById(R.id.MediaPlayerControlViewFunction2LinearLayout));
        leftVolumeButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewLeftVolumeImageButton);
        rightVolumeButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewRightVolumeImageButton);
        mirrorHorizontalButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewMirrorHorizontalImageButton);
        mirrorVerticalButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewMirrorVerticalImageButton);
        rotationLockButton = (ImageButton) view
                .findViewById(R.id.MediaPlayerControlViewRotationLockImageButton);
    }

    /**
     * All seventeen buttons share this one listener, and onClick tells them apart by view id.
     */
    private void bindClickListeners() {
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        equalizerButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatOneButton.setOnClickListener(this);
        repeatAllButton.setOnClickListener(this);
        visualizerButton.setOnClickListener(this);
        leftVolumeButton.setOnClickListener(this);
        rightVolumeButton.setOnClickListener(this);
        mirrorHorizontalButton.setOnClickListener(this);
        mirrorVerticalButton.setOnClickListener(this);
        rotationLockButton.setOnClickListener(this);
    }

    /**
     * Redraws every button and panel from the current flags. The constructor calls it once;
     * afterwards, setters and clicks redraw only the parts they affect.
     */
    private void refreshAll() {
        updatePlayPauseButtons();
        updateControlLayoutVisibility();
        updateSubtitleButton();
        updateEqualizerButton();
        updateShuffleButton();
        updateRepeatOneButton();
        updateRepeatAllButton();
        updateVisualizerButton();
        updateLeftVolumeAlpha();
        updateRightVolumeAlpha();
        updateMirrorVisibility();
        updateMirrorHorizontalAlpha();
        updateMirrorVerticalAlpha();
        updateRotationLockAlpha();
        updateFunctionLayouts();
        updateSettingAlpha();
    }

    // 0: both function rows hidden, 1: first row shown, 2: second row shown
    private void updateFunctionLayouts() {
        switch (repeatMode) {
            case 1:
                function1Layout.showPanel();
                function2Layout.hidePanel();
                break;
            case 2:
                function1Layout.hidePanel();
                function2Layout.showPanel();
                break;
            default:
                function1Layout.hidePanel();
                function2Layout.hidePanel();
                break;
        }
    }

    /**
     * Play and pause use INVISIBLE rather than GONE, so they keep their place in the layout. For
     * example, with playing true only pause is visible, and after setPlayControlsEnabled(false)
     * neither is.
     */
    private void updatePlayPauseButtons() {
        if (!playControlsEnabled) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (playing) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Full alpha while a function row is open (mode 1 or 2), 0.3 when both rows are closed (mode
     * 0).
     */
    private void updateSettingAlpha() { setEnabledAlpha(settingButton, repeatMode != 0); }

    private void updateControlLayoutVisibility() {
        if (playlistSize < 1) {
            controlLayout.hidePanel();
        } else {
            controlLayout.showPanel();
        }
    }

    /**
     * GONE removes the button from the layout. Alpha is only refreshed while the button is
     * visible, so a stale alpha is corrected the next time it appears.
     */
    private void updateRepeatOneButton() {
        if (playlistSize < 1) {
            repeatOneButton.setVisibility(View.GONE);
        } else {
            repeatOneButton.setVisibility(View.VISIBLE);
            setEnabledAlpha(repeatOneButton, repeatOneOn);
        }
    }

    /**
     * Repeat-all needs at least two items.
     */
    private void updateRepeatAllButton() {
        if (playlistSize > 1) {
            repeatAllButton.setVisibility(View.VISIBLE);
            setEnabledAlpha(repeatAllButton, repeatAllOn);
        } else {
            repeatAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle follows the same more-than-one rule as repeat-all.
     */
    private void updateShuffleButton() {
        if (playlistSize > 1) {
            setEnabledAlpha(shuffleButton, shuffleOn);
            shuffleButton.setVisibility(View.VISIBLE);
        } else {
            shuffleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any volume above zero counts as on; in practice it is either 0.0 or 1.0.
     */
    private void updateLeftVolumeAlpha() { setEnabledAlpha(leftVolumeButton, leftVolume > 0.0f); }

    private void updateRightVolumeAlpha() { setEnabledAlpha(rightVolumeButton, rightVolume > 0.0f); }

    private void updateSubtitleButton() {
        if (subtitleAvailable) {
            subtitleButton.setVisibility(View.VISIBLE);
            setEnabledAlpha(subtitleButton, subtitleOn);
        } else {
            subtitleButton.setVisibility(View.GONE);
        }
    }

    private void updateEqualizerButton() {
        if (equalizerAvailable) {
            equalizerButton.setVisibility(View.VISIBLE);
            setEnabledAlpha(equalizerButton, equalizerOn);
        } else {
            equalizerButton.setVisibility(View.GONE);
        }
    }

    private void updateMirrorVisibility() {
        if (extraControlsHidden) {
            mirrorHorizontalButton.setVisibility(View.VISIBLE);
            mirrorVerticalButton.setVisibility(View.VISIBLE);
        } else {
            mirrorHorizontalButton.setVisibility(View.GONE);
            mirrorVerticalButton.setVisibility(View.GONE);
        }
    }

    /**
     * Modes 0 and 1 show different icons at full alpha, and mode 2 reuses the "on" icon dimmed. A
     * mode outside 0 to 2 matches no case, so the button keeps whatever icon, alpha and visibility
     * it last had.
     */
    private void updateVisualizerButton() {
        if (extraControlsHidden) {
            visualizerButton.setVisibility(View.GONE);
            return;
        }

        switch (AppConfig.settings.visualizerMode) {
            case 0:
                visualizerButton.setImageResource(R.drawable.visualizer_on_48dp);
                setEnabledAlpha(visualizerButton, true);
                visualizerButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                visualizerButton.setImageResource(R.drawable.visualizer_auto_48dp);
                setEnabledAlpha(visualizerButton, true);
                visualizerButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                visualizerButton.setImageResource(R.drawable.visualizer_on_48dp);
                setEnabledAlpha(visualizerButton, false);
                visualizerButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateMirrorHorizontalAlpha() {
        setEnabledAlpha(mirrorHorizontalButton, mirrorHorizontalOn);
    }

    private void updateMirrorVerticalAlpha() {
        setEnabledAlpha(mirrorVerticalButton, mirrorVerticalOn);
    }

    private void updateRotationLockAlpha() {
        setEnabledAlpha(rotationLockButton, rotationLockOn);
    }

    /**
     * Alpha only changes how the button looks; a dimmed button still receives clicks and still
     * reaches onClick.
     */
    private void setEnabledAlpha(ImageView imageView, boolean enabled) {
        if (enabled) {
            imageView.setAlpha(1.0f);
        } else {
            imageView.setAlpha(0.3f);
        }
    }

    /**
     * Redraws the four playlist-dependent views and does not tell the listener.
     */
    public void setPlaylistSize(int size) {
        this.playlistSize = size;
        updateControlLayoutVisibility();
        updateRepeatOneButton();
        updateRepeatAllButton();
        updateShuffleButton();
    }

    /**
     * Null is allowed: every notify helper checks for null, so clicks still update the panel's own
     * state and drawing without a listener.
     */
    public void setListener(PlayerControlListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other public setters, this mirrors external state without calling the listener, so
     * calling it from a listener callback does not call back into the listener.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        updatePlayPauseButtons();
    }

    public void setPlayControlsEnabled(boolean enabled) {
        this.playControlsEnabled = enabled;
        updatePlayPauseButtons();
    }

    public void setShuffleActive(boolean active) {
        this.shuffleOn = active;
        updateShuffleButton();
    }

    public void setSubtitleActive(boolean active) {
        this.subtitleOn = active;
        updateSubtitleButton();
    }

    public void setEqualizerActive(boolean active) {
        this.equalizerOn = active;
        updateEqualizerButton();
    }

    public void setSubtitleAvailable(boolean available) {
        this.subtitleAvailable = available;
        updateSubtitleButton();
    }

    /**
     * Redraws both the mirror pair and the visualizer, because both depend on this flag.
     */
    public void setExtraControlsHidden(boolean hidden) {
        this.extraControlsHidden = hidden;
        updateMirrorVisibility();
        updateVisualizerButton();
    }

    @Override
    public void destroy() {

    }

    /**
     * Hides the panel with a fade-out animation through the parent's hide.
     */
    @Override
    public void hidePanel() {
        super.hide(AnimationType.FadeOut);
    }

    /**
     * The user-interaction notice goes out first, for every click, even one that matches no
     * button. Branches compare view ids, so each button needs a distinct id; the first match wins.
     */
    @Override
    public void onClick(View v) {
        notifyUserInteraction();
        // The flag changes before the listener hears of it, so the buttons flip right away rather
        // than waiting for a later setPlaying call.
        if (v.getId() == playButton.getId()) {
            playing = true;
            notifyPlayRequested();
            updatePlayPauseButtons();
        } else if (v.getId() == pauseButton.getId()) {
            playing = false;
            notifyPauseRequested();
            updatePlayPauseButtons();
        } else if (v.getId() == pauseButton.getId()) {
            notifyPauseRequested();
        } else if (v.getId() == previousButton.getId()) {
            notifyPreviousRequested();
        } else if (v.getId() == nextButton.getId()) {
            notifyNextRequested();
        } else if (v.getId() == playlistButton.getId()) {
            notifyPlaylistRequested();
        } else if (v.getId() == settingButton.getId()) {
            // Stepping the mode opens row 1, then row 2, then closes both. Only the rows and the
            // setting alpha are redrawn, and the listener is not told.
            switch (repeatMode) {
                case 0:
                    repeatMode = 1;
                    break;
                case 1:
                    repeatMode = 2;
                    break;
                case 2:
                    repeatMode = 0;
                    break;
            }
            updateFunctionLayouts();
            updateSettingAlpha();
        } else if (v.getId() == repeatOneButton.getId()) {
            // Each toggle follows the same pattern: flip the flag, redraw that button, then pass
            // the new value to the listener.
            repeatOneOn = !repeatOneOn;
            updateRepeatOneButton();
            notifyRepeatOneChanged(repeatOneOn);
        } else if (v.getId() == repeatAllButton.getId()) {
            repeatAllOn = !repeatAllOn;
            updateRepeatAllButton();
            notifyRepeatAllChanged(repeatAllOn);
        } else if (v.getId() == shuffleButton.getId()) {
            shuffleOn = !shuffleOn;
            updateShuffleButton();
            notifyShuffleChanged(shuffleOn);
        } else if (v.getId() == leftVolumeButton.getId()) {
            // The exact compare holds because only 0.0 and 1.0 are ever assigned. For example,
            // left at 1.0 becomes 0.0, the button drops to 0.3 alpha, and the listener receives
            // (0.0, 1.0).
            if (leftVolume == 0.0f) {
                leftVolume = 1.0f;
            } else {
                leftVolume = 0.0f;
            }
            updateLeftVolumeAlpha();
            notifyVolumeChanged(leftVolume, rightVolume);
        } else if (v.getId() == rightVolumeButton.getId()) {
            // Mirrors the left channel: right at 0.0 becomes 1.0, and with left still 1.0 the
            // listener receives (1.0, 1.0).
            if (rightVolume == 0.0f) {
                rightVolume = 1.0f;
            } else {
                rightVolume = 0.0f;
            }
            updateRightVolumeAlpha();
            notifyVolumeChanged(leftVolume, rightVolume);
        } else if (v.getId() == subtitleButton.getId()) {
            subtitleOn = !subtitleOn;
            updateSubtitleButton();
            notifySubtitleChanged(subtitleOn);
        } else if (v.getId() == equalizerButton.getId()) {
            equalizerOn = !equalizerOn;
            updateEqualizerButton();
            notifyEqualizerChanged(equalizerOn);
        } else if (v.getId() == visualizerButton.getId()) {
            // Steps the shared visualizerMode setting 0 -> 1 -> 2 -> 0, and any other value
            // restarts at 0. The new mode is drawn first, then sent to the listener, then handed
            // to Settings2 with the context.
            if (AppConfig.settings.visualizerMode == 0) {
                AppConfig.settings.visualizerMode = 1;
            } else if (AppConfig.settings.visualizerMode == 1) {
                AppConfig.settings.visualizerMode = 2;
            } else {
                AppConfig.settings.visualizerMode = 0;
            }
            // The button is redrawn from the mode just written, so with extraControlsHidden true
            // it stays gone even though the mode still changes and is still reported.
            updateVisualizerButton();
            notifyVisualizerModeChanged(AppConfig.settings.visualizerMode);
            Settings2.setVirtualizerType(context, AppConfig.settings.visualizerMode);
        } else if (v.getId() == mirrorHorizontalButton.getId()) {
            // The mirror and rotation toggles update alpha only. Their visibility is left to
            // updateMirrorVisibility, so clicks while they are shown flip the flag and report it.
            mirrorHorizontalOn = !mirrorHorizontalOn;
            updateMirrorHorizontalAlpha();
            notifyMirrorHorizontalChanged(mirrorHorizontalOn);
        } else if (v.getId() == mirrorVerticalButton.getId()) {
            mirrorVerticalOn = !mirrorVerticalOn;
            updateMirrorVerticalAlpha();
            notifyMirrorVerticalChanged(mirrorVerticalOn);
        } else if (v.getId() == rotationLockButton.getId()) {
            rotationLockOn = !rotationLockOn;
            updateRotationLockAlpha();
            notifyRotationLockChanged(rotationLockOn);
        }
    }

    /**
     * Each notify helper skips the call when no listener is set, so events that happen before
     * setListener are not queued or replayed.
     */
    private void notifyUserInteraction() {
        if (listener != null) {
            listener.onUserInteraction();
        }
    }

    private void notifyPlayRequested() {
        if (listener != null) {
            listener.onPlayClicked();
        }
    }

    private void notifyPauseRequested() {
        if (listener != null) {
            listener.onPauseClicked();
        }
    }

    private void notifyPreviousRequested() {
        if (listener != null) {
            listener.onPreviousClicked();
        }
    }

    private void notifyNextRequested() {
        if (listener != null) {
            listener.onNextClicked();
        }
    }

    private void notifyPlaylistRequested() {
        if (listener != null) {
            listener.onPlaylistClicked();
        }
    }

    private void notifyRepeatOneChanged(boolean enabled) {
        if (listener != null) {
            listener.onRepeatOneChanged(enabled);
        }
    }

    private void notifyRepeatAllChanged(boolean enabled) {
        if (listener != null) {
            listener.onRepeatAllChanged(enabled);
        }
    }

    private void notifyShuffleChanged(boolean enabled) {
        if (listener != null) {
            listener.onShuffleChanged(enabled);
        }
    }

    private void notifyVolumeChanged(float left, float right) {
        if (listener != null) {
            listener.onVolumeChanged(left, right);
        }
    }

    private void notifySubtitleChanged(boolean enabled) {
        if (listener != null) {
            listener.onSubtitleChanged(enabled);
        }
    }

    private void notifyEqualizerChanged(boolean enabled) {
        if (listener != null) {
            listener.onEqualizerChanged(enabled);
        }
    }

    private void notifyVisualizerModeChanged(int mode) {
        if (listener != null) {
            listener.onVisualizerModeChanged(mode);
        }
    }

    private void notifyMirrorHorizontalChanged(boolean enabled) {
        if (listener != null) {
            listener.onMirrorHorizontalChanged(enabled);
        }
    }

    private void notifyMirrorVerticalChanged(boolean enabled) {
        if (listener != null) {
            listener.onMirrorVerticalChanged(enabled);
        }
    }

    private void notifyRotationLockChanged(boolean enabled) {
        if (listener != null) {
            listener.onRotationLockChanged(enabled);
        }
    }

    /**
     * Callbacks run on the thread that delivers the click, after the panel has already redrawn
     * itself. The boolean and mode arguments carry the new state, and onVolumeChanged carries both
     * channels even when only one changed.
     */
    public interface PlayerControlListener {
        void onPlayClicked();

        void onPauseClicked();

        void onPreviousClicked();

        void onNextClicked();

        void onPlaylistClicked();

        void onRepeatOneChanged(boolean enabled);

        void onRepeatAllChanged(boolean enabled);

        void onShuffleChanged(boolean enabled);

        void onVolumeChanged(float leftVolume, float rightVolume);

        void onSubtitleChanged(boolean enabled);

        void onEqualizerChanged(boolean enabled);

        void onVisualizerModeChanged(int mode);

        void onMirrorHorizontalChanged(boolean enabled);

        void onMirrorVerticalChanged(boolean enabled);

        void onRotationLockChanged(boolean enabled);

        void onUserInteraction();
    }
}
