/*
 * A title bar panel over an inflated view, holding a back image, an optional icon, the title text,
 * a refresh control and a row of custom icons added at runtime. Every click goes through the
 * single onClick, which matches the view id and calls one of four ItemActionListener callbacks; no
 * callback is made while no listener is set. Two flags, refreshVisible and refreshing, hold the
 * refresh state, and updateRefreshState turns them into visibilities.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;

public class BackTitleView extends AnimatedPanel implements View.OnClickListener {
	private int iconSize;
	private boolean refreshVisible;
	private boolean refreshing;
	private ImageView backImage;
	private ImageView iconImage;
	private TextView nameText;
	private ImageView refreshImage;
	private ProgressBar refreshProgress;
	private LinearLayout customLayout;
	private ItemActionListener listener;

	public BackTitleView(Context context, View container) {
		super(context, container);
		this.refreshVisible = false;
		this.refreshing = false;
		loadIconSize();
		// bindViews must run before bindListeners, which calls setOnClickListener on the fields
		// that bindViews assigns.
		bindViews();
		bindListeners();
	}

	private void loadIconSize() {
		// getDimension returns pixels as a float, and the cast truncates it, so 47.6 becomes 47.
		iconSize = (int) context.getResources().getDimension(R.dimen.BackTitleIcon);
	}

	private void bindViews() {
		backImage = (ImageView) view.findViewById(R.id.BackTitleBackImageView);
		iconImage = (ImageView) view.findViewById(R.id.BackTitleIconImageView);
		nameText = (TextView) view.findViewById(R.id.BackTitleNameTextView);
		refreshImage = (ImageView) view.findViewById(R.id.BackTitleRefreshImageView);
		refreshProgress = (ProgressBar) view.findViewById(R.id.BackTitleRefreshProgressBar);
		customLayout = (LinearLayout) view.findViewById(R.id.BackTitleCustomLinearLayout);
	}

	private void bindListeners() {
		refreshImage.setOnClickListener(this);
		refreshProgress.setOnClickListener(this);
		backImage.setOnClickListener(this);
		// The root view also takes clicks, and onClick reports these as title clicks.
		view.setOnClickListener(this);
	}

	/**
	 * The refresh control has three states: both views GONE when hidden, the image alone when
	 * idle, and the progress bar alone while refreshing.
	 */
	private void updateRefreshState() {
		if (refreshVisible) {
			if (refreshing) {
				refreshImage.setVisibility(View.GONE);
				refreshProgress.setVisibility(View.VISIBLE);
			} else {
				refreshImage.setVisibility(View.VISIBLE);
				refreshProgress.setVisibility(View.GONE);
			}
		} else {
			refreshImage.setVisibility(View.GONE);
			refreshProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void destroy() {
		backImage = null;
		iconImage = null;
		nameText = null;
		// customLayout is null after destroy, so addIcon and clearIcons must not be called after
		// it.
		customLayout.removeAllViews();
		customLayout = null;
	}

	public void clearIcons() {
		customLayout.removeAllViews();
	}

	public void setBackgroundColor(int color) {
		view.setBackgroundColor(color);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == backImage.getId()) {
			notifyBackClick();
		} else if (id == refreshImage.getId()) {
			// Refresh clicks are dropped while the control is hidden. A click on the image passes
			// true and a click on the progress bar passes false.
			if (refreshVisible) {
				notifyRefreshClick(true);
			}
		} else if (id == refreshProgress.getId()) {
			if (refreshVisible) {
				notifyRefreshClick(false);
			}
		} else if (id == this.view.getId()) {
			notifyTitleClick();
		} else {
			// custom icons carry their code as a string tag
			notifyIconClick(NumberParser.parseInt((String) view.getTag()));
		}
	}

	public void addIcon(int code, int resId) {
		// The inflated layout is cast to ImageView, so its root must be an ImageView.
		ImageView icon = (ImageView) NumberParser.inflate(context, R.layout.back_title_icon);
		icon.setImageResource(resId);
		// The code is stored as a string tag and parsed back in onClick, so code 7 is stored as
		// "7" and comes back as 7.
		icon.setTag(String.valueOf(code));
		icon.setOnClickListener(this);
		// Each custom icon is a square of iconSize by iconSize pixels.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(iconSize, iconSize);
		customLayout.addView(icon, params);
	}

	private void notifyTitleClick() {
		if (listener != null) {
			listener.onTitleClick(this);
		}
	}

	private void notifyBackClick() {
		if (listener != null) {
			listener.onPanelClosed(this);
		}
	}

	private void notifyRefreshClick(boolean refresh) {
		if (listener != null) {
			listener.onRefreshClick(this, refresh);
		}
	}

	private void notifyIconClick(int code) {
		if (listener != null) {
			listener.onIconClick(this, code);
		}
	}

	public void setListener(ItemActionListener listener) {
		this.listener = listener;
	}

	public void setTitle(String name) {
		nameText.setText(name);
	}

	public void setRefreshVisible(boolean enabled) {
		// Any running spinner is reset here, so showing the control always starts in the idle
		// state.
		this.refreshVisible = enabled;
		this.refreshing = false;
		updateRefreshState();
	}

	public void setTitleRes(int stringId) {
		nameText.setText(stringId);
	}

	public void setRefreshing(boolean refreshing) {
		// This changes what is shown only while refreshVisible is true.
		this.refreshing = refreshing;
		updateRefreshState();
	}

	public void setIcon(int resId) {
		iconImage.setImageResource(resId);
		// The icon is set visible here, and no code in this class hides it again.
		iconImage.setVisibility(View.VISIBLE);
	}

}
