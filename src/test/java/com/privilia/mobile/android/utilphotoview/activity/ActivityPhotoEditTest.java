/*
 * Exercises ActivityPhotoEdit on a 40 by 30 PNG written to a temporary file. Rotating and then
 * pressing OK writes new bytes to that file. Clearing and then pressing OK returns no photo and
 * leaves the file as it was. A camera capture replaces the photo and is saved back to the file,
 * scaled up. Each test goes through start(), which builds the activity from the "PhotoFile" and
 * "Deletable" extras and advances the main looper. Taps go through tap(), which clicks an item's
 * image view by its position in one of the two function sections.
 */
package com.privilia.mobile.android.utilphotoview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privilia.mobile.android.util21.ResourceIds;
import com.privilia.mobile.android.utilphotoview.ResourceIds.ViewIds;
import com.privilia.mobile.android.zerodrive.RowlessProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ActivityPhotoEditTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start() and read by the tests to compare the file's bytes or length before and after
	 * an edit.
	 */
	private File photo;

	private ActivityPhotoEdit start() throws Exception {
		photo = tmp.newFile("cover.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		Intent intent = new Intent().putExtra("PhotoFile", photo.getAbsolutePath()).putExtra("Deletable", true);
		ActivityPhotoEdit activity = Robolectric.buildActivity(ActivityPhotoEdit.class, intent).setup().get();
		// Advancing the main looper by 300 ms runs posted and delayed work, so the photo is in the
		// image view before any tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return activity;
	}

	// Items of the right section in the order added: delete, rotate left, rotate right, pick, camera.
	// The left section holds back, then OK.
	private void tap(ActivityPhotoEdit activity, int section, int index) {
		// The click goes to the image view inside the child at the given index. A wrong index or
		// section id makes getChildAt return null and the test fail.
		ViewGroup items = (ViewGroup) activity.findViewById(section);
		items.getChildAt(index).findViewById(ResourceIds.ViewIds.FunctionViewItemImageView).performClick();
	}

	@Test
	public void rotatesThePhotoAndSavesItToTheFile() throws Exception {
		ActivityPhotoEdit activity = start();
		byte[] before = Files.readAllBytes(photo.toPath());

		// Index 2 in the right section rotates right. A 40 by 30 image turned a quarter turn
		// becomes 30 wide and 40 high.
		tap(activity, ResourceIds.ViewIds.FunctionViewRightLinearLayout, 2);
		ImageView image = (ImageView) activity.findViewById(ViewIds.PhotoEditPhotoImageView);
		assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		// Index 1 in the left section is OK, which finishes with the photo's path in the result.
		tap(activity, ResourceIds.ViewIds.FunctionViewLeftLinearLayout, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(photo.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("PhotoFile"));
		// The bytes differ because the rotated image has been written back over the same file.
		assertFalse(Arrays.equals(before, Files.readAllBytes(photo.toPath())));
	}

	@Test
	public void clearingThePhotoReturnsNoPhotoAndKeepsTheFile() throws Exception {
		ActivityPhotoEdit activity = start();
		long length = photo.length();

		// Index 0 in the right section is delete. After OK the result carries neither a path nor
		// image bytes, and the file keeps its length.
		tap(activity, ResourceIds.ViewIds.FunctionViewRightLinearLayout, 0);
		tap(activity, ResourceIds.ViewIds.FunctionViewLeftLinearLayout, 1);

		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNull(result.getStringExtra("PhotoFile"));
		assertNull(result.getByteArrayExtra("PhotoData"));
		assertEquals(length, photo.length());
	}

	@Test
	public void keepsACameraPhotoAndSavesItWhenTheDeviceHasNoImages() throws Exception {
		// the device's images table has no rows
		Robolectric.setupContentProvider(RowlessProvider.class, MediaStore.AUTHORITY);
		// RowlessProvider is registered under the media store authority before start(), so any
		// media query the activity makes gets columns but no rows.
		ActivityPhotoEdit activity = start();

		// Index 4 is the camera item. It starts an ACTION_IMAGE_CAPTURE request for result, and
		// the test reads that request back to answer it.
		tap(activity, ResourceIds.ViewIds.FunctionViewRightLinearLayout, 4);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap taken = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		// A capture with no output URI returns its image as a Bitmap in the "data" extra. Here
		// that image is 20 by 10.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		ImageView image = (ImageView) activity.findViewById(ViewIds.PhotoEditPhotoImageView);
		// The 20 by 10 capture is shown 1024 wide. At its 2:1 ratio, the file saved below is 1024
		// by 512.
		assertEquals(1024, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		tap(activity, ResourceIds.ViewIds.FunctionViewLeftLinearLayout, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(photo.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("PhotoFile"));
		BufferedImage saved = ImageIO.read(photo);
		assertEquals(1024, saved.getWidth());
		assertEquals(512, saved.getHeight());
	}
}
