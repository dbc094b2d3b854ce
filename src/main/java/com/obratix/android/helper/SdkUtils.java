/*
 * Static helpers the SDK's activities share, plus one instance method that starts a payment.
 * startPayment builds a PayRequest and blocks the calling thread through ActivityResultWaiter's
 * lockMap and resultMap, as that class's methods do, guarded by its own payRunning flag. The other
 * helpers read stored login data and check token expiry, and validate name and password lengths.
 * They also show toasts and progress dialogs and do RSA encryption and signature checks with
 * Base64 keys. The rest derive a device id with a file-backed fallback and wrap auth API calls so
 * that failures are logged, shown as a toast, and returned as null.
 */
package com.obratix.android.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obratix.android.data.AppInfo;
import com.obratix.android.data.LoginStore;
import com.obratix.android.data.UserInfo;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixAuthApi;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.utils.Base64Utils;
import com.obratix.android.utils.IdRes;
import com.obratix.android.utils.LayoutRes;
import com.obratix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * SDK 类接口
 * 
 * 
 */
public class SdkUtils {
	private Activity activity;
	/**
	 * Guards only startPayment on this instance and is cleared on every return after the wait.
	 */
	private boolean payRunning = false;
	/**
	 * Shared by all instances once getDeviceId2 finds or makes a non-empty id. Later calls return
	 * it without touching the phone service or the file.
	 */
	private static String deviceId;

	public SdkUtils(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the stored result's toString for the caller's pid, or "" if a null was stored. A
	 * payment already waiting on this instance gives "have runing", and an interrupted wait gives
	 * "localInterruptedException".
	 */
	public final String startPayment(int uid,String username, String role,String zone_id,int money,int game_money,
			String out_trade_no, String item_name,String item_desc,String extension_info) {
		PayRequest pay = new PayRequest();
		pay.uid = uid;
		pay.username = username;
		pay.role = role;
		pay.channel_id = AppInfo.distributor;
		pay.game_id = AppInfo.appId;
		pay.game_money = game_money;
		pay.merchant_id = AppInfo.merchantId;
		pay.money = money;
		pay.timestemp = System.currentTimeMillis();
		pay.out_trade_no=out_trade_no;
		pay.item_name = item_name; 
		pay.item_desc = item_desc;
		
		pay.version = "v0.1";
		
		pay.zone_id =zone_id;
		pay.extension_info =extension_info;
		

		// The request object is already built by this point, but a rejected call starts nothing.
		if (payRunning)
			return "have runing";
		else
			payRunning = true;

		int pid = Binder.getCallingPid();
		if (!ActivityResultWaiter.lockMap.containsKey(Integer.valueOf(pid))) {
			ActivityResultWaiter.lockMap.put(Integer.valueOf(pid), Integer
					.valueOf(pid));
		}

		// A fresh bundle for each call, unlike ActivityResultWaiter, which reuses one.
		Bundle bundle = new Bundle();
		try {
			bundle.putInt("CallingPid", pid);
			
			bundle.putString("appId", AppInfo.appId);
			bundle.putString("merchantId", AppInfo.merchantId);
			bundle.putString("serverId", AppInfo.serverId);
			bundle.putString("key", AppInfo.deviceId);
			bundle.putString("channel", AppInfo.distributor);
			bundle.putString("appKey", AppInfo.appKey);

			// The whole order travels under "request" and is rebuilt through PayRequest.CREATOR
			// when read back.
			bundle.putParcelable("request", pay);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// Clear, launch, then wait, in that order, so a stale result cannot end the wait early.
		ActivityResultWaiter.resultMap.remove(Integer.valueOf(pid));
		startActivityWithPid(this.activity, PaymentActivity.class, pid, bundle);
		try {
			synchronized ((Integer) ActivityResultWaiter.lockMap.get(Integer
					.valueOf(pid))) {
				while (!ActivityResultWaiter.resultMap.containsKey(Integer.valueOf(pid))) {
					((Integer) ActivityResultWaiter.lockMap.get(Integer
							.valueOf(pid))).wait();
				}
				ActivityResultWaiter.lockMap.remove(Integer.valueOf(pid));
			}
			Object Obj = ActivityResultWaiter.resultMap.get(Integer.valueOf(pid));
			if (Obj == null) {
				payRunning = false;
				return "";
			} else {
				payRunning = false;
				return Obj.toString();
			}
		} catch (InterruptedException ie) {
			LogUtils.printExceptionStackTrace(ie);
			payRunning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * rsa公钥加密
	 * 
	 * @param input
	 * @param publicKeyStr
	 * @return
	 */
	public static String rsaEncrypt(String input, String publicKeyStr) {
		// publicKeyStr must be Base64 of an X.509 SubjectPublicKeyInfo key. Input is encrypted as
		// one PKCS#1 v1.5 block, so with a 2048-bit key (256 bytes) at most 256 - 11 = 245 UTF-8
		// bytes fit. Longer input makes doFinal throw, and the method returns null, as it does for
		// any other failure.
		try {
			byte[] b;
			b = Base64Utils.decode(publicKeyStr);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(b);
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyf.generatePublic(keySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] cipherText = cipher.doFinal(input.getBytes("UTF-8"));
			String strCipherText = new String(
					Base64Utils.encode(cipherText)); // 加密密文
			return strCipherText;
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			return null;
		}
	}

	/**
	 * 打开Activity并传递调用方PID
	 * 
	 * @param activityClass
	 */
	public static void startActivityWithPid(Context mContext, Class activityClass, int pid,
			Bundle bundle) {
		// Writes CallingPid into the caller's own bundle, overwriting any value there.
		Intent intent = new Intent(mContext, activityClass);
		// A null bundle is replaced so the pid still reaches the started activity.
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt("CallingPid", pid);
		intent.putExtras(bundle);
		mContext.startActivity(intent);

	}

	// check network
	public static boolean isNetworkConnected(Context context) {
		// Returns true at the first network reported CONNECTED. It returns false if the service or
		// the array is missing, or if none is connected.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager == null) {
			return false;
		}
		NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
		if (mNetworkInfo != null) {
			for (int i = 0; i < mNetworkInfo.length; i++) {
				if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 显示长toast
	 * 
	 * @param context
	 *            上下文
	 * @param msg
	 *            消息
	 */
	public static void showLongToast(final Context context, final String msg) {
		// Null or empty messages show nothing.
		if (msg != null && !msg.equals("")) {
			final Toast toast;
			// The context is cast to Activity to get its inflater, so any other context type
			// throws ClassCastException.
			LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
			View outerView = layoutInflater.inflate(LayoutRes.toastLayout, null);
			TextView tv = (TextView) outerView.findViewById(IdRes.toastMessage);
			tv.setText(msg);

			// makeText builds the toast, then setView swaps in the inflated layout whose text view
			// already holds msg.
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(outerView);
			toast.show();
		}
	}
	/**
	 * 显示短toast
	 * 
	 * @param context
	 *            上下文
	 * @param msg
	 *            消息
	 */
	public static void showShortToast(final Context context, final String msg) {
		// Same as showLongToast except for the value passed to setDuration.
		if (msg != null && !msg.equals("")) {
			final Toast toast;
			LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
			View outerView = layoutInflater.inflate(LayoutRes.toastLayout, null);
			TextView tv = (TextView) outerView.findViewById(IdRes.toastMessage);
			tv.setText(msg);

			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(500);
			toast.setView(outerView);
			toast.show();
		}
	}

	/**
	 * 加载用户信息
	 * 
	 * @param context
	 * @return
	 */
	public static UserInfo loadUserInfo(Context context) {
		// Returns null unless uid and nickname are both stored and non-empty.
		UserInfo userInfo = new UserInfo();
		LoginStore mLoginStore = new LoginStore(context);
		try {
			String uid = mLoginStore.getValue("uid");
			String nName = mLoginStore.getValue("nickname");
			if (uid != null && !uid.equals("") && !TextUtils.isEmpty(nName)) {

				// A non-numeric uid or a missing or non-numeric time value throws here. The catch
				// below turns that into null, so partly stored data reads as logged out.
				userInfo.uid = Integer.valueOf(uid);
				userInfo.username = mLoginStore.getValue("username");
				userInfo.nickname = mLoginStore.getValue("nickname");
				userInfo.lastLoginTime = Long.valueOf(mLoginStore.getValue("last_login_time"));
				userInfo.expireTimes = Long.valueOf(mLoginStore.getValue("expire_times"));
				userInfo.avatar = mLoginStore.getValue("avatar");
				userInfo.smallAvatar = mLoginStore.getValue("s_avatar");
				mLoginStore.getValue("original_password");
				userInfo.password = mLoginStore.getValue("password");
				userInfo.accessToken = mLoginStore.getValue("access_token");
				userInfo.refreshToken = mLoginStore.getValue("refresh_token");

			} else {
				userInfo = null;
			}

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			userInfo = null;
		}
		return userInfo;
	}

	/**
	 * 判断是否已经登录
	 * 
	 * @param userInfo
	 * @return
	 */
	public static boolean isTokenValid(UserInfo userInfo) {
		boolean bLogin = false;
		if (userInfo != null) {
			// 只记录token是否存在，不记录token本身
			LogUtils.d("cur:" + System.currentTimeMillis()
					+ " last:" + userInfo.lastLoginTime + " exp:"
					+ userInfo.expireTimes * 1000L + " token:"
					+ (userInfo.accessToken != null));
			// lastLoginTime is only logged; validity depends on a non-null token and the expiry
			// alone.
			if (userInfo.accessToken != null) {
				// expireTimes is in seconds and the clock in milliseconds, hence the factor 1000.
				// With expireTimes 2000 the limit is 2,000,000 ms, and the token counts as valid
				// only while currentTimeMillis is below it.
				if (System.currentTimeMillis() < userInfo.expireTimes * 1000L) {
					bLogin = true;
					LogUtils.d("current:"
							+ System.currentTimeMillis()
							+ "expire_times"
							+ userInfo.expireTimes);
				}

			}
		}
		return bLogin;
	}
	/**
	 * 判断用户名或者密码长度
	 * @param userString
	 * @return
	 */
	public static boolean isValidPassword(String userString) {
		// matches() needs the whole string to fit, so "abcd" (4) fails and "abcde" (5) passes.
		// Longer than 31 fails, a line break fails because '.' does not match it, and null throws
		// NullPointerException.
		Pattern pa=Pattern.compile(".{5,31}");
		return pa.matcher(userString).matches() ;
	}

	/**
	 * 判断用户名或者密码长度
	 * @param userNameString
	 * @return
	 */
	public static boolean isValidUsername(String userNameString) {
		// Allows 1 to 48 characters, so the empty string fails.
		Pattern pa=Pattern.compile(".{1,48}");
		return pa.matcher(userNameString).matches() ;
	}
	
	public static ProgressDialog showProgressDialog(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		// Shown at once; unless cancelable, the caller must dismiss it.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
	
	/**
	 * 判断是否已经登录
	 * 
	 * @return
	 */
	public static boolean isLoggedIn(Context context) {
		boolean bLogin = false;
		try {
			// Missing or unreadable stored data gives null, which isTokenValid reports as not
			// logged in.
			UserInfo userInfo = loadUserInfo(context);
			bLogin = isTokenValid(userInfo);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return bLogin;
	}
	/**
	 * 验证签名
	 * 
	 * @param content
	 *            参数内容
	 * @param sign
	 *            服务器传过来的签名
	 * @return
	 */

	public static boolean verifySignature(String content, String sign, String publicKey) {
		try {
			// Checks a SHA1-with-RSA signature over content's UTF-8 bytes against a Base64 X.509
			// public key. Bad Base64, key data or signature input is logged and reported as false
			// rather than thrown.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64Utils.decode(publicKey);
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
			java.security.Signature signature = java.security.Signature.getInstance("SHA1WithRSA");

			signature.initVerify(pubKey);
			signature.update(content.getBytes("utf-8"));
			LogUtils.i("Result", "content :   " + content);
			LogUtils.i("Result", "sign:   " + sign);
			boolean bverify = signature
					.verify(Base64Utils.decode(sign));
			LogUtils.i("Result", "bverify = " + bverify);
			return bverify;
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return false;
	}

	/**
	 * 获取设备唯一ID
	 */

	public static String getDeviceId2(Context context) {
		// Takes the first non-empty source in this order: the cached value, the telephony device
		// id, the subscriber id, the first line of key.dat under the app's files dir, and finally
		// a new random UUID saved to key.dat.
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}

		try {
			// A missing phone permission or absent service throws here, which is caught and falls
			// through to the next source.
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mTelephonyMgr.getDeviceId();
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		if (!TextUtils.isEmpty(deviceId)) {

			return deviceId;
		}

		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mTelephonyMgr.getSubscriberId();
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}

		String rootDir = context.getFilesDir().getAbsolutePath();
		// Created when absent so the reader and writer below have a directory.
		File dirFile = new File(rootDir + "/examplegame/");
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File file = new File(dirFile, "key.dat");
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			deviceId = br.readLine();
			br.close();
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}

		deviceId = UUID.randomUUID().toString();
		// The file can only exist here if its first line was empty or unreadable, so it is
		// replaced.
		if (file.exists()) {
			file.delete();
		}

		// If writing fails, the UUID is still cached and returned, so this process keeps one id
		// while a later process may make another.
		try {
			file.createNewFile();
			BufferedWriter bw;
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(deviceId);
			bw.close();
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		return deviceId;

	}

	/**
	 * 账号登录，失败时提示原因并返回null
	 */
	public static ObraTixAuth login(Context context, UserInfo userInfo) {
		// userInfo must be non-null. Only the auth API's exception type is caught; it is logged,
		// toasted and mapped to null.
		try {
			return ObraTixAuthApi.login(context, userInfo.username, userInfo.password);
		} catch (ObraTixExceptionCode e) {
			tellFailure(context, e);
			return null;
		}
	}

	/**
	 * 注册账号，成功后需要激活
	 */
	public static ObraTixAuth register(Context context, String name, String password, String email) {
		// Same pattern as login: the API result passes through unchanged, and its exception
		// becomes a toast plus null.
		try {
			return ObraTixAuthApi.register(context, name, password, email);
		} catch (ObraTixExceptionCode e) {
			tellFailure(context, e);
			return null;
		}
	}

	/**
	 * 用激活码激活注册的账号
	 */
	public static ObraTixAuth activate(Context context, UserInfo userInfo) {
		try {
			// Sends the stored access token together with the activation code the user entered.
			return ObraTixAuthApi.activate(context, userInfo.accessToken, userInfo.activationCode);
		} catch (ObraTixExceptionCode e) {
			tellFailure(context, e);
			return null;
		}
	}

	/**
	 * 用客户端授权的access key登录
	 */
	public static ObraTixAuth authorize(Context context, UserInfo userInfo) {
		try {
			return ObraTixAuthApi.authorize(context, userInfo.accessToken);
		} catch (ObraTixExceptionCode e) {
			tellFailure(context, e);
			return null;
		}
	}

	/**
	 * 刷新过期的令牌，返回带新令牌的用户，失败时返回null
	 */
	public static UserInfo refreshToken(Context context, UserInfo userInfo) {
		// Catches every Exception, unlike the other wrappers, so a null auth or a non-numeric
		// mExpires also gives a toast and null. Fields set before a failing step stay changed on
		// the caller's object.
		try {
			ObraTixAuth auth = ObraTixAuthApi.refreshToken(context, userInfo.refreshToken);
			userInfo.accessToken = auth.mAccessKey;
			userInfo.refreshToken = auth.mAccessKey;
			// Long.parseLong throws NumberFormatException for null or non-digit text.
			userInfo.expireTimes = Long.parseLong(auth.mExpires);
			return userInfo;
		} catch (Exception e) {
			tellFailure(context, e);
			return null;
		}
	}

	/**
	 * Posts the toast to the UI thread, so it works from worker threads. The context must be an
	 * Activity or the cast throws, and a null message from e shows no toast.
	 */
	private static void tellFailure(final Context context, final Exception e) {
		LogUtils.printExceptionStackTrace(e);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLongToast(context, e.getMessage());
			}
		});
	}
}
