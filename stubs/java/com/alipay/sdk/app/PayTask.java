// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). It answers "cancelled" (6001) unless a
// test has called setPaidForTest(true); then it settles the order named by out_trade_no in the order
// info at the back end, as Alipay's notice would (POST /stub/pay/notify), and answers 9000.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid;
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Only tests call this; nothing in the app or a start does. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** Blocks like the real call; the map holds resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String orderNo = Uri.parse("?" + orderInfo).getQueryParameter("out_trade_no");
        if (!paid || orderNo == null) return result("6001", "用户中途取消", "");
        try {
            if (!notifyPaid(activity, orderNo, "alipay")) return result("4000", "订单支付失败", "");
        } catch (Exception e) {
            return result("6002", "网络连接出错", "");
        }
        return result("9000", "", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\","
                + "\"out_trade_no\":\"" + orderNo + "\",\"trade_no\":\"T" + orderNo + "\"}}");
    }

    private static Map<String, String> result(String status, String memo, String result) {
        Map<String, String> m = new HashMap<>();
        m.put("resultStatus", status);
        m.put("memo", memo);
        m.put("result", result);
        return m;
    }

    /**
     * Sends a payment provider's notice for the order to the back end (also the WeChat Pay stand-in's);
     * true when the back end accepted it (its HttpResult code is "0").
     */
    public static boolean notifyPaid(Context context, String orderNo, String channel) throws Exception {
        int id = context.getResources().getIdentifier("base_url", "string", context.getPackageName());
        int port = id == 0 ? -1 : Uri.parse(context.getString(id)).getPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + (port > 0 ? port : 18080) + "/stub/pay/notify").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("orderNo=" + URLEncoder.encode(orderNo, "UTF-8") + "&channel=" + channel).getBytes("UTF-8"));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return "0".equals(new org.json.JSONObject(in.hasNext() ? in.next() : "{}").optString("code"));
        } finally {
            c.disconnect();
        }
    }
}
