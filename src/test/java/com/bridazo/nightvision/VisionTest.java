/*
 * Robolectric tests drive the Vision activity against a shadowed camera 0 that is registered
 * before each test as back-facing with orientation 90, and clear its stored parameters. Each test
 * builds the activity, then checks the camera shadow's preview state, the image view's color
 * filter and bitmap after a fed frame, scene modes, dialogs and pause/resume. Values set through
 * Camera.open(0).getParameters() before start() are the offers the next activity reads, since
 * Robolectric keeps them per camera id until the next clear.
 */
package com.bridazo.nightvision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VisionTest {

	/** A device whose camera can't be opened. */
	@Implements(Camera.class)
	public static class ShadowMissingCamera {
		/**
		 * Opening a camera fails on any id, so Vision takes its no-camera path.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("no camera");
		}
	}

	@Before
	public void registerBackCamera() {
		// Robolectric keeps each camera's parameters across tests: start every test from its defaults.
		((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters")).clear();
		// Orientation 90 is what startsPreviewOfBackCamera expects as the display orientation.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	private static Vision start() {
		// setup() runs create, start and resume, so the camera is already open and previewing when
		// this returns.
		return Robolectric.buildActivity(Vision.class).setup().get();
	}

	private static Camera camera(Vision vision) {
		// Reads the activity's private field by name, so renaming mCamera in Vision breaks every
		// test.
		return ReflectionHelpers.getField(vision, "mCamera");
	}

	private static Camera.Size previewSize(Vision vision) {
		return camera(vision).getParameters().getPreviewSize();
	}

	/** Feeds one preview frame and returns the filter's matrix shown with it. */
	private static float[] showFrame(Vision vision) {
		Camera.Size size = previewSize(vision);
		// Sized as one 12-bit-per-pixel YUV 4:2:0 frame, for example 640 × 480 × 3 / 2 = 460800
		// bytes.
		shadowOf(camera(vision)).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		ImageView view = vision.findViewById(R.id.imageView1);
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) view.getColorFilter()).getColorMatrix(matrix);
		return matrix.getArray();
	}

	/**
	 * Rows are red, green, blue and alpha: red and blue are dropped, green is scaled by 0.5 +
	 * brightness, alpha is kept, and brightness is added as an offset to the three color channels;
	 * green(0.5f) keeps green at scale 1 with offset 0.5.
	 */
	private static float[] green(float brightness) {
		return new float[] { 0, 0, 0, 0, brightness, 0, 0.5f + brightness, 0, 0, brightness,
				0, 0, 0, 0, brightness, 0, 0, 0, 1, 0 };
	}

	@Test
	public void startsPreviewOfBackCamera() {
		Vision vision = start();
		Camera camera = camera(vision);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(camera.new Size(640, 480), previewSize(vision));
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
	}

	@Test
	public void frameShowsGreenBitmapOfScreenSize() {
		Vision vision = start();
		// With the seek bar untouched, the expected brightness is 0.5.
		assertArrayEquals(green(0.5f), showFrame(vision), 0f);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) vision.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		Point screen = new Point();
		vision.getWindowManager().getDefaultDisplay().getSize(screen);
		assertEquals(screen.x, bitmap.getWidth());
		assertEquals(screen.y, bitmap.getHeight());
	}

	@Test
	public void brightnessChangesNextFramesFilter() {
		Vision vision = start();
		((SeekBar) vision.findViewById(R.id.seekBar1)).setProgress(100);
		// The expected matrix shows that progress 100 maps to brightness 1, applied to the next
		// frame.
		assertArrayEquals(green(1f), showFrame(vision), 0f);
	}

	@Test
	public void nightModeSetsSceneModeWhereListed() {
		Vision plain = start();
		((CheckBox) plain.findViewById(R.id.checkBox1)).setChecked(true);
		// With no scene modes offered, checking the box leaves the scene mode unset.
		assertNull(camera(plain).getParameters().getSceneMode());

		// Offers auto and night on camera 0 before the second activity opens it.
		Camera.open(0).getParameters().set("scene-mode-values", "auto,night");
		Vision vision = start();
		CheckBox box = vision.findViewById(R.id.checkBox1);
		box.setChecked(true);
		assertEquals("night", camera(vision).getParameters().getSceneMode());
		box.setChecked(false);
		assertEquals("auto", camera(vision).getParameters().getSceneMode());
	}

	@Test
	@Config(shadows = ShadowMissingCamera.class)
	public void noCameraShowsSorryAndFinishesOnOk() {
		Vision vision = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sorry!", shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		((CheckBox) vision.findViewById(R.id.checkBox1)).performClick();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the main looper so the finish triggered by the button takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vision.isFinishing());
	}

	@Test
	public void pauseReleasesCameraAndResumeReopensIt() {
		// The controller is kept so pause and resume can be driven on the same activity.
		ActivityController<Vision> controller = Robolectric.buildActivity(Vision.class).setup();
		Camera first = camera(controller.get());
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		controller.resume();
		Camera second = camera(controller.get());
		assertNotSame(first, second);
		assertTrue(shadowOf(second).isPreviewing());
	}

	@Test
	public void previewSizeMatchesScreenElseLastListed() {
		Camera.Parameters offered = Camera.open(0).getParameters();
		// The first list should yield its middle entry; the second has no expected match, so its
		// last entry is taken.
		offered.set("preview-size-values", "960x1410,640x940,320x240");
		Vision vision = start();
		assertEquals(camera(vision).new Size(640, 940), previewSize(vision));

		offered.set("preview-size-values", "640x480,320x240");
		vision = start();
		assertEquals(camera(vision).new Size(320, 240), previewSize(vision));
	}
}
