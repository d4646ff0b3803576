/*
 * Checks that AudioEqualizerPanel saves its mode and band levels, and that a new panel on a
 * freshly inflated player view reads them back. Each panel is built on the equalizer scroll view
 * of the media player layout, the main looper is advanced by 100 ms before its views are read, and
 * destroy() is called on one panel before the next is made. The second test stores a custom slot
 * with more values than the device has bands and checks that only the device's band rows are
 * built.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEqualizerPanelTest {

	/**
	 * Inflates the player layout, sets it as the activity's content so the views are attached, and
	 * makes the equalizer panel visible.
	 */
	private static View show(Activity activity) {
		View root = LayoutInflater.from(activity).inflate(R.layout.zero_drive_media_player_view, null);
		activity.setContentView(root);
		View panel = root.findViewById(R.id.CloudPlayerEqualizerScrollView);
		panel.setVisibility(View.VISIBLE);
		return panel;
	}

	@Test
	public void presetModeAndCustomBandsAreKept() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = show(activity);
		AudioEqualizerPanel panel = new AudioEqualizerPanel(activity, view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		((RadioButton) view.findViewById(R.id.AudioEqualizerCustomEqualizerRadioButton)).setChecked(true);
		SeekBar band = firstBand(view);
		band.setProgress(band.getMax());
		// setProgress from code reports fromUser false, so the move is also passed to the panel as
		// a user change.
		panel.onProgressChanged(band, band.getMax(), true);
		panel.destroy();

		// a new panel reads the custom mode and the band level back
		View again = show(activity);
		AudioEqualizerPanel second = new AudioEqualizerPanel(activity, again);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(((RadioButton) again.findViewById(R.id.AudioEqualizerCustomEqualizerRadioButton)).isChecked());
		assertEquals(band.getMax(), firstBand(again).getProgress());

		// back to the presets, which the next panel keeps too
		((RadioButton) again.findViewById(R.id.AudioEqualizerPresetEqualizerRadioButton)).setChecked(true);
		second.destroy();
		View third = show(activity);
		// No looper idle here: the preset radio button must already be checked when the
		// constructor returns.
		new AudioEqualizerPanel(activity, third);
		assertTrue(((RadioButton) third.findViewById(R.id.AudioEqualizerPresetEqualizerRadioButton)).isChecked());
		assertFalse(Settings2.isUseCustomEqualizers(activity));
	}

	@Test
	public void aCustomSlotSavedWithMoreBandsLoadsTheBandsThisDeviceHas() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings2.setUseCustomEqualizers(activity, true);
		// Slot 0 is stored with ten comma-separated values, more than the five rows expected
		// below.
		Settings2.setCustomEqualizer(activity, 0, "9,300,0,0,0,0,0,0,0,0");
		View view = show(activity);
		new AudioEqualizerPanel(activity, view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Robolectric's equalizer has five bands
		assertEquals(5, ((LinearLayout) view.findViewById(R.id.AudioEqualizerLinearLayout)).getChildCount());
	}

	/**
	 * SeekBar of the first row in the band list.
	 */
	private static SeekBar firstBand(View view) {
		return (SeekBar) ((LinearLayout) view.findViewById(R.id.AudioEqualizerLinearLayout))
				.getChildAt(0).findViewById(R.id.AudioEqualizerItemSeekBar);
	}
}
