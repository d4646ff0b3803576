/*
 * Lets the user change a photo and hands the result back to the calling activity. onCreate reads
 * the intent extras, then builds a function bar of up to seven icon items and a PhotoEditor around
 * the loaded bytes, and wires both to this activity. Bar clicks reach onChanged as item ids 0 to
 * 6, which finish the activity, start picking or capturing, rotate, or reset the editor; pick and
 * capture results come back through onActivityResult into the editor. Each editor change refreshes
 * the bar states, and every call to finish in this class goes through finishWithResult, which
 * packs the bytes and extras into the result.
 */
package com.privilia.mobile.android.utilphotoview.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.activity.StartupActivity;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.c.ClickListener;
import com.privilia.mobile.android.util21.d.ItemInfo;
import com.privilia.mobile.android.util21.d.FunctionPanel;
import com.privilia.mobile.android.utilphotoview.ResourceIds;
import com.privilia.mobile.android.utilphotoview.edit.PhotoEditor;
import com.privilia.mobile.android.utilphotoview.media.PhotoIntents;
import com.privilia.mobile.android.utilphotoview.photo.PhotoInfo;

public class ActivityPhotoEdit extends StartupActivity implements ClickListener, FunctionPanel.ItemListener
{
	/**
	 * Position in this array equals the item id handled in onChanged: 0 back, 1 OK, 2 pick, 3
	 * camera, 4 rotate left, 5 rotate right, 6 delete. The array is static and written by
	 * setIconRes, so icon overrides stay for later instances in the same process.
	 */
	private static int[] iconResIds = { ResourceIds.DrawableIds.back_48, ResourceIds.DrawableIds.ok_green_48, ResourceIds.DrawableIds.picture_48, ResourceIds.DrawableIds.camera_48, ResourceIds.DrawableIds.rotate_left_48,
			ResourceIds.DrawableIds.rotate_right_48, ResourceIds.DrawableIds.delete_48 };
	/**
	 * Starts true, but readExtras overwrites it with the Deletable extra whenever extras exist.
	 * Bundle.getBoolean returns false for a missing key, so extras sent without Deletable hide the
	 * delete item.
	 */
	private boolean deletable = true;
	private PhotoEditor editor;
	private String cameraTempPath;
	private Uri photoUri;
	private String photoPath;
	/**
	 * Holds the bytes handed to the editor in initViews: read from the PhotoFile path first,
	 * otherwise taken from the PhotoData extra. It can stay null, leaving the editor with no
	 * image.
	 */
	private byte[] photoData = null;
	private String mimeType;
	private PhotoInfo photoInfo;

	private FunctionPanel functionBar;

	@Override
	protected void onStartup()
	{
	}

	@Override
	protected void onReady()
	{
		this.editor.refreshImage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(ResourceIds.LayoutIds.activity_photo_edit);
		// readExtras must run before initViews, which reads deletable, photoData and the icon
		// overrides. updateFunctionBar needs the bar and editor that initViews creates.
		this.readExtras();
		this.initViews();
		this.bindListeners();
		this.updateFunctionBar();
		super.setDelays(100L, 100L);
	}

	private void updateMetrics()
	{
		// With unsaved edits, a dialog with id 1 asks whether to save, and onPositive or
		// onNegative then finishes the activity; without edits it closes as cancelled.
		if (this.editor.isEdited())
			super.showResourceDialog(1, ResourceIds.StringIds.Save, ResourceIds.StringIds.SaveChangedQuestion);
		else
			this.finishWithResult(false);
	}

	private void finishWithResult(boolean result)
	{
		if (result)
		{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			byte[] bytes = this.editor.getImageBytes();
			boolean isSaveFileOK = false;
			// The bytes go back to the caller's file only when a PhotoFile path was given and
			// writing succeeds; otherwise they travel in the result as PhotoData.
			if (!PhotoIntents.isEmpty(photoPath))
				isSaveFileOK = PhotoIntents.writeBytes(photoPath, bytes);
			// Returned unchanged, and null when no path was passed in.
			bundle.putString("CameraTempFile", cameraTempPath);
			if (isSaveFileOK)
				bundle.putString("PhotoFile", photoPath);
			else
				bundle.putByteArray("PhotoData", bytes);
			if (photoInfo != null)
			{
				bundle.putString("PhotoMimeType", photoInfo.getMimeType());
				bundle.putInt("PhotoWidth", photoInfo.getWidth());
				bundle.putInt("PhotoHeight", photoInfo.getHeight());
				bundle.putLong("PhotoSize", photoInfo.getSize());
			}
			intent.putExtras(bundle);
			// -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED.
			super.setResult(-1, intent);
		}
		else
			super.setResult(0);
		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first down event of a held back key is handled, so the save dialog opens once.
		// Returning true stops the default back handling from closing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			this.updateMetrics();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setIconRes(int index, int resId)
	{
		// Indexes outside the array's 0 to 6 range are dropped silently.
		if ((index >= 0) && (index < iconResIds.length))
			iconResIds[index] = resId;
	}

	private void initViews()
	{
		this.functionBar = new FunctionPanel(this, (LinearLayout) super.findViewById(ResourceIds.ViewIds.PhotoEditFunctionLinearLayout));
		this.functionBar.setItemWidth(super.getResources().getDimensionPixelSize(ResourceIds.DimenIds.FunctionItemWidth));
		this.functionBar.setItemHeight(super.getResources().getDimensionPixelSize(ResourceIds.DimenIds.FunctionItemHeight));
		// Item ids match iconResIds positions and the cases in onChanged; the delete item (6) is
		// added only when deletable.
		this.functionBar.addItem(new ItemInfo(0, iconResIds[0]), 2);
		this.functionBar.addItem(new ItemInfo(1, iconResIds[1]), 2);
		if (this.deletable)
			this.functionBar.addItem(new ItemInfo(6, iconResIds[6]), 0);
		this.functionBar.addItem(new ItemInfo(4, iconResIds[4]), 0);
		this.functionBar.addItem(new ItemInfo(5, iconResIds[5]), 0);
		this.functionBar.addItem(new ItemInfo(2, iconResIds[2]), 0);
		this.functionBar.addItem(new ItemInfo(3, iconResIds[3]), 0);
		this.editor = new PhotoEditor(this, super.findViewById(ResourceIds.ViewIds.PhotoEditLinearLayout));
		this.editor.setImageBytes(this.photoData);
	}

	private void bindListeners()
	{
		this.functionBar.addItemListener(this);
		this.editor.setListener(this);
	}

	private void readExtras()
	{
		Bundle extras = super.getIntent().getExtras();
		if (extras != null)
		{
			this.deletable = extras.getBoolean("Deletable");
			this.cameraTempPath = extras.getString("CameraTempFile");
			this.photoPath = extras.getString("PhotoFile");
			if (this.photoPath != null)
				this.photoData = PhotoIntents.readBytes(this.photoPath);
			if (this.photoData == null)
				this.photoData = extras.getByteArray("PhotoData");
			this.mimeType = extras.getString("PhotoMimeType");
			int[] iconIndexes = extras.getIntArray("IconIndex");
			int[] iconRes = extras.getIntArray("IconRes");
			// Overrides pair IconIndex[i] with IconRes[i] up to the shorter array. With IconIndex
			// {1, 9} and IconRes {a, b, c}, the OK icon becomes a, index 9 is ignored by
			// setIconRes and c is unused.
			if ((iconIndexes != null) && (iconRes != null))
				for (int i = 0; (i < iconIndexes.length) && (i < iconRes.length); ++i)
					this.setIconRes(iconIndexes[i], iconRes[i]);
		}
		// Without a camera temp path, photoUri stays null and onActivityResult takes a captured
		// image from the returned intent instead of from a file.
		if (!PhotoIntents.isEmpty(this.cameraTempPath))
			this.photoUri = Uri.fromFile(new PathFile(this.cameraTempPath));
	}

	private void updateFunctionBar()
	{
		// rotate left, rotate right and delete need an image
		if (this.editor.hasImage())
		{
			this.functionBar.setItemChecked(4, true);
			this.functionBar.setItemChecked(5, true);
			this.functionBar.setItemChecked(6, true);
		}
		else
		{
			this.functionBar.setItemChecked(4, false);
			this.functionBar.setItemChecked(5, false);
			this.functionBar.setItemChecked(6, false);
		}
		// The OK item's state follows isEdited, the same test updateMetrics uses before prompting
		// to save.
		this.functionBar.setItemChecked(1, this.editor.isEdited());
	}

	@Override
	public void onPhotoChanged()
	{
		// Re-evaluates the bar states after each change the editor reports.
		this.updateFunctionBar();
	}

	@Override
	public void onChanged(int which)
	{
		switch (which)
		{
		case 0:
			this.finishWithResult(false);
			break;
		case 1:
			this.finishWithResult(true);
			break;
		case 2:
			PhotoIntents.pickImage(this);
			break;
		case 3:
			PhotoIntents.captureImage(this, this.photoUri);
			break;
		case 4:
			// 270 degrees is three quarter turns in the same direction as item 5's 90, so one
			// press of each brings the image back to its starting angle.
			this.editor.rotate(270.0F);
			break;
		case 5:
			this.editor.rotate(90.0F);
			break;
		case 6:
			this.editor.reset();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPositive(ConfirmDialog dialog, int delayedDays)
	{
		// Case 1 is the save prompt opened in updateMetrics; answering yes returns the edited
		// image.
		switch (delayedDays)
		{
		case 1:
			this.finishWithResult(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNegative(ConfirmDialog dialog, int delayedDays)
	{
		switch (delayedDays)
		{
		// Answering no to the save prompt closes the activity as cancelled and discards the edits.
		case 1:
			this.finishWithResult(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Uri selectedImage = null;
		switch (requestCode)
		{
		// A successful 10002 result supplies the image Uri in data.getData().
		case 10002:
			if (resultCode == RESULT_OK)
			{
				selectedImage = data.getData();
				this.editor.setImageFromUri(selectedImage);
			}
			break;
		case 10003:
			// For 10003, the image comes from the file behind photoUri when a camera temp path was
			// given, otherwise from the returned intent.
			if (resultCode == RESULT_OK)
				if (this.photoUri == null)
					this.editor.setImageFromIntent(data);
				else
					this.editor.setImageFromUri(this.photoUri);
			break;
		default:
			break;
		}
	}
}
