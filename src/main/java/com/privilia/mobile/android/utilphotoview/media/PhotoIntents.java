/*
 * Static helpers for image work through the Android media store and activity intents. Two query
 * methods build a PhotoInfo from a content-resolver cursor: one from the first external image, one
 * from a given URI. The other methods launch the picker, the camera, or the photo viewer with
 * startActivityForResult. Each uses one of the request codes defined here, so the calling
 * activity's onActivityResult can tell the results apart.
 */
package com.privilia.mobile.android.utilphotoview.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.utilphotoview.activity.ActivityPhotoView;
import com.privilia.mobile.android.utilphotoview.photo.PhotoInfo;

public class PhotoIntents extends NumberParser {

	public static final PhotoInfo queryFirstImage(ContentResolver resolver) {
		String[] projection = new String[] {
			Media.MIME_TYPE, Media.WIDTH, Media.HEIGHT, Media.SIZE
		};
		// No selection and no sort order are given, so the row read below is whichever one the
		// provider returns first.
		Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		// An empty result closes the cursor and returns null, which PhotoEditor checks for.
		if (cursor.moveToFirst() == false) {
			cursor.close();
			return null;
		}

		PhotoInfo busImage = new PhotoInfo();
		busImage.setMimeType(
			cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE)));
		busImage.setWidth(
			cursor.getInt(cursor.getColumnIndex(Media.WIDTH)));
		busImage.setHeight(
			cursor.getInt(cursor.getColumnIndex(Media.HEIGHT)));
		busImage.setSize(
			cursor.getLong(cursor.getColumnIndex(Media.SIZE)));
		cursor.close();
		return busImage;
	}

	public static final PhotoInfo getImageInfo(Context context, Uri uri) {
		PhotoInfo imageInfo = new PhotoInfo();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// Without a cursor only the URI's own path is kept; mime type and size stay unset, and
		// callers fill in the mime type.
		if (cursor == null) {
			imageInfo.setPath(uri.getPath());
		}
		else {
			// Only the first row is read, giving the file path from the DATA column, the mime type
			// and the size.
			cursor.moveToFirst();
			imageInfo.setPath(cursor.getString(cursor.getColumnIndex(Media.DATA)));
			imageInfo.setMimeType(cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE)));
			imageInfo.setSize(cursor.getLong(cursor.getColumnIndex(Media.SIZE)));
			cursor.close();
		}
		return imageInfo;
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			// If no activity can handle the intent, the exception is swallowed and nothing opens.
			activity.startActivityForResult(intent, ACTION_PICK);
		} catch (ActivityNotFoundException e) {
			// No activity can handle the request; nothing is opened.
		}
	}

	public static void captureImage(Activity activity, Uri imageUri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full image to that URI; without it the result
		// carries only a small bitmap in the "data" extra.
		if (imageUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		activity.startActivityForResult(intent, ACTION_CAPTURE);
	}

	/**
	 * The three request codes are distinct so results can be routed in onActivityResult.
	 */
	public static final int ACTION_PHOTO_VIEW = 10001;
	public static final int ACTION_PICK = 10002;
	public static final int ACTION_CAPTURE = 10003;

	public static void openPhotoView(
		Activity activity, String path, int bgColor, String description, int textColor, float textSize
	) {
		Intent intent = new Intent(activity, ActivityPhotoView.class);
		Bundle bundle = new Bundle();
		// Any reader of these extras must use these same key strings.
		bundle.putString("PhotoFile", path);
		bundle.putInt("BackgroundColor", bgColor);
		bundle.putString("Description", description);
		bundle.putInt("DescriptionColor", textColor);
		bundle.putFloat("DescriptionSize", textSize);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, ACTION_PHOTO_VIEW);
	}

}
