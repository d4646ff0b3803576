package com.privilia.mobile.android.zerodrive;

/**
 * Resource tables the arc menu reads: ArcLayout's attributes in the order 0 arcChildMargin,
 * 1 arcItemPadding, 2 childSize, 3 fromDegrees, 4 layoutPadding, 5 toDegrees.
 */
public final class AppResources {
	public static final class Styleable {
		public static final int[] ArcLayout = R.styleable.ArcLayout;
	}
}
