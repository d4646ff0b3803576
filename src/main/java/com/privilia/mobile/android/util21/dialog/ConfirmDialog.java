/*
 * Wraps an AlertDialog that reports which of its three buttons was pressed, together with a code
 * the caller sets, to a ConfirmListener, and can also show a list of checkable options. The
 * constructor builds the dialog, its body and its buttons at once, so title, message, listener and
 * code can be set in any order before show() or showDialog(). Button presses arrive in onClick and
 * cancellation in onCancel, and both go through dispatch helpers that skip a null listener. The
 * option list and the button styling are applied only after the dialog is shown, because getButton
 * can return null before that.
 */
package com.privilia.mobile.android.util21.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.ResourceIds.LayoutIds;
import com.privilia.mobile.android.util21.ResourceIds.StringIds;
import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import java.util.ArrayList;

public class ConfirmDialog implements OnCancelListener, OnClickListener,
		OnItemClickListener {
	private Context context;

	private ConfirmListener listener = null;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	private View contentView;
	private int default_background = android.R.color.transparent;
	/**
	 * -1 means no background resource is applied, so the platform's own button background stays.
	 */
	private int buttonBackgroundRes = -1;
	private int buttonTextColor = Color.WHITE;
	/**
	 * Passed to TextView.setTextSize(float), so it is read as scaled pixels; it sizes both the
	 * buttons and the option titles.
	 */
	private int buttonTextSize = 24;

	/**
	 * Rows for the option list; showDialog binds the list only when this holds at least one entry,
	 * and onItemClick flips the checked flag of the entry at the tapped position.
	 */
	private ArrayList<OptionItem> options = new ArrayList<OptionItem>();
	private Object tag;
	/**
	 * Passed unchanged to every listener callback, so one listener can tell several dialogs apart.
	 */
	private int code;
	/**
	 * Null until showDialog binds a non-empty option list; onItemClick relies on this, since list
	 * clicks can only come from a bound list.
	 */
	private OptionAdapter adapter;

	public ConfirmDialog(Context context) {
		this(context, false);
	}

	/**
	 * to use this dialog in overlay mode you have to declare in manifest
	 * android.permission.SYSTEM_ALERT_WINDOW
	 * 
	 * @param context
	 *            if you use Activity context
	 * @param overlay
	 *            if true so this dialog able to show over another app or
	 *            desktop
	 */
	public ConfirmDialog(Context context, boolean overlay) {
		super();
		this.context = context;
		this.overlay = overlay;
		// Runs last so that context and overlay are already set when initDialog reads them.
		initDialog();
	}

	/**
	 * Field initializers run before the constructor body, so this false default does not overwrite
	 * the value the constructor assigns, even though it is declared below it.
	 */
	private boolean overlay = false;

	/**
	 * Null is ignored because getButton may return null for a button that has no view.
	 */
	private void styleButton(Button button) {
		if (button == null) {
			return;
		}
		if (buttonBackgroundRes != -1) {
			button.setBackgroundResource(buttonBackgroundRes);
		}
		if (buttonTextColor != -1) {
			button.setTextColor(buttonTextColor);
		}
		button.setTextSize(buttonTextSize);
	}

	private void setButtonVisibility(Button button, int visibility) {
		if (button == null) {
			return;
		}
		button.setVisibility(visibility);
	}

	private void dispatchPositive(ConfirmDialog dialog, int code) {
		if (listener != null) {
			listener.onPositive(dialog, code);
		}
	}

	private void dispatchNegative(ConfirmDialog dialog, int code) {
		if (listener != null) {
			listener.onNegative(dialog, code);
		}
	}

	private void dispatchNeutral(ConfirmDialog dialog, int code) {
		if (listener != null) {
			listener.onNeutral(dialog, code);
		}
	}

	private void initDialog() {
		builder = new AlertDialog.Builder(context);
		dialog = builder.create();

		if (overlay) {
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		dialog.setOnCancelListener(this);

		// The inflated layout becomes the dialog body, and showDialog later looks up the option
		// ListView inside it.
		contentView = NumberParser.inflate(context, LayoutIds.confirm_dialog);
		dialog.setView(contentView);
		// All three buttons route to this object's onClick, which tells them apart by its which
		// argument; positive and neutral both start with the OK label, and showDialog shows only
		// one of the two at a time.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getResources().getString(StringIds.OK), this);

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getResources().getString(StringIds.Cancel), this);

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				context.getResources().getString(StringIds.OK), this);
	}

	/**
	 * 
	 * @return return a Object which was attached last time
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * 
	 * @param tag
	 *            every time that a object need to work with this dialog you
	 *            can use these field to adding flexibility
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

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * 
	 * @param listener
	 *            that receive events from this dialog
	 */
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * 
	 * @param hideButton
	 *            pass true to hide the positive and negative buttons and show
	 *            only the neutral button
	 */
	public void showDialog(boolean hideButton) {
		// Shown first so that the buttons exist when getButton is called below.
		dialog.show();

		if (options.size() > 0) {
			ListView listView = (ListView) contentView
					.findViewById(ViewIds.ConfirmDialogListView);
			adapter = new OptionAdapter();
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
		}

		Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button button3 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		// With hideButton true only the neutral button stays, giving a single OK; with false the
		// positive and negative buttons show and the neutral one is hidden.
		setButtonVisibility(button1, hideButton ? View.GONE : View.VISIBLE);
		setButtonVisibility(button2, hideButton ? View.GONE : View.VISIBLE);
		setButtonVisibility(button3, hideButton ? View.VISIBLE : View.GONE);
		styleButton(button1);
		styleButton(button2);
		styleButton(button3);
	}

	public interface ConfirmListener {
		public void onPositive(ConfirmDialog confirmDialog, int code);

		/**
		 * also called when the dialog is cancelled
		 */
		public void onNegative(ConfirmDialog confirmDialog, int code);

		public void onNeutral(ConfirmDialog confirmDialog, int code);
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Replaces the label of the given button and keeps this object as its click handler.
	 */
	public void setButton(int which, CharSequence text) {
		dialog.setButton(which, text, this);
	}

	/**
	 * show dialog
	 */
	public void show() {
		showDialog(false);
	}

	/**
	 * dialog message
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		dialog.setMessage(message);
	}

	/**
	 * 
	 * @param resId
	 *            if you store dialog title into R.strings you can use these
	 *            method
	 */
	public void setTitleRes(int resId) {
		dialog.setTitle(resId);
	}

	class OptionAdapter extends BaseAdapter {

		public int getCount() {
			return options.size();
		}

		public Object getItem(int position) {
			return options.get(position);
		}

		/**
		 * Ids are not used; clicks are resolved by position.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			OptionItem optionItem = options.get(position);
			if (convertView == null) {
				convertView = NumberParser.inflate(context,
						LayoutIds.confirm_dialog_option_item);
			}

			CheckBox optionCheckBox = (CheckBox) convertView
					.findViewById(ViewIds.ConfirmDialogOptionItemCheckBox);
			// Set on every bind, because a recycled row view keeps the checkbox state of whatever
			// option it showed before.
			optionCheckBox.setChecked(optionItem.isChecked());

			ImageView iconImageView = (ImageView) convertView
					.findViewById(ViewIds.ConfirmDialogOptionItemIconImageView);
			if (optionItem.icon == null) {
				iconImageView.setVisibility(View.GONE);
			} else {
				iconImageView.setVisibility(View.VISIBLE);
				iconImageView.setImageDrawable(optionItem.icon);
			}

			TextView titleView = (TextView) convertView
					.findViewById(ViewIds.ConfirmDialogOptionItemTitleTextView);
			titleView.setText(optionItem.title);
			titleView.setTextColor(buttonTextColor);
			titleView.setTextSize(buttonTextSize);

			TextView descriptionTextView = (TextView) convertView
					.findViewById(ViewIds.ConfirmDialogOptionItemDescriptionTextView);
			// Without a description the title gets 10 pixels of padding above and below to keep
			// the row height; with one the padding is removed and the description is shown in the
			// button text color.
			if (NumberParser.isEmpty(optionItem.description)) {
				titleView.setPadding(0, 10, 0, 10);
				descriptionTextView.setVisibility(View.GONE);
			} else {
				titleView.setPadding(0, 0, 0, 0);
				descriptionTextView.setText(optionItem.description);
				descriptionTextView.setTextColor(buttonTextColor);
				descriptionTextView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	public class OptionItem {
		String title;
		String description;
		Drawable icon;
		boolean checked;

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean isChecked() {
			return checked;
		}
	}

	/**
	 * A back-key press or an outside touch is reported as onNegative with the same code, so a
	 * listener cannot tell a cancel from a Cancel tap.
	 */
	public void onCancel(DialogInterface dialog) {
		dispatchNegative(this, code);
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_NEGATIVE:
			dispatchNegative(this, code);
			break;
		case AlertDialog.BUTTON_POSITIVE:
			dispatchPositive(this, code);
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			dispatchNeutral(this, code);
			break;
		default:
			break;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OptionItem optionItem = options.get(position);
		// Toggles the tapped option and asks the adapter to rebind, which redraws the checkbox
		// from the new state.
		optionItem.setChecked(optionItem.isChecked() == false);
		adapter.notifyDataSetChanged();
	}

}
