/*
 * Shows a title-less AlertDialog with one radio button per sort option plus ascending and
 * descending buttons, and reports the checked option and direction to a SortDialogListener.
 * Callers register options with addItem, may preselect one with selectById, set a title and
 * listener, then call show, which rebuilds the radio buttons from the list. Checking a button
 * updates selectedItem by its position in the group, each direction button reports the current
 * selection, and cancelling reports onSortCancelled.
 */
package com.privilia.mobile.android.zerodrive.tour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class SortDialog implements DialogInterface.OnCancelListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	public interface SortDialogListener {
		public void onSortCancelled(SortDialog sortDialog);
		public void onSortChosen(SortDialog sortDialog, boolean ascending,
				int id, String name);
	}

	/**
	 * One sort option; id becomes the radio button's view id and is reported back, and a resource
	 * value of 0 means no text or no icon.
	 */
	class SortItem {
		String label;
		int id, iconRes, textRes;

		public SortItem(int id, int iconRes, int textRes) {
			this.id = id;
			this.iconRes = iconRes;
			this.textRes = textRes;
		}
	}

	private Context context;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private View view;
	private TextView titleView;
	private RadioGroup itemGroup;
	private Button ascendingButton, descendingButton;

	private ArrayList<SortItem> items = new ArrayList<SortItem>();
	private SortItem selectedItem;
	private SortDialogListener listener = null;

	public SortDialog(Context context) {
		this.context = context;
		this.initViews();
		this.bindListeners();
	}

	private void addItemView(SortItem item) {
		RadioButton view = (RadioButton) StorageUtils.inflate(context,
				R.layout.sort_dialog_item);

		view.setId(item.id);

		if (item.textRes == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(item.textRes);
			view.setVisibility(View.VISIBLE);
		}

		if (item.iconRes != 0) {
			// setCompoundDrawables draws at the drawable's existing bounds, so they are set to its
			// minimum size first.
			Drawable drawable = context.getResources().getDrawable(item.iconRes);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			view.setCompoundDrawables(drawable, null, null, null);
		}

		view.setTag(item);

		if (selectedItem == item) {
			view.setChecked(true);
		} else {
			view.setChecked(false);
		}

		itemGroup.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * index carries the chosen SortItem id, or -1 with a null name when nothing is selected.
	 */
	private void notifySortChosen(boolean ascending, int index, String name) {
		if (listener != null) {
			listener.onSortChosen(this, ascending, index, name);
		}
	}

	private void notifyCancelled() {
		if (listener != null) {
			listener.onSortCancelled(this);
		}
	}

	private void initViews() {
		this.builder = new AlertDialog.Builder(context);
		this.dialog = builder.create();
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.view = StorageUtils.inflate(context, R.layout.sort_dialog);

		this.titleView = (TextView) view
				.findViewById(R.id.SortDialogTitleTextView);
		this.itemGroup = (RadioGroup) view
				.findViewById(R.id.SortDialogItemRadioGroup);
		this.ascendingButton = (Button) view
				.findViewById(R.id.SortDialogAscendingButton);
		this.descendingButton = (Button) view
				.findViewById(R.id.SortDialogDescendingButton);
	}

	private void bindListeners() {
		this.dialog.setOnCancelListener(this);
		this.itemGroup.setOnCheckedChangeListener(this);
		this.ascendingButton.setOnClickListener(this);
		this.descendingButton.setOnClickListener(this);
	}

	public void show() {
		// Clearing first keeps a second show from adding a second set of buttons.
		this.itemGroup.removeAllViews();

		for (SortItem item : items) {
			// With no earlier selection the first item is taken, so after show selectedItem is
			// null only if items is empty.
			if (this.selectedItem == null)
				this.selectedItem = item;

			this.addItemView(item);
		}

		this.dialog.setView(view);
		this.dialog.show();
	}

	public void setTitle(int titleRes) {
		if (titleRes == 0) {
			this.titleView.setVisibility(View.GONE);
		} else {
			this.titleView.setText(titleRes);
			this.titleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Items appear in the order added and must be added before show to be listed.
	 */
	public void addItem(int id, int iconRes, int textRes) {
		items.add(new SortItem(id, iconRes, textRes));
	}

	public void setListener(SortDialogListener listener) {
		this.listener = listener;
	}

	public void dismiss() {
		this.dialog.dismiss();
	}

	/**
	 * Call before show so the button is drawn checked; with duplicate ids the last match wins, and
	 * an unknown id keeps the current selection.
	 */
	public void selectById(int id) {
		for (SortItem item : items) {
			if (id == item.id)
				this.selectedItem = item;
		}
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		notifyCancelled();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int index) {
		// The second argument is the checked view id; its child position matches the item's
		// position in items because show adds buttons in list order, so ids 7, 9 and 12 give
		// position 1 for id 9. A position out of range, such as -1 when no child has that id,
		// leaves the selection unchanged.
		int id = radioGroup.indexOfChild(radioGroup.findViewById(index));

		if (id >= 0 && id < items.size()) {
			this.selectedItem = items.get(id);
		}
	}

	@Override
	public void onClick(View view) {
		// Both buttons report the current selection, and this method does not dismiss the dialog;
		// clicks on other views are ignored.
		int id = view.getId();

		if (id == ascendingButton.getId()) {
			if (this.selectedItem == null)
				notifySortChosen(true, -1, null);
			else
				notifySortChosen(true, this.selectedItem.id,
						this.selectedItem.label);
		} else if (id == descendingButton.getId()) {
			if (this.selectedItem == null)
				notifySortChosen(false, -1, null);
			else
				notifySortChosen(false, this.selectedItem.id,
						this.selectedItem.label);
		}
	}
}
