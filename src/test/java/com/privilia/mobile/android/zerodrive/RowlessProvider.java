/*
 * A test registers it under another authority, such as the media store in ActivityPhotoEditTest,
 * so that code querying that authority finds the expected columns but no rows. Insert returns no
 * URI, delete and update report zero rows, and getType returns null.
 */
package com.privilia.mobile.android.zerodrive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** A provider that answers a query with the name and size columns and no row. */
public class RowlessProvider extends ContentProvider {
	/**
	 * Returning true reports a successful start; the provider has no state to set up.
	 */
	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A new empty MatrixCursor is built for each query, so a caller's moveToFirst returns
		// false and getCount returns 0.
		return new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
