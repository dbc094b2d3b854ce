/*
 * Stand-in for the share service SDK (com.umeng.socialize), which no registry serves in the form the
 * game uses: only the members that XxsApp.ShareMsg and WXEntryActivity call. openShare shows a plain
 * dialog with what it was given instead of sharing.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

public class UMWXHandler {
	private boolean toCircle = false;

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean circle) {
		toCircle = circle;
	}

	public void addToSocialSDK() {
		UMSocialService.platforms.add(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
	}
}
