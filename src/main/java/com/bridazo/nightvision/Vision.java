/*
 * Shows a full-screen live view from the back camera, tinted green, with a slider for brightness
 * and a checkbox for night scene mode. przygotujKamere opens the camera, picks a preview size and
 * a rotation, and registers the activity as the preview callback. onPreviewFrame then turns each
 * NV21 frame into a JPEG, decodes it, scales it to the screen size and shows it through the
 * current colorFilter. The slider listener rebuilds that filter, while the checkbox changes the
 * scene mode on the shared parameters. The camera is opened in onCreate and onResume and released
 * in onPause and onDestroy, and if it cannot be opened a blocking dialog ends the activity.
 */
package com.bridazo.nightvision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.appodeal.ads.Appodeal;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class Vision extends Activity implements Camera.PreviewCallback {

	private Camera mCamera;
	private ImageView preview;
	private Bitmap image;
	private SeekBar slider;
	private CheckBox wlacznik;
	/**
	 * Ranges from 0 to 1, taken from the slider as progress / 100, and starts at 0.5 to match the
	 * initial progress of 50.
	 */
	private float brightness;
	private int color;
	private ColorMatrix bwMatrix;
	/**
	 * Rebuilt on every slider move and applied to the view on each frame, so a change shows from
	 * the next frame.
	 */
	private ColorMatrixColorFilter colorFilter;
	private Display display;
	/**
	 * Reused for every frame's JPEG bytes; onPreviewFrame resets it after copying them, so it
	 * holds one frame at a time.
	 */
	ByteArrayOutputStream outstr=new ByteArrayOutputStream();
	/**
	 * Set once the camera-unavailable dialog is shown, after which the checkbox listener ignores
	 * every change.
	 */
	private boolean koniec;
	/**
	 * Chosen preview size, which onPreviewFrame reads to size each frame, so it must be set before
	 * the preview starts.
	 */
	private Camera.Size csize;
	private Rect rect;
	private int orientacja;
	private int resultRotation;
	/**
	 * Screen size in pixels, read in onCreate and used both to pick the preview size and as the
	 * size each frame is scaled to.
	 */
	private int canvasSzer;
	private int canvasWys;
	/**
	 * Read when the camera was last opened; the checkbox listener edits and reapplies this same
	 * object.
	 */
	Camera.Parameters parameters;
	boolean przetworzMono=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_vision);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

// Appodeal
		String APPODEAL_KEY = "YOUR_APPODEAL_APP_KEY";
		Appodeal.initialize(this, APPODEAL_KEY);
		Appodeal.show(this, 3);


		// Display.getSize exists from API 13, so older devices read the same width and height from
		// DisplayMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			canvasSzer=size.x;
			canvasWys=size.y;
		}
		else{
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			canvasSzer = displaymetrics.widthPixels;
			canvasWys = displaymetrics.heightPixels;
		}
		
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		brightness = 0.5f;
		
		// Starts at screen size, but onPreviewFrame resets it to the frame size before each
		// compression.
		rect=new Rect(0, 0, canvasSzer, canvasWys);
		

		// Needs canvasSzer and canvasWys already set, because the preview size is chosen against
		// them.
		przygotujKamere();

		color = Color.parseColor("#6600aa00");

		bwMatrix = new ColorMatrix();
		bwMatrix.setSaturation(0.5f);
		// Each row of the 4x5 matrix gives one channel: red and blue become only the offset
		// brightness, which is tiny since offsets use the 0-255 range. Green becomes G × (0.5 +
		// brightness) + brightness, and alpha is kept, so at 0.5 green is unchanged and at 1.0 it
		// is scaled by 1.5.
		bwMatrix.set(new float[] { 0, 0, 0, 0, brightness, 0, 1 * (0.5f + brightness),
				0, 0, brightness, 0, 0, 0, 0, brightness, 0, 0, 0, 1, 0 });
		colorFilter = new ColorMatrixColorFilter(bwMatrix);

		slider = findViewById(R.id.seekBar1);
		slider.setProgress(50);
		slider.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					int progressChanged = 0;

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						progressChanged = progress;

						// Progress 75 gives brightness 0.75, so green is scaled by 1.25 from the
						// next preview frame.
						brightness = (float) progressChanged / 100;
						bwMatrix.setSaturation(0.5f);
						bwMatrix.set(new float[] { 0, 0, 0, 0, brightness, 0, 1 * (0.5f + brightness),
								0, 0, brightness, 0, 0, 0, 0, brightness, 0, 0, 0, 1, 0 });
						colorFilter = new ColorMatrixColorFilter(bwMatrix);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						// Repeats the same rebuild with the last progress value seen while
						// dragging.
						brightness = (float) progressChanged / 100;
						bwMatrix.setSaturation(0.5f);
						bwMatrix.set(new float[] { 0, 0, 0, 0, brightness, 0, 1 * (0.5f + brightness),
								0, 0, brightness, 0, 0, 0, 0, brightness, 0, 0, 0, 1, 0 });
						colorFilter = new ColorMatrixColorFilter(bwMatrix);
					}
				});

		wlacznik = findViewById(R.id.checkBox1);
		wlacznik.setChecked(false);
		wlacznik.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Once the warning dialog is up there is no usable camera, so the change
						// is dropped.
						if (koniec) return;
						// Scene mode is set only if the device lists any scene modes, and it is
						// applied only while a camera is open.
						if(isChecked) {
							if (parameters.getSupportedSceneModes()!=null)
							parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
							if (mCamera!=null)
							mCamera.setParameters(parameters);
						} else {
							if (parameters.getSupportedSceneModes()!=null)
							parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
							if (mCamera!=null)
							mCamera.setParameters(parameters);
						}
					}
				});

		preview = findViewById(R.id.imageView1);
	}

	private void przygotujKamere() {
		// onCreate and the onResume that follows both call this, and the null check makes the
		// camera open only once.
		if (mCamera == null) {
			mCamera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
			if (mCamera == null) {
				pokazOstrzezenie();
			} else {
				parameters = mCamera.getParameters();
				
				if (parameters.getWhiteBalance() != null)
					parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				
				if (parameters.getSupportedSceneModes()!=null)
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				
				// The preview size must be on parameters before setParameters, and the callback is
				// set before startPreview so the first frame is delivered.
				ustawRozmiarKamery();
				
				mCamera.setParameters(parameters);
				mCamera.setPreviewCallback(this);
				ustawOrientacjeKamery();
				
				mCamera.startPreview();
			}
		}
	}

	private void ustawRozmiarKamery() {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

		if (sizes == null)
			pokazOstrzezenie();
		else {
			csize = getOptimalPreviewSize(sizes, canvasSzer,canvasWys);
		}

		// If no listed size matches the screen's aspect ratio, the last size the camera lists is
		// used.
		if (csize == null) {
			csize = sizes.get(sizes.size() - 1);
		}

		parameters.setPreviewSize(csize.width, csize.height);

		Log.d("NV", "sel size " + csize.width + " x " + csize.height);
	}

	private void ustawOrientacjeKamery() {
		Camera.CameraInfo info = new Camera.CameraInfo();

		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		resultRotation = 0;
		// A front camera is mirrored, so the sum is inverted: orientation 270 with the display at
		// 0 gives 270, then 90. A back camera subtracts instead: orientation 90 with the display
		// at 90 gives 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			resultRotation = (info.orientation + degrees) % 360;
			resultRotation = (360 - resultRotation) % 360;
		} else {
			resultRotation = (info.orientation - degrees + 360) % 360;
		}

		Log.d("NV", "orient: " + resultRotation);

		mCamera.setDisplayOrientation(resultRotation);
	}

	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		// Ratio is height over width, so a 1920x1080 screen gives 0.5625.
		double targetRatio = (double) h / w;

		// Try to find an size match aspect ratio and size
		if (sizes != null) {
			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;

			int targetHeight = 0;

			// Try to find an size match aspect ratio and size
			for (Camera.Size size : sizes) {
				double ratio = (double) size.height / size.width;

				// Sizes whose ratio differs by more than 0.1 are skipped; 1280x720, also 0.5625,
				// passes for that screen.
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;

				// With targetHeight at 0 this keeps the smallest matching height, the first of any
				// ties, and null is returned when none matched.
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			return optimalSize;
		}
		
		return null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	public static Camera getCameraInstance(int cameraFacing) {
		Camera c = null;
		try {
			// Any failure to open, such as the camera being in use, yields null instead of an
			// exception, and callers then show the warning dialog.
			c = Camera.open(cameraFacing);
		} catch (Exception e) {
		}
		return c;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The preview stops and the callback is cleared before release, so no frame reaches
			// onPreviewFrame for a released camera. Setting mCamera to null lets przygotujKamere
			// open it again on resume.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera(); // release the camera immediately on pause event
	}

	@Override
	protected void onResume() {
		super.onResume();
		przygotujKamere();
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		
		// Each NV21 frame at csize is compressed to JPEG at quality 80, decoded, then scaled to
		// the screen size, so the bitmap fills the view whatever the preview size.
		final int frameWidth = csize.width;
		final int frameHeight = csize.height;
		rect.set(0, 0, frameWidth, frameHeight);
		
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, frameWidth, frameHeight, null);
		yuvimage.compressToJpeg(rect, 80, outstr);
		byte[] imageBytes = outstr.toByteArray();
		outstr.reset();
		image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		
		image = Bitmap.createScaledBitmap(image, canvasSzer, canvasWys, true);

		preview.setImageBitmap(image);
		// The filter is set again on each frame, which picks up any slider change.
		preview.setColorFilter(colorFilter);

	}
	
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    	return bmOverlay;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void pokazOstrzezenie() {
		// From here on, the checkbox listener no longer touches parameters.
		koniec = true;
		AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
		alertDialog1.setTitle("Sorry!");
		// The dialog can only be closed with OK, which releases any camera and finishes the
		// activity.
		alertDialog1.setCancelable(false);
		alertDialog1.setMessage("Your camera is not available...");
		alertDialog1.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (mCamera != null)
							mCamera.release();
						finish();
					}
				});
		AlertDialog alert = alertDialog1.create();
		alert.show();
	}
}
