/*
 * Keeps one process-wide SDK object that initialize creates, storing the merchant and app
 * credentials in AppInfo along with the host activity and a Handler. The login, logout, user-info,
 * login-check, register, zone and pay calls each start their own thread, passing this object and
 * the listener. postCallback queues a NetworkDialogRunnable for a listener on the stored handler.
 * notifyZone must run before pay, because pay rejects calls until notifyZone sets
 * AppInfo.extraParam.
 */
package com.obratix.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.android.data.AppInfo;
import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.ActivityUtils;
import com.obratix.android.utils.LogUtils;

import org.json.JSONObject;

public class ObraTix {

	private static ObraTix instance;
	/**
	 * SDK内部用于投递回调的handler
	 */
	private Handler handler; 
	
	String channelId;
	
	JSONObject extraJson;
	
	Activity activity;

	private ObraTix(boolean debug, Activity activity, String merchantId, String appId, String serverId, String appKey, Handler h) {
		AppInfo.init(activity, merchantId, appId, serverId, appKey);
		this.activity = activity;
		// Without a supplied handler, new Handler() binds to the calling thread's Looper, so the
		// first initialize must run on a thread that has one.
		if(h != null) {
			handler = h;
		} else {
			handler = new Handler();
		}
		if(SdkUtils.isNetworkConnected(this.activity)) {
			LogUtils.d("已连接到互联网");
		} else {
			LogUtils.d("未连接到互联网");
		}
		// DEBUG is set after the connectivity logs above, so those logs follow the earlier flag
		// value.
		LogUtils.DEBUG = debug;
		LogUtils.d("debug:" + this + " BSGame");
	}

	public static ObraTix initialize(boolean debug, Activity activity, String merchantId, String appId, String serverId, String appKey, Handler h) {
		//在创建SDK实例之前先调用
		ActivityUtils.init(activity);
		// Later calls ignore debug, the ids and the handler; only the activity is replaced.
		if(instance == null) {
			instance = new ObraTix(debug, activity, merchantId, appId, serverId, appKey, h);
		} else {
			// a recreated game activity replaces the destroyed one that the SDK shows its pages on
			instance.activity = activity;
		}
		return instance;
	}
	
	protected final void postCallback(CallbackListener l) {
		NetworkDialogRunnable delayRunnable = new NetworkDialogRunnable(this, l);
		handler.post(delayRunnable);
	}

	public void getUserInfo(CallbackListener l) {
		Thread thread = new GetUserInfoThread(this, l);
		thread.start();
	}
	
	public void isLogin(CallbackListener l) {
		Thread thread = new CheckLoginThread(this, l);
		thread.start();
	}

	public void login(CallbackListener l) {
		new LoginTask(this, l).start();
	}

	public void logout(CallbackListener l) {
		new LogoutTask(this, l).start();
	}
	
	public void notifyZone(String zoneId, String zoneName, String roleId, String roleName) {
		// The chosen zone overwrites the serverId given at initialize, and the role name becomes
		// the extraParam that pay requires.
		AppInfo.serverId = zoneId;
		AppInfo.extraParam = roleName;
		new NotifyZoneThread(this, zoneId, zoneName, roleId, roleName).start();
	}

	public void pay(int uid, String username, String role, String serverId, int totalFee, int gameMoney, String orderNo, String subject, String body, String extensionInfo, OrderCallbackListener l) {
		// Before any notifyZone, extraParam is empty, so pay reports error 8001 for orderNo on the
		// caller's thread and starts no order.
		if(TextUtils.isEmpty(AppInfo.extraParam)) {
			l.onError(orderNo, new ObraTixError(8001, ""));
			return;
		}
		Thread t = new CreateOrderThread(this, uid, username, role, serverId, totalFee, gameMoney, orderNo, subject, body, extensionInfo, l);
		t.start();
	}

	public void register(CallbackListener l) {
		new RegisterTask(this, l).start();
	}

}
