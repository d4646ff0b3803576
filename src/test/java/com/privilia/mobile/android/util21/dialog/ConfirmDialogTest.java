/*
 * Checks that ConfirmDialog labels its positive button "OK" and passes the code set with setCode
 * to the listener method of whichever button is clicked. The listener records each call as text,
 * so the final assertion checks both the order of the calls and the code they carry.
 */
package com.privilia.mobile.android.util21.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

	@Test
	public void reportsTheButtonPressedWithItsCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder events = new StringBuilder();
		ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			public void onPositive(ConfirmDialog d, int code) { events.append("positive" + code + ";"); }
			public void onNegative(ConfirmDialog d, int code) { events.append("negative" + code + ";"); }
			public void onNeutral(ConfirmDialog d, int code) { events.append("neutral" + code + ";"); }
		});
		dialog.setCode(7);
		dialog.setTitle("Delete");
		dialog.setMessage("Delete the file?");
		dialog.show();

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper after each click runs any posted handler work before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button is clicked on the same dialog object, and its callback must also
		// carry code 7.
		shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("positive7;negative7;", events.toString());
	}
}
