/*
 * CallbackListener's three outcomes for an order, each also carrying the order number.
 */
package com.obratix.android.callbacklistener;

public interface OrderCallbackListener {
	void onSuccess(String orderNo, String tradeNo);

	void onFailed(String orderNo, ObraTixError error);

	void onError(String orderNo, ObraTixError error);
}
