/*
 * Drives CameraApi2's surface callback by hand, since Robolectric brings no surface up. Creation
 * starts the preview and a change sets the picture parameters. Destruction releases the camera and
 * clears the field, and a held camera makes the screen finish.
 */
package com.tellelia.scan2pdf20;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	@Test
	public void bareCameraPreviewOpensOnCreateSetsJpegOnChangeAndReleasesOnceOnDestroy() throws Exception {
		// Launches main first, which sets main.me.
		Start.launch();
		CameraApi2 preview = Robolectric.buildActivity(CameraApi2.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.surface).getFakeSurfaceHolder();
		// The callback the screen registered on its holder.
		SurfaceHolder.Callback surface = holder.getCallbacks().iterator().next();

		surface.surfaceCreated(holder);
		Camera camera = preview.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		surface.surfaceChanged(holder, PixelFormat.OPAQUE, 1280, 720);
		assertEquals(PixelFormat.JPEG, camera.getParameters().getPictureFormat());
		assertEquals("90", camera.getParameters().get("rotation"));

		surface.surfaceDestroyed(holder);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
		assertNull(preview.camera);
		// A second destroy finds the field null and must not release again.
		surface.surfaceDestroyed(holder);
		assertNull(preview.camera);

		// A camera held by another app closes the screen.
		Camera.open();
		surface.surfaceCreated(holder);
		surface.surfaceChanged(holder, PixelFormat.OPAQUE, 1280, 720);
		assertTrue(preview.isFinishing());
		surface.surfaceDestroyed(holder);
	}
}
