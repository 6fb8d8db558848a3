/*
 * The start: does the host's part of running the app under Robolectric, and no more. It starts the
 * launcher activity from the manifest's MAIN/LAUNCHER intent, taps main's capture control, starts the
 * screen it asked for, brings its surface up (Robolectric never does), taps the shutter, and prints the
 * files saved with their pixel sizes and the number of pages in main's grid. The camera is the
 * stand-in SceneCamera; the scene it photographs is the image named by -Dscene.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;

import com.tellelia.scan2pdf20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Starts the activity that the manifest names for MAIN/LAUNCHER. */
	public static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(context, launcher.activityInfo.name);
		return start(intent);
	}

	/** Starts the activity that from asked for last. */
	public static Activity next(Activity from) throws ClassNotFoundException {
		// Unlike the system, which starts an asked-for activity by itself, nothing here starts
		// until next is called.
		return start(shadowOf(from).getNextStartedActivity());
	}

	static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Brings a surface up as the system would: created, then changed to its size. */
	public static void surfaceUp(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			// Always reports an opaque 1280 by 720 surface, whatever the view's size; the system
			// passes the real format and size.
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 1280, 720);
		}
	}

	@Test
	public void run() throws Exception {
		Activity main = launch();
		main.findViewById(R.id.BtnCapture).performClick();
		Activity camera = next(main);
		surfaceUp((SurfaceView) camera.findViewById(R.id.surface3));
		camera.findViewById(R.id.BtnPhoto3).performClick();

		File[] files = main.getFilesDir().listFiles();
		Arrays.sort(files);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		for (File file : files) {
			BitmapFactory.decodeFile(file.getPath(), bounds);
			System.out.println(file.getName() + " " + bounds.outWidth + "x" + bounds.outHeight);
		}
		System.out.println("pages in the grid: " + ((GridView) main.findViewById(R.id.gridPhotos)).getCount());
	}
}
