/*
 * Builds an arc-shaped pop-up menu: a hint image either toggles an ArcLayout of item icons or,
 * once a default item is set, selects that item directly. addItem inflates a view for each
 * ArcMenuItem and gives its icon a click listener. That listener grows the chosen item, shrinks
 * the rest, and collapses the arc once the chosen item's animation ends. The click then reaches
 * onClick, which matches the icon back to its ArcMenuItem and reports the item's id through
 * OnArcMenuListener. addItem and resetMenu keep the items list and the arc's children in step.
 */
package com.privilia.mobile.android.zerodrive.view.arcmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.zerodrive.AppResources;
import com.privilia.mobile.android.zerodrive.R;

import java.util.ArrayList;

public class ArcMenu extends RelativeLayout implements View.OnClickListener {

	public static interface OnArcMenuListener {
		public void onItemSelected(int id);
	}

	/**
	 * itemId is what the listener receives; iconResId is drawn on the item and on the hint when it
	 * is the default; imageView is filled by addItem and matched by findItem.
	 */
	public static class ArcMenuItem {
		ImageView imageView;
		int itemId;
		int iconResId;
		
		public ArcMenuItem() {
			
		}
		
		public ArcMenuItem(int id, int iconRes) {
			itemId = id;
			iconResId = iconRes;
		}
	}

	private ArcLayout arcLayout;
	private ImageView hintView;
	private int hintResId;
	private ArcMenuItem defaultItem;
	private OnArcMenuListener listener;

	private ArrayList<ArcMenuItem> items = new ArrayList<ArcMenuItem>();

	public ArcMenu(Context context) {
		super(context);
		initViews(context);
	}

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		readAttributes(attrs);
	}

	private OnClickListener createItemClickListener(final OnClickListener listener) {
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The icon's parent (the inflated item view) is what animates, so the whole item
				// grows rather than just the image.
				View menuItemView = view.getParent() != null ? (View) view.getParent() : view;
				// The chosen item scales to 2x and fades out over 400 ms; collapse runs only when
				// this animation ends.
				final Animation menuItemAnimation = animateView(menuItemView, true, 400);
				menuItemAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						/* do nothing. */
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						/* do nothing. */
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Defers collapse to a later pass of the UI thread instead of running it
						// inside the animation callback.
						postDelayed(new Runnable() {

							@Override
							public void run() {
								collapse();
							}
						}, 0);
					}
				});

				int childCount = arcLayout.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = arcLayout.getChildAt(i);
					/* If childView is a ViewGroup, it is probably a menu item. */
					if (childView instanceof ViewGroup) {
						ViewGroup container = (ViewGroup) childView;
						/* If the container doesn't have the clicked view, hide it. */
						if (container.indexOfChild(view) == -1) {
							animateView(childView, false, 300);
						}
					}
					/* If childView is not a ViewGroup, hide it. */
					else {
						if (view != childView) {
							animateView(childView, false, 300);
						}
					}
				}
				arcLayout.invalidate();

				if (listener != null) {
					// The wrapped listener is called at once, before any of the animations finish.
					listener.onClick(view);
				}
			}
		};
	}

	/**
	 * Scales from 1 to 2 when selected and to 0 otherwise, both about the view's center, while
	 * fading from opaque to transparent; fill-after holds the end state until collapse clears it.
	 */
	private static Animation createItemAnimation(long duration, boolean selected) {
		AnimationSet animationSet = new AnimationSet(true);
		Animation animation = new ScaleAnimation(1f, selected ? 2f : 0f, 1f, selected ? 2f : 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(animation);
		animation = new AlphaAnimation(1f, 0f);
		animationSet.addAnimation(animation);

		animationSet.setDuration(duration);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setFillAfter(true);

		return animationSet;
	}

	private Animation animateView(View view, boolean selected, long duration) {
		Animation animation = createItemAnimation(duration, selected);
		view.setAnimation(animation);

		return animation;
	}

	/**
	 * Compares by identity; a view not made by addItem gives null, and onClick then reports
	 * nothing.
	 */
	private ArcMenuItem findItem(View targetView) {
		for (ArcMenuItem item : items) {
			if (item.imageView == targetView) return item;
		}

		return null;
	}

	private void notifyItemSelected(int id) {
		if (listener != null) listener.onItemSelected(id);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.arc_menu, this);

		hintView = (ImageView) findViewById(R.id.ArcMenuHintImageView);
		arcLayout = (ArcLayout) findViewById(R.id.ArcMenuHintChildArcLayout);

		ViewGroup hintContainer = (ViewGroup) findViewById(R.id.ArcMenuHintHintFrameLayout);
		hintContainer.setClickable(true);
		hintContainer.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View view, MotionEvent event) {
				// From collapsed, toggle(true) animates the items out; from expanded,
				// toggle(false) snaps them back without animation. Returning false leaves the
				// event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (defaultItem == null) {
						arcLayout.toggle(!arcLayout.isExpanded());
					} else {
						notifyItemSelected(defaultItem.itemId);
					}
				}

				return false;
			}
		});
	}

	private void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			// Each attribute falls back to the layout's current value, so missing ones keep its
			// defaults. itemPadding must be read here, before addItem applies it to icons.
			TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.ArcLayout, 0, 0);

			float fromAngle = a.getFloat(3, 180f);
			float toAngle = a.getFloat(5, 360f);
			arcLayout.setAngles(fromAngle, toAngle);

			int childSize = a.getDimensionPixelSize(2, arcLayout.getChildSize());
			arcLayout.setChildSize(childSize);
			itemPadding = a.getDimensionPixelSize(1, itemPadding);
			int childMargin = a.getDimensionPixelSize(0, arcLayout.getChildMargin());
			arcLayout.setChildMargin(childMargin);
			int padding = a.getDimensionPixelSize(4, arcLayout.getLayoutPadding());
			arcLayout.setLayoutPadding(padding);

			a.recycle();
		}
	}

	/**
	 * Clears the fill-after animations left on every child, then snaps the layout to collapsed.
	 */
	private void collapse() {
		int childCount = arcLayout.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = arcLayout.getChildAt(index);

			child.clearAnimation();
		}

		arcLayout.setExpanded(false);
	}

	private int itemPadding;

	public void addItem(ArcMenuItem item) {
		// Item padding is applied when the item is added, so a later change to itemPadding does
		// not reach existing icons.
		View itemView = NumberParser.inflate(getContext(), R.layout.arc_menu_item);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.ArcMenuItemImageView);
		imageView.setImageResource(item.iconResId);
		imageView.setOnClickListener(createItemClickListener(this));
		imageView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		item.imageView = imageView;
		items.add(item);

		arcLayout.addView(itemView);
	}

	public void resetMenu(boolean collapsed) {
		// The flag goes to setExpanded as is, so true leaves the emptied layout expanded.
		arcLayout.removeAllViews();
		arcLayout.setExpanded(collapsed);
		items.clear();
	}

	public boolean isExpanded() {
		return arcLayout.isExpanded();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Also invalidates the arc so its children redraw together with this view.
		arcLayout.invalidate();
	}

	@Override
	public void onClick(View v) {
		ArcMenuItem item = findItem(v);
		if (item != null) notifyItemSelected(item.itemId);
	}

	public void setDefaultItem(ArcMenuItem item) {
		defaultItem = item;

		// Null restores the hint image from setHintViewImageResource and makes hint touches toggle
		// the arc again; a non-null item makes them select it directly.
		if (defaultItem == null)
			hintView.setImageResource(hintResId);
		else
			hintView.setImageResource(defaultItem.iconResId);
	}

	public void setExpanded(boolean expanded) {
		arcLayout.setExpanded(expanded);
	}

	public void setHintViewImageResource(int resId) {
		hintResId = resId;
		hintView.setImageResource(resId);
	}

	public void setOnArcMenuListener(OnArcMenuListener listener) {
		this.listener = listener;
	}

}
