package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's cashier, which can't be had here. It opens no cashier and never
 * reports a payment: every call answers as a payment that was not made (resultStatus 6001).
 */
public class PayTask {
    public PayTask(Activity activity) { }

    /**
     * Ignores both arguments; Alipay's payV2 opens its cashier for orderInfo and reports that
     * payment's real outcome.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成");
        return result;
    }
}
