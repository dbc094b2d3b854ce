/*
 * Exercises the SDK's account flows from the game's side under Robolectric: startup values, login
 * by name and password, quick login with a saved or expired token, login through an installed
 * partner app, registration with activation, email suggestions, login state, user info and logout,
 * zone reports, the terms page and the RSA and signed-query helpers. Most tests begin with
 * Game.launch, which clears the statics and readies the account service in Game.service. An SDK
 * call runs on its own thread and starts a page that Game.sdkPage builds once that thread waits.
 * The outcome comes back through a Listener, and the engine's side is read from the lines it
 * printed.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;

import com.fenvitra.xxsfjl.XxsApp;
import com.fenvitra.xxsfjl.XxsAppDJ;
import com.obratix.android.activity.LoadingActivity;
import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.ObraTixAgreementActivity;
import com.obratix.android.api.ObraTixHttpQueryMap;
import com.obratix.android.data.AppInfo;
import com.obratix.android.data.LoginStore;
import com.obratix.android.helper.ActivityResultWaiter;
import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.Base64Utils;
import com.obratix.android.utils.IdRes;

import host.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class SdkAccountTest {
	/** The SDK that the game initialised. */
	static ObraTix sdk() throws Exception {
		// The instance is read by reflection so that the tests use the object the launched game
		// set up; Game.launch clears this field first, so each test sees the one its own launch
		// built.
		Field instance = ObraTix.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return (ObraTix) instance.get(null);
	}

	/**
	 * Clicks the button, waits for a toast and returns its text; the reset afterwards makes the
	 * next call wait for a new toast, since a leftover toast would satisfy the wait at once and
	 * hand back old text.
	 */
	static String toastAfterClick(Activity page, int button) throws Exception {
		page.findViewById(button).performClick();
		Device.await(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/**
	 * The id must name an EditText or a subclass such as the email AutoCompleteTextView, or the
	 * cast fails.
	 */
	static void type(Activity page, int field, String text) {
		((EditText) page.findViewById(field)).setText(text);
	}

	/** The game's own login: auto login on, ChannelLogin, the login page with name and password. */
	static Login_RegActivity gameLogin(String name, String password) throws Exception {
		// ChannelLogin on its own starts no page, as gameLoginChecksInputAndHandsLoginToEngine
		// checks before calling this helper; this call with no address and every flag off comes
		// first so that the login that follows goes ahead.
		XxsApp.ChannelUpdateAPK2("", "", false, false, false, 0);
		// Runs the work that call posted to the main looper before the login is asked for.
		Game.idle();
		XxsApp.ChannelLogin();
		// sdkPage returns only after the intent was started and the SDK thread waits, so the page
		// is live before its fields are filled.
		Login_RegActivity page = Game.sdkPage(Login_RegActivity.class).get();
		type(page, IdRes.loginUsernameInput, name);
		type(page, IdRes.loginPasswordInput, password);
		return page;
	}

	/**
	 * Logs a fresh account in through the game with password secret1 and returns its uid once the
	 * engine has printed the completed login, for tests that need a logged-in state.
	 */
	static String loggedIn(String name) throws Exception {
		Game.launch();
		Game.service.addAccount(name, "secret1");
		gameLogin(name, "secret1").findViewById(IdRes.loginButton).performClick();
		// The engine line joins uid and sid with the separator @#(, so uid 12 and sid ab would
		// give nativeOnLoginComplete(12@#(ab); both statics are read inside the lambda, so the
		// line is rebuilt from their current values each time the check runs.
		Device.await(() -> XxsApp.mUid != null && Game.engineSaid("nativeOnLoginComplete(" + XxsApp.mUid + "@#(" + XxsApp.mSid + ")"));
		return XxsApp.mUid;
	}

	@Test
	public void initializeKeepsIdsDistributorAndDeviceId() throws Exception {
		ActivityController<XxsAppDJ> launched = Game.launch();
		Activity game = launched.get();
		assertEquals("YOUR_MERCHANT_ID", AppInfo.merchantId);
		assertEquals("YOUR_APP_ID", AppInfo.appId);
		assertEquals("50", AppInfo.serverId);
		assertEquals("YOUR_APP_KEY", AppInfo.appKey);
		assertEquals("bili", AppInfo.distributor);
		// The device id is kept in examplegame/key.dat under the files folder and must equal the
		// one in AppInfo.
		File key = new File(game.getFilesDir(), "examplegame/key.dat");
		assertEquals(AppInfo.deviceId, new String(Files.readAllBytes(key.toPath())));
		// After a recreate the activity is a new object, and the SDK's activity field must point
		// at the new one rather than the destroyed one.
		launched.recreate();
		assertNotSame(game, launched.get());
		assertSame(launched.get(), sdk().activity);
	}

	@Test
	public void gameLoginChecksInputAndHandsLoginToEngine() throws Exception {
		Game.launch();
		Game.service.addAccount("tester", "secret1");
		// Cleared so that the later wait on mUid only passes once this test's login has set it.
		XxsApp.mUid = null;
		XxsApp.ChannelLogin();
		Game.idle();
		// No activity was started by ChannelLogin alone; gameLogin then runs the update step
		// before asking again.
		assertNull(shadowOf(Game.app()).peekNextStartedActivity());
		Login_RegActivity page = gameLogin("", "");
		// Each wrong input shows one toast and leaves the page open; an empty name is refused
		// first.
		assertEquals("请输入用户名", toastAfterClick(page, IdRes.loginButton));
		type(page, IdRes.loginUsernameInput, "tester");
		type(page, IdRes.loginPasswordInput, "abc");
		// A three-character password is refused for its format, while the seven-character wrong12
		// passes that check and is refused as wrong.
		assertEquals("密码格式不正确，请输入正确的密码", toastAfterClick(page, IdRes.loginButton));
		type(page, IdRes.loginPasswordInput, "wrong12");
		assertEquals("密码错误", toastAfterClick(page, IdRes.loginButton));
		assertFalse(page.isFinishing());
		type(page, IdRes.loginPasswordInput, "secret1");
		page.findViewById(IdRes.loginButton).performClick();
		// The right password ends with a uid set and the engine told of the login with that uid
		// and the sid.
		assertTrue(Device.await(() -> XxsApp.mUid != null));
		assertTrue(Game.awaitEngine("nativeOnLoginComplete(" + XxsApp.mUid + "@#(" + XxsApp.mSid + ")"));
		// The typed name is saved in LoginStore under username.
		assertEquals("tester", new LoginStore(page).getValue("username"));
		// The service must also collect a login event carrying the new uid; it is awaited rather
		// than checked at once.
		assertTrue(Device.await(() -> Game.service.collected.stream().anyMatch(e -> "login".equals(e.get("actionname")) && XxsApp.mUid.equals(e.get("uid")))));
	}

	@Test
	public void quickLoginUsesValidTokenRefreshesExpiredOneAndBackCancels() throws Exception {
		loggedIn("quick");
		Listener valid = new Listener();
		sdk().login(valid);
		Login_RegActivity page = Game.sdkPage(Login_RegActivity.class).get();
		// With a saved login, the login page opens with the quick-login layout visible.
		assertEquals(View.VISIBLE, page.findViewById(IdRes.quickLoginLayout).getVisibility());
		page.findViewById(IdRes.startGameButton).performClick();
		assertEquals("success", valid.await());
		// A still-valid token is handed back as is: access_token equals the sid the game got at
		// login.
		assertEquals(XxsApp.mSid, valid.data.getString("access_token"));
		// Setting expire_times to 1 makes the saved token count as expired, so the next quick
		// login must return a token that differs from mSid.
		new LoginStore(page).putValue("expire_times", "1");
		Listener refreshed = new Listener();
		sdk().login(refreshed);
		Game.sdkPage(Login_RegActivity.class).get().findViewById(IdRes.startGameButton).performClick();
		assertEquals("success", refreshed.await());
		assertNotEquals(XxsApp.mSid, refreshed.data.getString("access_token"));
		Listener cancelled = new Listener();
		sdk().login(cancelled);
		// Backing out of the page ends the call as failed with error code 6001.
		Game.sdkPage(Login_RegActivity.class).get().onBackPressed();
		assertEquals("failed", cancelled.await());
		assertEquals(6001, cancelled.error.getErrorCode());
	}

	/** The partner app's status as its content provider tells it. */
	public static class PartnerStatus extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with one row in the caller's columns: the value 7, then 1 when the
		 * path ends in logged and otherwise the text key.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { "7", uri.getPath().endsWith("logged") ? 1 : "key" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void partnerAuthorisationLogsIn() throws Exception {
		Game.launch();
		Game.service.addAccount("partner", "secret1");
		// A partner package with this version code is installed and its provider registered under
		// this authority, so that the start button goes through the partner app.
		PackageInfo partner = new PackageInfo();
		partner.packageName = "tv.danmaku.bili";
		partner.versionCode = 301001;
		shadowOf(Game.app().getPackageManager()).installPackage(partner);
		Robolectric.setupContentProvider(PartnerStatus.class, "tv.danmaku.bili.providers.BiliDataProvider");
		Listener listener = new Listener();
		sdk().login(listener);
		Login_RegActivity page = Game.sdkPage(Login_RegActivity.class).get();
		page.findViewById(IdRes.startGameButton).performClick();
		// The SDK starts the partner's authorize action for a result; the test plays the partner
		// by returning RESULT_OK with an access key that the service holds for the account.
		Intent sso = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("tv.danmaku.bili.action.AUTHORIZE", sso.getAction());
		shadowOf(page).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("access_key", Game.service.partnerAccessKey("partner")));
		assertEquals("success", listener.await());
		// The login succeeds and reports the partner account's name as nickname.
		assertEquals("partner", listener.data.getString("nickname"));
	}

	@Test
	public void registerChecksInputThenActivates() throws Exception {
		Game.launch();
		Listener listener = new Listener();
		sdk().register(listener);
		Login_RegActivity page = Game.sdkPage(Login_RegActivity.class).get();
		// register opens the same page class as login, with the register layout visible.
		assertEquals(View.VISIBLE, page.findViewById(IdRes.registerLayout).getVisibility());
		type(page, IdRes.registerUsernameInput, "newcomer");
		type(page, IdRes.emailInput, "newcomer@qq");
		type(page, IdRes.registerPasswordInput, "secret1");
		// Checks come in order: the address newcomer@qq is refused first, and once it is fixed the
		// unchecked terms box is.
		assertEquals("Email格式不正确，请输入正确的Email地址", toastAfterClick(page, IdRes.registerButton));
		type(page, IdRes.emailInput, "newcomer@qq.com");
		assertEquals("您没有同意我们的服务条款", toastAfterClick(page, IdRes.registerButton));
		((CheckBox) page.findViewById(IdRes.agreementBox)).setChecked(true);
		page.findViewById(IdRes.registerButton).performClick();
		// Registering swaps the register layout for the activation layout; the wait covers the
		// request to the service.
		assertTrue(Device.await(() -> page.findViewById(IdRes.activationLayout).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, page.findViewById(IdRes.registerLayout).getVisibility());
		type(page, IdRes.activationCodeInput, "CODE-9");
		// An unknown activation code keeps the page open with a toast; CODE-1 is accepted and
		// finishes the register call with the new name.
		assertEquals("无效的激活码", toastAfterClick(page, IdRes.activateButton));
		type(page, IdRes.activationCodeInput, "CODE-1");
		page.findViewById(IdRes.activateButton).performClick();
		assertEquals("success", listener.await());
		assertEquals("newcomer", listener.data.getString("username"));
		Listener again = new Listener();
		sdk().register(again);
		Login_RegActivity second = Game.sdkPage(Login_RegActivity.class).get();
		// A second register with the same name but another email is refused as taken.
		type(second, IdRes.registerUsernameInput, "newcomer");
		type(second, IdRes.emailInput, "n@qq.com");
		type(second, IdRes.registerPasswordInput, "secret1");
		((CheckBox) second.findViewById(IdRes.agreementBox)).setChecked(true);
		assertEquals("用户名已存在", toastAfterClick(second, IdRes.registerButton));
		second.findViewById(IdRes.backButton).performClick();
		// The back button must end the call as failed with 6001; the error is read only when await
		// gave an outcome, so a null outcome fails the compare instead of throwing.
		assertEquals(6001, again.await() == null ? 0 : again.error.getErrorCode());
	}

	@Test
	public void emailSuggestionsJoinTypedNameWithKnownDomains() throws Exception {
		Game.launch();
		sdk().register(new Listener());
		Login_RegActivity page = Game.sdkPage(Login_RegActivity.class).get();
		AutoCompleteTextView email = page.findViewById(IdRes.emailInput);
		// A one-element array lets the filter's callback, which may run later, store the count; -1
		// means nothing was reported yet.
		int[] count = { -1 };
		((android.widget.Filterable) email.getAdapter()).getFilter().filter("tom@16", n -> count[0] = n);
		assertTrue(Device.await(() -> count[0] >= 0));
		// The partial domain after @ narrows the known domains to one, and the suggestion is the
		// typed name joined with that full domain.
		assertEquals(1, count[0]);
		assertEquals("tom@163.com", email.getAdapter().getItem(0));
		page.onBackPressed();
	}

	@Test
	public void loginStateUserInfoAndLogout() throws Exception {
		String uid = loggedIn("keeper");
		Listener isLogin = new Listener();
		sdk().isLogin(isLogin);
		// isLogin, getUserInfo and logout each start LoadingActivity, which the test must build
		// before the listener gets an outcome.
		Game.sdkPage(LoadingActivity.class);
		assertEquals("success", isLogin.await());
		assertTrue(isLogin.data.getBoolean("logined"));
		Listener info = new Listener();
		sdk().getUserInfo(info);
		Game.sdkPage(LoadingActivity.class);
		assertEquals("success", info.await());
		assertEquals(uid, info.data.getString("uid"));
		assertEquals("keeper", info.data.getString("username"));
		Listener logout = new Listener();
		sdk().logout(logout);
		Game.sdkPage(LoadingActivity.class);
		assertEquals("success", logout.await());
		LoginStore store = new LoginStore(Game.app());
		// Logout drops the access token but keeps the saved name and password.
		assertEquals("keeper", store.getValue("username"));
		assertEquals("secret1", store.getValue("password"));
		assertNull(store.getValue("access_token"));
		Listener after = new Listener();
		sdk().isLogin(after);
		Game.sdkPage(LoadingActivity.class);
		after.await();
		// After logout isLogin still succeeds but reports logined false, getUserInfo fails with
		// 3002 and a second logout fails with 3001.
		assertFalse(after.data.getBoolean("logined"));
		Listener noUser = new Listener();
		sdk().getUserInfo(noUser);
		Game.sdkPage(LoadingActivity.class);
		assertEquals("failed", noUser.await());
		assertEquals(3002, noUser.error.getErrorCode());
		Listener again = new Listener();
		sdk().logout(again);
		Game.sdkPage(LoadingActivity.class);
		assertEquals(3001, "failed".equals(again.await()) ? again.error.getErrorCode() : 0);
		// The page answers before the caller waits: the caller still gets the answer.
		Listener early = new Listener();
		// The pid is boxed once and the same Integer serves as key, value and monitor; boxing it
		// again could give a different object for values outside the Integer cache.
		Integer lock = Binder.getCallingPid();
		ActivityResultWaiter.lockMap.put(lock, lock);
		// The page is started and built inside this block, while the test holds the monitor of the
		// stored lock.
		synchronized (lock) {
			sdk().isLogin(early);
			Intent[] started = new Intent[1];
			// sdkPage is not used here since it also waits for an SDK thread in WAITING state; the
			// intent is taken as soon as it appears.
			Device.await(() -> (started[0] = shadowOf(Game.app()).getNextStartedActivity()) != null);
			Robolectric.buildActivity(LoadingActivity.class, started[0]).setup();
		}
		assertEquals("success", early.await());
	}

	@Test
	public void zoneReachesTheService() throws Exception {
		String uid = loggedIn("zoner");
		// The service files the zone report under the uid as a number, so the uid must parse as an
		// Integer.
		XxsApp.JniNotifyZone("9", "九区", "r1", "角色一");
		assertTrue(Device.await(() -> Game.service.zones.containsKey(Integer.valueOf(uid))));
		// server_id comes from AppInfo.serverId, not from the zone id 9 passed in, and the role
		// name is also kept in AppInfo.extraParam.
		assertEquals("50", Game.service.zones.get(Integer.valueOf(uid)).get("server_id"));
		assertEquals("角色一", Game.service.zones.get(Integer.valueOf(uid)).get("role_name"));
		assertEquals("角色一", AppInfo.extraParam);
	}

	@Test
	public void agreementPageShowsTermsAndCloses() throws Exception {
		Game.launch();
		sdk().register(new Listener());
		Login_RegActivity page = Game.sdkPage(Login_RegActivity.class).get();
		page.findViewById(IdRes.agreementLink).performClick();
		Intent terms = shadowOf(page).getNextStartedActivity();
		ObraTixAgreementActivity agreement = Robolectric.buildActivity(ObraTixAgreementActivity.class, terms).setup().get();
		WebView web = agreement.findViewById(IdRes.webView);
		// The terms come from the bundled service.html asset, loaded as a file URL.
		assertEquals("file:///android_asset/service.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(agreement.getAssets().open("service.html").readAllBytes(), "UTF-8").contains("服务条款"));
		// A load error is reported in an alert that holds the error's description.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", "file:///x");
		assertNotNull(Game.dialogSaying("net::ERR_FAILED"));
		agreement.findViewById(IdRes.backButton).performClick();
		assertTrue(agreement.isFinishing());
		page.onBackPressed();
	}

	@Test
	public void rsaSignatureAndSignedQuery() throws Exception {
		Game.launch();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String publicKey = new String(Base64Utils.encode(keys.getPublic().getEncoded()));
		// rsaEncrypt takes the public key as Base64 of its encoded form, and its Base64 output
		// must decrypt with RSA/ECB/PKCS1Padding back to the UTF-8 text.
		String secret = SdkUtils.rsaEncrypt("密码123", publicKey);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		assertEquals("密码123", new String(cipher.doFinal(Base64Utils.decode(secret)), "UTF-8"));
		// verifySignature checks a Base64 SHA1withRSA signature; the same signature must fail for
		// other data.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("uid=1".getBytes("UTF-8"));
		String sign = new String(Base64Utils.encode(signer.sign()));
		assertTrue(SdkUtils.verifySignature("uid=1", sign, publicKey));
		assertFalse(SdkUtils.verifySignature("uid=2", sign, publicKey));
		// appendToUri adds the parameters and a sign; for b = x y and A = 1* the signed text is
		// a=1%2A&b=x%20y, so names are lower-cased and sorted, values percent-encoded with %20 for
		// a space and %2A for a star, pairs joined with &, then the key appended before MD5.
		ObraTixHttpQueryMap query = new ObraTixHttpQueryMap();
		query.put("b", "x y");
		query.put("A", "1*");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update("a=1%2A&b=x%20y".getBytes("UTF-8"));
		md5.update("key".getBytes("UTF-8"));
		Uri.Builder uri = Uri.parse("http://127.0.0.1/api").buildUpon();
		query.appendToUri(uri, "key");
		// The sign is the MD5 as 32 lowercase hex digits, leading zeros kept by %032x, while b
		// still reads back as its plain value.
		assertEquals(String.format("%032x", new BigInteger(1, md5.digest())), uri.build().getQueryParameter("sign"));
		assertEquals("x y", uri.build().getQueryParameter("b"));
		// Robolectric reports a connected network by default, and getDeviceId2 must give the id
		// that launch stored in AppInfo.
		assertTrue(SdkUtils.isNetworkConnected(Game.app()));
		assertEquals(SdkUtils.getDeviceId2(Game.app()), AppInfo.deviceId);
	}
}
