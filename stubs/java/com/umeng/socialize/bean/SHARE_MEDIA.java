/*
 * Stand-in for the share service SDK (com.umeng.socialize), which no registry serves in the form the
 * game uses: only the members that XxsApp.ShareMsg and WXEntryActivity call. openShare shows a plain
 * dialog with what it was given instead of sharing.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE
}
