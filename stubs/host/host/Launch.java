/*
 * Starts the app the way Android does, with Robolectric as the host: the launcher intent of the
 * app's own manifest, on a device that Device prepares, with the engine stand-in loaded by the app
 * itself. Prints what the screen shows; the engine stand-in prints its own lines. It asserts nothing.
 * Run it with: mvn test -Dtest=Launch
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.prepare(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("[host] launcher intent: " + launcher);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).create();
		show("[host] screen after onCreate");
		controller.start().resume().visible();
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("[host] service started: " + started.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		show("[host] screen once the main looper ran");
		printViews(controller.get().findViewById(android.R.id.content), "  ");
		Device.service.stop();
	}

	private static void show(String heading) {
		System.out.println(heading);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			CharSequence text = dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage()
					: shadowOf((AlertDialog) dialog).getMessage();
			System.out.println("  dialog " + (dialog.isShowing() ? "showing: " : "closed: ") + text);
		}
	}

	private static void printViews(View view, String indent) {
		System.out.println(indent + view.getClass().getName());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
