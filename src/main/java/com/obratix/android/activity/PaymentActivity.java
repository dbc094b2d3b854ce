/*
 * Payment page that a caller starts with a PayRequest and its own pid, then waits on; the pid keys
 * both the result in ActivityResultWaiter.resultMap and the lock the caller waits on. Pressing pay
 * runs order creation and the paid check off the UI thread, records the outcome with CollectApi,
 * then answers. Pressing back answers a cancel without any network call. Every path ends in
 * answer, which stores the JSON, wakes the caller and finishes.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.obratix.android.api.CollectApi;
import com.obratix.android.api.ObraTixAuthApi;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.data.AppInfo;
import com.obratix.android.data.UserInfo;
import com.obratix.android.helper.ActivityResultWaiter;
import com.obratix.android.helper.PayRequest;
import com.obratix.android.helper.SdkUtils;
import com.obratix.android.utils.IdRes;
import com.obratix.android.utils.LayoutRes;
import com.obratix.android.utils.LogUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * 支付页面：显示订单，向服务创建订单并查询是否已支付，把结果交给等待的调用方
 */
public class PaymentActivity extends Activity {
	/**
	 * Codes for the answers this page builds itself: 8002 when the user backs out, 8003 when the
	 * service reports the order unpaid.
	 */
	static final int CANCEL_CODE = 8002;
	static final int UNPAID_CODE = 8003;

	PayRequest request;
	Integer callingPid;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.payment);
		Bundle extras = getIntent().getExtras();
		extras.setClassLoader(PayRequest.class.getClassLoader());
		request = (PayRequest) extras.getParcelable("request");
		callingPid = extras.getInt("CallingPid");
		// Drops any earlier answer for this pid, so the caller cannot pick up a stale result.
		ActivityResultWaiter.resultMap.remove(callingPid);

		((TextView) findViewById(IdRes.payItemName)).setText(request.item_name);
		((TextView) findViewById(IdRes.payItemDesc)).setText(request.item_desc);
		// money is in fen: 600 shows as 6元
		String yuan = new BigDecimal(request.money).movePointLeft(2).stripTrailingZeros().toPlainString();
		((TextView) findViewById(IdRes.payAmount)).setText(yuan + "元");
		((Button) findViewById(IdRes.payButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPay();
			}
		});
	}

	private void doPay() {
		// The dialog is indeterminate and not cancelable, so the user cannot leave while the
		// request runs; onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(this, null, "正在支付...", true, false);
		new AsyncTask<PayRequest, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(PayRequest... params) {
				JSONObject answer = new JSONObject();
				try {
					UserInfo user = SdkUtils.loadUserInfo(PaymentActivity.this);
					// With no saved user the token is null, which the query builder sends as an
					// empty value.
					params[0].token = user == null ? null : user.accessToken;
					String tradeNo = ObraTixAuthApi.createOrder(PaymentActivity.this, params[0]);
					if (ObraTixAuthApi.isOrderPaid(PaymentActivity.this, params[0].token, tradeNo)) {
						answer.put("result", 1);
						answer.put("bs_trade_no", tradeNo);
					} else {
						answer.put("result", -1);
						answer.put("error_code", UNPAID_CODE);
						answer.put("error_msg", "订单未支付");
					}
				} catch (ObraTixExceptionCode e) {
					// Service and transport errors keep their own code; any other exception
					// becomes 2001.
					putError(answer, e.mCode, e.getMessage());
				} catch (Exception e) {
					putError(answer, 2001, "服务器返回数据异常");
				}
				return answer;
			}

			@Override
			protected void onPostExecute(JSONObject answer) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The last argument is 0 on success, because optInt falls back to 0 when the
				// answer has no error_code.
				new CollectApi(PaymentActivity.this, AppInfo.serverId, AppInfo.merchantId, AppInfo.appId,
						String.valueOf(request.uid), "2", AppInfo.appVersion, AppInfo.distributor, "3")
						.pay(0, String.valueOf(request.money), request.username, request.role,
								String.valueOf(request.game_money), request.out_trade_no, request.item_name,
								answer.optInt("error_code", 0));
				answer(answer);
			}
		}.execute(request);
	}

	private static void putError(JSONObject answer, int code, String message) {
		try {
			answer.put("result", -1);
			answer.put("error_code", code);
			answer.put("error_msg", message);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called; answer finishes the page after handing over the cancel.
		JSONObject cancel = new JSONObject();
		putError(cancel, CANCEL_CODE, "用户取消支付");
		answer(cancel);
	}

	/**
	 * 把结果交给等待的调用方并结束
	 */
	private void answer(JSONObject answer) {
		// The result is stored before notifyAll, so a woken caller finds it. If no lock is
		// registered for the pid, synchronizing on null throws and is caught, and the page still
		// finishes with the result left in the map.
		ActivityResultWaiter.resultMap.put(callingPid, answer.toString());
		Integer lock = (Integer) ActivityResultWaiter.lockMap.get(callingPid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
