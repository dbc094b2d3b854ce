/*
 * Robolectric tests of the payment flow against the launched game and the records kept in
 * Game.service. They cover paying before any login or zone, paying offline, an unpaid order, a
 * cancelled order, and finally a game-started payment whose paid order reaches the engine. Each
 * pay gets its own Listener, whose answer string and error code are checked.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.fenvitra.xxsfjl.XxsApp;
import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.utils.IdRes;

import host.Device;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Pays as the uid parsed from XxsApp.mUid; the 600 shows as "6元" on the page and as "600" in
	 * the order's money field.
	 */
	private static Listener pay(String orderNo) throws Exception {
		Listener listener = new Listener();
		SdkAccountTest.sdk().pay(Integer.parseInt(XxsApp.mUid), "payer", "角色", "50", 600, 60, orderNo, "月卡", "三十天", "ext", listener);
		return listener;
	}

	@Test
	public void payNeedsZoneAndNetworkThenServiceOrderStaysUnpaid() throws Exception {
		Game.launch();
		Listener early = new Listener();
		// The answer is set by the time pay returns, so this error is reported synchronously.
		SdkAccountTest.sdk().pay(1, "payer", "角色", "50", 600, 60, "E1", "月卡", "三十天", "ext", early);
		assertEquals("error E1", early.answer);
		assertEquals(8001, early.error.getErrorCode());

		String uid = SdkAccountTest.loggedIn("payer");
		XxsApp.JniNotifyZone("50", "区", "r1", "角色");
		// Waits until the zone sent through JNI reaches the service for this uid.
		assertTrue(Device.await(() -> Game.service.zones.containsKey(Integer.valueOf(uid))));
		ConnectivityManager cm = (ConnectivityManager) Game.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks every network disconnected, so pay stops at the connection dialog.
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		Listener offline = pay("N1");
		assertTrue(Device.await(() -> Game.dialogSaying("网络未连接，请先连接到互联网") != null));
		// Pressing the dialog's positive button must end the payment with an error for N1.
		Game.dialogSaying("网络未连接，请先连接到互联网").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("error N1", offline.await());

		Device.prepare(Game.app());
		Listener unpaid = pay("U1");
		PaymentActivity page = Game.sdkPage(PaymentActivity.class).get();
		assertEquals("月卡", ((TextView) page.findViewById(IdRes.payItemName)).getText().toString());
		assertEquals("6元", ((TextView) page.findViewById(IdRes.payAmount)).getText().toString());
		// U1 was never marked paid, so pressing pay must fail with 8003, while the order still
		// exists with money 600 and this uid.
		page.findViewById(IdRes.payButton).performClick();
		assertEquals("failed U1", unpaid.await());
		assertEquals(8003, unpaid.error.getErrorCode());
		Map<String, String> order = Game.service.orders.values().stream().filter(o -> "U1".equals(o.get("out_trade_no"))).findFirst().get();
		assertEquals("600", order.get("money"));
		assertEquals(uid, order.get("uid"));
		// The attempt must also be collected as a pay event for U1.
		assertTrue(Device.await(() -> Game.service.collected.stream().anyMatch(e -> "pay".equals(e.get("actionname")) && "U1".equals(e.get("out_trade_no")))));

		Listener cancelled = pay("C1");
		// Backing out of the page must fail the order with 8002.
		Game.sdkPage(PaymentActivity.class).get().onBackPressed();
		assertEquals("failed C1", cancelled.await());
		assertEquals(8002, cancelled.error.getErrorCode());
	}

	@Test
	public void gamePayReachesPaymentAndPaidOrderReachesEngine() throws Exception {
		String uid = SdkAccountTest.loggedIn("gamer");
		XxsApp.JniNotifyZone("50", "区", "r1", "角色");
		assertTrue(Device.await(() -> Game.service.zones.containsKey(Integer.valueOf(uid))));
		// O1 is marked paid before the game asks to pay, so pressing the button must succeed.
		Game.service.markPaid("O1");
		// The game passes the amount 6, which the order records as money 600 and game_money 60.
		XxsApp.ChannelPay("K1", "O1", "ext", uid, "W1", 6, 1, "角色", "r1", 10, 50, "区", 0, 0, "家族");
		PaymentActivity page = Game.sdkPage(PaymentActivity.class).get();
		page.findViewById(IdRes.payButton).performClick();
		// The engine must receive K1 together with W1 and O1 joined by the same "@#(" separator
		// used for the login info.
		assertTrue(Game.awaitEngine("nativeNotifyPaySuccess(K1, W1@#(O1)"));
		Map<String, String> order = Game.service.orders.values().stream().filter(o -> "O1".equals(o.get("out_trade_no"))).findFirst().get();
		assertEquals("gamer", order.get("username"));
		assertEquals("角色", order.get("role"));
		assertEquals("50", order.get("zone_id"));
		assertEquals("600", order.get("money"));
		assertEquals("60", order.get("game_money"));
		// After a paid order the page finishes itself.
		assertTrue(page.isFinishing());
	}
}
