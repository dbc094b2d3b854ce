/*
 * Stand-in for the share service SDK (com.umeng.socialize), which no registry serves in the form the
 * game uses: only the members that XxsApp.ShareMsg and WXEntryActivity call. openShare shows a plain
 * dialog with what it was given instead of sharing.
 */
package com.umeng.socialize.weixin.media;

public class CircleShareContent {
	public String content;
	public String title;
	public String targetUrl;

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String url) {
		targetUrl = url;
	}
}
