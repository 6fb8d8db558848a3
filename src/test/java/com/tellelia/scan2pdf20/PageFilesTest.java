/*
 * Calls the three capture screens' static RotateImage and SaveBitmap directly, through method
 * references, and checks the files and recorded sizes they leave.
 */
package com.tellelia.scan2pdf20;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import host.Start;

import static com.tellelia.scan2pdf20.CaptureTest.recorded;
import static com.tellelia.scan2pdf20.CaptureTest.size;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageFilesTest {

	/**
	 * Lets the three screens' RotateImage methods run in one loop.
	 */
	interface Rotate {
		boolean RotateImage(String FName, int turnBy, boolean WriteSize);
	}

	@Test
	public void rotateImageTurnsTheSavedPageAndRecordsItsSizeOnlyWhenAsked() throws Exception {
		Start.launch();
		for (Rotate rotate : Arrays.<Rotate>asList(CameraApi::RotateImage, CameraAPI_Old::RotateImage, CameraApiSamsung::RotateImage)) {
			// Gives each screen a fresh 900 by 1200 page.
			MainTest.savePage("pic_001.jpg", 900, 1200);
			assertTrue(rotate.RotateImage("pic_001.jpg", 90, true));
			assertArrayEquals(new int[] { 1200, 900 }, size("pic_001.jpg"));
			assertEquals("1200x900", recorded("pic_001.jpg"));
			// Turning back with WriteSize false restores 900 by 1200 but leaves the recorded
			// 1200x900.
			assertTrue(rotate.RotateImage("pic_001.jpg", 90, false));
			assertArrayEquals(new int[] { 900, 1200 }, size("pic_001.jpg"));
			assertEquals("1200x900", recorded("pic_001.jpg"));

			ShadowToast.reset();
			// A missing file still returns true; the failure shows only as a toast, and nothing is
			// recorded.
			assertTrue(rotate.RotateImage("pic_404.jpg", 90, true));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem: "));
			assertNull(recorded("pic_404.jpg"));
		}
	}

	@Test
	public void saveBitmapWritesTheNextPageWithItsThumbnailAndSize() throws Exception {
		MainTest.savePage("pic_004.jpg", 90, 120);
		// Launched after pic_004 exists, so LastIndex starts at 4 and the savers write pages 5, 6
		// and 7.
		Start.launch();
		List<Consumer<Bitmap>> savers = Arrays.asList(CameraApi::SaveBitmap, CameraAPI_Old::SaveBitmap, CameraApiSamsung::SaveBitmap);
		for (int i = 0; i < savers.size(); i++) {
			savers.get(i).accept(Bitmap.createBitmap(500, 700, Bitmap.Config.ARGB_8888));
			// Zero padding is done by hand and is right only while 5 + i stays one digit.
			String index = "00" + (5 + i);
			assertEquals(5 + i, main.LastIndex);
			assertArrayEquals(new int[] { 500, 700 }, size("pic_" + index + ".jpg"));
			// Thumbnails are a fifth: 500 by 700 gives 100 by 140.
			assertArrayEquals(new int[] { 100, 140 }, size("thumb_" + index + ".jpg"));
			assertEquals("500x700", recorded("pic_" + index + ".jpg"));
		}
	}
}
