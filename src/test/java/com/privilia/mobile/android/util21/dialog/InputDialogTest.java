/*
 * Builds an InputDialog with a read-only row that already holds a value and an editable row that
 * is checked as it changes. The test then checks three things: OK stays disabled while the checked
 * row is empty, it turns on as soon as text is typed, and the submit listener gets one result per
 * row in the order the rows were added.
 */
package com.privilia.mobile.android.util21.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

	@Test
	public void refusesAnEmptyRequiredFieldThenReportsTheTypedText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<String> results = new ArrayList<String>();
		InputDialog dialog = new InputDialog(activity);
		// The third argument is the row's value, which comes back first in the results. The
		// editable row passes null there, so it starts empty.
		dialog.addItem(1, "Drive", "Dropbox", null, InputDialog.InputMode.READONLY);
		dialog.addItem(2, "Folder name", null, "A new folder", InputDialog.InputMode.VERIFY_ON_CHANGING);
		dialog.setSubmitListener(new InputDialog.SubmitListener() {
			public void onSubmit(InputDialog d, ArrayList<InputDialog.InputResult> inputResults) {
				for (InputDialog.InputResult r : inputResults) results.add(r.getValue());
			}
		});
		dialog.show();

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = shown.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());

		// The editable row is the second child of the dialog's linear layout, so its EditText is
		// looked up inside child 1.
		EditText name = (EditText) ((android.view.ViewGroup) shown.findViewById(ViewIds.InputDialogLinearLayout))
				.getChildAt(1).findViewById(ViewIds.InputDialogItemEditText);
		name.setText("Music");
		// setText alone enables OK, so a VERIFY_ON_CHANGING row is checked on each change to its
		// text, with no focus change or submit needed.
		assertTrue(ok.isEnabled());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[Dropbox, Music]", results.toString());
	}
}
