package com.tellelia.scan2pdf20;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	main m;

	// The scene the stand-in camera photographs: a light left half and a dark right half.
	@Before
	public void scene() throws Exception {
		Bitmap scene = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.rgb(200, 200, 200));
		for (int x = 200; x < 400; x++) for (int y = 0; y < 300; y++) scene.setPixel(x, y, Color.rgb(60, 60, 60));
		File file = folder.newFile("scene.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		System.setProperty("scene", file.getPath());
		ChoosePhoto.Mono = false;
	}

	static int[] size(String name) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(main.me.getFilesDir() + "/" + name, bounds);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	static String recorded(String name) {
		return PreferenceManager.getDefaultSharedPreferences(main.me).getString(name, null);
	}

	static void surfaceUp(Activity screen) {
		Start.surfaceUp((SurfaceView) screen.findViewById(R.id.surface3));
	}

	@Test
	public void shutterOnTheCaptureScreenSavesPageThumbnailAndSize() throws Exception {
		m = (main) Start.launch();
		m.findViewById(R.id.BtnCapture).performClick();
		CameraApiSamsung screen = (CameraApiSamsung) Start.next(m);
		surfaceUp(screen);
		Camera.Size asked = screen.mCamera.getParameters().getPictureSize();
		assertEquals(1600, asked.width);
		assertEquals(1200, asked.height);

		screen.findViewById(R.id.BtnPhoto3).performClick();

		assertEquals(1, main.LastIndex);
		assertEquals(900, size("pic_001.jpg")[0]);
		assertEquals(1200, size("pic_001.jpg")[1]);
		assertEquals(180, size("thumb_001.jpg")[0]);
		assertEquals(240, size("thumb_001.jpg")[1]);
		assertEquals("900x1200", recorded("pic_001.jpg"));
		assertEquals(1, ((GridView) m.findViewById(R.id.gridPhotos)).getCount());
		assertTrue(screen.isFinishing());
	}
}
