/*
 * Runs the single open test through JUnitCore, so the app can be brought up from a plain main
 * method. The test creates both services and routes binds of the recorder service to its binder.
 * It then sets up LauncherActivity, answers its permission request with grants, pumps the main
 * looper and renders the decor view. The class does not extend HostTestCase, so no permission
 * starts out granted and the launcher has something to ask for.
 */
package com.calrania.call.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.calrania.call.callrecorder.phonecallrecorder.CleanAllService;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;
import com.calrania.call.callrecorder.phonecallrecorder.PhoneCallRecordService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import standin.contacts.ContactsProvider;

/**
 * Starts the app in its host as a user opens it: the host's part (the contacts stand-in, the two
 * services the launcher starts and binds), then LauncherActivity through its lifecycle, granting
 * the permissions it asks for as a user taps Allow. Writes the screen to target/launcher.png and
 * prints that path.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		// JUnitCore honours @RunWith, so the Robolectric runner and the native graphics mode apply
		// just as when the class runs as a test.
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when every test passed, so the calling exec step sees any
		// failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ServiceController<PhoneCallRecordService> recorder =
				Robolectric.buildService(PhoneCallRecordService.class).create().startCommand(0, 1);
		Robolectric.buildService(CleanAllService.class).create().startCommand(0, 1);
		// A bindService for PhoneCallRecordService gets the binder of the instance created above,
		// so the launcher reaches that same service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PhoneCallRecordService.class), recorder.get().onBind(null));

		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher must have asked for permissions during setup; if it asked for none, request
		// is null and the next line fails.
		PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		// Permissions are granted in the shadow before the callback runs, so any check made inside
		// onRequestPermissionsResult already sees them held.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// Fifty rounds of idling with 20 ms sleeps give background work about a second to post its
		// results to the main looper before the screen is drawn.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		View screen = launcher.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing into it gives real pixels
		// because of the native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "launcher.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(png);
	}
}
