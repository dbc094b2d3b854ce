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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
		Activity activity = Robolectric.buildActivity(main, launcher).create().start().resume().visible().get();
		show("[host] screen on start");
		Device.await(() -> false == activity.isFinishing() && activity.findViewById(android.R.id.content) != null);
		show("[host] screen after the looper ran");
		printViews(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		Device.service.stop();
	}

	private static void show(String heading) {
		System.out.println(heading);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			System.out.println("  dialog: " + alert.getTitle() + " " + alert.getMessage());
		} else {
			System.out.println("  no dialog showing");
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
