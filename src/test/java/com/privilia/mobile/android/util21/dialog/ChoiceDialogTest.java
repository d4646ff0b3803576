/*
 * Shows a ChoiceDialog with two items and checks the listener calls in order. A tap on a row
 * reports that row's code and value, and cancelling the dialog afterwards reports the cancel. Each
 * call is appended as text, so a single assertion checks both the order and the arguments.
 */
package com.privilia.mobile.android.util21.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogTest {

	@Test
	public void reportsTheTappedRowsCodeAndValue() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder events = new StringBuilder();
		ChoiceDialog dialog = new ChoiceDialog(activity);
		dialog.setListener(new ChoiceDialog.ChoiceListener() {
			public void onChoiceCancelled(ChoiceDialog d) { events.append("cancel;"); }
			public void onChoiceSelected(ChoiceDialog d, int code, String value) { events.append(code + "=" + value + ";"); }
		});
		dialog.setMessage("Open with");
		dialog.addItem(1, "Player", "player");
		// The four-argument form adds a second text before the value; the last argument, "viewer",
		// is what onChoiceSelected receives.
		dialog.addItem(2, "Viewer", "A photo viewer", "viewer");
		dialog.show();

		Dialog shown = ShadowDialog.getLatestDialog();
		ListView list = (ListView) shown.findViewById(ViewIds.ChoiceDialogListView);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		shown.cancel();
		// Idling the main looper runs the work the dialog posted, so both callbacks have happened
		// before the assertion.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("2=viewer;cancel;", events.toString());
	}
}
