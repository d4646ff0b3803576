/*
 * Drives both motions from the single interpolated progress value, and takes the pivot from the
 * view's size when the animation is initialized.
 */
package com.privilia.mobile.android.zerodrive.view.arcmenu;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by the given deltas while turning it around its own centre, from fromDegrees to
 * toDegrees.
 */
public class RotateAndTranslateAnimation extends Animation {
	private final float fromXDelta;
	private final float toXDelta;
	private final float fromYDelta;
	private final float toYDelta;
	private final float fromDegrees;
	private final float toDegrees;
	private float pivotX;
	private float pivotY;

	public RotateAndTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
			float fromDegrees, float toDegrees) {
		this.fromXDelta = fromXDelta;
		this.toXDelta = toXDelta;
		this.fromYDelta = fromYDelta;
		this.toYDelta = toYDelta;
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The pivot is the view's centre in its own coordinates; a 40x20 view turns about (20,
		// 10).
		pivotX = width / 2f;
		pivotY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float dx = fromXDelta + (toXDelta - fromXDelta) * interpolatedTime;
		float dy = fromYDelta + (toYDelta - fromYDelta) * interpolatedTime;
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		// The rotation is set first and the move applied after it, so the view turns about its own
		// centre and then shifts. Halfway through a 0 to 100 move and a 0 to 90 turn, that gives
		// dx 50 and 45 degrees.
		t.getMatrix().setRotate(degrees, pivotX, pivotY);
		t.getMatrix().postTranslate(dx, dy);
	}
}
