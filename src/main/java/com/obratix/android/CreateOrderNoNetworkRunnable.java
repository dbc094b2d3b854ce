package com.obratix.android;

import android.os.Bundle;

import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.OrderCallbackListener;

/**
 * Lets an order's listener stand where ObraTix.postCallback wants a CallbackListener: what the
 * no-network dialog tells goes to the order listener with the order number.
 */
final class CreateOrderNoNetworkRunnable implements CallbackListener {
   private final CreateOrderThread thread;
   private final OrderCallbackListener listener;
   private final String orderNo;

   CreateOrderNoNetworkRunnable(CreateOrderThread thread, OrderCallbackListener listener, String orderNo) {
      this.thread = thread;
      this.listener = listener;
      this.orderNo = orderNo;
   }

   public final void onSuccess(Bundle data) {
      this.listener.onSuccess(this.orderNo, null);
   }

   public final void onFailed(ObraTixError error) {
      this.listener.onFailed(this.orderNo, error);
   }

   public final void onError(ObraTixError error) {
      this.listener.onError(this.orderNo, error);
   }
}
