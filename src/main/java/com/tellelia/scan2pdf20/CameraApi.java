/*
 * Full-screen landscape camera screen that shows a preview on a SurfaceView, captures one photo
 * per visit and stores it in the app's files directory as a numbered JPEG plus a 20% thumbnail.
 * Each picture's size is recorded in default shared preferences, keyed by its file name. The
 * surface callbacks own the camera: surfaceCreated opens it, surfaceChanged applies quality,
 * rotation, focus and flash settings from preferences and starts the preview, and surfaceDestroyed
 * releases it. A tap autofocuses and then calls TakePhoto, while the space key captures directly;
 * both paths end in mPictureCallback, which processes the image, calls main.me.GetPhotos() and
 * finishes the activity.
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class CameraApi extends Activity implements SurfaceHolder.Callback 
 {

	 private SurfaceView mSurfaceView;
	    private SurfaceHolder mSurfaceHolder;
	    /**
	     * Opened in surfaceCreated and set back to null in surfaceDestroyed, so it is null
	     * whenever no surface exists or opening failed.
	     */
	    Camera mCamera;
	    private ImageButton button ;
	    ImageView lblProcess;
	    /**
	     * Pads the photo counter to three digits, so index 7 gives "007".
	     */
	    DecimalFormat d3 = new DecimalFormat("000");
	    /**
	     * Set once surfaceChanged has started the preview, so a later size change stops the
	     * preview before reconfiguring it; surfaceDestroyed clears it.
	     */
	    boolean mPreviewRunning = false;


	    
	    
	    @Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);

	        getWindow().setFormat(PixelFormat.TRANSLUCENT);
	        // Window features must be requested before setContentView adds content, so this comes
	        // before the layout call below.
	        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
	        setContentView(R.layout.camera3);
	        mSurfaceView = findViewById(R.id.surface3);
	        button       = findViewById(R.id.BtnPhoto3);
	        lblProcess = findViewById(R.id.ivProcess);
	        lblProcess.setVisibility(View.GONE);
	        mSurfaceHolder = mSurfaceView.getHolder();
	        mSurfaceHolder.addCallback(this);
	        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		        button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boolean isDroid = false;
						// Prevent repeated presses while the photo is being taken
						button.setEnabled(false);
						if (isDroid){
							TakePhoto();
						}
						else{
							// Focus first; the photo is taken once focusing ends
							mCamera.autoFocus(mAutoFocusCallback);
						}
					}
				});
	       
	    }

	    
	      /**
	       * Shows the progress image and hides the shutter button while the camera captures; the
	       * result arrives in mPictureCallback. On success the button stays disabled because the
	       * callback finishes the activity. It is re-enabled only here, when takePicture throws,
	       * so the user can try again.
	       */
	      void TakePhoto(){ 
	    	  lblProcess.setVisibility(View.VISIBLE);
	    	  button.setVisibility(View.INVISIBLE);
	    	  button.invalidate();
	    	  try{
	    	  mCamera.takePicture(null, null, mPictureCallback);
	    	  }
	    	  catch(Exception e){
	    		  e.printStackTrace();
					Toast t = Toast.makeText(getApplicationContext(),
							"Problem: " + e.getMessage() + " - please change the scan quality." , Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					lblProcess.setVisibility(View.GONE);
					button.setVisibility(View.VISIBLE);
					button.setEnabled(true);
	    	  }
	      }
	        
	        /**
	         * Takes the photo once auto-focus has finished, whether or not
	         * focusing succeeded.
	         */
	        Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
	            public void onAutoFocus(boolean success, Camera c) {
	                if (success) {
	                	TakePhoto();
	                }
	                else{
	                	TakePhoto();
	                }
	            }
	        };
	        
	        
	    	 protected void onRestoreInstanceState(Bundle savedInstanceState){
	    			super.onRestoreInstanceState(savedInstanceState);
	    	 }
	        
	        /**
	         * Sleeps 10 ms around each of two System.gc() requests, blocking the calling thread
	         * for at least 30 ms; callers use it around large bitmap allocations. An interruption
	         * is only printed.
	         */
	        static void garbage(){
				try{
					Thread.sleep(10);
					System.gc();
					Thread.sleep(10);
					System.gc();
					Thread.sleep(10);
				}
				catch (Exception e){
					e.printStackTrace();
				}
	    	}

	        /**
	         * Saves bm unchanged under the next counter value: with main.LastIndex at 6 it writes
	         * pic_007.jpg at JPEG quality 80 and thumb_007.jpg at 20% scale and quality 85. The
	         * caller keeps ownership of bm; only the thumbnail is recycled here. Failures,
	         * including Errors, are only printed, and the counter stays advanced.
	         */
	        static void SaveBitmap(Bitmap bm){
	    		DecimalFormat d3  = new DecimalFormat("000");
	    		Bitmap thumb = null;
	    		
		    	try{
		            // The pre-increment advances the shared counter once; the thumbnail line
		            // reuses the new value, so both names carry the same number.
		            String FName = "pic_" +  d3.format(++main.LastIndex)  +".jpg";
		            String Thumbname = "thumb_" +  d3.format(main.LastIndex)  + ".jpg";
		            
		            
		            // New sizes are stored in Shared Preferences
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.me.getBaseContext());
		            SharedPreferences.Editor ed = prefs.edit();
		        	// Records the size as "WxH" keyed by the file name before the file is written,
		        	// so the entry exists even if writing fails.
		        	ed.putString ( FName, bm.getWidth() + "x" + bm.getHeight() );
		        	Log.v("Photo", bm.getWidth() + "x" + bm.getHeight() );
					ed.commit();

		        	// -----------------------------------------------------------------------------------------
		            // Now write the file contents
		            FileOutputStream  out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);
		            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
		            out.close();
	
		            // Each side is rounded from 20%, so 1200x1600 gives a 240x320 thumbnail.
		            thumb = Bitmap.createScaledBitmap(bm, (int) Math.round(bm.getWidth() * 0.20),
		            		(int) Math.round(bm.getHeight() * 0.20) , true);
		            FileOutputStream  out_thumb = new FileOutputStream(main.me.getFilesDir() + "/" + Thumbname);
		            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
		            out_thumb.close();
		            
		          } catch (Error e){
		        	  e.printStackTrace();
		    	}
		    	catch (Exception e) {
		            e.printStackTrace();
		        }
		    	
		    	if (thumb!= null){
		    		try{
		    			thumb.recycle();
		        	} catch(Exception e){}
		        }

	        }
	        
	        Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
	            public void onPictureTaken(byte[] imageData, Camera c) {
	            	// Target width for rotated pictures: after rotation the image's long side is
	            	// scaled down to this, but only when it is longer.
	            	int PicWidth = 1200;

	            	try{
	            		Bitmap thumb = null;
	   		            // The counter is advanced before any processing, so a failed capture still
	   		            // uses up its number.
	   		            String  FName = "pic_" + d3.format(++main.LastIndex)  +".jpg";
	   		            String Thumbname = "thumb_" +  d3.format(main.LastIndex)  + ".jpg";

	   		           
			            // Errors thrown while decoding or processing, such as running out of
			            // memory, go to the catch below, which also turns auto-rotation off for
			            // later captures.
			            try{
			            
			            // Free up as much memory as possible
			            garbage();
			            
			            // Load the prefs, get various options
			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraApi.this.getBaseContext());
			            String  PrefQual = prefs.getString("PrefQual","Q2");
			            boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
			            
			            // Load Camera image data into a bitmap
		                Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		                
		                // Check other option - converting image to Mono style
		                Log.v("SIZE1", bm.getWidth() + "x" + bm.getHeight());
		                
		                // ChoosePhoto.Mono selects black-and-white output: the image is redrawn
		                // into an RGB_565 bitmap through the contrast matrix. If that allocation
		                // throws an Error, bm keeps the colour image.
		                if (ChoosePhoto.Mono){
		                 try{
			                Bitmap grayscaleBitmap = Bitmap.createBitmap(
			                            bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
			                    Canvas c1 = new Canvas(grayscaleBitmap);
			                    Paint p = new Paint();
			                    ColorMatrix cm = NewsetContrast();
			                    ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
			                    p.setColorFilter(cmcf);
			                    c1.drawBitmap(bm, 0, 0, p);
			                    bm = grayscaleBitmap;
		                }catch(Error e){e.printStackTrace();}
		                }
		                
		                // rotate the image 90 degrees to allow for landscape use.  Affects bm (bitmap)
		                if (oldstyle == false && main.me.AutoRotate){
		                  // Only landscape bitmaps are turned to portrait. The scale maps the
		                  // width onto PicWidth and is applied only when the width exceeds it. For
		                  // example, 1600x1200 becomes 900x1200 after the 90-degree turn, while
		                  // 1000x750 just becomes 750x1000.
		                  if (bm.getWidth() > bm.getHeight()){
							try {
								Matrix matrix = new Matrix();
								matrix.reset();
								float scale = (float) PicWidth / bm.getWidth();
								Log.v("Matrix", "Scale: " + scale);
								matrix.setRotate(90);
								if (bm.getWidth() > PicWidth){
									matrix.postScale(scale, scale);
								}
								bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
										bm.getHeight(), matrix, true);
								} catch (Exception e) {
								e.printStackTrace();
							}
		                  }
		                }
		                
		            	// Save new sizes to Shared Preferences
			            try{
				            SharedPreferences.Editor ed = prefs.edit();
				        	// The size recorded here is taken after mono conversion and rotation,
				        	// so it matches the dimensions of the file written below.
				        	ed.putString ( FName, bm.getWidth() + "x" + bm.getHeight() );
							ed.commit();
			            } catch (Exception e){
							Toast t = Toast.makeText(getApplicationContext(),"Problem writing data: " + e.getMessage(), Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
			            }
						
						// Write new Image to file
			            Log.v("SIZE2", bm.getWidth() + "x" + bm.getHeight());
			            FileOutputStream  out = new FileOutputStream(CameraApi.this.getFilesDir() + "/" + FName);
			            // Q1 selects quality 80; Q2, Q3 and any other value use 70.
			            int JQual = 70;
			            if ("Q1".equals(PrefQual)) JQual = 80;
			            bm.compress(Bitmap.CompressFormat.JPEG, JQual, out);
			            out.close();

			            // Create and store thumbnail, expect problems here - garbage collection
			            try{
				            garbage();
				            thumb = Bitmap.createScaledBitmap(bm, (int) Math.round(bm.getWidth() * 0.20), (int)  Math.round(bm.getHeight() * 0.20), true);
				            FileOutputStream  out_thumb = new FileOutputStream(CameraApi.this.getFilesDir() + "/" + Thumbname);
				            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
				            out_thumb.close();
			            } catch (Error e){
			        	  e.printStackTrace();
			            }
			            
			            // Try now to really free up some memory
			            try{
			            	garbage();
			                // Both bitmaps are recycled before GetPhotos runs; any exception in
			                // this block is ignored.
			                if (bm!= null) bm.recycle();
			                if (thumb!= null) thumb.recycle();
			            	
			            	// Update the grid view
			            	main.me.GetPhotos();
			            } catch(Exception e){}
			            
			            
			            } catch (Error e){
			            	// After any Error, auto-rotation is switched off for this run through
			            	// main.me.AutoRotate and for later runs through PrefNoRotate, so the
			            	// next captures skip the rotation step; the user is then asked to
			            	// retry.
			            	String Mess = e.getMessage();
			            	try{
			            		main.me.AutoRotate = false;
					            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CameraApi.this.getBaseContext());
						        SharedPreferences.Editor ed = prefs.edit();
					        	ed.putBoolean("PrefNoRotate", true);
								ed.commit();
			            	}
			            	catch (Exception e2){
			            		Mess += ", " + e2.getMessage();
			            	}
			            	e.printStackTrace();
							Toast t = Toast.makeText(getApplicationContext(),"Problem: " + Mess + ", please retry.", Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
			            }
	            	} catch (Exception e){
	            		e.printStackTrace();
						Toast t = Toast.makeText(getApplicationContext(),"Problem: " + e.getMessage() + ", please retry.", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
	            	}
	            	
		           
	            	
		            // Runs whether processing succeeded or not, so every capture that reaches this
		            // callback ends the camera screen.
		            CameraApi.this.finish();
	            }
	        };
	        
	        /**
	         * Back goes to super. Space captures at once, without autofocus, and disables the
	         * button as a tap does, so no second capture starts. Other keys return false.
	         */
	        public boolean onKeyDown(int keyCode, KeyEvent event)
	        {
	          boolean ret = false;

	          if (keyCode == KeyEvent.KEYCODE_BACK) {
	            ret = super.onKeyDown(keyCode, event);
	          } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
	        	  // The button's enabled state also serves as a capture-in-progress flag, shared
	        	  // with the tap handler.
	        	  if (button.isEnabled()) {
	        		  button.setEnabled(false);
	        		  mCamera.takePicture(null, null, mPictureCallback);
	        	  }
	             
	            // Space is consumed even when a capture is already running, so it is never passed
	            // on to the system.
	            ret = true;
	          }

	          return ret;
	        }

	        protected void onResume() {
	            super.onResume();

	        }

	        protected void onSaveInstanceState(Bundle outState) {
	            super.onSaveInstanceState(outState);

	        }

	        protected void onStop() {
	            super.onStop();
	        }

	    	//-----------------------------------------------------------------------------------------
	    	// Manage the camera view
	    	//-----------------------------------------------------------------------------------------    
	    	public void surfaceCreated(SurfaceHolder holder) {		   
	    	    try{
	    	    	mCamera = Camera.open();
	    	    } catch (RuntimeException e){
	    	    	// The camera is in use elsewhere: say so and close the screen
	    	    	e.printStackTrace();
					Toast t = Toast.makeText(getApplicationContext(),"Problem: " + e.getMessage() + ".", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					finish();
	    	    }
	    	}

	    	public void surfaceChanged(SurfaceHolder holder,int format, int w, int h) { 

	    		// Preferences are read before the null check; all three settings feed the
	    		// configuration below.
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            String  PrefQual = prefs.getString("PrefQual","Q2");
			    boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
			    boolean UseFlash = prefs.getBoolean("PrefFlash", false);
			    Log.v("QUAL", PrefQual);
			    // No camera could be opened, and the screen is closing
			    if (mCamera == null) return;
	    		
	        // On a repeat call, the running preview is stopped here and then reconfigured and
	        // restarted below.
	        if (mPreviewRunning) {
	        	mCamera.stopPreview();

	        }

	        Camera.Parameters p = mCamera.getParameters();
	        Camera.Size s ;

	        // Each setParameters call has its own try, so a value the camera rejects is logged and
	        // skipped without stopping the remaining steps. Parameters are re-read after each
	        // call, so later changes start from what the camera accepted.
	        try{
	        	p.setPreviewSize(w, h);
	        	mCamera.setParameters(p);
	        } catch (Exception e ) {
	        	e.printStackTrace();
	        }
	        p = mCamera.getParameters();
        	// This picture size is read before any picture size is set here; below, it decides
        	// whether the picture is configured as landscape or portrait.
        	s = p.getPictureSize();
        	Log.v("Size1", s.width + "x" + s.height);
	        
        	// PicHeight comes from the quality preference (Q2 by default), and PicWidth is three
        	// quarters of it, so a height of 1600 gives a width of 1200.
        	int PicHeight = main.Q2_size;
        	if (PrefQual.equals("Q3")) PicHeight = main.Q3_size;
        	if (PrefQual.equals("Q1")) PicHeight = main.Q1_size;
	        
        	int PicWidth = (int) (PicHeight * 0.75);

			Log.v("PicWidth", PicWidth + "");
			Log.v("w_h", w + "_" + h); 

			// Rotate if required

			try{
				// The 90-degree rotation affects the JPEG data later passed to mPictureCallback.
				p.setRotation(90);
	        	mCamera.setParameters(p);
			} catch (Exception e){
				e.printStackTrace();
			}
        	p = mCamera.getParameters();
			Log.v("NaturalPic", s.width + "x" + s.height);

				try{
				// When the natural size is landscape and rotation is allowed, the long side
				// becomes the width: with 1600 and 1200 that gives 1600x1200, and otherwise
				// 1200x1600.
				if (s.width >= s.height && oldstyle == false  ){
					p.setPictureSize(Math.max(PicWidth, PicHeight), Math.min(PicHeight, PicWidth));
				}
				else{
					p.setPictureSize(Math.min(PicWidth, PicHeight), Math.max(PicHeight, PicWidth));
				}

		        	mCamera.setParameters(p);
			} catch (Exception e){
				e.printStackTrace();
			}
        
	        p = mCamera.getParameters();
	        // Macro focus, automatic white balance and the flash preference are all applied in one
	        // final setParameters call.
	        p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
	        p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
	        
	        if (UseFlash){
	        	p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
	        }
	        else{
	        	p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        }
	        
	        try{
	        	mCamera.setParameters(p);
	        } catch (Exception e ) {
	        	e.printStackTrace();
	        }
	        //-------------
	        
	        try {
	        	mCamera.setPreviewDisplay(holder);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	        
	        mCamera.startPreview();
	        // Starts one focus pass as the preview begins; the null callback means no code is
	        // notified when it ends.
	        mCamera.autoFocus(null);
	        
	        mPreviewRunning = true;
	    }

	    public void surfaceDestroyed(SurfaceHolder holder) {
	        // There is nothing to release if opening the camera failed.
	        if (mCamera == null) return;
	        mCamera.stopPreview();
	        mPreviewRunning = false;
	        mCamera.release();
	        // Cleared so the null checks in surfaceChanged and here skip a released camera.
	        mCamera = null;
	    }

	    // To increase contrast
	    private static ColorMatrix NewsetContrast() {
	        float scale = 10;
	        float translate = -3500.0f;
	        return new ColorMatrix(new float[] { scale, scale, scale, 0, translate, scale, scale, scale, 0, translate,
	           scale, scale, scale, 0, translate, 0, 0, 0, 1, 0 });
	    }
	    
	    
	    // Rotate image (image is saved to disk)
	    public static boolean RotateImage(String FName, int turnBy, boolean writeSize){
	        boolean ret = true;
	        try{
	        	try{
		        	garbage();
		        	
		            FileInputStream buf = new FileInputStream( main.me.getFilesDir() + "/" + FName);
	        		Bitmap bm = BitmapFactory.decodeStream(buf);
	        		// The input stream is closed right after decoding, before the same path is
	        		// opened for writing below.
	        		buf.close();
		            Matrix matrix = new Matrix();
					matrix.reset();
					matrix.setRotate( turnBy );
					
					bm = Bitmap.createBitmap(bm, 0, 0,
						bm.getWidth(), bm.getHeight(), matrix, true);

					// If we have been rotating the image, permanently store its width and height
					if (writeSize){
			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.me.getBaseContext());
			            SharedPreferences.Editor ed = prefs.edit();
			        	ed.putString ( FName, bm.getWidth() + "x" + bm.getHeight() );
						ed.commit();
					}
			        
					// and create new file on disk in its place
		        	garbage();
		            FileOutputStream  out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);
		            bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
	            	out.close();
	            	
	            }catch (Exception e){
		        	garbage();
	            	e.printStackTrace();
	    			Toast t = Toast.makeText(main.me.getApplicationContext(),"Problem: " + e.getMessage() + "." , Toast.LENGTH_LONG);
	    			t.setGravity(Gravity.CENTER, 0, 0);
	    			t.show();
	            }
	        	garbage();
	        } catch (Error e){
	        	garbage();
	        	e.printStackTrace();
	        	Toast t = Toast.makeText(main.me.getApplicationContext(),"Problem: " + e.getMessage() + "." , Toast.LENGTH_LONG);
    			t.setGravity(Gravity.CENTER, 0, 0);
    			t.show();
    			ret = false;
	        }
			return ret;
        }

	 }
