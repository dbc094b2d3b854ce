/*
 * Checks the game shell around the native engine: what launching creates and tells the engine, the
 * dialogs for missing storage or network, device facts, back-key exit, the edit box, message
 * dialogs and links, touches and lifecycle, sharing, update dialogs, run-off error numbers, unzip
 * progress, splash names and crash logs. Each native call shows up as a line the engine printed,
 * checked with Game.engineSaid or waited for with Game.awaitEngine. An exit the game asks for
 * throws a SecurityException from Game's hook and is counted in Game.exits, so tests that trigger
 * one run the looper through Game.idle or catch the exception.
 */
package org.cs.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvitra.xxsfjl.XxsApp;
import com.fenvitra.xxsfjl.XxsAppDJ;
import com.fenvitra.xxsfjl.splash.ReadSplashService;
import com.sun.net.httpserver.HttpServer;

import host.Device;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
	/**
	 * Package name under which launch makes its user and media folders on external storage.
	 */
	private static final String PKG = "com.fenvitra.qwmx.bili";

	/**
	 * The content view holds one FrameLayout whose child 0 is the edit text and child 1 the GL
	 * view, as the launch test checks; this returns the latter.
	 */
	private static CrazySpriteView view(XxsAppDJ game) {
		return (CrazySpriteView) ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void launchMakesFoldersHandsPathsToEngineAndShowsGameFrame() throws Exception {
		XxsAppDJ game = Game.launch().get();
		File user = new File(Environment.getExternalStorageDirectory(), "Fenvitra/" + PKG);
		File media = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PKG + "/media");
		assertTrue(user.isDirectory() && media.isDirectory());
		// The engine gets the user folder as its persistence path and the media folder, named
		// media, as its default path.
		assertTrue(Game.engineSaid("nativeSetPersistencePath(" + user + ")"));
		assertTrue(Game.engineSaid("nativeSetDefaultPath(" + media + ", media)"));
		// Launch also starts the splash reading service.
		assertEquals(ReadSplashService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
		// The first dialog shown is the login wait dialog, which has already been hidden again.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("正在连接登录服务器...", shadowOf(wait).getMessage().toString());
		assertFalse(wait.isShowing());
		FrameLayout frame = (FrameLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof CrazySpriteEditText);
		assertTrue(frame.getChildAt(1) instanceof CrazySpriteView);
		// The audio thread is started at launch and is still alive.
		assertTrue(XxsApp.audiothr.isAlive());
	}

	@Test
	public void withoutStorageOnlyButtonEndsTheGame() throws Exception {
		// The device is prepared without launching so that storage can be made unavailable before
		// create runs.
		Device.prepare(Game.app());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		Robolectric.buildActivity(XxsAppDJ.class).create();
		AlertDialog dialog = Game.dialogSaying("无法访问SD卡。请关闭您手机的USB大容量储存设备共享");
		// The storage dialog cannot be cancelled, leaving its one button as the way on; clicking
		// it asks for an exit, which Game counts.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		int exits = Game.exits;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An exit posted by the click surfaces while the looper runs, and idle swallows its
		// SecurityException.
		Game.idle();
		assertEquals(exits + 1, Game.exits);
	}

	@Test
	public void withoutNetworkDialogOffersSettings() throws Exception {
		Device.prepare(Game.app());
		// A null active network is how the shell sees no connection at create.
		shadowOf((ConnectivityManager) Game.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		XxsAppDJ game = Robolectric.buildActivity(XxsAppDJ.class).create().get();
		AlertDialog dialog = Game.dialogSaying("网络未连接，请设置网络");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		// The positive button opens the system settings for a result.
		assertEquals("android.settings.SETTINGS", shadowOf(game).getNextStartedActivityForResult().intent.getAction());
		// The dialog is shown again before its negative button is tried, which closes it.
		Game.dialogSaying("网络未连接，请设置网络").show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deviceFactsReachTheEngine() throws Exception {
		Game.launch();
		// GetDeviceInfo joins its fields with @#(; the split escapes the parenthesis, and the
		// limit -1 keeps trailing empty fields so they still count toward the nine.
		String[] info = CrazySpriteActivity.GetDeviceInfo().split("@#\\(", -1);
		assertEquals(9, info.length);
		// Fields 0, 1, 2 and 4 match the version name, version code, model and device id checked
		// through the getters below.
		assertEquals("1.0", info[0]);
		assertEquals("1", info[1]);
		assertEquals(android.os.Build.MODEL, info[2]);
		assertEquals("中国移动", info[5]);
		assertEquals("MOBILE", info[7]);
		assertEquals(1, CrazySpriteActivity.GetVersionCode());
		assertEquals("1.0", CrazySpriteActivity.GetVersionName());
		assertEquals(info[4], CrazySpriteActivity.GetDeviceID());
		assertEquals(88, XxsApp.JniGetPlatformID());
		assertEquals(121, XxsApp.JniGetParam1());
		assertEquals(2, XxsApp.JniGetParam2());
		assertEquals(121, XxsApp.JniGetParam3());
	}

	@Test
	public void backAsksAndConfirmedExitEndsGameOnNextFrame() throws Exception {
		XxsAppDJ game = Game.launch().get();
		// Back opens the exit question; its negative button leaves the renderer's isExit flag
		// unset and its positive button sets it.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Game.idle();
		AlertDialog dialog = Game.dialogSaying("确定要退出游戏吗?");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(view(game).mRenderer.isExit);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Game.idle();
		Game.dialogSaying("确定要退出游戏吗?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertTrue(view(game).mRenderer.isExit);
		// The next frame after isExit ends the engine and finishes the activity; it may also ask
		// for an exit, whose SecurityException from Game's hook is caught here.
		try {
			view(game).mRenderer.onDrawFrame(null);
		} catch (SecurityException exit) {
		}
		assertTrue(Game.engineSaid("nativeCheckSafeFinish()") && Game.engineSaid("nativeDone()"));
		assertTrue(game.isFinishing());
		// The engine's own notice is shown by the view's handler.
		CrazySpriteView.handler.sendEmptyMessage(CrazySpriteActivity.HANDLER_SHOW_EXIT_DIALOG);
		Game.idle();
		assertTrue(Game.engineSaid("nativeGetMessage()"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void editBoxOfModeAnyHandsTextToEngineAsUtf8OnTheActionKey() throws Exception {
		Game.launch();
		// showEditBoxDialog is private and static, so it is reached by reflection and invoked with
		// a null target.
		Method show = CrazySpriteActivity.class.getDeclaredMethod("showEditBoxDialog", String.class, String.class, int.class, int.class, int.class, int.class);
		show.setAccessible(true);
		// With these arguments the box shows the title and the starting text and keeps at most
		// four characters, so the six set below become the first four.
		show.invoke(null, "名字", "abc", 0, 1, 1, 4);
		Game.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CrazySpriteEditBoxDialog);
		assertEquals("名字", Game.find(dialog.getWindow().getDecorView(), TextView.class).getText().toString());
		EditText input = Game.find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals("abc", input.getText().toString());
		input.setText("张三李四王五");
		assertEquals("张三李四", input.getText().toString());
		// The keyboard shows an action key only where the box doesn't ask for a new line instead.
		EditorInfo keyboard = new EditorInfo();
		InputConnection connection = input.onCreateInputConnection(keyboard);
		// No IME_FLAG_NO_ENTER_ACTION in imeOptions means the keyboard offers the action key;
		// performing the masked action sends the text to the engine and closes the dialog.
		assertEquals(0, keyboard.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		connection.performEditorAction(keyboard.imeOptions & EditorInfo.IME_MASK_ACTION);
		assertTrue(Game.awaitEngine("nativeSetEditboxText(张三李四)"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void messageDialogAndUrlViewer() throws Exception {
		XxsAppDJ game = Game.launch().get();
		// HANDLER_SHOW_DIALOG takes a DialogMessage as the message object and shows an alert with
		// its title and text.
		CrazySpriteActivity.handler.obtainMessage(CrazySpriteActivity.HANDLER_SHOW_DIALOG, new DialogMessage("公告", "停服维护")).sendToTarget();
		Game.idle();
		assertEquals("公告", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertNotNull(Game.dialogSaying("停服维护"));
		// openURL starts an ACTION_VIEW intent with the address as its data.
		CrazySpriteActivity.openURL("http://127.0.0.1/news");
		Intent viewer = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://127.0.0.1/news", viewer.getDataString());
	}

	@Test
	public void viewPassesTouchesPauseResumeAndFrames() throws Exception {
		ActivityController<XxsAppDJ> controller = Game.launch();
		CrazySpriteView view = view(controller.get());
		// All events share one time stamp, since only their action and coordinates show in the
		// engine lines.
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 15, 25, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 15, 25, 0));
		// Down, move and up reach the engine as pressed, dragged and released with x, y and the
		// pointer id.
		assertTrue(Game.awaitEngine("nativePointerPressed(10, 20, 0)"));
		assertTrue(Game.awaitEngine("nativePointerDragged(15, 25, 0)"));
		assertTrue(Game.awaitEngine("nativePointerReleased(15, 25, 0)"));
		// A second finger does not count with single input.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[1].x = 30;
		// A second pointer with id 1 at x 30 goes down, its index 1 placed in the action's
		// pointer-index bits; no press for it may reach the engine, which is checked after the
		// pause and resume lines arrive.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		controller.pause();
		assertTrue(Game.awaitEngine("nativePause()"));
		controller.resume();
		assertTrue(Game.awaitEngine("nativeResume()"));
		assertFalse(Game.engineSaid("nativePointerPressed(30, 0, 1)"));
		view.mRenderer.onSurfaceCreated(null, null);
		// A 320 by 480 surface reaches the engine as nativeResize(320, 480) once a frame is drawn.
		view.mRenderer.onSurfaceChanged(null, 320, 480);
		view.mRenderer.onDrawFrame(null);
		assertTrue(Game.engineSaid("nativeResize(320, 480)"));
	}

	@Test
	public void shareShowsCircleContent() throws Exception {
		Game.launch();
		// Share info is given first, then the text; the dialog shows the text followed by the
		// download address and a bracketed tag on its own line.
		XxsApp.JniNotifyShareInfo("wxid", "secret", "http://dl");
		XxsApp.JniSendShareContext("码 123");
		Game.idle();
		AlertDialog share = Game.dialogSaying("码 123");
		assertEquals("分享激活码", shadowOf(share).getTitle().toString());
		assertTrue(shadowOf(share).getMessage().toString().endsWith("http://dl\n[WEIXIN_CIRCLE]"));
	}

	@Test
	public void updateDialogsDownloadOrContinue() throws Exception {
		XxsAppDJ game = Game.launch().get();
		// Port 0 binds a free port; the handler answers each request to /new.apk with three bytes.
		HttpServer apkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		apkServer.createContext("/new.apk", exchange -> {
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 'a', 'p', 'k' });
			exchange.close();
		});
		apkServer.start();
		// The update check puts its checking message in the wait dialog.
		XxsApp.ChannelCheckAPKUpdate(0);
		Game.idle();
		assertEquals("正在检查版本更新...", shadowOf(XxsApp.mWaitNetDialog).getMessage().toString());
		// With these arguments the offer is a forced update; accepting downloads the file and
		// starts an install intent for it.
		XxsApp.ChannelUpdateAPK2("http://127.0.0.1:" + apkServer.getAddress().getPort() + "/new.apk", "新内容", true, true, false, 0);
		Game.idle();
		Game.dialogSaying("本次更新为强制更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		assertTrue(Device.await(() -> (install[0] = shadowOf(game).getNextStartedActivity()) != null));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent points at the downloaded file, whose bytes must be those the server
		// sent.
		assertEquals("apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath())));
		apkServer.stop(0);
		// With the server stopped and port 1 in the address nothing downloads; the optional
		// offer's negative button turns auto login on and tells the engine the update was
		// cancelled.
		XxsApp.ChannelUpdateAPK2("http://127.0.0.1:1/none.apk", "", true, false, false, 0);
		Game.idle();
		Game.dialogSaying("是否立即更新？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertTrue(XxsApp.mEnableAutoLogin);
		assertTrue(Game.engineSaid("nativeCancelUpdateApk()"));
		// These arguments lead to the connection error dialog instead of an offer.
		XxsApp.ChannelUpdateAPK2("", "", false, false, true, 1);
		Game.idle();
		assertNotNull(Game.dialogSaying("连接登录服务器时发生错误"));
	}

	@Test
	public void runOffKeepsTrailAndErrorNumberRules() throws Exception {
		Game.launch();
		// Cleared so the trail holds only the steps set here.
		XxsApp.mRunoffMsg = null;
		// Steps login with 5 and enter with 0 leave the trail login->enter and mErrno 10005,
		// starting from the 110000 that launch sets.
		XxsApp.SetRunOffErrno("login", 5);
		XxsApp.SetRunOffErrno("enter", 0);
		Game.idle();
		assertEquals("login->enter", XxsApp.mRunoffMsg);
		assertEquals(10005, XxsApp.mErrno);
		// onSetRunOffErrno turns 100000 into 5 and leaves -1 as -1.
		XxsApp.onSetRunOffErrno(100000);
		assertEquals(5, XxsApp.mErrno);
		XxsApp.onSetRunOffErrno(-1);
		assertEquals(-1, XxsApp.mErrno);
	}

	@Test
	public void unzipProgressAndSuccessAreKept() throws Exception {
		XxsAppDJ game = Game.launch().get();
		// Unzipping the preloaded assets reports progress 100 to the engine.
		XxsApp.unzipPreloadingAssets();
		assertTrue(Game.engineSaid("nativeSetUnzipPackProgress(100)"));
		// Message 2002 stores its arg1 as the copied-assets index and 2001 marks the copy
		// complete, both in the FITST_INSTALL preferences.
		XxsApp.handler.obtainMessage(2002, 7, 0).sendToTarget();
		XxsApp.handler.obtainMessage(2001).sendToTarget();
		Game.idle();
		assertEquals(7, game.getSharedPreferences("FITST_INSTALL", Context.MODE_PRIVATE).getInt("CPY_ASSETS_IDX", 0));
		assertTrue(game.getSharedPreferences("FITST_INSTALL", Context.MODE_PRIVATE).getBoolean("CPY_ASSETS_COMPLETE", false));
		assertFalse(new UnzipAssets.UnzipAssetsThread(game, "pack1.zip", game.getCacheDir().getPath(), 0).init());
	}

	@Test
	public void splashNamesComeFromTheMediaFolder() throws Exception {
		// Splash files are made before launch so the service finds them; b.png is made before
		// a.png.
		Device.prepare(Game.app());
		File splash = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PKG + "/media/splash");
		splash.mkdirs();
		new File(splash, "b.png").createNewFile();
		new File(splash, "a.png").createNewFile();
		XxsAppDJ game = Game.launch().get();
		// The service is built from the intent launch started and given one start command.
		Robolectric.buildService(ReadSplashService.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);
		assertEquals(2, XxsApp.JniGetSplashCount());
		// The first name is a.png despite the creation order, and an index past the end gives an
		// empty string.
		assertEquals("a.png", XxsApp.JniGetSplashImageAt(0));
		assertEquals("", XxsApp.JniGetSplashImageAt(2));
	}

	@Test
	public void crashTraceIsWrittenToLogPath() throws Exception {
		Game.launch();
		// An uncaught exception on a thread other than main must be written as a trace file ending
		// in _cpplogcat.txt in the media folder; join waits for the handler, which runs on the
		// dying thread before it ends.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("engine crashed");
		});
		crashing.start();
		crashing.join();
		File media = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PKG + "/media");
		File[] logs = media.listFiles((dir, name) -> name.endsWith("_cpplogcat.txt"));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: engine crashed"));
	}
}
