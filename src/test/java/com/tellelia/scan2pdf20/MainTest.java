/*
 * Checks main's start-up against page files written beforehand: grid contents, continued
 * numbering, and the screen the capture button asks for.
 */
package com.tellelia.scan2pdf20;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static void savePage(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Blank JPEGs in the folder main lists; only their sizes matter.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
	}

	@Test
	public void launcherShowsSavedPagesContinuesTheirNumbersAndStartsTheCapture() throws Exception {
		savePage("pic_002.jpg", 90, 120);
		savePage("thumb_002.jpg", 18, 24);
		savePage("pic_010.jpg", 90, 120);
		// The widths 18 and 20 tell the two thumbnails apart.
		savePage("thumb_010.jpg", 20, 24);

		main m = (main) Start.launch();

		GridView grid = (GridView) m.findViewById(R.id.gridPhotos);
		assertEquals(2, grid.getCount());
		// Position 1 is page 10, since pages sort by number.
		ImageView last = (ImageView) grid.getAdapter().getView(1, null, grid);
		assertEquals(20, ((BitmapDrawable) last.getDrawable()).getBitmap().getWidth());
		// The next capture will therefore be numbered 11.
		assertEquals(10, main.LastIndex);

		m.findViewById(R.id.BtnCapture).performClick();
		// Only the intent is checked; the screen itself is never started.
		assertEquals(CameraApiSamsung.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}
}
