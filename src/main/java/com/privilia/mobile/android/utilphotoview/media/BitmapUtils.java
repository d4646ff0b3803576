/*
 * Static helpers that scale bitmaps to fit a bounding box, decode bytes into a full-colour bitmap,
 * and compress a bitmap into JPEG or PNG bytes at quality 80.
 */
package com.privilia.mobile.android.utilphotoview.media;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return scaleBitmap(bitmap, width, height, false);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		if (bitmap == null) {
			return null;
		}

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Fit inside width x height, keeping the aspect ratio
		float xScale = (float) width / bitmapWidth;
		float yScale = (float) height / bitmapHeight;
		// Keeps the smaller factor so both sides fit: 800x400 into 1024x1024 gives 1.28 and 2.56,
		// keeps 1.28, giving 1024x512, so small images are enlarged too.
		if (yScale < xScale) {
			xScale = yScale;
		}

		// The int cast truncates, so a side can come out one pixel short of the box.
		width = (int) (bitmapWidth * xScale);
		height = (int) (bitmapHeight * xScale);
		return Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}

	public static Bitmap decodeBitmap(byte[] bytes) {
		// Null or empty input returns null without calling the decoder.
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		Options options = new Options();
		options.inDither = false;
		// ARGB_8888 keeps full colour and alpha.
		options.inPreferredConfig = Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	public static byte[] compressToBytes(Bitmap bitmap, CompressFormat format) {
		if (format == null) {
			format = CompressFormat.JPEG;
		}
		return compressToBytes(bitmap, format, 80);
	}

	public static byte[] compressToBytes(Bitmap bitmap, CompressFormat format, int quality) {
		if (bitmap == null) {
			return null;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(format, quality, stream);
		return stream.toByteArray();
	}

	public static byte[] compressToBytes(Bitmap bitmap, String mimeType) {
		CompressFormat format = CompressFormat.JPEG;
		if (mimeType != null) {
			// Only "image/png", in any letter case, selects PNG; null and every other type give
			// JPEG. PNG is lossless and ignores the quality value.
			if (mimeType.equalsIgnoreCase("image/png")) {
				format = CompressFormat.PNG;
			}
		}

		return compressToBytes(bitmap, format, 80);
	}

}
