/*
 * Shows one photo full screen without a title bar, zoomable through PhotoViewAttacher, with an
 * optional description panel over it. readExtras takes colours, text size and image bytes from the
 * intent, preferring a file path over inline bytes, and decodes the bytes to a Bitmap. initViews
 * finds the views and creates the attacher and the panel. onReady paints the background, sets the
 * bitmap or a placeholder, and shows or hides the description. Tapping the photo or the text
 * toggles the panel, and back closes the activity without setting a result.
 */
package com.privilia.mobile.android.utilphotoview.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.activity.StartupActivity;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.d.AnimationType;
import com.privilia.mobile.android.utilphotoview.ResourceIds;
import com.privilia.mobile.android.utilphotoview.media.BitmapUtils;
import com.privilia.mobile.android.utilphotoview.media.PhotoIntents;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ActivityPhotoView extends StartupActivity implements View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener
{
	private String description;
	private int backgroundColor = 0;
	private int descriptionColor = Color.WHITE;
	/**
	 * Text size in sp; updateDescription applies it with COMPLEX_UNIT_SP, so it scales with the
	 * user's font setting.
	 */
	private float descriptionSize = 16;
	private Bitmap photo;

	private RelativeLayout rootLayout;
	private ImageView photoView;
	private PhotoViewAttacher attacher;
	private TextView descriptionView;
	private DescriptionPresenter descriptionPresenter;

	@Override
	protected void onStartup()
	{
		this.bindListeners();
	}

	@Override
	protected void onReady()
	{
		this.rootLayout.setBackgroundColor(this.backgroundColor);
		this.updatePhoto();
		this.updateDescription();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(ResourceIds.LayoutIds.activity_photo_view);
		this.readExtras();
		this.initViews();
		super.setDelays(100L, 100L);
	}

	private void bindListeners()
	{
		this.attacher.setOnPhotoTapListener(this);
		this.descriptionView.setOnClickListener(this);
	}

	private void updateMetrics()
	{
		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void onBackKey()
	{
		// Back only finishes the activity; no result is set.
		this.updateMetrics();
	}

	@Override
	public void onClick(View v)
	{
		this.dismissDescription();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			this.onBackKey();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onPhotoTap(View view, float x, float y)
	{
		this.dismissDescription();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void readExtras()
	{
		Bundle extras = super.getIntent().getExtras();
		if (extras != null)
		{
			this.description = extras.getString("Description");
			// getInt and getFloat return 0 for a missing key, so 0 counts as not given and the
			// default stays. A DescriptionColor of 0 (transparent) therefore gives white text, and
			// a DescriptionSize of 0 gives 16 sp.
			int bgColor = extras.getInt("BackgroundColor");
			if (bgColor != 0)
				this.backgroundColor = bgColor;
			int descColor = extras.getInt("DescriptionColor");
			if (descColor != 0)
				this.descriptionColor = descColor;
			float size = extras.getFloat("DescriptionSize");
			if (size != 0)
				this.descriptionSize = size;
			byte[] data = null;
			// The file named by PhotoFile wins; PhotoData is used only when no path is given or
			// reading returns null. photo stays null when neither source yields bytes.
			String photoPath = extras.getString("PhotoFile");
			if (!PhotoIntents.isEmpty(photoPath))
				data = PhotoIntents.readBytes(photoPath);
			if (data == null)
				data = extras.getByteArray("PhotoData");
			if (data != null)
				this.photo = BitmapUtils.decodeBitmap(data);
		}
	}

	private void initViews()
	{
		this.rootLayout = (RelativeLayout) super.findViewById(ResourceIds.ViewIds.PhotoViewRelativeLayout);
		this.photoView = (ImageView) super.findViewById(ResourceIds.ViewIds.PhotoViewPhotoImageView);
		this.attacher = new PhotoViewAttacher(this.photoView);
		this.descriptionView = (TextView) super.findViewById(ResourceIds.ViewIds.PhotoDescriptionTextView);
		// this.new binds the inner DescriptionPresenter to this activity instance.
		this.descriptionPresenter = this.new DescriptionPresenter(this, this.descriptionView);
	}

	private void updateDescription()
	{
		// An empty description hides the panel, and dismissDescription then ignores taps, so the
		// panel stays hidden.
		if (PhotoIntents.isEmpty(this.description))
			this.descriptionPresenter.hidePanel();
		else
		{
			// With a decoded photo the pixel size is added on a second line; for example, "Sunset"
			// with an 800 by 600 bitmap becomes "Sunset\n(800 x 600)".
			if (this.photo == null)
				this.descriptionView.setText(this.description);
			else
				this.descriptionView.setText(String.format("%s\n(%d x %d)", this.description, this.photo.getWidth(), this.photo.getHeight()));
			this.descriptionView.setTextColor(this.descriptionColor);
			this.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.descriptionSize);
			this.descriptionPresenter.showPanel();
		}
	}

	private void updatePhoto()
	{
		if (this.photo == null)
			this.photoView.setImageResource(ResourceIds.DrawableIds.picture_bg_256);
		else
			this.photoView.setImageBitmap(this.photo);
		// update makes the attacher recompute its zoom and bounds for the new drawable; without it
		// the previous scale would still apply.
		this.attacher.update();
	}

	private void dismissDescription()
	{
		// A visible panel fades and slides out downward; a hidden one is shown again.
		if (!PhotoIntents.isEmpty(this.description))
			if (this.descriptionPresenter.isVisible())
				this.descriptionPresenter.hide(AnimationType.FadeSlideOutDown);
			else
				this.descriptionPresenter.showPanel();
	}

	/**
	 * AnimatedPanel subclass that adds only an empty destroy.
	 */
	class DescriptionPresenter extends AnimatedPanel
	{
		public DescriptionPresenter(Context context, View view)
		{
			super(context, view);
		}

		@Override
		public void destroy()
		{
		}
	}
}
