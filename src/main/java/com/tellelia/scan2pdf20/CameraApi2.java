/*
 * Minimal full-screen landscape camera preview: the activity's only content is an inner
 * SurfaceView whose holder callbacks manage the camera kept in the outer camera field.
 * surfaceCreated opens the camera and starts the preview, surfaceChanged then sets JPEG output and
 * a 90-degree rotation, and surfaceDestroyed stops and releases it.
 */
package com.tellelia.scan2pdf20;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;

public class CameraApi2 extends Activity{

	/**
	 * Shared between the activity and the view's callbacks; null when no camera is open.
	 */
	public Camera camera;
	MySurfaceView surface = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  ,WindowManager.LayoutParams.FLAG_FULLSCREEN);   


	 surface = new MySurfaceView(this);

	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	 setContentView(surface);
	}


	class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	 /**
	  * Taken at construction, so the callback registered below is attached to this view's own
	  * holder.
	  */
	 private SurfaceHolder holder = this.getHolder();

	 public MySurfaceView(Context context) {
	  super(context);

	  holder.addCallback(this);
	  holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	 }

	 @Override
	 public void surfaceChanged(SurfaceHolder holder, int format, int width,
	   int height) {
	  // No camera could be opened, and the screen is closing
	  if (camera == null) return;
	  // Parameters are changed while the preview started in surfaceCreated is still running.
	  Camera.Parameters parameters = camera.getParameters();

	  parameters.setPictureFormat(PixelFormat.JPEG);
	  // "orientation" is set as a raw parameter key, while setRotation(90) affects the captured
	  // JPEG data.
	  parameters.set("orientation", "portrait");
	  parameters.setRotation(90);

	  camera.setParameters(parameters);

	 }

	 @Override
	 public void surfaceCreated(SurfaceHolder holder) {
	  try {
	   camera = Camera.open();
	   camera.setPreviewDisplay(holder);
	   camera.startPreview();
	  } catch (IOException e) {
	   e.printStackTrace();
	  } catch (RuntimeException e) {
	   // The camera is in use elsewhere: say so and close the screen
	   e.printStackTrace();
	   Toast.makeText(getContext(), "Problem: " + e.getMessage() + ".", Toast.LENGTH_LONG).show();
	   // finish resolves to the enclosing activity, because this is an inner class of it.
	   finish();
	  }
	 }

	 @Override
	 public void surfaceDestroyed(SurfaceHolder holder) {
	  if (camera != null) {
	   camera.stopPreview();
	   camera.release();
	   // Cleared so the null check at the top of surfaceChanged skips a released camera.
	   camera = null;
	  }
	 }

	}
}
