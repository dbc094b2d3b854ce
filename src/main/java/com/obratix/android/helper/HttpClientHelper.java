/*
 * Sends GET requests through one shared async HTTP client. Timeout, user agent, URL encoding and
 * headers are set on that client on every call, so they also persist for every later request.
 */
package com.obratix.android.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.params.HttpProtocolParams;

/**
 * httpclient封装
 */
public final class HttpClientHelper {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void sendGetRequest(final String url, final RequestParams params,
			final AsyncHttpResponseHandler handler, String mApiKey) {
		client.setTimeout(10000);
		client.setUserAgent("EXAMPLEGAME-SDK-ANDROID-v0.1");

		client.setURLEncodingEnabled(true);

		client.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		String cookie = "";
		if (cookie != "") {
			client.addHeader("HEAD", cookie);
		}
		// Turns off the Expect: 100-continue handshake on the underlying Apache client's
		// parameters.
		HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);

		client.get(url, params, handler);
	}

}
