/*
 * Fills a prompt panel from resource ids: an optional prefix text, icon and description, plus rows
 * of icon and description added one at a time. A resource id of 0 means absent. Each setter hides
 * its view for 0, setPrompt hides the whole container when all three ids are 0, and addItem skips
 * a row whose icon and description are both 0. destroy empties both containers and drops the view
 * references, so no setter may be called after it.
 */
package com.privilia.mobile.android.zerodrive.view.arcmenu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;

public class PromptView extends AnimatedPanel {

	private LinearLayout container;

	private TextView prefixView;

	private ImageView iconView;

	private TextView descView;

	private LinearLayout itemContainer;

	public PromptView(Context context, View container) {
		super(context, container);

		initBase();
		findViews();
		initState();

	}

	private void initBase() {
	}

	/*** Main view reference ***/

	private void findViews() {
		container = (LinearLayout) view.findViewById(R.id.PromptLinearLayout);
		prefixView = (TextView) view.findViewById(R.id.PromptPrefixTextView);
		iconView = (ImageView) view.findViewById(R.id.PromptIconImageView);
		descView = (TextView) view.findViewById(R.id.PromptDescTextView);
		itemContainer = (LinearLayout) view.findViewById(R.id.PromptItemLinearLayout);
	}

	private void initState() {

	}

	public void setPrefix(int prefix) {
		if (prefix == 0)
			prefixView.setVisibility(View.GONE);
		else {
			prefixView.setText(prefix);
			prefixView.setVisibility(View.VISIBLE);
		}
	}

	public void setPrompt(int prefix, int icon, int desc) {
		// For example, setPrompt(0, icon, 0) shows only the icon; any non-zero id makes the
		// container visible again.
		if (prefix == 0 && icon == 0 && desc == 0) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			setPrefix(prefix);
			setIcon(icon);
			setDesc(desc);
		}
	}

	/**
	 * Each row is inflated fresh and appended at wrap-content size; rows build up until destroy
	 * clears them.
	 */
	public void addItem(int icon, int desc) {
		if (icon == 0 && desc == 0) return;
		
		View item = NumberParser.inflate(context, R.layout.prompt_item);
		ImageView iconView = (ImageView) item.findViewById(R.id.PromptItemIconImageView);
		TextView descView = (TextView) item.findViewById(R.id.PromptItemDescTextView);
		
		// The row's own icon and description views hide themselves independently for 0, just as
		// the main views do.
		if(icon == 0) iconView.setVisibility(View.GONE);
		else {
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		}
		
		if(desc == 0) descView.setVisibility(View.GONE);
		else {
			descView.setText(desc);
			descView.setVisibility(View.VISIBLE);
		}
		
		itemContainer.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setIcon(int icon) {
		if (icon == 0)
			iconView.setVisibility(View.GONE);
		else {
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		}
	}

	public void setDesc(int desc) {
		if (desc == 0)
			descView.setVisibility(View.GONE);
		else {
			descView.setText(desc);
			descView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void destroy() {
		// Children are removed before the references are dropped.
		container.removeAllViews();
		container = null;
		prefixView = null;
		iconView = null;
		descView = null;
		itemContainer.removeAllViews();
		itemContainer = null;

	}

}
