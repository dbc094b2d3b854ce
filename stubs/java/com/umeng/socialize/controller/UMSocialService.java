/*
 * Stand-in for the share service SDK (com.umeng.socialize), which no registry serves in the form the
 * game uses: only the members that XxsApp.ShareMsg and WXEntryActivity call. openShare shows a plain
 * dialog with what it was given instead of sharing.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.util.LinkedHashSet;
import java.util.Set;

public class UMSocialService {
	/** Platforms added to the share panel by their handlers. */
	public static final Set<SHARE_MEDIA> platforms = new LinkedHashSet<SHARE_MEDIA>();

	private final Config config = new Config();
	private String shareContent;
	private CircleShareContent shareMedia;

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(CircleShareContent media) {
		shareMedia = media;
	}

	public Config getConfig() {
		return config;
	}

	public void openShare(Activity activity, boolean forceLogin) {
		Set<SHARE_MEDIA> left = new LinkedHashSet<SHARE_MEDIA>(platforms);
		left.removeAll(config.removed);
		String title = shareMedia != null ? shareMedia.title : "";
		String text = shareMedia != null ? shareMedia.content : shareContent;
		String url = shareMedia != null ? shareMedia.targetUrl : "";
		new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(text + "\n" + url + "\n" + left)
				.setPositiveButton("关闭", null).show();
	}

	public static class Config {
		final Set<SHARE_MEDIA> removed = new LinkedHashSet<SHARE_MEDIA>();

		public void removePlatform(SHARE_MEDIA... media) {
			for (SHARE_MEDIA m : media) {
				removed.add(m);
			}
		}
	}
}
