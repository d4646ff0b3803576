/*
 * Checks that SubtitleSettingPanel keeps the subtitle font colour and size: one panel sets them,
 * and a second panel on a freshly inflated view must show the same values.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.privilia.mobile.android.zerodrive.R;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSettingPanelTest {

	/**
	 * Returns only the subtitle scroll view of a new player layout, without attaching it to the
	 * activity.
	 */
	private static View inflate(Activity activity) {
		return LayoutInflater.from(activity).inflate(R.layout.zero_drive_media_player_view, null)
				.findViewById(R.id.CloudPlayerSubtitleScrollView);
	}

	@Test
	public void fontColorAndSizeAreKept() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = inflate(activity);
		SubtitleSettingPanel panel = new SubtitleSettingPanel(activity, view);

		view.findViewById(R.id.SubtitleSettingFontColorView).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		// The colour is passed straight to the panel instead of being picked inside the dialog.
		panel.onColorChanged(Color.YELLOW);
		SeekBar size = (SeekBar) view.findViewById(R.id.SubtitleSettingFontSizeSeekBar);
		size.setProgress(8);
		// setProgress from code reports fromUser false, so the change is also passed to the panel
		// as a user move.
		panel.onProgressChanged(size, 8, true);

		View again = inflate(activity);
		new SubtitleSettingPanel(activity, again);
		assertEquals(8, ((SeekBar) again.findViewById(R.id.SubtitleSettingFontSizeSeekBar)).getProgress());
		assertEquals(Color.YELLOW, ((ColorDrawable) again.findViewById(R.id.SubtitleSettingFontColorView).getBackground()).getColor());
	}
}
