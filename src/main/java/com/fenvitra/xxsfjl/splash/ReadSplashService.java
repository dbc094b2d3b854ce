package com.fenvitra.xxsfjl.splash;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the names of the splash images in the game's media folder (media/splash on external
 * storage) into splashList, which the engine reads through JniGetSplashCount and
 * JniGetSplashImageAt.
 */
public class ReadSplashService extends Service {
	public static List<String> splashList = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/media/splash");
		List<String> names = new ArrayList<String>();
		String[] files = dir.list();
		if (files != null) {
			Arrays.sort(files);
			names.addAll(Arrays.asList(files));
		}
		splashList = names;
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
