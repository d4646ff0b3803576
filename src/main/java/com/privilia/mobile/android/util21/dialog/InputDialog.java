/*
 * Builds a form dialog with one labelled text field per added item, and on OK hands the entered
 * values, keyed by each item's key, to a SubmitListener. addItem only stores items; show() turns
 * each non-hidden item into a row in itemsContainer, in item order, and validateInputs and onClick
 * rely on that order to pair items with rows. Fields in VERIFY_ON_CHANGING mode register this
 * object as their TextWatcher, so every edit rechecks whether the OK button may be enabled. The
 * Cancel button reports to a separate CancelListener; both listeners are optional and skipped when
 * null.
 */
package com.privilia.mobile.android.util21.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.ResourceIds.LayoutIds;
import com.privilia.mobile.android.util21.ResourceIds.StringIds;
import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import java.util.ArrayList;
import java.util.Iterator;

public class InputDialog implements OnClickListener, TextWatcher {
	private Context context;

	private SubmitListener submitListener = null;
	private CancelListener cancelListener = null;
	private AlertDialog.Builder builder;

	/**
	 * Stored in the order added, which is also the order of the rows in itemsContainer once hidden
	 * items are left out.
	 */
	private ArrayList<InputItem> items = new ArrayList<InputDialog.InputItem>();
	/**
	 * One shared layout for every row: full width, and as tall as the row's content.
	 */
	private ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	private int code;
	private Object tag;
	private AlertDialog dialog;

	private int defaultBackground = android.R.color.transparent;
	private View contentView;
	private int defaultTextColor = Color.WHITE;
	private int defaultTextSize = 24;
	private LinearLayout itemsContainer;

	public InputDialog(Context context) {
		super();
		this.context = context;
		// createBuilder must run first, because setupView attaches the layout and buttons to the
		// dialog it creates.
		createBuilder();
		setupView();
		afterSetup();
	}

	private void afterSetup() {

	}

	private void notifyCancelled(InputDialog inputDialog) {
		if (cancelListener != null) {
			cancelListener.onInputCancelled(inputDialog);
		}
	}

	private void notifySubmit(InputDialog inputDialog,
			ArrayList<InputResult> inputResults) {
		if (submitListener != null) {
			submitListener.onSubmit(inputDialog, inputResults);
		}
	}

	private void createBuilder() {
		builder = new AlertDialog.Builder(context);
		dialog = builder.create();
	}

	private void setupView() {
		contentView = NumberParser.inflate(context, LayoutIds.input_dialog);
		dialog.setView(contentView);

		// Both buttons call onClick on this object, which separates them by its which argument.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getResources().getString(StringIds.Cancel), this);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getResources().getString(StringIds.OK), this);

	}

	public class InputItem {
		String title;
		String description;
		Drawable icon;
		String value;
		int key;
		/**
		 * No code here changes this, so every field takes plain text input.
		 */
		int inputType = InputType.TYPE_CLASS_TEXT;
		int mode = InputMode.CONFIRM_ALWAYS;

		public InputItem(int key, String title, String value,
				String description, int mode) {
			super();
			this.key = key;
			this.title = title;
			this.description = description;
			this.value = value;
			this.mode = mode;
		}
	}

	private void updateSubmitState() {
		// Called only after dialog.show() in show(), because the positive button is looked up on
		// the shown dialog.
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		boolean enable = validateInputs();
		button.setEnabled(enable);

	}

	/**
	 * Returns false as soon as one checked field is empty. HIDDEN items have no row and are
	 * skipped before i advances, so i counts only rows; READONLY and CONFIRM_ALWAYS rows are
	 * counted but not checked, which leaves VERIFY_ON_CHANGING and any other mode value to be
	 * checked. Example: items HIDDEN, VERIFY_ON_CHANGING, READONLY map to rows 0 and 1, and an
	 * empty field in row 0 returns false.
	 */
	private boolean validateInputs() {
		boolean res = true;
		int i = 0;
		Iterator<InputItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			InputItem inputItem = iterator.next();
			if (inputItem.mode == InputMode.HIDDEN) {
				continue;
			}
			LinearLayout viewGroup = (LinearLayout) itemsContainer
					.getChildAt(i++);
			if (inputItem.mode == InputMode.READONLY
					|| inputItem.mode == InputMode.CONFIRM_ALWAYS) {
				continue;
			}

			EditText editText = (EditText) viewGroup
					.findViewById(ViewIds.InputDialogItemEditText);
			if (editText.getText().toString().length() == 0) {
				res = false;
				break;
			}
		}
		return res;
	}

	/**
	 * 
	 * remove all previously added items
	 */
	public void clearItems() {
		// Only the stored list is emptied; rows already built stay until show() rebuilds them.
		items.clear();
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * add new input item
	 * 
	 * @param key
	 *            that this key come back to you in confirm callback (onSubmit)
	 * @param title
	 *            that this title appear as label into dialog
	 * @param value
	 *            if you want some initial value
	 * @param description
	 *            that this description appear below the title into dialog
	 * @param mode
	 *            one of the InputMode values
	 */
	public void addItem(int key, String title, String value, String description,
			int mode) {
		items.add(new InputItem(key, title, value, description, mode));
	}

	/**
	 * 
	 * @param cancelListener
	 *            that will notified on input cancelled
	 */
	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setSubmitListener(SubmitListener submitListener) {
		this.submitListener = submitListener;
	}

	public class InputResult {
		private String value;
		private int key;

		public InputResult(int key, String value) {
			super();
			setKey(key);
			setValue(value);
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setKey(int key) {
			this.key = key;
		}
	}

	/**
	 * 
	 * @param tag
	 *            every time that a object need to work with a dialog you can
	 *            use these field to adding flexibility
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * dialog title
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		dialog.setTitle(title);
	}

	public interface CancelListener {
		public void onInputCancelled(InputDialog inputDialog);
	}

	public interface SubmitListener {
		public void onSubmit(InputDialog inputDialog,
				ArrayList<InputResult> inputResults);
	}

	public void afterTextChanged(Editable s) {

	}

	public int getCode() {
		return code;
	}

	/**
	 * if you store dialog title into R.strings you can use these method
	 * 
	 * @param resId
	 */
	public void setTitleRes(int resId) {
		dialog.setTitle(resId);
	}

	/**
	 * 
	 * @param message
	 *            to apply to dialog
	 */
	public void setMessage(String message) {
		dialog.setMessage(message);
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public Object getTag() {
		return tag;
	}

	public void show() {

		itemsContainer = (LinearLayout) contentView
				.findViewById(ViewIds.InputDialogLinearLayout);
		// Rows from an earlier show() are removed so that calling show() again does not duplicate
		// them.
		itemsContainer.removeAllViews();
		boolean noFocus = true;
		for (Iterator<InputItem> iterator = items.iterator(); iterator
				.hasNext();) {
			InputItem inputItem = iterator.next();
			// Hidden items get no row, which is why the index loops in validateInputs and onClick
			// skip them before advancing.
			if (inputItem.mode == InputMode.HIDDEN) {
				continue;
			}

			LinearLayout itemLinearLayout = (LinearLayout) NumberParser.inflate(
					context, LayoutIds.input_dialog_item);
			itemsContainer.addView(itemLinearLayout, itemLayoutParams);

			ImageView iconImageView = (ImageView) itemLinearLayout
					.findViewById(ViewIds.InputDialogItemIconImageView);

			if (inputItem.icon == null) {
				iconImageView.setVisibility(View.GONE);
			} else {
				iconImageView.setVisibility(View.VISIBLE);
				iconImageView.setImageDrawable(inputItem.icon);
			}

			TextView titleTextView = (TextView) itemLinearLayout
					.findViewById(ViewIds.InputDialogItemTitleTextView);
			if (TextUtils.isEmpty(inputItem.title)) {
				titleTextView.setVisibility(View.GONE);
			} else {
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(inputItem.title);
			}

			TextView descriptionTextView = (TextView) itemLinearLayout
					.findViewById(ViewIds.InputDialogItemDescriptionTextView);
			if (TextUtils.isEmpty(inputItem.description)) {
				descriptionTextView.setVisibility(View.GONE);
			} else {
				descriptionTextView.setVisibility(View.VISIBLE);
				descriptionTextView.setText(inputItem.description);
			}

			EditText editText = (EditText) itemLinearLayout
					.findViewById(ViewIds.InputDialogItemEditText);
			editText.setInputType(inputItem.inputType);
			// The first item without an initial value takes focus; an item with a value gets it as
			// starting text.
			if (TextUtils.isEmpty(inputItem.value)) {
				if (noFocus) {
					editText.requestFocus();
					noFocus = false;
				}
			} else {
				editText.setText(inputItem.value);
			}

			// READONLY fields are disabled so their shown value cannot change; onClick reports the
			// stored value for them in any case.
			if (inputItem.mode == InputMode.READONLY) {
				editText.setEnabled(false);
			} else if (inputItem.mode == InputMode.VERIFY_ON_CHANGING) {
				// Only these fields register this object as watcher, so only edits to them recheck
				// the OK button.
				editText.addTextChangedListener(this);
			}

		}

		dialog.show();
		// Sets the starting enabled state, for example OK starts disabled when a
		// VERIFY_ON_CHANGING field has no initial value.
		updateSubmitState();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Modes are compared with ==; a value outside these four gets an editable field with no
	 * watcher, is checked by validateInputs, and is read from its field by onClick.
	 */
	public interface InputMode {
		/**
		 * default mode
		 */
		public static final int CONFIRM_ALWAYS = 0;
		/**
		 * confirm button will enable or disable depending of user typing
		 */
		public static final int VERIFY_ON_CHANGING = 1;
		public static final int READONLY = 2;
		public static final int HIDDEN = 3;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_NEGATIVE:
			// Only the Cancel button reaches the CancelListener; this class sets no
			// OnCancelListener, so a back-key cancel reports nothing.
			notifyCancelled(this);
			break;
		case AlertDialog.BUTTON_POSITIVE:
			// Builds the results in item order, pairing each non-hidden item with its row through
			// j in the same way validateInputs does.
			ArrayList<InputResult> inputResults = new ArrayList<InputDialog.InputResult>();
			int j = 0;
			Iterator<InputItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				InputItem inputItem = iterator.next();
				// HIDDEN and READONLY items return the value given to addItem, not text read from
				// a field.
				if (inputItem.mode == InputMode.HIDDEN) {
					inputResults.add(new InputResult(inputItem.key,
							inputItem.value));
					continue;
				}

				LinearLayout viewGroup = (LinearLayout) itemsContainer
						.getChildAt(j++);
				if (inputItem.mode == InputMode.READONLY) {
					inputResults.add(new InputResult(inputItem.key,
							inputItem.value));
					continue;
				}

				EditText editText = (EditText) viewGroup
						.findViewById(ViewIds.InputDialogItemEditText);
				// An empty field is left out rather than reported as an empty string, so the list
				// can be shorter than items and results are matched to items by key, not by
				// position.
				if (editText.getText().toString().length() != 0) {
					inputResults.add(new InputResult(inputItem.key, editText
							.getText().toString()));
				}
			}
			notifySubmit(this, inputResults);
			break;
		default:
			break;
		}
	}

	/**
	 * Fires for every edit in a VERIFY_ON_CHANGING field; the other two watcher methods stay empty
	 * because only the changed text matters.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateSubmitState();
	}

}
