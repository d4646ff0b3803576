/*
 * Drives TourDialog inside a Robolectric activity and checks both the pages it shows and the tour
 * flags kept in Settings2. show(0, false) walks through each pending tour in turn, and a tour
 * closed with its check box ticked stays done. show(1, false) opens a list of all tours, where
 * closing a tour returns to the list and closing again dismisses the dialog.
 */
package com.privilia.mobile.android.zerodrive.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourDialogTest {

	@Test
	public void walksThePendingToursAndCloseKeepsThemDone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new TourDialog(activity).show(0, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView title = (TextView) dialog.findViewById(R.id.TourDialogTitleTextView);
		Button next = (Button) dialog.findViewById(R.id.TourDialogNextButton);
		CheckBox understand = (CheckBox) dialog.findViewById(R.id.TourDialogContentUnderstandCheckBox);
		// The three tours in the order they are expected, with their page counts alongside.
		int[] titles = {R.string.TourWindowV550_Title, R.string.TourTitleV550_Title, R.string.TourSearchV550_Title};
		int[] pages = {5, 8, 6};
		for (int t = 0; t < titles.length; t++) {
			assertEquals(activity.getString(titles[t]), title.getText().toString());
			// The first page counts as shown; each Next click adds one until Next is disabled on
			// the last page, giving 5, 8 and 6.
			int shown = 1;
			while (next.isEnabled()) {
				next.performClick();
				shown++;
			}
			assertEquals(pages[t], shown);
			// The box is ticked before closing, which moves on to the next pending tour and, as
			// the checks after the loop show, leaves the tours marked done.
			understand.setChecked(true);
			dialog.findViewById(R.id.TourDialogCloseButton).performClick();
		}
		assertFalse(dialog.isShowing());
		assertFalse(Settings2.isBooleanDefaultTrue(activity, "TourWindow550"));

		// nothing is pending any more: the first-start tour closes at once
		new TourDialog(activity).show(0, false);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void drawerTourListsAllToursAndReturnsToTheList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new TourDialog(activity).show(1, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.TourDialogItemListView);
		// The list holds all three tours; item 2 is the search tour.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(2);
		TextView title = (TextView) dialog.findViewById(R.id.TourDialogTitleTextView);
		assertEquals(activity.getString(R.string.TourSearchV550_Title), title.getText().toString());
		dialog.findViewById(R.id.TourDialogCloseButton).performClick();
		assertEquals(activity.getString(R.string.ChoiceTour), title.getText().toString());
		dialog.findViewById(R.id.TourDialogCloseButton).performClick();
		assertFalse(dialog.isShowing());
		// The box was never ticked here, so the search tour is still pending.
		assertTrue(Settings2.isBooleanDefaultTrue(activity, "TourSearch550"));
	}
}
