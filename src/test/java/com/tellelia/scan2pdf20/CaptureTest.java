/*
 * Robolectric tests that drive the capture screens as a user would. main is launched through
 * Start, a screen is opened and its surface brought up, and then the shutter, the space key or the
 * focus callback makes SceneCamera photograph the scene image. Each saved page is checked by its
 * pixel size, its thumbnail, the size recorded in the default preferences, its JPEG table and
 * main's grid count. Only one screen may hold the camera, so up() takes down the previous surface
 * first.
 */
package com.tellelia.scan2pdf20;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;

import host.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Launched once per test; open and fromMain reuse it.
	 */
	main m;
	Activity shown;

	// The scene the stand-in camera photographs: a light left half and a dark right half.
	@Before
	public void scene() throws Exception {
		// A landscape 400 by 300 scene, so portrait 900 by 1200 pages show it was turned.
		Bitmap scene = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.rgb(200, 200, 200));
		for (int x = 200; x < 400; x++) for (int y = 0; y < 300; y++) scene.setPixel(x, y, Color.rgb(60, 60, 60));
		File file = folder.newFile("scene.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// SceneCamera reads the path from this property on each takePicture.
		System.setProperty("scene", file.getPath());
		// Mono is static and would carry over from an earlier test.
		ChoosePhoto.Mono = false;
	}

	static int[] size(String name) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(main.me.getFilesDir() + "/" + name, bounds);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	static String recorded(String name) {
		// The capture code stores each page's size under its file name as WIDTHxHEIGHT; this gives
		// null when none was recorded.
		return PreferenceManager.getDefaultSharedPreferences(main.me).getString(name, null);
	}

	// The first value of the page's first quantization table: libjpeg scales 16 to 6 at quality 80
	// and to 10 at quality 70.
	static int quantization(String name) throws Exception {
		byte[] jpeg = Files.readAllBytes(new File(main.me.getFilesDir(), name).toPath());
		int i = 0;
		while ((jpeg[i] & 0xff) != 0xff || (jpeg[i + 1] & 0xff) != 0xdb) i++;
		// The loop stops at the DQT marker FF DB. Two length bytes and the precision-and-id byte
		// follow, so the first value is five bytes on.
		return jpeg[i + 5] & 0xff;
	}

	// main started first, then the capture screen with its surface up.
	<T extends Activity> T open(Class<T> type) throws Exception {
		// main must exist before any capture screen, which reaches it through main.me and
		// LastIndex.
		if (m == null) m = (main) Start.launch();
		// setup() runs create, start and resume, but no surface comes up, hence up().
		T screen = Robolectric.buildActivity(type).setup().get();
		up(screen);
		return screen;
	}

	// The screen before has finished and goes with its surface, so the camera is free; this one's comes up.
	void up(Activity screen) {
		// The old screen's surfaceDestroyed frees its camera; otherwise SceneCamera would refuse
		// the next open as held.
		if (shown != null) {
			((SurfaceHolder.Callback) shown).surfaceDestroyed(((SurfaceView) shown.findViewById(R.id.surface3)).getHolder());
		}
		shown = screen;
		Start.surfaceUp((SurfaceView) screen.findViewById(R.id.surface3));
	}

	// main's capture control, as a user taps it: the screen it starts, with its surface up.
	CameraApiSamsung fromMain() throws Exception {
		if (m == null) m = (main) Start.launch();
		// Going through the click copies the mono box into ChoosePhoto.Mono, as in use.
		m.findViewById(R.id.BtnCapture).performClick();
		CameraApiSamsung screen = (CameraApiSamsung) Start.next(m);
		up(screen);
		return screen;
	}

	void assertPage(int index, int width, int height, Activity screen) {
		String number = new DecimalFormat("000").format(index);
		String name = "pic_" + number + ".jpg";
		String thumb = "thumb_" + number + ".jpg";
		assertEquals(index, main.LastIndex);
		assertArrayEquals(new int[] { width, height }, size(name));
		// Thumbnails are a fifth of the page, rounded: 900 by 1200 gives 180 by 240.
		assertArrayEquals(new int[] { Math.round(width * 0.2f), Math.round(height * 0.2f) }, size(thumb));
		assertEquals(width + "x" + height, recorded(name));
		// Pages start at 1 without gaps here, so a count equal to index also shows that main's
		// grid was refreshed.
		assertEquals(index, ((GridView) m.findViewById(R.id.gridPhotos)).getCount());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shutterOnTheCaptureScreenSavesPageThumbnailAndSize() throws Exception {
		CameraApiSamsung screen = fromMain();
		Camera.Parameters asked = screen.mCamera.getParameters();
		// With default settings PrefQual is Q2, so the camera is asked for 1600 by 1200 with the
		// flash off.
		assertEquals("1600x1200", asked.get("picture-size"));
		assertEquals("off", asked.getFlashMode());

		screen.findViewById(R.id.BtnPhoto3).performClick();

		assertPage(1, 900, 1200, screen);
		// Quality 70, not the 90 SceneCamera encodes at, so the app re-encoded the page.
		assertEquals(10, quantization("pic_001.jpg"));
	}

	@Test
	public void shutterOnTheOtherScreensCapturesAndFailedFocusStillTakesThePicture() throws Exception {
		Activity api = open(CameraApi.class);
		api.findViewById(R.id.BtnPhoto3).performClick();
		assertPage(1, 900, 1200, api);
		// LastIndex runs on across screen types, from 1 to 5, since main is launched only once.
		Activity old = open(CameraAPI_Old.class);
		old.findViewById(R.id.BtnPhoto3).performClick();
		assertPage(2, 900, 1200, old);

		CameraApi unfocusedApi = open(CameraApi.class);
		// Calls the focus callback directly with false, since SceneCamera always reports success;
		// the screens must take the picture anyway.
		unfocusedApi.mAutoFocusCallback.onAutoFocus(false, unfocusedApi.mCamera);
		assertPage(3, 900, 1200, unfocusedApi);
		CameraAPI_Old unfocusedOld = open(CameraAPI_Old.class);
		unfocusedOld.mAutoFocusCallback.onAutoFocus(false, unfocusedOld.mCamera);
		assertPage(4, 900, 1200, unfocusedOld);
		CameraApiSamsung unfocusedSamsung = open(CameraApiSamsung.class);
		unfocusedSamsung.mAutoFocusCallback.onAutoFocus(false, unfocusedSamsung.mCamera);
		assertPage(5, 900, 1200, unfocusedSamsung);
	}

	@Test
	public void spaceCapturesAtOnceAndOnlyOnceAlsoDuringAShutterCaptureAndOtherKeysAreLeft() throws Exception {
		int index = 0;
		for (Class<? extends Activity> type : Arrays.asList(CameraApi.class, CameraAPI_Old.class, CameraApiSamsung.class)) {
			Activity screen = open(type);
			// Keys other than space give false, so the system handles them, and no page is taken.
			assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
			assertEquals(index, main.LastIndex);

			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
			// The second space is consumed too but starts no capture; the page number checked
			// below rises by one only.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
			assertFalse(screen.findViewById(R.id.BtnPhoto3).isEnabled());
			// The shutter is disabled and the progress view hidden once the capture has run.
			assertEquals(View.GONE, screen.findViewById(R.id.ivProcess).getVisibility());
			assertPage(++index, 900, 1200, screen);

			screen = open(type);
			screen.findViewById(R.id.BtnPhoto3).performClick();
			// A space during a shutter capture is consumed without taking a second picture.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
			assertPage(++index, 900, 1200, screen);
		}
	}

	@Test
	public void aCameraHeldByAnotherAppClosesTheScreenWithAProblem() throws Exception {
		// SceneCamera counts this as held on the same application, so every screen's open fails.
		Camera other = Camera.open();
		for (Class<? extends Activity> type : Arrays.asList(CameraApi.class, CameraAPI_Old.class, CameraApiSamsung.class)) {
			ShadowToast.reset();
			Activity screen = open(type);
			assertTrue(screen.isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem: "));
		}
		other.release();
		// Once the camera is released it opens again, and the screen stays.
		assertFalse(open(CameraApi.class).isFinishing());
	}

	@Test
	public void monoBoxOnMainMakesTheCaptureBlackAndWhite() throws Exception {
		m = (main) Start.launch();
		((CheckBox) m.findViewById(R.id.chkMono)).setChecked(true);
		fromMain().findViewById(R.id.BtnPhoto3).performClick();
		// The scene's light half (200 grey) is turned to the top, its dark half (60 grey) to the bottom.
		Bitmap page = BitmapFactory.decodeFile(m.getFilesDir() + "/pic_001.jpg");
		// A delta of 8 absorbs JPEG loss; the light half turns white and the dark half black.
		assertEquals(255, Color.red(page.getPixel(450, 300)), 8);
		assertEquals(0, Color.red(page.getPixel(450, 900)), 8);

		((CheckBox) m.findViewById(R.id.chkMono)).setChecked(false);
		fromMain().findViewById(R.id.BtnPhoto3).performClick();
		page = BitmapFactory.decodeFile(m.getFilesDir() + "/pic_002.jpg");
		assertEquals(200, Color.red(page.getPixel(450, 300)), 8);
		assertEquals(60, Color.red(page.getPixel(450, 900)), 8);
	}

	@Test
	public void settingsScreenQ1AndFlashAskForTheLargePictureAndSaveAtQuality80() throws Exception {
		m = (main) Start.launch();
		m.findViewById(R.id.BtnSettings).performClick();
		// The settings screen writes into the default preferences, which the next capture screen
		// reads.
		Prefs settings = (Prefs) Start.next(m);
		ListPreference quality = (ListPreference) settings.findPreference("PrefQual");
		assertEquals("Q2", quality.getValue());
		quality.setValue("Q1");
		((CheckBoxPreference) settings.findPreference("PrefFlash")).setChecked(true);

		CameraApiSamsung screen = fromMain();
		// Q1 asks for 2048 by 1536, but the page is still saved at 900 by 1200.
		assertEquals("2048x1536", screen.mCamera.getParameters().get("picture-size"));
		assertEquals("on", screen.mCamera.getParameters().getFlashMode());
		screen.findViewById(R.id.BtnPhoto3).performClick();
		assertPage(1, 900, 1200, screen);
		// 6 is the quality-80 value, against 10 for Q2.
		assertEquals(6, quantization("pic_001.jpg"));
	}

	@Test
	public void noRotateAsksForThePortraitSizeAndSavesThePictureAsGiven() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PrefNoRotate", true).commit();
		int index = 0;
		for (Class<? extends Activity> type : Arrays.asList(CameraApi.class, CameraAPI_Old.class, CameraApiSamsung.class)) {
			Activity screen = open(type);
			screen.findViewById(R.id.BtnPhoto3).performClick();
			// Pages come out 1200 by 1600, against 900 by 1200 when rotating.
			assertPage(++index, 1200, 1600, screen);
		}
	}

	@Test
	public void galaxySetsItsParametersAndKeepsThePreviewRunningWhenTheSurfaceChangesAgain() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PrefGalaxy", true).commit();
		CameraApiSamsung screen = fromMain();
		Camera.Parameters p = screen.mCamera.getParameters();
		assertEquals("portrait", p.get("orientation"));
		assertEquals("90", p.get("rotation"));
		assertEquals("macro", p.getFocusMode());
		assertEquals("off", p.getFlashMode());
		// The surface's size is not asked for on this branch; the quality's 1600 is capped at the camera's 1280.
		assertEquals("640x480", p.get("preview-size"));
		assertEquals("1280x960", p.get("picture-size"));
		assertTrue(shadowOf(screen.mCamera).isPreviewing());

		// The surface changes again: the preview is restarted.
		screen.surfaceChanged(((SurfaceView) screen.findViewById(R.id.surface3)).getHolder(), 0, 1280, 720);
		assertTrue(shadowOf(screen.mCamera).isPreviewing());

		screen.findViewById(R.id.BtnPhoto3).performClick();
		// A picture taken on this branch still gives a 900 by 1200 page.
		assertPage(1, 900, 1200, screen);
	}
}
