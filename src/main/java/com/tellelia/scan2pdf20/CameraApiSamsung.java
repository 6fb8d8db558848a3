/*
 * Runs a full-screen landscape camera screen that captures one photo, saves it with a thumbnail
 * into the app's files directory, and then closes itself. The surface callbacks control the
 * camera's lifetime: surfaceCreated opens it and starts a preview, surfaceChanged applies picture
 * size, focus, flash and rotation settings read from the shared preferences, and surfaceDestroyed
 * releases it. A tap autofocuses and then calls TakePhoto, while the space key captures directly.
 * Both hand the JPEG bytes to mPictureCallback, which decodes them, optionally turns them grey,
 * rotates and scales, writes picture and thumbnail files, records the size in preferences and asks
 * main to reload its photos. The static helpers share main.LastIndex for file numbering and
 * main.me for the files directory and context.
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

//Samsung camera handling

public class CameraApiSamsung
extends Activity
implements SurfaceHolder.Callback{

	/**
	 * Capture button, disabled on the first tap or space press so only one capture runs; it is
	 * enabled again only when takePicture throws in TakePhoto.
	 */
	private ImageButton button;
	/**
	 * Processing image shown in place of the button while a picture is being taken and saved; it
	 * is hidden at start.
	 */
	ImageView lblProcess;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	Camera mCamera;
	/**
	 * Pads file numbers to at least three digits: 7 becomes 007, while 1234 stays 1234.
	 */
	DecimalFormat d3 = new DecimalFormat("000"); 
	/**
	 * Tells surfaceChanged whether a running preview must be stopped before its parameters are
	 * changed.
	 */
	boolean mPreviewRunning = false;
	
	  @Override
	  public void onCreate(Bundle icicle)
	  {

		  super.onCreate(icicle);
		  getWindow().setFormat(PixelFormat.TRANSLUCENT);

		  	requestWindowFeature(Window.FEATURE_NO_TITLE);
		  	// The title bar is removed by a window feature, which must be requested before
		  	// setContentView.
		  	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		  			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  	setContentView(R.layout.camera3);
		  	mSurfaceView = findViewById(R.id.surface3);
			button = findViewById(R.id.BtnPhoto3);
			lblProcess = findViewById(R.id.ivProcess);
			lblProcess.setVisibility(View.GONE);
		  	mSurfaceHolder = mSurfaceView.getHolder();
		  	// This activity receives the surface callbacks that open, configure and release the
		  	// camera.
		  	mSurfaceHolder.addCallback(this); 
		  	// Push buffers are needed for a camera preview on older Android releases; newer ones
		  	// ignore this setting.
		  	mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		  	button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isDroid = false;
						// Disabling first blocks a second tap while focusing and capture are under
						// way. With isDroid false, every tap autofocuses before TakePhoto runs.
						button.setEnabled(false);
						if (isDroid)
						{
							TakePhoto();
						}
						else
						{
							mCamera.autoFocus(mAutoFocusCallback);
						}
					}
			    });	
	  } 

	// Takes the photo whether or not focusing succeeded
	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() 
	{
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success)
			{
				TakePhoto();	
			}
			else
			{
				TakePhoto();
			}
		}

	};
	
  /**
   * Starts the capture with no shutter or raw callbacks, so only mPictureCallback receives the
   * JPEG data.
   */
  void TakePhoto()
  {

		// The processing image replaces the button until the picture callback finishes the
		// activity, or until taking the picture fails.
		lblProcess.setVisibility(View.VISIBLE);
		button.setVisibility(View.INVISIBLE);
		button.invalidate();
		try {
			mCamera.takePicture(null, null, mPictureCallback);
		} catch (Exception e) {
			// If takePicture throws, the toast points the user at the quality setting and the
			// button comes back so another shot can be tried.
			e.printStackTrace();
			Toast t = Toast.makeText(getApplicationContext(),
					"Problem: " + e.getMessage() + " - please change the scan quality.", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			lblProcess.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			button.setEnabled(true);
		}	  
	  
  }
	  
  @Override
      protected void onRestoreInstanceState(Bundle savedInstanceState) {
          super.onRestoreInstanceState(savedInstanceState);
          // Restore UI state from the savedInstanceState.
          // This bundle has also been passed to onCreate.
      }	  

      /**
       * Pauses briefly around two garbage collection requests, about 30 ms in all, to give memory
       * back before and after large bitmap work; an interruption is only printed.
       */
      static void garbage()
      {
    	  try {
    	  Thread.sleep(10);
    	     	  
    	  //Trigger the GC
    	  System.gc();
    	  Thread.sleep(10);
    	  
    	  //Trigger the GC
    	  System.gc();
    	  Thread.sleep(10);
    	  }
    	   catch (Exception e) {
    		    e.printStackTrace();
    		}
      }
        
      
	  /**
	   * Saves a bitmap under the next number. With main.LastIndex at 4 it becomes 5, and the
	   * method writes pic_005.jpg at JPEG quality 80 and a thumb_005.jpg at 85, then stores the
	   * size under the picture's name, such as pic_005.jpg mapped to 1200x1600. Errors such as
	   * running out of memory are caught and printed.
	   */
	  static void SaveBitmap(Bitmap bm)
	  {
		  
		  DecimalFormat d3 = new DecimalFormat("000"); 
		  
		  Bitmap thumb = null;
		  try
		  {
		  // The prefix increment updates the shared counter before it is formatted, so the
		  // thumbnail name on the next line reuses the same number.
		  String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg"; 
  		  String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";
		  
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.me.getBaseContext());
		   SharedPreferences.Editor ed = prefs.edit();
		   ed.putString(FName, bm.getWidth() + "x" + bm.getHeight());
		   Log.v("Photo", bm.getWidth() + "x" + bm.getHeight());
		   
		   ed.commit();
		   
		  FileOutputStream out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);
		  bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
		  out.close();
		  
		  //THUMB
		  thumb = Bitmap.createScaledBitmap(bm, (int)Math.round(bm.getWidth() * 0.2), (int)Math.round(bm.getHeight() * 0.2), true);
		  // The thumbnail just made is one fifth of each side, rounded, so a 1200x1600 bitmap
		  // gives 240x320.
		  FileOutputStream out_thumb = new FileOutputStream(main.me.getFilesDir() + "/" + Thumbname);
		  thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
		  out_thumb.close();
		  }
		  catch (Error e) {
			   e.printStackTrace();
		  } catch (Exception e) {
			    e.printStackTrace();
			} 
		  // The thumbnail is recycled after the try, so its memory is freed even when writing
		  // failed. The caller's bitmap is left alone.
		  if (thumb !=null) try { thumb.recycle();} catch (Exception e) {}  
	  }
  
	  /**
	   * Receives the captured JPEG, saves it with its thumbnail, and closes the activity whether
	   * or not saving worked.
	   */
	  Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		  
	      @SuppressWarnings("deprecation")
		  public void onPictureTaken(byte[] data, Camera camera) {
	        		try {
	        		Bitmap thumb =  null;
	        		
	        		// LastIndex is advanced before decoding, so each capture claims a new number
	        		// whatever happens afterwards.
	        		String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg"; 
	        		String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";
	        		
	        		try {

		        	  // Memory is freed before a full-size picture is decoded.
		        	  garbage();

	        		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        		  // Q2 is the default when no quality was chosen. Of these settings, only Q1
	        		  // changes the JPEG quality below.
	        		  String PrefQual = prefs.getString("PrefQual", "Q2");
	        		  // PrefNoRotate, which the Error handler below sets, skips the rotation step.
	        		  boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);

	        		  Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);

	      	    	Log.v("SIZE1", bm.getWidth() + "x" + bm.getHeight());
	            	
	        		if  (ChoosePhoto.Mono)
		       		{
	        			try
	        			{
			        	     // Draws the picture through the contrast filter into a new 16-bit
			        	     // RGB_565 bitmap, which takes half the memory of ARGB_8888. An Error
			        	     // here, such as running out of memory, keeps the colour bitmap.
			        	     Bitmap grayscaleBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
			        	        Canvas canvas = new Canvas(grayscaleBitmap); 
			        	        Paint paint = new Paint(); 
			        	        ColorMatrix cm = NewsetContrast();         
			        	        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm); 
			        	        paint.setColorFilter(cmcf); 
			        	        canvas.drawBitmap(bm, 0, 0, paint);
			        	        bm = grayscaleBitmap;
		        	     }
	        			catch (Error e) {
		    				e.printStackTrace();
		    			}
		            }
	            	
	        			//ROTATE
	        			if (!oldstyle) {
	        			// Only a landscape bitmap is turned, so that with rotation on a landscape
	        			// capture is saved as portrait.
	        			if (main.me.AutoRotate && bm.getWidth() > bm.getHeight()){  	    
	        			try
	                    {
		        			Matrix matrix = new Matrix();
		        			
		        			matrix.reset();
		                	
		                	// The scale brings the width, which becomes the height after the turn,
		                	// to 1200. A 2048x1536 picture gives a scale of about 0.586 and ends
		                	// as 900x1200. Pictures 1200 wide or less are turned without scaling.
		                	float scale = 1200.0f / bm.getWidth();
		                	Log.v("Matrix", "Scale: " + scale);
		                	
		                    matrix.setRotate(90);

	        				if (bm.getWidth() > 1200) { matrix.postScale(scale, scale); }
	                		
		                	bm = Bitmap.createBitmap(bm, 0 , 0 , bm.getWidth(), bm.getHeight(), matrix, true);
	                    }
	        			catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        		
	        			}
	        			}
	        			
	      		  try
	      		  {		        		  		        		  
	      		  SharedPreferences.Editor ed = prefs.edit();
	      		  // The stored size is that of the final bitmap, after any filtering, rotation and
	      		  // scaling, keyed by the picture's file name.
	      		  String FSize = bm.getWidth() + "x" + bm.getHeight();
		          ed.putString(FName, FSize);
		          ed.commit();
	      		  }
				  catch (Exception e) {				  
					  // A preference failure only warns the user; the picture is still written.
					  Toast t = Toast.makeText(getApplicationContext(), "Problem writing data: " + e.getMessage(), Toast.LENGTH_LONG);
					  t.setGravity(Gravity.CENTER, 0, 0);
					  t.show();
				  }
	      		  
	      		  Log.v("SIZE2", bm.getWidth() + "x" + bm.getHeight());
	        		
		          FileOutputStream out = new FileOutputStream(getFilesDir() + "/" + FName);
		          // Quality is 70 for Q2, Q3 or any other setting, and 80 for Q1.
		          int JQual = 70;

		          if ("Q1".equals(PrefQual)) {JQual = 80;}
		          
		          bm.compress(Bitmap.CompressFormat.JPEG, JQual, out);
		          out.close();
		          
		          		          
		          //THUMB
		          try { 
			        	  // An Error while making the thumbnail is caught here, so the full
			        	  // picture stays written and the steps after it still run.
			        	  garbage();
		        	  
		        	  // One fifth per side, rounded, as in SaveBitmap.
		        	  thumb = Bitmap.createScaledBitmap(bm, (int)Math.round(bm.getWidth() * 0.2), (int)Math.round(bm.getHeight() * 0.2), true);
			          FileOutputStream out_thumb = new FileOutputStream(getFilesDir() + "/" + Thumbname);
			          thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
			          out_thumb.close();
		          }
		          catch (Error e) {
		    			e.printStackTrace();
		    		} 
		          
		          try {
		        	 
		        	  garbage();
		        	  
		        	 // Bitmaps are recycled to free their memory before main.me.GetPhotos
		        	 // refreshes its photos. Any exception in this step is ignored.
		        	 if (bm!=null) bm.recycle();
		        	 if (thumb!=null) thumb.recycle();
		        	 main.me.GetPhotos();
		          }
		          catch (Exception x)
		          {}
	          
	        		} catch (Error e) {
	        			
	    				// An Error while decoding, filtering, rotating or writing, such as running
	    				// out of memory, turns rotation off for this session and in preferences.
	    				// Later captures then skip the rotation step, and surfaceChanged reads the
	    				// same preference as oldstyle.
	    				String Mess = e.getMessage();
	        			
	    				try
	        			{
		    				main.me.AutoRotate = false;
		        		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		        		  SharedPreferences.Editor ed = prefs.edit();
		        		  ed.putBoolean("PrefNoRotate", true);
		        		  ed.commit();
				    	}
	        			catch (Exception x)
	        			{
	        				Mess += ", " + x.getMessage();
	        			}
	    				
	        			e.printStackTrace();
	        			Toast t = Toast.makeText(getApplicationContext(), "Problem: " + Mess + ", please retry.", Toast.LENGTH_LONG);
	        			t.setGravity(Gravity.CENTER, 0, 0);
	        			t.show();						
		    			
	        		} 
	        	} 
	        	catch (Exception e) {
	    			// Exceptions such as a failed file write show a toast, and the activity still
	    			// finishes below.
	    			e.printStackTrace();
	    			Toast t = Toast.makeText(getApplicationContext(), "Problem: " + e.getMessage() + ", please retry.", Toast.LENGTH_LONG);
	    			t.setGravity(Gravity.CENTER, 0, 0);
	    			t.show();
	    		}
	        	
			// Finishing after every picture, saved or not, closes the screen, and destroying its
			// surface runs surfaceDestroyed, which releases the camera.
			finish();
	        
	      }  
	    };  
	  
	  @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Keys other than back and space return false so the system handles them.
	    boolean result = false ;
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	     result = super.onKeyDown(keyCode, event) ;
	    } else if(keyCode == KeyEvent.KEYCODE_SPACE) {
	     // take the picture
	     result = true ;
	     // The space key skips autofocus. It disables the button, as a tap does, so no second
	     // capture starts while this one runs.
	     if (button.isEnabled()) {
	      button.setEnabled(false);
	      mCamera.takePicture(null,null, mPictureCallback);
	     }
	    }
	    return result ;
	   }
	  
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	// Save UI state changes to the savedInstanceState.
	// This bundle will be passed to onCreate if the process is
	// killed and restarted.
	
	  super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		// Call the super implementation
			  super.onStop();
	
	}
	   /**
	    * Opens the default camera as soon as the preview surface exists and starts a preview on
	    * it. surfaceChanged then restarts that preview with the chosen settings.
	    */
	   public void surfaceCreated(SurfaceHolder holder) {
         
		   try {
		     mCamera = Camera.open();
		     mCamera.setPreviewDisplay(mSurfaceHolder);
		      mCamera.startPreview();
	     } catch (IOException e) {
	    	 // A preview display failure is only printed, and the camera stays open with no
	    	 // preview.
	    	 e.printStackTrace();
	     } catch (RuntimeException e) {
	    	 // The camera is in use elsewhere: say so and close the screen
	    	 e.printStackTrace();
	    	 Toast t = Toast.makeText(getApplicationContext(), "Problem: " + e.getMessage() + ".", Toast.LENGTH_LONG);
	    	 t.setGravity(Gravity.CENTER, 0, 0);
	    	 t.show();
	    	 finish();
	     }
	   }
	   
	   /**
	    * Runs after surfaceCreated with the surface's size, and again whenever that size changes.
	    * Reads the quality, no-rotate, Galaxy and flash preferences, configures the camera through
	    * one of two branches, and restarts the preview with a one-off autofocus.
	    */
	   @SuppressWarnings("deprecation")
	   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
   		    String PrefQual = prefs.getString("PrefQual", "Q2");
   		    boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
   		    boolean Galaxy = prefs.getBoolean("PrefGalaxy", false);
   		    boolean UseFlash = prefs.getBoolean("PrefFlash", false);
   		   
   		    Log.v("QUAL", PrefQual);
		    int PicWidth = 0;
		    // No camera could be opened, and the screen is closing
		    if (mCamera == null) return;
			// The preview is stopped before parameters change, and restarted further down in both
			// branches.
			if (mPreviewRunning) {
			    mCamera.stopPreview();
		    }
	    
		    Camera.Parameters p = mCamera.getParameters();
		    
		    if (Galaxy)
		    {
		    	p.setPictureFormat(PixelFormat.JPEG);
		    	p.set("orientation", "portrait");
		    	p.setRotation(90);
		    	p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
		    	p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			    if (UseFlash)
			    {
			    	p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			    }
			    else
			    {
			    	p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			    }
			    // The picture height follows the quality setting, Q2 by default, and the width
			    // starts at three quarters of it.
			    int PicHeight = main.Q2_size;
			    
			    if (PrefQual.equals("Q3")) { PicHeight = main.Q3_size; }
				if (PrefQual.equals("Q1")) { PicHeight = main.Q1_size; }
			    PicWidth = (int)(PicHeight * 0.75);

				double dRatio = 0.75;
			    
			    Camera.Size s  = p.getPictureSize();

			    // When the camera reports a real picture size, wider than 100, the height is
			    // capped at its longer side and the width takes its aspect. With 2560x1920
			    // reported and a height of 1600, the ratio is 0.75 and the size requested is
			    // 1600x1200.
			    if (s.width > 100) {
				    if (PicHeight > Math.max(s.width, s.height)) PicHeight = Math.max(s.width, s.height);
			    	dRatio =  (double) Math.min(s.width, s.height) / Math.max(s.width, s.height);
			    	PicWidth = (int) (PicHeight * dRatio);
			    	Log.v("Pic details", dRatio + "," + PicWidth + " (" + s.width + "x" + s.height + ")");
			    }
			    // The other settings are applied before the size, in a separate call. If
			    // setParameters throws on an unsupported size, they stay in force.
			    mCamera.setParameters(p);
			    try
			    {
			    	p.setPictureSize(PicHeight, PicWidth);
			    	mCamera.setParameters(p);
			    }
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
			    mCamera.startPreview();
				// A null callback starts focusing without waiting for a result.
				mCamera.autoFocus(null);
		    }
		    else
		    {
			    try
			    {
			        	// The preview takes the surface's own size. If the camera rejects it, the
			        	// previous preview size stays.
			        	p.setPreviewSize(w, h);
			        	mCamera.setParameters(p);
				    }
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
			    
			    // Parameters are read again after each change, so later edits start from what the
			    // camera accepted.
			    p = mCamera.getParameters();
			    
			    // s holds the picture size read here, before the rotation and size calls, and
			    // below it tells whether the camera's natural picture is landscape.
			    Camera.Size s  = p.getPictureSize();
			    Log.v("Size1", s.width + "x" + s.height);
			    int PicHeight = main.Q2_size;
			    
			    if (PrefQual.equals("Q3")) { PicHeight = main.Q3_size; }
				if (PrefQual.equals("Q1")) { PicHeight = main.Q1_size; }
				PicWidth = (int)(PicHeight * 0.75);
			    
			    Log.v("PicWidth", PicWidth + "");
			    Log.v("w_h", w + "_" + h);

	
			    try
			    {
			        	// Asks the camera to turn the saved JPEG by 90 degrees; the camera may do
			        	// this by marking the file's orientation rather than by rotating pixels.
			        	p.setRotation(90);
			        	mCamera.setParameters(p);
			    }
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
			    
			    p = mCamera.getParameters();
			    Log.v("NaturalPic", s.width + "x" + s.height);
			    
			    try
			    {
				    // With a landscape natural size and rotation allowed, the picture is requested
				    // in landscape, otherwise in portrait. At a quality height of 1600 that is
				    // 1600x1200 or 1200x1600.
				    if (s.width >= s.height && !oldstyle )
				    {
			        	p.setPictureSize(Math.max(PicWidth, PicHeight), Math.min(PicHeight, PicWidth));
				    }
				    else
				    {
			        	p.setPictureSize(Math.min(PicWidth, PicHeight), Math.max(PicHeight, PicWidth));
				    }
			    	mCamera.setParameters(p);
			    }
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
			    
			    p = mCamera.getParameters();
			    
			    // Focus, white balance and flash are set in a separate call, so a rejected picture
			    // size above does not stop them.
			    p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			    p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			    if (UseFlash)
			    {
			    	p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			    }
			    else
			    {
			    	p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			    }
			    
	
				try
				{
					mCamera.setParameters(p);
				}
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
				
				try {
				// The preview is attached again to the holder passed in before it restarts.
				mCamera.setPreviewDisplay(holder);
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
				
			    mCamera.startPreview();
			    
				mCamera.autoFocus(null);
		    }
	    // Set after both branches restart the preview, so the next size change stops it first.
	    mPreviewRunning = true;
	   }
	   
	   public void surfaceDestroyed(SurfaceHolder holder) 
	   {
		   // A camera that failed to open leaves mCamera null, and there is nothing to release.
		   if (mCamera == null) return;
		   mCamera.stopPreview();
		   mPreviewRunning = false;
		   // Releasing lets other apps open the camera. Clearing the field makes the null checks
		   // treat it as closed.
		   mCamera.release();
		   mCamera = null;
	   }
	   
	   // Sums the colour channels with a high gain and a large negative shift, giving a high-contrast grey image
	   private static ColorMatrix NewsetContrast(){ 
		       float contrast_multi = 10;
		       float shift = -3500f;        
		       // Each of red, green and blue becomes 10 times the sum of all three minus 3500,
		       // clamped to 0 to 255, and alpha is kept. A grey of 128 per channel sums to 384 and
		       // gives 340, so white, while 110 per channel sums to 330 and gives -200, so black.
		       // Only sums between 350 and 376 come out as shades of grey.
		       float[] mat = new float[]  
		       { 
		           contrast_multi, contrast_multi, contrast_multi, 0, shift, 
		           contrast_multi, contrast_multi, contrast_multi, 0, shift, 
		           contrast_multi, contrast_multi, contrast_multi, 0, shift, 
		           0, 0, 0, 1, 0, 
		       };      
		       ColorMatrix cMatrix = new ColorMatrix(); 
		       cMatrix.set(mat);
		       return cMatrix;
		    }
	   
	   /**
	    * Reads a saved picture from the files directory, turns it by turnBy degrees, optionally
	    * stores its new size under the same name, and overwrites the file at JPEG quality 85.
	    * Exceptions show a toast and still return true; only an Error, such as running out of
	    * memory, returns false.
	    */
	   public static boolean RotateImage(String FName, int turnBy, boolean WriteSize)
		{
		   
			try
			{
				garbage();

		    	try {
		    		  FileInputStream input = new FileInputStream(main.me.getFilesDir() + "/" + FName);
		    		  
		    		  Bitmap bm = BitmapFactory.decodeStream(input); 
		    		  input.close();
	
		    		  Matrix matrix = new Matrix();
		    			
		    		  matrix.reset();
		    		  // A turn of 90 or 270 degrees swaps width and height, which is why the size
		    		  // entry can be written again.
		    		  matrix.setRotate(turnBy);
		                	
		    		  bm = Bitmap.createBitmap(bm, 0 , 0 , bm.getWidth(), bm.getHeight(), matrix, true);
		    		  
		    		if  (WriteSize)
		     		{
		    		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.me.getBaseContext());
		      		  SharedPreferences.Editor ed = prefs.edit();
			          ed.putString(FName, bm.getWidth() + "x" + bm.getHeight());
			          ed.commit();
		     		}
		    				    		  
			          garbage();			          
			          FileOutputStream out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);
			          bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			          out.close();
		        	} catch (Exception e) {
		        		garbage();
		    			e.printStackTrace();
		    			Toast t = Toast.makeText(main.me.getApplicationContext(), "Problem: " + e.getMessage() + ".", Toast.LENGTH_LONG);
		    			t.setGravity(Gravity.CENTER, 0, 0);
		    			t.show();
		    			
		    		} 
		    	 garbage();
			}
			catch (Error e) {
				garbage();
				e.printStackTrace();
				Toast t = Toast.makeText(main.me.getApplicationContext(), "Problem: " + e.getMessage() + ".", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return false;
			}
			return true;	   
		}	   
	   
	}
