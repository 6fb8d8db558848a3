/*
 * Stand-in for the device's camera (android.hardware.Camera) under Robolectric; it is not a camera
 * driver. Robolectric's ShadowCamera keeps the parameters and the preview and release state; this adds
 * only what a real camera does by itself for the capture screens: autofocus reports back, and a picture
 * is a JPEG of the scene (the image file named by the system property "scene") scaled to the picture
 * size set in the camera's parameters. As on a device, the camera serves one client at a time, focus
 * and pictures need a running preview, and taking a picture stops the preview. Registered for every
 * run in robolectric.properties.
 */
package host;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	// The camera open now, by this app or another, and the device it is open on: each test's
	// application is a new device, with its camera free.
	private static Camera held;
	private static Application device;

	@Implementation
	protected static Camera open() {
		if (held != null && device == RuntimeEnvironment.getApplication()) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		device = RuntimeEnvironment.getApplication();
		return held = ShadowCamera.open();
	}

	@Override
	@Implementation
	protected void release() {
		super.release();
		if (held == camera) {
			held = null;
		}
	}

	@Override
	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		if (!isPreviewing()) {
			throw new RuntimeException("autoFocus failed");
		}
		super.autoFocus(callback);
		if (callback != null) {
			// Success is reported at once, inside autoFocus; a device calls back later and can
			// report false.
			callback.onAutoFocus(true, camera);
		}
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		stopPreview();
		String scenePath = System.getProperty("scene");
		Bitmap scene = scenePath == null ? null : BitmapFactory.decodeFile(scenePath);
		if (scene == null) {
			throw new RuntimeException("takePicture failed: no scene image at " + scenePath);
		}
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			Camera.Size size = camera.getParameters().getPictureSize();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Callbacks run before takePicture returns, and the JPEG is always encoded at quality
			// 90 whatever jpeg-quality is set; a device calls back later and uses that setting.
			Bitmap.createScaledBitmap(scene, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
