/*
 * Holds one photo for an editing panel and shows it in a single image view. The photo can come
 * from a camera result intent, a content URI, or previously stored bytes. The two loaders that
 * take new input bound the bitmap to 1024 pixels a side, write its real size and a mime type into
 * the PhotoInfo, mark the photo edited, redraw, and tell the ClickListener callback. rotate and
 * reset change the same bitmap field and follow the same redraw-and-notify order. getImageBytes
 * turns the current bitmap back into compressed bytes, and a tap on the image hands the current
 * bitmap to the BitmapListener if one is present.
 */
package com.privilia.mobile.android.utilphotoview.edit;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.privilia.mobile.android.util21.c.ClickListener;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.utilphotoview.ResourceIds;
import com.privilia.mobile.android.utilphotoview.media.BitmapUtils;
import com.privilia.mobile.android.utilphotoview.media.PhotoIntents;
import com.privilia.mobile.android.utilphotoview.photo.PhotoInfo;

public class PhotoEditor extends AnimatedPanel implements View.OnClickListener {

	private ImageView imageView;
	/**
	 * Set true by each load from intent or URI and by each rotation; reset replaces it with
	 * hasSavedBitmap.
	 */
	private boolean edited = false;
	/**
	 * True once setImageBytes has decoded a non-null buffer, so clearing that stored photo through
	 * reset still counts as a change.
	 */
	private boolean hasSavedBitmap;

	private ClickListener callback;
	private PhotoInfo imageInfo;
	private Bitmap bitmap;

	public interface BitmapListener {
		public void onBitmapChanged(Bitmap bitmap);
	}
	private BitmapListener bitmapListener;

	private void notifyBitmapListener(Bitmap bitmap) {
		if (bitmapListener != null) {
			bitmapListener.onBitmapChanged(bitmap);
		}
	}

	private void notifyCallback() {
		if (callback != null) {
			callback.onPhotoChanged();
		}
	}

	public void setListener(ClickListener callback) {
		this.callback = callback;
	}

	public PhotoEditor(Context context, View view) {
		super(context, view);
		initData();
		// findViews has to run before bindListeners, which dereferences imageView.
		findViews();
		bindListeners();
		notifyCallback();
	}

	private void initData() {

	}

	private void findViews() {
		imageView = (ImageView) view.findViewById(ResourceIds.ViewIds.PhotoEditPhotoImageView);
	}

	private void bindListeners() {
		imageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		notifyBitmapListener(bitmap);
	}

	@Override
	public void destroy() {

	}

	public boolean hasImage() {
		return bitmap != null;
	}

	public void setImageFromIntent(Intent data) {
		ContentResolver resolver = context.getContentResolver();
		// Takes mime type and size from the first row the media store query returns, or null when
		// that query finds no rows.
		imageInfo = PhotoIntents.queryFirstImage(resolver);

		Bundle extras = data.getExtras();
		// Reads the Bitmap that the camera result carries under the "data" extra.
		Bitmap bitmap = (Bitmap) extras.getParcelable("data");
		this.bitmap = BitmapUtils.scaleBitmap(bitmap, 1024, 1024);

		if (imageInfo != null) {
			// Stored size is that of the scaled bitmap: a 4000x3000 source scales by min(0.256,
			// 0.341) to 1024x768.
			imageInfo.setWidth(this.bitmap.getWidth());
			imageInfo.setHeight(this.bitmap.getHeight());
			// An unknown mime type falls back to JPEG, which getImageBytes then uses for
			// compression.
			if (PhotoIntents.isEmpty(imageInfo.getMimeType())) {
				imageInfo.setMimeType("image/jpeg");
			}
		}

		edited = true;
		refreshImage();
		notifyCallback();
	}

	public void setImageFromUri(Uri uri) {
		imageInfo = PhotoIntents.getImageInfo(context, uri);
		// Decodes from the file path that getImageInfo resolved, bounded to 1024x1024.
		bitmap = PhotoIntents.decodeFile(imageInfo.getPath(), 1024, 1024);

		imageInfo.setWidth(this.bitmap.getWidth());
		imageInfo.setHeight(this.bitmap.getHeight());
		if (PhotoIntents.isEmpty(imageInfo.getMimeType())) {
			imageInfo.setMimeType("image/jpeg");
		}

		edited = true;
		refreshImage();
		notifyCallback();
	}

	public void setImageBytes(byte[] buffer) {
		if (buffer != null) {
			// Does not touch imageInfo or edited, and does not redraw; call refreshImage to show
			// the decoded photo.
			bitmap = BitmapUtils.decodeBitmap(buffer);
			hasSavedBitmap = true;
		}
	}

	public byte[] getImageBytes() {
		// With no metadata, for example after only setImageBytes, the photo is compressed as JPEG.
		if (imageInfo == null) {
			return BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.JPEG);
		}
		return BitmapUtils.compressToBytes(bitmap, imageInfo.getMimeType());
	}

	public void reset() {
		edited = hasSavedBitmap;
		bitmap = null;

		refreshImage();
		notifyCallback();
	}

	public void refreshImage() {
		if (bitmap == null) {
			imageView.setImageResource(ResourceIds.DrawableIds.picture_bg_256);
		}
		else {
			imageView.setImageBitmap(bitmap);
		}
	}

	public boolean isEdited() {
		return edited;
	}

	public void rotate(float angle) {
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			// Makes a rotated copy with filtering; a 90 degree turn of 1024x768 yields 768x1024.
			bitmap = Bitmap.createBitmap(
				bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);

			edited = true;
			refreshImage();
			notifyCallback();
		}
	}

}
