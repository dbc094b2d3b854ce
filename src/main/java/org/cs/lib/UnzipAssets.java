/*
 * Holds the extraction thread, which streams a zip from the app's assets to disk one entry at a
 * time. init must succeed before start, because run reads the stream that init opens. SetInterrupt
 * and shutdown stop the loop before the next entry, and shutdown also closes the stream.
 */
package org.cs.lib;

import com.fenvitra.xxsfjl.XxsApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAssets {

	/**
	 * Unzips a zip asset into a folder from the entry startIndex on, sending 2002 with the entry
	 * index in arg1 after each entry and 2001 at the end to XxsApp.handler.
	 */
	public static class UnzipAssetsThread extends Thread {
		private final XxsApp mApp;
		private final String mZipAsset;
		private final String mDestDir;
		private final int mStartIndex;
		private ZipInputStream mZip;
		/**
		 * Volatile because it is set from another thread and read by the loop.
		 */
		private volatile boolean mInterrupt = false;

		public UnzipAssetsThread(XxsApp app, String zipAsset, String destDir, int startIndex) {
			mApp = app;
			mZipAsset = zipAsset;
			mDestDir = destDir;
			mStartIndex = startIndex;
		}

		/**
		 * Returns false when the asset cannot be opened.
		 */
		public boolean init() {
			try {
				mZip = new ZipInputStream(mApp.getAssets().open(mZipAsset));
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		public void SetInterrupt(boolean interrupt) {
			mInterrupt = interrupt;
		}

		public void shutdown() {
			mInterrupt = true;
			try {
				mZip.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			byte[] buf = new byte[64 * 1024];
			try {
				ZipEntry entry;
				// index counts every entry, skipped ones included, so reported indexes follow the
				// zip's order. For example, startIndex 3 reads past entries 0 to 2 without writing
				// them and resumes at entry 3.
				for (int index = 0; !mInterrupt && (entry = mZip.getNextEntry()) != null; index++) {
					if (index < mStartIndex) {
						continue;
					}
					File out = new File(mDestDir, entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
					} else {
						// Creates missing parent folders, since a file entry need not follow an
						// entry for its folder.
						out.getParentFile().mkdirs();
						FileOutputStream os = new FileOutputStream(out);
						int len;
						// read returns -1 at the end of the current entry, which ends this copy.
						while ((len = mZip.read(buf)) > 0) {
							os.write(buf, 0, len);
						}
						os.close();
					}
					XxsApp.handler.obtainMessage(2002, index, 0).sendToTarget();
				}
				// Completion is sent only when the entries ran out, not when the loop was stopped.
				if (!mInterrupt) {
					XxsApp.handler.obtainMessage(2001).sendToTarget();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
