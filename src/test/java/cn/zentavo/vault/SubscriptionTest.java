/*
 * Covers the pricing page of CloudActivity: an annual purchase made from the page, the payment
 * check that turns a paid order into an active subscription, and the orders list where a pending
 * order can be continued or cancelled. Orders are read and created directly over the API, and the
 * server's markPaid marks an order as paid so that the client's next check finds it.
 */
package cn.zentavo.vault;

import static cn.zentavo.vault.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The pricing page, a purchase through the cashier stand-in, the payment check and the orders. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @Before public void server() throws Exception { Screens.server(); }
    @After public void logOut() { OnlineSession.INSTANCE.clear(); }

    /**
     * Reads the first page of the signed-in account's orders.
     */
    private static JSONArray orders() throws Exception {
        return OnlineSession.INSTANCE.request("/v1/subscription/orders?offset=0", "GET", null).getJSONArray("items");
    }

    @Test public void annualPurchaseMakesOnePendingOrderUntilItIsPaid() throws Exception {
        signUp(phone(), "pay-secret");
        CloudActivity activity = open(new Intent().putExtra("classicPage", "pricing"));
        String page = texts(activity);
        // Each plan's name and price sit in separate views, so they appear on consecutive lines of
        // the screen text.
        assertTrue(page, page.contains("年度服务\n" + "99.00 元 / 年"));
        assertTrue(page.contains("终身服务\n" + "999.00 元 / 终身，一次付费"));
        tap(activity, "支付宝购买");
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        // The purchase dialog's confirm button is pressed twice while the order is unpaid, and
        // each press ends at the not-yet-paid dialog.
        for (int twice = 0; twice < 2; twice++) {
            purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(activity);
            assertTrue(dialog(), dialog().startsWith("尚未确认到账"));
        }
        // The two confirms leave a single pending order, not two.
        assertEquals(1, orders().length());
        JSONObject order = orders().getJSONObject(0);
        assertEquals("pending", order.getString("state"));
        // The amount is the annual price in fen taken from AccountPolicy.
        assertEquals(AccountPolicy.ANNUAL_FEN, order.getInt("amount"));

        Screens.server().markPaid(order.getString("id"));
        // Confirming closes the not-yet-paid dialog, so the payment check can be tapped on the
        // page.
        confirm(activity);
        tap(activity, "核对付款结果");
        assertTrue(dialog(), dialog().startsWith("年度服务有效至 "));
        JSONObject subscription = OnlineSession.INSTANCE.snapshot().getJSONObject("subscription");
        assertTrue(subscription.getBoolean("active"));
        long year = subscription.getLong("expires") - System.currentTimeMillis();
        // The expiry lies between 364 and 366 days ahead, which leaves room for a leap year and
        // the test's running time.
        assertTrue(year > 364L * 86_400_000 && year <= 366L * 86_400_000);
    }

    @Test public void ordersContinueAndCancelAndLifetimeTurnsPurchaseOff() throws Exception {
        signUp(phone(), "orders-secret");
        // A lifetime order is created over the API, and the second order below uses a different
        // requestId.
        OnlineSession.INSTANCE.request("/v1/subscription/orders", "POST", new JSONObject()
                .put("plan", "lifetime").put("channel", "alipay").put("requestId", "request-one"));
        CloudActivity activity = open(new Intent().putExtra("classicPage", "pricing"));
        tap(activity, "我的订单");
        assertTrue(texts(activity).contains("终身服务 · 待支付\n金额：999.00 元"));
        tap(activity, "继续支付");
        // Continuing payment opens the purchase dialog, and confirming it while the order is
        // unpaid leads to the not-yet-paid dialog.
        confirm(activity);
        assertTrue(dialog(), dialog().startsWith("尚未确认到账"));
        confirm(activity);
        tap(activity, "取消订单");
        confirm(activity);
        assertTrue(texts(activity).contains("终身服务 · 已取消"));
        // A cancelled order no longer offers to continue payment.
        assertFalse(texts(activity).contains("继续支付"));

        String paid = OnlineSession.INSTANCE.request("/v1/subscription/orders", "POST", new JSONObject()
                .put("plan", "lifetime").put("channel", "alipay").put("requestId", "request-two")).getString("id");
        // Paying a second lifetime order activates the service, which the pricing page shows on
        // its return.
        Screens.server().markPaid(paid);
        tap(activity, "返回服务套餐");
        assertTrue(texts(activity).contains("终身服务已开通"));
        // Exactly two clickable views must read 终身服务已开通, and both must be disabled so nothing
        // further can be bought.
        int off = 0;
        for (View view : views(activity))
            if (view instanceof TextView button && button.getText().toString().equals("终身服务已开通") && button.isClickable()) {
                assertFalse(button.isEnabled());
                off++;
            }
        assertEquals(2, off);
    }
}
