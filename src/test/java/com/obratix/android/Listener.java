/*
 * A test listener implementing both the account and the order callbacks. Each callback stores its
 * arguments and sets answer to a text naming the outcome, plus the order number for order
 * callbacks. Tests compare these strings directly. The fields are volatile so that values written
 * on a callback thread are seen by the test thread.
 */
package com.obratix.android;

import android.os.Bundle;

import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.OrderCallbackListener;

import host.Device;

/** Keeps what the SDK answered. */
class Listener implements CallbackListener, OrderCallbackListener {
	volatile String answer;
	volatile Bundle data;
	volatile ObraTixError error;

	public void onSuccess(Bundle data) {
		this.data = data;
		answer = "success";
	}

	public void onFailed(ObraTixError error) {
		this.error = error;
		answer = "failed";
	}

	public void onError(ObraTixError error) {
		this.error = error;
		answer = "error";
	}

	public void onSuccess(String orderNo, String tradeNo) {
		answer = "success " + orderNo + " " + tradeNo;
	}

	public void onFailed(String orderNo, ObraTixError error) {
		this.error = error;
		answer = "failed " + orderNo;
	}

	public void onError(String orderNo, ObraTixError error) {
		this.error = error;
		answer = "error " + orderNo;
	}

	/**
	 * Returns whatever answer holds once Device.await returns.
	 */
	String await() throws InterruptedException {
		Device.await(() -> answer != null);
		return answer;
	}
}
