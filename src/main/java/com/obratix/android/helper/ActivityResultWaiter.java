/*
 * Turns starting an SDK activity into a blocking call that returns that activity's string result.
 * Each method refuses a second call on the same instance while one is waiting. Otherwise it fills
 * the reused bundle with AppInfo settings, the caller's pid and an intent or action key, clears
 * any old result for that pid, starts the activity through SdkUtils.startActivityWithPid, and
 * waits on the pid's lock object until an entry appears in resultMap. The static lockMap and
 * resultMap are shared with SdkUtils.startPayment, which follows the same protocol. Whatever
 * delivers a result must therefore put it into resultMap and then notify the exact Integer stored
 * in lockMap under that pid.
 */
package com.obratix.android.helper;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;

import com.obratix.android.data.AppInfo;
import com.obratix.android.activity.LoadingActivity;
import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.utils.LogUtils;

import java.util.HashMap;

public final class ActivityResultWaiter {

	/**
	 * Maps a pid to the Integer object that waiters synchronize and wait on. An entry is created
	 * on demand and removed when a wait ends. A notifier must use the object held here, because a
	 * fresh Integer.valueOf(pid) for a large pid may be a different object and would not wake the
	 * waiter.
	 */
	public static HashMap lockMap = new HashMap();

	/**
	 * Keyed by pid. A caller removes its entry before it starts the activity, then waits until an
	 * entry is stored, so the result must be stored before notifying.
	 */
	public static HashMap resultMap = new HashMap();
	/**
	 * Launch context for every activity started by this instance.
	 */
	private Activity activity;
	/**
	 * Per instance, so two ActivityResultWaiter objects do not see each other's flag.
	 */
	private boolean running = false;// 是否已经在运行，防止重复请求
	/**
	 * Created on first use and reused by every later call on this instance; keys are overwritten
	 * but never removed.
	 */
	private Bundle bundle = null;// Activity传递的数据

	public ActivityResultWaiter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 用户注册
	 */
	public final String register() {
		// A repeat call while this instance is waiting returns the marker "have runing" at once
		// and starts nothing.
		if (running)
			return "have runing";
		else
			running = true;

		// Binder.getCallingPid gives the pid of the process sending the current binder
		// transaction, or this process's own pid outside one. It keys both maps and reaches the
		// activity as CallingPid.
		int pid = Binder.getCallingPid();
		// Keeps an existing lock object for this pid so waiter and notifier share one monitor;
		// otherwise the boxed pid itself becomes the monitor.
		if(!lockMap.containsKey(Integer.valueOf(pid))){
			lockMap.put(Integer.valueOf(pid), Integer.valueOf(pid));
		}
		
		if (bundle == null)
			bundle = new Bundle();

		// An exception while filling the bundle is only logged, so the activity still starts with
		// whatever keys were put.
		try {
			bundle.putString("appId", AppInfo.appId);
			bundle.putString("merchantId", AppInfo.merchantId);
			bundle.putString("serverId", AppInfo.serverId);
			
			bundle.putString("key", AppInfo.deviceId);
			bundle.putString("channel", AppInfo.distributor);
			bundle.putString("appKey", AppInfo.appKey);
			
			// startActivityWithPid writes CallingPid again with the same value.
			bundle.putInt("CallingPid", pid);
			// The only difference from login, which starts the same activity with "login".
			bundle.putString("intent", "register");

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// Clearing first matters: a result left by an earlier call for this pid would otherwise
		// end the wait loop at once.
		resultMap.remove(Integer.valueOf(pid));
		// startActivity only queues the launch and returns, so this thread reaches the wait before
		// the activity runs.
		SdkUtils.startActivityWithPid(activity, Login_RegActivity.class, pid, bundle);
		try {
			// Blocks until a result is stored, even if the notify came before the wait; the lock entry
			// is then removed so the next call gets a fresh lock object.
			synchronized (((Integer) lockMap.get(Integer.valueOf(pid)))) {
				// Looping also absorbs spurious wakeups and notifies that arrive before any result
				// is stored.
				while (!resultMap.containsKey(Integer.valueOf(pid))) {
					((Integer) lockMap.get(Integer.valueOf(pid))).wait();
				}
				lockMap.remove(Integer.valueOf(pid));
			}
			
			// Returns "" when the stored result is null and "localInterruptedException" on interrupt;
			// running is cleared on every path.
			Object Obj = resultMap.get(Integer.valueOf(pid));
			if (Obj == null) {
				running = false;
				return "";
			} else {
				running = false;
				return Obj.toString();
			}
		} catch (InterruptedException ie) {
			LogUtils.printExceptionStackTrace(ie);
			running = false;
			return "localInterruptedException";
		}
	}


	/**
	 * 用户登陆
	 */
	public final String login() {
		// Same flow as register; only the intent value differs.
		if (running)
			return "have runing";
		else
			running = true;

		int pid = Binder.getCallingPid();
		if(!lockMap.containsKey(Integer.valueOf(pid))){
			lockMap.put(Integer.valueOf(pid), Integer.valueOf(pid));
		}
		
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString("appId", AppInfo.appId);
			bundle.putString("merchantId", AppInfo.merchantId);
			bundle.putString("serverId", AppInfo.serverId);
			
			bundle.putString("key", AppInfo.deviceId);
			bundle.putString("channel", AppInfo.distributor);
			bundle.putString("appKey", AppInfo.appKey);
			
			bundle.putInt("CallingPid", pid);
			bundle.putString("intent", "login");

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// Stale results for this pid are dropped before launch, as in register.
		resultMap.remove(Integer.valueOf(pid));
		SdkUtils.startActivityWithPid(activity, Login_RegActivity.class, pid, bundle);
		try {
			synchronized (((Integer) lockMap.get(Integer.valueOf(pid)))) {
				while (!resultMap.containsKey(Integer.valueOf(pid))) {
					((Integer) lockMap.get(Integer.valueOf(pid))).wait();
				}
				lockMap.remove(Integer.valueOf(pid));
			}
		
			Object Obj = resultMap.get(Integer.valueOf(pid));
			if (Obj == null) {
				running = false;
				return "";
			} else {
				running = false;
				return Obj.toString();
			}
		} catch (InterruptedException ie) {
			LogUtils.printExceptionStackTrace(ie);
			running = false;
			return "localInterruptedException";
		}
	}

	/**
	 * 注销
	 */
	public final String logout() {
		// Same wait flow, but starts LoadingActivity with action "obratix_logout" and puts no
		// intent key.
		if (running)
			return "have runing";
		else
			running = true;

		// Pid lookup and lock creation match register.
		int pid = Binder.getCallingPid();
		if(!lockMap.containsKey(Integer.valueOf(pid))){
			lockMap.put(Integer.valueOf(pid), Integer.valueOf(pid));
		}

		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString("action", "obratix_logout");
			bundle.putString("appId", AppInfo.appId);
			bundle.putString("merchantId", AppInfo.merchantId);
			bundle.putString("serverId", AppInfo.serverId);
			
			bundle.putString("key", AppInfo.deviceId);
			bundle.putString("channel", AppInfo.distributor);
			bundle.putString("appKey", AppInfo.appKey);
			bundle.putInt("CallingPid", pid);

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		resultMap.remove(Integer.valueOf(pid));
		SdkUtils.startActivityWithPid(activity, LoadingActivity.class, pid, bundle);
		try {
			synchronized (((Integer) lockMap.get(Integer.valueOf(pid)))) {
				while (!resultMap.containsKey(Integer.valueOf(pid))) {
					((Integer) lockMap.get(Integer.valueOf(pid))).wait();
				}
				lockMap.remove(Integer.valueOf(pid));
			}
			
			Object Obj = resultMap.get(Integer.valueOf(pid));
			if (Obj == null) {
				running = false;
				return "";
			} else {
				running = false;
				return Obj.toString();
			}
		} catch (InterruptedException ie) {
			LogUtils.printExceptionStackTrace(ie);
			running = false;
			return "localInterruptedException";
		}
	}

	/**
	 * 检查是否已经登陆
	 */
	public final String checkLogin() {
		// Same wait flow as logout, but with action "checklogin" and LoadingActivity. CallingPid
		// being put first does not change the bundle's contents.
		if (running)
			return "have runing";
		else
			running = true;

		int pid = Binder.getCallingPid();
		if(!lockMap.containsKey(Integer.valueOf(pid))){
			lockMap.put(Integer.valueOf(pid), Integer.valueOf(pid));
		}

		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putInt("CallingPid",pid);
			bundle.putString("action", "checklogin");
			
			bundle.putString("appId", AppInfo.appId);
			bundle.putString("merchantId", AppInfo.merchantId);
			bundle.putString("serverId", AppInfo.serverId);
			bundle.putString("key", AppInfo.deviceId);
			bundle.putString("channel", AppInfo.distributor);
			bundle.putString("appKey", AppInfo.appKey);

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		resultMap.remove(Integer.valueOf(pid));
		SdkUtils.startActivityWithPid(activity, LoadingActivity.class, pid, bundle);
		try {
			synchronized (((Integer) lockMap.get(Integer.valueOf(pid)))) {
				while (!resultMap.containsKey(Integer.valueOf(pid))) {
					((Integer) lockMap.get(Integer.valueOf(pid))).wait();
				}
				lockMap.remove(Integer.valueOf(pid));
			}
			
			Object Obj = resultMap.get(Integer.valueOf(pid));
			if (Obj == null) {
				running = false;
				return "";
			} else {
				running = false;
				return Obj.toString();
			}
		} catch (InterruptedException ie) {
			LogUtils.printExceptionStackTrace(ie);
			running = false;
			return "localInterruptedException";
		}
	}
	
	/**
	 * 获取用户信息
	 */
	public final String getUserInfo() {
		// Same as checkLogin with action "getuserinfo". The caller gets whatever object was
		// stored, converted with toString.
		if (running)
			return "have runing";
		else
			running = true;

		int pid = Binder.getCallingPid();
		if(!lockMap.containsKey(Integer.valueOf(pid)))
			lockMap.put(Integer.valueOf(pid), Integer.valueOf(pid));


		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putInt("CallingPid",pid);
			bundle.putString("action", "getuserinfo");
			
			bundle.putString("appId", AppInfo.appId);
			bundle.putString("merchantId", AppInfo.merchantId);
			bundle.putString("serverId", AppInfo.serverId);
			bundle.putString("key", AppInfo.deviceId);
			bundle.putString("channel", AppInfo.distributor);
			bundle.putString("appKey", AppInfo.appKey);

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		
		// Must stay before the launch so a previous getUserInfo result cannot be returned again.
		resultMap.remove(Integer.valueOf(pid));
		SdkUtils.startActivityWithPid(activity, LoadingActivity.class, pid, bundle);
		
		try {
			synchronized (((Integer) lockMap.get(Integer.valueOf(pid)))) {
				while (!resultMap.containsKey(Integer.valueOf(pid))) {
					((Integer) lockMap.get(Integer.valueOf(pid))).wait();
				}
				lockMap.remove(Integer.valueOf(pid));
			}
			
			Object Obj = resultMap.get(Integer.valueOf(pid));
			if (Obj == null) {
				running = false;
				return "";
			} else {
				running = false;
				return Obj.toString();
			}
		} catch (InterruptedException ie) {
			LogUtils.printExceptionStackTrace(ie);
			running = false;
			return "localInterruptedException";
		}
	}
}
