/*
 * Checks that BitmapScaler shrinks bitmaps to fit a box without changing their aspect ratio.
 */
package com.privilia.mobile.android.bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapScalerTest {

	@Test
	public void fitsABitmapInsideTheBoxKeepingItsShape() {
		Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		// Fitting 400x200 into 100x100 is limited by the width: a factor of 0.25 gives 100x50.
		Bitmap scaled = BitmapScaler.scaleBitmap(wide, 100, 100);
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());

		// Fitting 30x90 into 120x60 is limited by the height: a factor of 60/90 gives 20x60, and
		// the width is not stretched to 120.
		Bitmap tall = BitmapScaler.scaleBitmap(Bitmap.createBitmap(30, 90, Bitmap.Config.ARGB_8888), 120, 60);
		assertEquals(20, tall.getWidth());
		assertEquals(60, tall.getHeight());
	}
}
