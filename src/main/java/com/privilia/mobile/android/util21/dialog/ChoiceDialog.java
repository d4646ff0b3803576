package com.privilia.mobile.android.util21.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.ResourceIds.LayoutIds;
import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import java.util.ArrayList;

/**
 * A list dialog in which tapping a row reports that row's code and value to the ChoiceListener.
 * Cancelling is reported through onChoiceCancelled. Rows are built from items when show() runs.
 */
public class ChoiceDialog implements OnCancelListener, OnItemClickListener {
	private Context context;

	private ChoiceListener listener = null;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	private View contentView;
	private ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
	private Object tag;
	private int code;
	private int itemBackgroundRes = 0;

	/**
	 * Item text uses this only while textColorRes is 0. A nonzero textColorRes always takes
	 * priority.
	 */
	private int textColor = Color.WHITE;
	private int textColorRes = 0;
	private float textSize = 0f;
	private float iconSize = 0f;

	private int fallbackBackgroundColor = 0;
	private int fallbackBackgroundRes = 0;
	private TextView messageView;
	private View extraView;

	public ChoiceDialog(Context context) {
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
	public ChoiceDialog(Context context, boolean overlay) {
		super();
		this.context = context;
		this.overlay = overlay;
		// initDialog must run first. It creates dialog, contentView and messageView, which the
		// setters below use.
		initDialog();
		afterInit();
	}

	private boolean overlay = false;

	private void dispatchItemClick(ChoiceDialog dialog, int code, String value) {
		if (listener != null) {
			listener.onChoiceSelected(dialog, code, value);
		}
	}

	private void initDialog() {
		builder = new AlertDialog.Builder(context);
		dialog = builder.create();

		// The window type must be set before the dialog is shown. TYPE_SYSTEM_ALERT needs the
		// SYSTEM_ALERT_WINDOW permission declared, as the constructor doc says.
		if (overlay) {
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setOnCancelListener(this);
		// Window features must be requested before content is added. For an AlertDialog that
		// happens when it is first shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		contentView = NumberParser.inflate(context, LayoutIds.choice_dialog);
		messageView = (TextView) contentView
				.findViewById(ViewIds.ChoiceDialogMessageTextView);
	}

	private void afterInit() {

	}

	private void dispatchCancel(ChoiceDialog choiceDialog) {
		if (listener != null) {
			// This is called only from onCancel (back key or touch outside).
			listener.onChoiceCancelled(choiceDialog);
		}
	}

	/**
	 * 
	 * @return a code that you provide to this instance previously
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 
	 * @param textSize
	 *            that will apply for title of all ChoiceItem
	 */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	/**
	 * 
	 * @param resId
	 *            that will apply for title and description color of all
	 *            ChoiceItem
	 */
	public void setTextColorRes(int resId) {
		this.textColorRes = resId;
	}

	/**
	 * add a simple item
	 * 
	 * @param code
	 *            a code that will pass through onItemSelected callback
	 * @param title
	 *            the title of this item
	 */
	public void addItem(int code, String title) {
		items.add(new ChoiceItem(code, title));
	}

	/**
	 * add an item which can have an associated value this time :)
	 * 
	 * @param code
	 *            a code that will pass through onItemSelected callback
	 * @param title
	 *            the title of this item
	 * @param value
	 *            the associated value for this item this value will pass
	 *            through onItemSelected callback also
	 */
	public void addItem(int code, String title, String value) {
		items.add(new ChoiceItem(code, title, value));
	}

	/**
	 * add an item which also can have a description this time :)
	 * 
	 * @param code
	 *            a code that will pass through onItemSelected callback
	 * @param title
	 *            the title of this item
	 * @param description
	 *            the description of this item
	 * @param value
	 *            the associated value for this item this value will pass
	 *            through onItemSelected callback also
	 */
	public void addItem(int code, String title, String description, String value) {
		items.add(new ChoiceItem(code, title, description, value));
	}

	public void setListener(ChoiceListener l) {
		this.listener = l;
	}

	/**
	 * every time that a object need to work with a ChoiceDialog you can use
	 * these field to adding flexibility
	 * 
	 * @param tag
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * 
	 * @param message
	 *            in case of null or empty this field auto collapse
	 */
	public void setMessage(String message) {
		// Null and empty both set GONE, so the message takes no space at all.
		if (NumberParser.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
	}

	/**
	 * 
	 * @return associated Object
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * 
	 * @param iconSize
	 *            the size of the square containing the icon of every item
	 */
	public void setIconSize(float iconSize) {
		this.iconSize = iconSize;
	}

	public void setFallbackBackgroundRes(int fallbackBackgroundRes) {
		this.fallbackBackgroundRes = fallbackBackgroundRes;
	}

	public interface ChoiceListener {
		/**
		 * called when this dialog is cancelled
		 * 
		 * @param choiceDialog
		 */
		public void onChoiceCancelled(ChoiceDialog choiceDialog);

		/**
		 * 
		 * @param choiceDialog
		 *            the ChoiceDialog which triggered this event
		 * @param code
		 *            the code that you provide previously
		 * @param value
		 *            the value associated with the selected item
		 */
		public void onChoiceSelected(ChoiceDialog choiceDialog, int code,
				String value);
	}

	class ChoiceItem {
		String title;
		String description;
		Drawable icon;
		int code;
		String value;

		public ChoiceItem(int code, String title) {
			super();
			this.code = code;
			this.title = title;
		}

		public ChoiceItem(int code, String title, String value) {
			super();
			this.code = code;
			this.title = title;
			this.value = value;
		}

		public ChoiceItem(int code, String title, String description,
				String value) {
			super();
			this.code = code;
			this.title = title;
			this.description = description;
			this.value = value;
		}
	}

	/**
	 * Reads items live, so every item added before show() appears. Positions map one to one onto
	 * items, and onItemClick relies on that.
	 */
	class ChoiceAdapter extends BaseAdapter {

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// Ids are not used. Clicks are resolved by position.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ChoiceItem choiceItem = items.get(position);
			if (convertView == null) {
				// The background is applied only when a row is first inflated. Recycled rows keep
				// the background they were given then.
				convertView = NumberParser.inflate(
						context,
						com.privilia.mobile.android.util21.ResourceIds.LayoutIds.choice_dialog_item);
				// Priority is itemBackgroundRes, then fallbackBackgroundRes if positive, then
				// fallbackBackgroundColor if nonzero. With 0 in all three the layout's own
				// background stays.
				if (itemBackgroundRes == 0) {
					if (fallbackBackgroundRes > 0) {
						convertView.setBackgroundResource(fallbackBackgroundRes);
					} else if (fallbackBackgroundColor != 0) {
						convertView.setBackgroundColor(fallbackBackgroundColor);
					}
				} else {
					convertView.setBackgroundResource(itemBackgroundRes);
				}
			}

			ImageView iconImageView = (ImageView) convertView
					.findViewById(ViewIds.ChoiceDialogItemIconImageView);

			if (choiceItem.icon == null) {
				iconImageView.setVisibility(View.GONE);
			} else {
				iconImageView.setVisibility(View.VISIBLE);
				iconImageView.setImageDrawable(choiceItem.icon);
				// The size is in pixels and truncated, so 48.7 gives a 48 by 48 box. A size of 0
				// or less keeps the layout size.
				if (iconSize > 0f) {
					iconImageView.getLayoutParams().width = (int) iconSize;
					iconImageView.getLayoutParams().height = (int) iconSize;
				}
			}

			TextView titleView = (TextView) convertView
					.findViewById(ViewIds.ChoiceDialogItemTitleTextView);
			titleView.setText(choiceItem.title);
			if (textColorRes == 0) {
				titleView.setTextColor(textColor);
			} else {
				titleView.setTextColor(context.getResources().getColor(
						textColorRes));
			}

			// Only positive sizes are applied. TextView.setTextSize(float) takes SP.
			if (textSize > 0) {
				titleView.setTextSize(textSize);
			}

			TextView descriptionTextView = (TextView) convertView
					.findViewById(ViewIds.ChoiceDialogItemDescriptionTextView);
			if (NumberParser.isEmpty(choiceItem.description)) {
				// Without a description the title gets 10 px above and below. With one the padding
				// is reset to 0, because a recycled row may carry either state.
				titleView.setPadding(0, 10, 0, 10);
				descriptionTextView.setVisibility(View.GONE);
			} else {
				titleView.setPadding(0, 0, 0, 0);
				descriptionTextView.setText(choiceItem.description);
				if (textColorRes == 0) {
					descriptionTextView.setTextColor(textColor);
				} else {
					descriptionTextView.setTextColor(context.getResources()
							.getColor(textColorRes));
				}
				descriptionTextView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * show dialog :)
	 */
	public void show() {
		// The content view and adapter are attached here, so setters called before show() take
		// effect. extraView is added filling the linear layout.
		dialog.setView(contentView);
		ChoiceAdapter adapter = new ChoiceAdapter();
		ListView listView = (ListView) contentView
				.findViewById(ViewIds.ChoiceDialogListView);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		if (extraView != null) {
			LinearLayout choiceDialogLinearLayout = (LinearLayout) contentView
					.findViewById(ViewIds.ChoiceDialogLinearLayout);
			choiceDialogLinearLayout.addView(extraView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		dialog.show();
	}

	/**
	 * 
	 * @param size
	 *            message text size in SP (Scale-independent pixel)
	 */
	public void setMessageTextSize(float size) {
		messageView.setTextSize(size);
	}

	/**
	 * 
	 * @param color
	 *            ARGB color for message text color
	 */
	public void setMessageTextColor(int color) {
		messageView.setTextColor(color);
	}

	/**
	 * dismiss dialog
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * 
	 * @param color
	 *            ARGB color for message background
	 */
	public void setMessageBackgroundColor(int color) {
		messageView.setBackgroundColor(color);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void onCancel(DialogInterface dialog) {
		dispatchCancel(ChoiceDialog.this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChoiceItem choiceItem = items.get(position);
		// The dialog stays open after a tap. Dismissing is left to the listener.
		dispatchItemClick(ChoiceDialog.this, choiceItem.code, choiceItem.value);
	}

}
