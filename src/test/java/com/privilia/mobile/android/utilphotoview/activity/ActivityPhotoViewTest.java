/*
 * Opens ActivityPhotoView on a 40 by 30 PNG with a description. It checks that the bitmap is shown
 * at its full width of 40, that the description text adds the image size in parentheses on a
 * second line, and that a tap on the photo hides the description.
 */
package com.privilia.mobile.android.utilphotoview.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.mobile.android.utilphotoview.ResourceIds.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ActivityPhotoViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsThePhotoFileWithItsDescriptionAndTapTogglesIt() throws Exception {
		File photo = tmp.newFile("beach.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		Intent intent = new Intent().putExtra("PhotoFile", photo.getAbsolutePath()).putExtra("Description", "Beach");

		ActivityPhotoView activity = Robolectric.buildActivity(ActivityPhotoView.class, intent).setup().get();
		// Advancing the main looper by 300 ms lets the photo load before its drawable is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		ImageView photoView = (ImageView) activity.findViewById(ViewIds.PhotoViewPhotoImageView);
		assertEquals(40, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth());
		TextView description = (TextView) activity.findViewById(ViewIds.PhotoDescriptionTextView);
		// The size line gives the width first and then the height: 40 x 30 here.
		assertEquals("Beach\n(40 x 30)", description.getText().toString());
		assertEquals(View.VISIBLE, description.getVisibility());

		// onPhotoTap is called directly with centre coordinates. The first tap is expected to hide
		// a visible description.
		activity.onPhotoTap(photoView, 0.5f, 0.5f);
		assertEquals(View.GONE, description.getVisibility());
	}
}
