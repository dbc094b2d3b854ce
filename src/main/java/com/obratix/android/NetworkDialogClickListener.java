/*
 * Turns a press on the no-network dialog into onError with code 2002, so the waiting caller still
 * gets an answer once the dialog closes.
 */
package com.obratix.android;

import android.content.DialogInterface;

import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;

/**
 * OK of the no-network dialog: closes it and tells the listener.
 */
final class NetworkDialogClickListener implements DialogInterface.OnClickListener {
   private final NetworkDialogRunnable runnable;
   private final CallbackListener listener;

   NetworkDialogClickListener(NetworkDialogRunnable runnable, CallbackListener listener) {
      this.runnable = runnable;
      this.listener = listener;
   }

   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // which is ignored, so every button reports the same error.
      this.listener.onError(new ObraTixError(2002, "\u7f51\u7edc\u672a\u8fde\u63a5"));
   }
}
