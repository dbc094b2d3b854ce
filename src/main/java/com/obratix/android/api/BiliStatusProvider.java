package com.obratix.android.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class BiliStatusProvider {
    private static String TAG = "BiliStatusProvider";
    private String accessKey;
    private String[] loginColumns = new String[]{"uid", "logged"};
    private String[] tokenColumns = new String[]{"uid", "access_key"};
    public String uid;

    private static boolean isPackageNewEnough(Context context, String packageName) {
        boolean result = false;
        try {
            if (context.getPackageManager().getPackageInfo(packageName, 0).versionCode > 301000) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public boolean isLogin(Context context) {
        if (!isPackageNewEnough(context, "tv.danmaku.bili")) {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://tv.danmaku.bili.providers.BiliDataProvider/status/logged"), this.loginColumns, null, null, null);
            if (cursor == null) {
                return false;
            }
            cursor.moveToFirst();
            this.uid = cursor.getString(cursor.getColumnIndex("uid"));
            if (cursor.getInt(cursor.getColumnIndex("logged")) > 0) {
                result = true;
            }
            Log.i(TAG, "UID:" + this.uid + ",logged:" + result);
            cursor.close();
            return result;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    public String getAccessToken(Context context) {
        if (this.uid == null) {
            return null;
        }
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://tv.danmaku.bili.providers.BiliDataProvider/status/access_key?uid=" + this.uid), this.tokenColumns, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            this.accessKey = cursor.getString(cursor.getColumnIndex("access_key"));
            Log.i(TAG, "UID:" + uid);
            result = this.accessKey;
            cursor.close();
            return result;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }
}
