/*
 * Shows a non-cancelable horizontal progress dialog, then on a new thread streams the file at url
 * into path in 8 KB reads and advances the bar. On success it dismisses the dialog on the UI
 * thread and starts an ACTION_VIEW activity for the saved file as an Android package. Any
 * exception while connecting, reading or writing is logged through DJLog, the dialog is dismissed
 * and an error alert is shown.
 */
package com.fenvitra.xxsfjl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK with a progress dialog and offers it to Android's installer.
 */
public class APKUpdateHelper {
	private static final String TAG = "APKUpdateHelper";

	public static void DownloadAPk(final Activity activity, final String url, final String path) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("正在下载更新...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int total = conn.getContentLength();
					// getContentLength gives -1 when the length is unknown, and the bar then gets
					// a max of 100.
					dialog.setMax(total > 0 ? total : 100);
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(path);
					byte[] buf = new byte[8192];
					int len, done = 0;
					// read returns -1 at end of stream, which ends the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						done += len;
						dialog.setProgress(done);
					}
					out.close();
					in.close();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							dialog.dismiss();
							// The installer is handed a file address.
							StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						}
					});
				} catch (final Exception e) {
					DJLog.e(TAG, "download apk failed", e);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							dialog.dismiss();
							new AlertDialog.Builder(activity).setMessage("下载更新失败，请检查网络连接并稍后重试。")
									.setPositiveButton("确定", null).show();
						}
					});
				}
			}
		}.start();
	}
}
