/*
 * Thin wrappers passing tag, message and throwable straight to Android's Log.
 */
package com.fenvitra.xxsfjl.util;

import android.util.Log;

public class DJLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
