package com.privilia.mobile.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapScaler{
	/**
	 * Scale bitmap, try best to fit in your target rect.
	 * @param bmp source bitmap.
	 * @param w Rect width.
	 * @param h Rect height.
	 * @return Scaled bitmap keeping the aspect ratio, or null if bmp is null.
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, int w, int h){
		return scaleBitmap(bmp, w, h, false);
	}

	/**
	 * @param bmp source bitmap.
	 * @param w Rect width.
	 * @param h Rect height.
	 * @param filter The desired scale mode
	 * @return Scaled bitmap keeping the aspect ratio, or null if bmp is null.
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, int w, int h, boolean filter){
		if(bmp == null) return null;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float scaleW = (float)w / width;
		float scaleH = (float)h / height;
		// Uses the smaller ratio so both sides fit inside w x h. For example, 400x200 into 100x100
		// gives scaleW 0.25 and scaleH 0.5, so the scale is 0.25 and the result is 100x50.
		float scale = scaleW > scaleH ? scaleH : scaleW;
		// The int casts truncate toward zero, so the result can be a pixel smaller than the exact
		// product.
		int scaleWidth  = (int)(width * scale);
		int scaleHeight = (int)(height * scale);
		return Bitmap.createScaledBitmap(bmp, scaleWidth, scaleHeight, filter);
	}

	/**
	 * Helper function to decode image data to an ARGB_8888 Bitmap.
	 * @return the decoded bitmap, or null if input is null or empty.
	 */
	public static Bitmap decodeBitmap(byte[] input) {
		if(input == null || input.length == 0){
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		// BitmapFactory returns null when the bytes cannot be decoded, so callers get null for bad
		// data as well as for empty input.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, options);
		return bitmap;
	}
}
