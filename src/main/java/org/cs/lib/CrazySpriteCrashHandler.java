/*
 * Installs itself once as the process-wide default uncaught-exception handler and keeps the one it
 * replaced. Later calls to setLogCatPath only change the folder and the file-name suffix of the
 * one instance. On a crash the file also records the thread's name before the trace.
 */
package org.cs.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the trace of an uncaught exception to a file in the log path, then hands the exception on
 * to the handler that was there before.
 */
public class CrazySpriteCrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrazySpriteCrashHandler instance = null;
	private final Thread.UncaughtExceptionHandler mPrevious;
	private String mDir;
	private String mSuffix;

	private CrazySpriteCrashHandler(Thread.UncaughtExceptionHandler previous) {
		mPrevious = previous;
	}

	/**
	 * Synchronized so that two first calls cannot each install a handler and chain one to the
	 * other.
	 */
	public static synchronized void setLogCatPath(String dir, String suffix) {
		if (instance == null) {
			instance = new CrazySpriteCrashHandler(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
		instance.mDir = dir;
		instance.mSuffix = suffix;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// For example, a crash at 14:05:09 with suffix "_log.txt" gives a name ending in
		// "_140509_log.txt"; two crashes in the same second share a name.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + mSuffix;
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(mDir, name)));
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without this call, the earlier handler's own handling would never run.
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}
}
