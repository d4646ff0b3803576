package com.privilia.mobile.android.util21;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers shared by the libraries and the app: layout inflation, string and number parsing,
 * screen scale and file bytes. Utility classes extend it to offer these under their own name.
 */
public class NumberParser {

	public static boolean debug = false;
	public static boolean verbose = false;
	public static String appName = "";

	public static View inflate(Context context, int layoutRes) {
		return LayoutInflater.from(context).inflate(layoutRes, null);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Returns 0 when the text is not a whole number.
	 */
	public static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns 0 when the text is not a whole number.
	 */
	public static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Whether the screen is at least as large as the design size, whatever the orientation.
	 */
	public static boolean fitsDesignSize(int width, int height, int designWidth, int designHeight) {
		return Math.max(width, height) >= Math.max(designWidth, designHeight)
				&& Math.min(width, height) >= Math.min(designWidth, designHeight);
	}

	/**
	 * Returns null when the file can't be read.
	 */
	public static byte[] readBytes(String path) {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns false, leaving the file as it is, when there are no bytes to write.
	 */
	public static boolean writeBytes(String path, byte[] data) {
		if (data == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Decodes the image file, sampled down by powers of two until it fits in width x height.
	 */
	public static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options, width, height);
		return BitmapFactory.decodeFile(path, options);
	}

	/** The power-of-two sample size that brings the decoded bounds within width x height. */
	protected static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
		int sampleSize = 1;
		while (bounds.outWidth / sampleSize > width || bounds.outHeight / sampleSize > height) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
