/*
 * Shows a one-button alert with a fixed title and message on the SDK's activity.
 * NetworkDialogClickListener handles the button and is given this runnable and the listener.
 * Showing a dialog needs a looper thread, so this is meant to be posted to the UI thread.
 */
package com.obratix.android;

import android.app.AlertDialog;

import com.obratix.android.callbacklistener.CallbackListener;

final class NetworkDialogRunnable implements Runnable {
   private ObraTix sdk;
   private final CallbackListener listener;

   NetworkDialogRunnable(ObraTix sdk, CallbackListener listener) {
      this.sdk = sdk;
      this.listener = listener;
   }

   public final void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.sdk.activity);
      builder.setTitle("\u63d0\u793a");
      builder.setMessage("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u5148\u8fde\u63a5\u5230\u4e92\u8054\u7f51");
      builder.setPositiveButton("\u786e\u5b9a", new NetworkDialogClickListener(this, this.listener));
      builder.show();
   }
}
