package com.privilia.mobile.android.zerodrive.view.arcmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.privilia.mobile.android.zerodrive.AppResources;

/**
 * A {@link ViewGroup} that lays out its children along an arc between a start
 * and an end angle.
 */
public class ArcLayout extends ViewGroup {

	/** The default child size in pixels. */
	private int childSize = 36;
	
	/** The default margin in pixels around each child. */
	private int childMargin = 20;
	
	/**
	 * The default padding in pixels around the whole layout.
	 */
	private int layoutPadding = 20;

	/** Indicate it this layout is expanded or collapsed. */
	private boolean expanded = false;
	
	/** The computed radius in pixels, see {@link #calcRadius(int, int)}. */
	private int radius;

	/**
	 * The angle range in degrees taken by this layout.
	 */
	private float startAngle = 180f;
	/**
	 * sweepAngle is used as the end angle, not a span: the step is (sweepAngle - startAngle) /
	 * (count - 1). With 180 to 360 and y pointing down, sin is never positive, so children sit
	 * above the centre.
	 */
	private float sweepAngle = 360f;

	/**
	 * Creates a new {@link ArcLayout} using the default child size, margin and
	 * angle range.
	 */
	public ArcLayout(Context context) {
		super(context);
	}

	/**
	 * Creates a new {@link ArcLayout} reading the child size from the optional
	 * XML attributes.
	 */
	public ArcLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.ArcLayout, 0, 0);
			// A missing attribute gives 0, which replaces the default of 36; a negative value is
			// clamped to 0.
			childSize = Math.max(a.getDimensionPixelSize(2, 0), 0);
			a.recycle();
		}
	}

	/**
	 * Half of size plus margin, divided by sin 45°. Defaults: (36 + 20) / 2 = 28, and 28 / 0.707 ≈
	 * 39.6, truncated to 39.
	 */
	private static int calcRadius(int childSize, int childMargin) {
		return (int) (((childSize + childMargin) / 2) / Math.sin(Math.toRadians(45f)));
	}

	private static int mirrorIndex(boolean clockwise, int count, int index) {
		return clockwise ? count - 1 - index : index;
	}

	/**
	 * The delay grows with the mirrored index and is then reshaped by the interpolator. Example:
	 * count 4, base 300, factor 0.1 gives unit 30 and total 120; index 1 gives 30 / 120 = 0.25, so
	 * the result is 120 × interpolation(0.25).
	 */
	private static long calcDelay(int count, boolean clockwise, int index, float factor, long baseDelay, Interpolator interpolator) {
		float unitDelay = baseDelay * factor;
		long delay = (long) (mirrorIndex(clockwise, count, index) * unitDelay);
		float totalDelay = unitDelay * count;

		float radio = interpolator.getInterpolation(delay / totalDelay);
		return (long) (totalDelay * radio);
	}

	/**
	 * Child centre at the given angle and radius, with a square of childSize around it (childSize
	 * / 2 is integer division).
	 */
	private static Rect calcChildRect(int parentCenterX, int parentCenterY, int radius, float degrees, int childSize) {
		double childCenterX = parentCenterX + radius * Math.cos(Math.toRadians(degrees));
		double childCenterY = parentCenterY + radius * Math.sin(Math.toRadians(degrees));

		return new Rect((int) (childCenterX - childSize / 2), (int) (childCenterY - childSize / 2), (int) (childCenterX + childSize / 2),
				(int) (childCenterY + childSize / 2));
	}

	private static Animation createShowAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long startOffset, long duration, 
						Interpolator interpolator) {
		// Moves the child by the deltas from its current spot while spinning it two full turns.
		Animation rotate = new RotateAndTranslateAnimation(0, toXDelta, 0, toYDelta, 0, 360 * 2);
		rotate.setStartOffset(startOffset);
		rotate.setDuration(duration);
		rotate.setInterpolator(interpolator);
		rotate.setFillAfter(true);
		return rotate;
	}

	/**
	 * toggle() calls this before flipping expanded, so expanded is still the old state. If
	 * expanded, children head to the centre with the hide animation; if collapsed, they head out
	 * to the arc with the show animation.
	 */
	private void animateChild(View child, int index, long baseDelay) {
		boolean clockwise = expanded;

		/* Get the target coordinates of the child. */
		int parentCenterX = getWidth() / 2;
		int parentCenterY =  getHeight() - childSize / 2
				- layoutPadding;
		int parentRadius = expanded ? 0 : radius;
		int childCount = getChildCount();
		float degrees = startAngle + index * ((sweepAngle - startAngle) / (childCount - 1));
		Rect childRect = calcChildRect(parentCenterX, parentCenterY, parentRadius, degrees, childSize);

		/* Calculate deltas based on final child position. */
		int deltaX = childRect.left - child.getLeft();
		int deltaY = childRect.top - child.getTop();

		/* Create animation. */
		Interpolator interpolator = expanded ? new AccelerateInterpolator() : new OvershootInterpolator(1.5f);
		long delay = calcDelay(childCount, clockwise, index, 0.1f, baseDelay, interpolator);
		Animation animation = expanded ? createHideAnimation(0, deltaX, 0, deltaY, delay, baseDelay, interpolator) : createShowAnimation(
				0, deltaX, 0, deltaY, delay, baseDelay, interpolator);
		/* Assign listener to the animation of the last child. */
		boolean lastAnimatingChild = mirrorIndex(clockwise, childCount, index) == --childCount;
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				/* Do nothing. */
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				/* Do nothing. */
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (lastAnimatingChild) {
					// Posting defers the reset until after this callback returns. fillAfter holds
					// the children at their end positions until then.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							resetChildAnimations();
						}
					}, 0);
				}
			}

		});

		child.setAnimation(animation);
	}

	private static Animation createHideAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long startOffset, long duration,
			Interpolator interpolator) {
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.setFillAfter(true);

		/* Rotate animation. */
		long rotateDuration = duration / 2;
		// Hide runs in two halves: first a spin in place around the child's centre, then the
		// translate.
		Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setStartOffset(startOffset);
		rotate.setDuration(rotateDuration);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setFillAfter(true);
		animationSet.addAnimation(rotate);

		/* Translate animation. */
		Animation translate = new RotateAndTranslateAnimation(0, toXDelta, 0, toYDelta, 360, 720);
		translate.setStartOffset(startOffset + rotateDuration);
		translate.setDuration(duration - rotateDuration);
		translate.setInterpolator(interpolator);
		translate.setFillAfter(true);
		animationSet.addAnimation(translate);

		return animationSet;
	}

	private void resetChildAnimations() {
		int childCount = getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = getChildAt(index);

			child.clearAnimation();
		}

		requestLayout();
	}

	/**
	 * Sets the angle range for this layout.
	 * 
	 * @param angleFrom
	 *            the angle to start from.
	 * @param angleTo
	 *            the angle to end at.
	 */
	public void setAngles(float angleFrom, float angleTo) {
		// Relayout happens only when an angle actually changes.
		if (startAngle != angleFrom || sweepAngle != angleTo) {
			startAngle = angleFrom;
			sweepAngle = angleTo;

			requestLayout();
		}
	}

	public void toggle(boolean animate) {
		if (animate) {
			int childCount = getChildCount();
			for (int index = 0; index < childCount; index++) {
				animateChild(getChildAt(index), index, 300);
			}
		}

		// With animation, layout waits for resetChildAnimations; without it, relayout happens at
		// once.
		expanded = !expanded;

		if (!animate) {
			requestLayout();
		}
		invalidate();
	}

	/**
	 * @return if this layout is expanded or collapsed.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Gets the margin in pixels allowed around the child.
	 * 
	 * @return the margin in pixels.
	 */
	public int getChildMargin() {
		return childMargin;
	}

	/**
	 * Gets the child size in pixels.
	 * 
	 * @return the child size.
	 */
	public int getChildSize() {
		return childSize;
	}

	/**
	 * Gets the padding in pixels around the whole layout.
	 * 
	 * @return the layout padding.
	 */
	public int getLayoutPadding() {
		return layoutPadding;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int parentCenterX = getWidth() / 2;
		int parentCenterY = getHeight() - childSize / 2
				- layoutPadding;
		// When collapsed, every child is stacked at the centre point.
		int radius = expanded ? this.radius : 0;
		int childCount = getChildCount();
		float degrees = startAngle;
		float diff = (sweepAngle - startAngle) / (childCount - 1);

		for (int index = 0; index < childCount; index++) {
			Rect rect = calcChildRect(parentCenterX, parentCenterY, radius, degrees, childSize);
			degrees += diff;

			View child = getChildAt(index);
			child.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		radius = calcRadius(childSize, childMargin);
		// The measure specs are ignored. Height covers only one radius because the arc sits above
		// the centre. Defaults: width 39 × 2 + 36 + 40 = 154, height 39 + 36 + 40 = 115.
		setMeasuredDimension(radius * 2 + childSize + layoutPadding * 2, radius + childSize + layoutPadding * 2);

		int childCount = getChildCount();
		for (int index = 0; index < childCount; index++) {
			getChildAt(index).measure(MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Sets the margin in pixels allowed around the child.
	 * 
	 * @param childMargin
	 *            the child margin in pixels. Must greater or equal to 0.
	 */
	public void setChildMargin(int childMargin) {
		if (this.childMargin != childMargin && childMargin >= 0) {
			this.childMargin = childMargin;

			requestLayout();
		}
	}

	/**
	 * Sets the child size in pixels.
	 * 
	 * @param childSize
	 *            the child size in pixels. Must greater or equal to 0.
	 */
	public void setChildSize(int childSize) {
		if (this.childSize != childSize && childSize >= 0) {
			this.childSize = childSize;

			requestLayout();
		}
	}

	/**
	 * Expands or collapses this layout.
	 * 
	 * @param expanded
	 *            <code>true</code> to expand, <code>false</code> to collapse.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the padding in pixels around the whole layout.
	 * 
	 * @param layoutPadding
	 *            the padding in pixels. Must greater or equal to 0.
	 */
	public void setLayoutPadding(int layoutPadding) {
		if (this.layoutPadding != layoutPadding && layoutPadding >= 0) {
			this.layoutPadding = layoutPadding;

			requestLayout();
		}
	}

}
