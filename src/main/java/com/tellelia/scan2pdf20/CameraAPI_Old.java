/*
 * Runs a full-screen landscape camera screen that autofocuses and captures a JPEG, then saves it
 * as a numbered page image with a one-fifth-size thumbnail in the app's files directory. The
 * camera follows the preview surface: surfaceCreated opens it, surfaceChanged sets preview size,
 * picture size, focus and flash and starts the preview, and surfaceDestroyed stops and releases
 * it. A tap goes through autofocus to TakePhoto, whose picture callback decodes the bytes,
 * optionally makes them high-contrast grey, rotates wide shots and writes the files before
 * finishing the activity. Every writer shares the counter main.LastIndex and records each image's
 * size in default shared preferences under its file name, a scheme the static helpers SaveBitmap
 * and RotateImage reuse.
 */
package com.tellelia.scan2pdf20;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Implements SurfaceHolder.Callback so that opening, configuring and releasing the camera happen
 * in step with the preview surface; onResume and onStop only call super.
 */
public class CameraAPI_Old extends Activity implements SurfaceHolder.Callback {

	private ImageButton button;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Pads the image counter to three digits, so 7 gives pic_007.jpg; numbers above 999 print in
	 * full.
	 */
	DecimalFormat d3 = new DecimalFormat("000");
	ImageView lblProcess;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.camera3);

		mSurfaceView = findViewById(R.id.surface3);
		button = findViewById(R.id.BtnPhoto3);
		lblProcess=findViewById(R.id.ivProcess);
		lblProcess.setVisibility(View.GONE);

		// Reminder: after the surface has been created, calling
		// SurfaceHolder.setType(int) will have no effect.
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Older Android versions need push buffers on a camera preview surface; newer ones set it
		// themselves.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Button click handlers
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isDroid=false;
				// Disabling the button stops a second tap from starting another focus or capture;
				// it comes back only if takePicture throws in TakePhoto.
				button.setEnabled(false);

				if (isDroid)
					TakePhoto();
				else {
					// Focus first; the picture is taken in the focus callback
					mCamera.autoFocus(mAutoFocusCallback);
				}
			}
		});

	}
	
	/**
	 * Asks only for the JPEG callback, passing null for shutter and raw, so mPictureCallback gets
	 * compressed bytes. On failure the toast points to scan quality, which surfaceChanged turns
	 * into the picture size.
	 */
	void TakePhoto() {
	    lblProcess.setVisibility(View.VISIBLE);
	    button.setVisibility(View.INVISIBLE);
	    button.invalidate();
	    
		try {
			mCamera.takePicture(null, null, mPictureCallback);
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast t = Toast
					.makeText(getApplicationContext(),
							"Problem: " + ex.getMessage() + " - please change the scan quality.", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			lblProcess.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			button.setEnabled(true);
		}
		
	}

	/**
	 * Null until surfaceCreated opens it and again after surfaceDestroyed; surfaceChanged and
	 * surfaceDestroyed return early on null.
	 */
	Camera mCamera;
	/**
	 * Lets surfaceChanged stop a running preview before it changes the preview size.
	 */
	boolean mPreviewRunning = false;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Back gets the default handling, space is consumed, and other keys return false so they pass
	 * on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			// Space captures immediately, without autofocus and without the other button changes
			// TakePhoto makes. It disables the button, as a tap does, so no second capture starts.
			if (button.isEnabled()) {
				button.setEnabled(false);
				mCamera.takePicture(null, null, mPictureCallback);
			}
		} else {
			result = false;
		}
		return result;

	}

	/**
	 * Runs only for the autoFocus call made in onClick; the autoFocus(null) in surfaceChanged has
	 * no callback and never captures.
	 */
	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera c) {
			if (success) {
				TakePhoto();
			} else {
				// Take the photo even if focusing failed
				TakePhoto();
			}
		}

	};

	/**
	 * Sleeps 10 ms around two System.gc() requests, about 30 ms in all, before big bitmap
	 * allocations; gc is only a hint, and an interrupt is just printed.
	 */
	static void garbage() {
		try {
			Thread.sleep(10);
			System.gc();
			Thread.sleep(10);
			System.gc();
			Thread.sleep(10);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves a bitmap handed in from elsewhere: pic_NNN.jpg at quality 80 and a thumbnail at 85.
	 * The caller's bitmap is not recycled here, and any Error or Exception is only printed, so a
	 * failed write can leave the index advanced and the size recorded with no file.
	 */
	static void SaveBitmap(Bitmap bm) {

		DecimalFormat d3 = new DecimalFormat("000");

		Bitmap thumb = null;

		try {
			// Pre-increment: with LastIndex at 4 this writes pic_005.jpg, and the thumbnail reuses
			// 5 without incrementing again.
			String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg";
			String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(main.me.getBaseContext());
			SharedPreferences.Editor ed = prefs.edit();
			// Keyed by file name, so pic_005.jpg maps to a value such as "1200x1600".
			ed.putString(FName, bm.getWidth() + "x"
					+ bm.getHeight());
			Log.v(
					"Photo",
					bm.getWidth() + "x"
							+ bm.getHeight());
			ed.commit();

			// Write out the image data
			FileOutputStream out = new FileOutputStream(main.me
					.getFilesDir()
					+ "/" + FName);

			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();

			// Generate Thumbnail
			thumb = Bitmap.createScaledBitmap(bm,
					(int) Math.round(bm.getWidth() * 0.2),
					(int) Math.round(bm.getHeight() * 0.2), true);

			// Write out the thumbnail data
			FileOutputStream out_thumb = new FileOutputStream(main.me.getFilesDir() + "/" + Thumbname);

			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
			out_thumb.close();

		} catch (Error ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Free the thumbnail's memory
		if (thumb != null) {
			try
			{
				thumb.recycle();
 
			}catch(Exception e){}
		}
	}

	/**
	 * Handles the captured JPEG and then finishes the activity after success and after each
	 * handled failure. An Error, such as running out of memory, turns off auto-rotation and sets
	 * PrefNoRotate, so later captures skip the rotate-and-scale copy.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera c) {
			try {
				Bitmap thumb = null;
				// LastIndex advances before decoding, so a capture that fails later still uses up
				// its number.
				String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg";
				String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";

				try {
					garbage();

					// Do preferences
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					String PrefQual = prefs.getString("PrefQual", "Q2");
					boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);

					// Create actual Bitmap and rotate it
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					Log.v("SIZE1", bm.getWidth() + "x"
							+ bm.getHeight());

					// Draws through the contrast matrix into an RGB_565 copy, two bytes per pixel
					// instead of four; if that allocation throws an Error, the colour image is
					// kept.
					if (ChoosePhoto.Mono) {
						try {
							Bitmap grayscaleBitmap = Bitmap.createBitmap(
									bm.getWidth(), bm.getHeight(),
									Bitmap.Config.RGB_565);
							Canvas c1 = new Canvas(grayscaleBitmap);
							Paint p = new Paint();
							ColorMatrix cm = NewsetContrast();
							ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(
									cm);
							p.setColorFilter(cmcf);
                            c1.drawBitmap(bm, 0, 0, p);
							bm = grayscaleBitmap;
						} catch (Error ex) {
							ex.printStackTrace();
						}
					}

					if (oldstyle == false) {
						// Rotate if landscape
						if (main.me.AutoRotate && bm.getWidth() > bm.getHeight()) {
							try {
								Matrix matrix = new Matrix();
								matrix.reset();
								float scale = 1200.0f / bm.getWidth();
								Log.v("Matrix", "Scale: " + scale);
								matrix.setRotate(90);
								if (bm.getWidth() > 1200) {
									matrix.postScale(scale, scale);
								}
								bm = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), matrix, true);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					// Store image size in preferences
					try {
						// Recorded after grey and rotate steps, so the stored size is that of the
						// saved file.
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString(FName, bm.getWidth() + "x"
								+ bm.getHeight());
						ed.commit();
					} catch (Exception ex) {
						Toast t = Toast
								.makeText(getApplicationContext(),
										"Problem writing data: " + ex.getMessage(), Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}

					Log.v("SIZE2", bm.getWidth() + "x"
							+ bm.getHeight());
					// Write out the image data
					FileOutputStream out = new FileOutputStream(getFilesDir()
							+ "/" + FName);
					// Q1 gets quality 80 and every other setting 70; surfaceChanged reads the same
					// key to choose the picture size.
					int JQual = 70;
					if ("Q1".equals(PrefQual)) {
						JQual = 80;
					}
					bm.compress(Bitmap.CompressFormat.JPEG, JQual, out);
					out.close();

					// Generate Thumbnail
					try {
						garbage();
						thumb = Bitmap.createScaledBitmap(bm, (int) Math
								.round(bm.getWidth() * 0.2), (int) Math
								.round(bm.getHeight() * 0.2), true);

						// Write out the thumbnail data
						FileOutputStream out_thumb = new FileOutputStream(
								getFilesDir() + "/" + Thumbname);

						thumb.compress(Bitmap.CompressFormat.JPEG, 85,
								out_thumb);
						out_thumb.close();
					} catch (Error ex) {
						ex.printStackTrace();
					}
					try
					{
						garbage();
						if (bm != null) bm.recycle();

						if (thumb != null) thumb.recycle();
						main.me.GetPhotos();// reload new photos
					} catch(Exception ex) {}
				}catch (Error ex) {
					String Mess = ex.getMessage();
					try {
						// Try to reset the option
						main.me.AutoRotate = false;
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor ed = prefs.edit();
						// With PrefNoRotate true, this callback skips rotation and surfaceChanged
						// requests the picture size with its short side first.
						ed.putBoolean("PrefNoRotate", true);
						ed.commit();
						
					} catch (Exception ex2) {
						Mess += ", " + ex2.getMessage();
					}
					ex.printStackTrace();
					Toast t = Toast
							.makeText(getApplicationContext(),
									"Problem: " + Mess + ", please retry.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast t = Toast.makeText(getApplicationContext(),
						"Problem: " + ex.getMessage() + ", please retry.", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
			finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Camera.open() takes the first back-facing camera and returns null if there is none;
	 * surfaceChanged then returns early.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException ex) {
			// The camera is in use elsewhere: say so and close the screen
			ex.printStackTrace();
			Toast t = Toast.makeText(getApplicationContext(),
					"Problem: " + ex.getMessage() + ".", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			finish();
		}

	}

	/**
	 * Each parameter group goes in its own try, and parameters are read again afterwards, so one
	 * rejected value leaves the others and later steps see what the camera accepted.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String PrefQual = prefs.getString("PrefQual", "Q2");
		boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
		boolean UseFlash = prefs.getBoolean("PrefFlash", false);

		Log.v("QUAL", PrefQual);
		// No camera could be opened, and the screen is closing
		if (mCamera == null)
			return;

		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		// Get a size for the preview
		Camera.Parameters p = mCamera.getParameters();
		try {
			p.setPreviewSize(w, h);
			mCamera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Get actual preview size and available photo sizes
		p = mCamera.getParameters();
		// Read before the picture size changes, so the orientation test below uses the camera's
		// own default size.
		Camera.Size s = p.getPictureSize();
		Log.v("Size1",s.width + "x" + s.height);
		
		// Get your desired height
		int PicHeight = main.Q2_size;
		if (PrefQual.equals("Q3"))
			PicHeight = main.Q3_size;
		if (PrefQual.equals("Q1"))
			PicHeight = main.Q1_size;
			
		// Width is three quarters of height, a 3:4 page: a height of 1600 gives 1200, and 1001
		// truncates to 750.
		int PicWidth = (int) (.75 * PicHeight);
		Log.v("PicWidth",PicWidth + "");
		Log.v("w_h",w+"_"+h);
		// Tell the camera we're rotating
		try {
			// Asks for JPEGs turned 90 degrees; a camera may only write the EXIF orientation,
			// which BitmapFactory ignores, so the picture callback still compares width with
			// height.
			p.setRotation(90);
			mCamera.setParameters(p);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		p = mCamera.getParameters();
		Log.v("NaturalPic",s.width + "x" + s.height);
		
		try {
			// Landscape sizes unless the old style is chosen
			if ((s.width >= s.height) && (oldstyle == false)) {
				p.setPictureSize(Math.max(PicWidth, PicHeight),
						Math.min(PicHeight, PicWidth));
			} else {
				p.setPictureSize(Math.min(PicWidth, PicHeight),
						Math.max(PicHeight, PicWidth));
			}
			mCamera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		p = mCamera.getParameters();
		// Focus, white balance and flash go in one setParameters call, so if the camera rejects
		// one of them, such as a missing macro mode, none of them apply.
		p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
		p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		if (UseFlash)
			p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		else
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		try {
			mCamera.setParameters(p);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Set Preview to the surface
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// autoFocus is only allowed while the preview runs, so it must follow startPreview.
		mCamera.startPreview();
		mCamera.autoFocus(null);
		mPreviewRunning = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		// Releasing frees the camera for other apps, and clearing the field makes later callbacks
		// skip it.
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
		mCamera = null;

	}

	/**
	 * Every output channel is 10×(R+G+B)−3500, clamped to 0–255, so grey: a sum up to 350 is black
	 * and from 376 white; (130,130,130) sums 390 and turns white, (100,100,100) turns black. Alpha
	 * is kept.
	 */
	private static ColorMatrix NewsetContrast() {
		float scale = 10f; // this creates a high contrast!
		float translate = -3500f;
		ColorMatrix cm = new ColorMatrix();
		// Each colour channel becomes the scaled sum of all three channels
		cm.set(new float[] { scale, scale, scale, 0, translate, scale, scale, scale, 0,
				translate, scale, scale, scale, 0, translate, 0, 0, 0, 1, 0 });
		return cm;
	}

	/**
	 * Rotates a saved image by turnBy degrees and overwrites the same file at quality 85, so
	 * turning a 1200x1600 file by 90 gives 1600x1200. It returns true even when an Exception was
	 * shown in a toast, and false only for an Error.
	 */
	public static boolean RotateImage(String FName, int turnBy,
			boolean writeSize) {
		try {
			garbage();

			try {
				// Create actual Bitmap and rotate it
				FileInputStream buf = new FileInputStream(main.me.getFilesDir()
						+ "/" + FName);
				Bitmap bm = BitmapFactory.decodeStream(buf);
				buf.close();

				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.setRotate(turnBy);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm
						.getHeight(), matrix, true);
				if (writeSize) {
					// Store image size in preferences
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(main.me
									.getBaseContext());
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString(FName, bm.getWidth() + "x"
							+ bm.getHeight());
					ed.commit();
				}
				garbage();
				// Write out the image data
				FileOutputStream out = new FileOutputStream(main.me
						.getFilesDir()
						+ "/" + FName);
				bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.close();
			} catch (Exception ex) {
				garbage();
				ex.printStackTrace();
				Toast t = Toast.makeText(main.me.getApplicationContext(),
						"Problem: " + ex.getMessage() + ".", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
			garbage();
			return true;
		} catch (Error ex) {
			garbage();
			ex.printStackTrace();
			Toast t = Toast.makeText(main.me.getApplicationContext(),
					"Problem: " + ex.getMessage() + ".", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return false;
		}
	}
}
