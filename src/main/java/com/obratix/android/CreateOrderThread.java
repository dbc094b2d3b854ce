/*
 * Submits a payment order on a worker thread and reports the outcome against the caller's own
 * order number. With a network, it passes every order field to SdkUtils.startPayment, keeps the
 * raw reply in sdk.channelId and parses it. Result 1 gives onSuccess with the reply's bs_trade_no.
 * Any other result gives onFailed with the reply's error code and message. A null, empty or
 * unparsable reply gives onError with code 2001. Without a network, CreateOrderNoNetworkRunnable
 * is handed the listener and order number instead.
 */
package com.obratix.android;

import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class CreateOrderThread extends Thread {
   private ObraTix sdk;
   private final int uid;
   private final String username;
   private final String role;
   private final String serverId;
   /**
    * The amount fields go to startPayment unchanged; this class does no check or conversion on
    * them.
    */
   private final int totalFee;
   private final int gameMoney;
   private final String orderNo;
   private final String subject;
   private final String body;
   private final String extensionInfo;
   private final OrderCallbackListener listener;

   CreateOrderThread(ObraTix sdk, int uid, String username, String role, String serverId, int totalFee, int gameMoney, String orderNo, String subject, String body, String extensionInfo, OrderCallbackListener listener) {
      this.sdk = sdk;
      this.uid = uid;
      this.username = username;
      this.role = role;
      this.serverId = serverId;
      this.totalFee = totalFee;
      this.gameMoney = gameMoney;
      this.orderNo = orderNo;
      this.subject = subject;
      this.body = body;
      this.extensionInfo = extensionInfo;
      this.listener = listener;
   }

   public final void run() {
      LogUtils.d("-------------------->" + this.uid + " " + this.username + " " + this.role);
      if(SdkUtils.isNetworkConnected(this.sdk.activity)) {
         SdkUtils sdkUtils = new SdkUtils(this.sdk.activity);
         String response = sdkUtils.startPayment(this.uid, this.username, this.role, this.serverId, this.totalFee, this.gameMoney, this.orderNo, this.subject, this.body, this.extensionInfo);
         this.sdk.channelId = response;
         if(response != null && !response.equalsIgnoreCase("")) {
            try {
               JSONObject extraJson = new JSONObject(response);
               if(1 == extraJson.getInt("result")) {
                  String tradeNo = extraJson.getString("bs_trade_no");
                  this.listener.onSuccess(this.orderNo, tradeNo);
                  return;
               }

               // If the reply lacks error_code or error_msg, a JSONException is thrown here, and
               // the catch turns it into onError instead.
               this.listener.onFailed(this.orderNo, new ObraTixError(extraJson.getInt("error_code"), extraJson.getString("error_msg")));
               return;
            } catch (JSONException e) {
               e.printStackTrace();
               this.listener.onError(this.orderNo, new ObraTixError(2001, "\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u5f02\u5e38"));
               return;
            }
         }

         this.listener.onError(this.orderNo, new ObraTixError(2001, "\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u5f02\u5e38"));
         return;
      }

      // Only the no-network case goes through sdk.postCallback; every other outcome calls the
      // listener directly on this worker thread.
      this.sdk.postCallback(new CreateOrderNoNetworkRunnable(this, this.listener, this.orderNo));
   }
}
