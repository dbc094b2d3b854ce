/*
 * Runs a login check on a worker thread: it gets a JSON reply through ActivityResultWaiter, keeps
 * the raw text in sdk.channelId, and reports one outcome to the listener. Result 1 becomes a
 * Bundle with result and logined. Any other result becomes onFailed with the reply's error code
 * and message. A null, empty or unparsable reply becomes onError with code 2001.
 */
package com.obratix.android;

import android.os.Bundle;

import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.helper.ActivityResultWaiter;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckLoginThread extends Thread {
   private ObraTix sdk;
   private final CallbackListener listener;

   CheckLoginThread(ObraTix sdk, CallbackListener listener) {
      this.sdk = sdk;
      this.listener = listener;
   }

   public final void run() {
      String response = (new ActivityResultWaiter(this.sdk.activity)).checkLogin();
      this.sdk.channelId = response;
      if(response != null && !response.equalsIgnoreCase("")) {
         try {
            JSONObject extraJson = new JSONObject(response);
            if(1 == extraJson.getInt("result")) {
               Bundle bundle = new Bundle();
               bundle.putInt("result", 1);
               // org.json's getBoolean also accepts the strings true and false, so a logined value
               // written as text still parses.
               bundle.putBoolean("logined", extraJson.getBoolean("logined"));
               // The listener is called directly on this worker thread, not on the UI thread.
               this.listener.onSuccess(bundle);
               return;
            }

            this.listener.onFailed(new ObraTixError(extraJson.getInt("error_code"), extraJson.getString("error_msg")));
            return;
         } catch (JSONException e) {
            e.printStackTrace();
            this.listener.onError(new ObraTixError(2001, "\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u5f02\u5e38"));
            return;
         }
      }

      this.listener.onError(new ObraTixError(2001, "\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u5f02\u5e38"));
   }
}
