/*
 * Shared test support: launches the game's activity the way the launcher would, after clearing the
 * statics the tests depend on, and copies everything written to System.out so tests can check what
 * the engine printed. A SecurityManager set in the static block turns exits asked for by the
 * game's code into a counted SecurityException, and idle swallows that exception when it escapes
 * the main looper. sdkPage pairs the intent an SDK call started with the moment its thread waits,
 * so the page is built once the SDK side is ready for its answer.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fenvitra.xxsfjl.XxsApp;
import com.fenvitra.xxsfjl.XxsAppDJ;
import com.obratix.android.ObraTix;
import com.obratix.android.helper.ActivityResultWaiter;

import host.Device;
import host.ObraTixService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as Android does and reads what the engine stand-in printed. */
public class Game {
	/**
	 * Everything written to System.out since the last launch; engineSaid searches it.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * The account service that Device.prepare returned for the current launch.
	 */
	public static ObraTixService service;

	/** Exits the app asks for, counted instead of carried out. */
	public static int exits = 0;

	static {
		// Set once for the whole test JVM; the empty checkPermission lets every other permission
		// through.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Only an exit with a frame from the game's classes on the stack is counted and
				// refused; && binds tighter than ||, so classes ending in Test are left out only
				// within org.cs.lib, and every other exit goes ahead.
				if (!java.util.Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.fenvitra.")
						|| f.getClassName().startsWith("org.cs.lib.") && !f.getClassName().endsWith("Test"))) {
					return;
				}
				exits++;
				// Throwing stops the exit; idle and the tests catch this exception.
				throw new SecurityException("exit " + status);
			}
		});
		// Output goes to the real stdout and to printed under one lock, so each write from any
		// thread lands intact in both.
		final PrintStream real = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				real.write(b, off, len);
				printed.write(b, off, len);
			}

			@Override
			public synchronized void write(int b) {
				// Single bytes go through the array form so both copies stay in step.
				write(new byte[] { (byte) b }, 0, 1);
			}
		}, true));
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh process's statics, the host's device, then the launcher intent. */
	public static ActivityController<XxsAppDJ> launch() throws Exception {
		// Statics that outlive an activity are reset to what a fresh process would have, so no
		// test sees another's SDK instance, device id, wait dialog, zone role, auto login, error
		// number or pending results.
		Field instance = ObraTix.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field deviceId = com.obratix.android.helper.SdkUtils.class.getDeclaredField("deviceId");
		deviceId.setAccessible(true);
		deviceId.set(null, null);
		XxsApp.mWaitNetDialog = null;
		com.obratix.android.data.AppInfo.extraParam = null;
		XxsApp.mEnableAutoLogin = false;
		XxsApp.mErrno = 110000;
		ActivityResultWaiter.lockMap.clear();
		ActivityResultWaiter.resultMap.clear();
		// printed is cleared after the device is prepared, so only output from this launch on
		// counts.
		service = Device.prepare(app());
		printed.reset();
		// The launcher intent from the package manager starts the activity as the home screen
		// would.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(XxsAppDJ.class, launcher).setup();
	}

	/** Runs the main looper; an exit the app asks for stops the message that asked. */
	public static void idle() {
		try {
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			// An exit asked for inside a message throws a SecurityException, possibly wrapped; it
			// is dropped so the test can check Game.exits, while any other failure still fails the
			// test.
			if (!(e instanceof SecurityException) && !(e.getCause() instanceof SecurityException)) {
				throw e;
			}
		}
	}

	/** The latest shown alert whose message holds the text. */
	public static android.app.AlertDialog dialogSaying(String text) {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// Searches newest first, so a dialog shown again later wins over older ones; returns null
		// when none matches.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof android.app.AlertDialog) {
				android.app.AlertDialog alert = (android.app.AlertDialog) shown.get(i);
				CharSequence message = shadowOf(alert).getMessage();
				if (message != null && message.toString().contains(text)) {
					return alert;
				}
			}
		}
		return null;
	}

	/** The first view of the type below root. */
	public static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
		// Depth first with the root itself included and children in order, so the first match in
		// layout order is returned.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean engineSaid(String line) {
		// The line must be followed by a newline, so nativeResume() matches a printed line ending
		// in it but not a longer call that merely starts the same way.
		return new String(printed.toByteArray(), StandardCharsets.UTF_8).contains(line + "\n");
	}

	public static boolean awaitEngine(String line) throws InterruptedException {
		return Device.await(() -> engineSaid(line));
	}

	/** The SDK page that a waiting SDK thread started, once that thread waits for its answer. */
	public static <A extends Activity> ActivityController<A> sdkPage(Class<A> page) throws Exception {
		Intent[] started = new Intent[1];
		Device.await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		// Waits for any thread in WAITING state with a frame in com.obratix.android.helper, so the
		// page is built only after the SDK side has started waiting.
		Device.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
				e.getKey().getState() == Thread.State.WAITING && java.util.Arrays.stream(e.getValue())
						.anyMatch(f -> f.getClassName().startsWith("com.obratix.android.helper"))));
		return Robolectric.buildActivity(page, started[0]).setup();
	}
}
